/*
 * Checks the first start of MainActivity with no link. FragmentMain is added under the tag
 * "FragmentMain" inside frame_container, ClipboardService is started, and the text_copy_link toast
 * asks the user to copy a link.
 */
package ru.miritor.instahelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.support.v4.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ru.miritor.instahelper.services.ClipboardService;
import ru.miritor.instahelper.ui.activites.MainActivity;
import ru.miritor.instahelper.ui.fragments.FragmentMain;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsMainScreenAndStartsClipboardService() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("FragmentMain");
        assertTrue(fragment instanceof FragmentMain);
        // The fragment's root view sits directly in the container it was added to, so the parent's
        // id tells which container holds it.
        assertEquals(R.id.frame_container, ((android.view.View) fragment.getView().getParent()).getId());
        // getNextStartedService gives the earliest service start the activity recorded that no
        // earlier call has taken.
        assertEquals(new ComponentName(activity, ClipboardService.class),
                shadowOf(activity).getNextStartedService().getComponent());
        assertEquals(activity.getString(R.string.text_copy_link), ShadowToast.getTextOfLatestToast());
    }
}
