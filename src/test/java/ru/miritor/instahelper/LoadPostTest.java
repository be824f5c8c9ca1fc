/*
 * Robolectric tests of how MainActivity loads an Instagram post link and lists its items.
 * AppHost.instagram() runs before each test so the sample posts can be fetched. A post reaches the
 * activity in one of two ways: through host.openPost, which the test names tie to the repost
 * dialog, or from the clipboard when a plainly launched activity resumes. The checks read the row
 * views from AppHost.rows and the download-all button. After a failed lookup or with no network
 * they expect a toast and an empty list, and a failed lookup must not stop the next one on the
 * same host.
 */
package ru.miritor.instahelper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ru.miritor.instahelper.ui.activites.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class LoadPostTest {

    /**
     * JUnit builds a new test object for every test method, so each test gets its own AppHost.
     */
    private final AppHost host = new AppHost();

    @Before
    public void startInstagram() throws IOException {
        AppHost.instagram();
    }

    @Test
    public void linkFromRepostDialogListsOneRowPerItem() {
        MainActivity activity = host.openPost("http://instagram.com/p/SampleSet/");

        ViewGroup rows = AppHost.rows(activity);
        // SampleSet gives three rows in post order. Row 0 shows an image and row 2 a play button,
        // so the third item is a video.
        assertEquals(3, rows.getChildCount());
        assertEquals("@three_things", AppHost.text(rows.getChildAt(0), R.id.author));
        assertEquals("Green, yellow and a purple video #set", AppHost.text(rows.getChildAt(1), R.id.caption));
        // A row's tag is its item's download link, here the second item's png.
        assertEquals("http://instagram.com/media/SampleSet/2.png", rows.getChildAt(1).getTag());
        assertEquals(View.VISIBLE, rows.getChildAt(0).findViewById(R.id.imageView).getVisibility());
        assertEquals(View.VISIBLE, rows.getChildAt(2).findViewById(R.id.playBtn).getVisibility());
        // With three items the download-all button is shown; the single-item post in the next test
        // expects it gone.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnDownloadAll).getVisibility());
    }

    @Test
    public void linkOnClipboardLoadsAtResume() {
        AppHost.copy("http://instagram.com/p/SampleVideo/");
        // The launch intent carries no link, so the rows can only come from the link copied just
        // before, read when the activity resumes.
        MainActivity activity = host.launch(MainActivity.class, new Intent(AppHost.app(), MainActivity.class));

        ViewGroup rows = AppHost.rows(activity);
        assertEquals(1, rows.getChildCount());
        assertEquals("@blue_clip", AppHost.text(rows.getChildAt(0), R.id.author));
        // For a video row the shown download link is the mp4 file itself.
        assertEquals("http://instagram.com/media/SampleVideo/clip.mp4", AppHost.text(rows.getChildAt(0), R.id.downloadLink));
        assertEquals(View.GONE, activity.findViewById(R.id.btnDownloadAll).getVisibility());
    }

    @Test
    public void unknownPostToastsPageNotFoundAndTheNextPostStillLoads() {
        MainActivity missing = host.openPost("http://instagram.com/p/NoSuchPost/");
        // The lookup's error reaches the user as the page_not_found toast, and no rows are added.
        assertEquals(missing.getString(R.string.page_not_found), ShadowToast.getTextOfLatestToast());
        assertEquals(0, AppHost.rows(missing).getChildCount());

        // Same host, second link: one row appears, so the failed lookup left nothing that blocks
        // or spoils the next one.
        MainActivity found = host.openPost("http://instagram.com/p/SamplePhoto/");
        assertEquals(1, AppHost.rows(found).getChildCount());
    }

    @Test
    public void noConnectionToasts() {
        ConnectivityManager connectivity =
                (ConnectivityManager) AppHost.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the activity is expected to toast no_enternet and list nothing.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        MainActivity activity = host.openPost("http://instagram.com/p/SamplePhoto/");

        assertEquals(activity.getString(R.string.no_enternet), ShadowToast.getTextOfLatestToast());
        assertEquals(0, AppHost.rows(activity).getChildCount());
    }
}
