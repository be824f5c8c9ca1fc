/*
 * Drives the clipboard flow through AppHost: a copied non-link is ignored, a copied post link
 * swaps the main screen for the repost dialog, and "repost now" returns to a main screen loaded
 * with that post. It also checks that the watcher service runs in the foreground with its icon,
 * and that cancel closes the dialog without starting anything.
 */
package ru.miritor.instahelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.miritor.instahelper.services.ClipboardService;
import ru.miritor.instahelper.ui.activites.ClipboardRepostActivity;
import ru.miritor.instahelper.ui.activites.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class ClipboardTest {

    private static final String LINK = "http://instagram.com/p/SamplePhoto/";

    private final AppHost host = new AppHost();

    @Test
    public void copiedLinkOpensTheDialogAndRepostNowLoadsThePost() throws IOException {
        // The local Instagram server must be up before the post is loaded in the last step.
        AppHost.instagram();
        MainActivity main = host.launch(MainActivity.class, new Intent(AppHost.app(), MainActivity.class));
        AppHost.copy("just some words");
        // settle gives the clipboard service a chance to react; the front activity must still be
        // the same one.
        host.settle();
        assertSame(main, host.current());

        AppHost.copy(LINK);
        host.settle();
        Activity dialog = host.current();
        // The dialog does not just cover main: main has to be finished, which AppHost turns into a
        // destroy.
        assertTrue(dialog instanceof ClipboardRepostActivity && main.isDestroyed());
        assertEquals(LINK, dialog.getIntent().getStringExtra("postUrl"));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.repostNow).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.btnCancel).getVisibility());

        dialog.findViewById(R.id.repostNow).performClick();
        host.settle();
        assertTrue(dialog.isDestroyed() && host.current() instanceof MainActivity);
        assertEquals(LINK, host.current().getIntent().getStringExtra("postUrl"));
        // The author shown in the first row of the reloaded main screen proves the post was
        // fetched.
        assertEquals("@red_square", AppHost.text(AppHost.rows(host.current()).getChildAt(0), R.id.author));
    }

    @Test
    public void serviceWatchesInTheForeground() {
        // The service is built directly, so only onCreate has run and must already have called
        // startForeground.
        ClipboardService service = Robolectric.buildService(ClipboardService.class).create().get();

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(R.drawable.ic_service, notification.getSmallIcon().getResId());
    }

    @Test
    public void cancelOnlyClosesTheDialog() {
        ClipboardRepostActivity dialog = Robolectric.buildActivity(ClipboardRepostActivity.class,
                new Intent(AppHost.app(), ClipboardRepostActivity.class).putExtra("postUrl", LINK)).setup().get();
        dialog.findViewById(R.id.btnCancel).performClick();
        // lets the click debouncer, whose switch is static, take clicks again
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(dialog.isFinishing());
        // Nothing was started from the dialog, so cancel neither reopened the main screen nor sent
        // the post anywhere.
        assertNull(shadowOf(dialog).getNextStartedActivity());
    }
}
