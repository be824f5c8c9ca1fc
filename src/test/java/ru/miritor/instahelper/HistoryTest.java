/*
 * Checks the history screen after a post with three items has been saved: which rows it lists and
 * in what order, the intents its row buttons send, caption copying, deleting and refreshing. Setup
 * grants the storage permission, opens the post from the local server, saves every item, deletes
 * one saved file on disk and opens history from the menu. Each test then taps rows through AppHost
 * and lets the looper settle.
 */
package ru.miritor.instahelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;

import java.io.File;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.miritor.instahelper.ui.activites.MainActivity;
import ru.miritor.instahelper.ui.fragments.FragmentHistory;
import ru.miritor.instahelper.ui.fragments.FragmentMain;
import ru.miritor.instahelper.utils.Constants;
import ru.miritor.instahelper.utils.DBHelper;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    /**
     * PHOTO and VIDEO are the items whose files survive setup; the second item's file is deleted.
     */
    private static final String PHOTO = "http://instagram.com/media/SampleSet/1.png";
    private static final String VIDEO = "http://instagram.com/media/SampleSet/3.mp4";

    private final AppHost host = new AppHost();
    private MainActivity activity;

    /**
     * Saves every item of a post on the main screen, loses the second one's file, then opens
     * history from the menu.
     */
    @Before
    public void saveThenOpenHistory() throws IOException {
        AppHost.instagram();
        // Granted before saving, so hasPermissions is true and no permission request interrupts
        // the download.
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppHost.copy("http://instagram.com/p/SampleSet/");
        activity = host.openPost("http://instagram.com/p/SampleSet/");
        activity.findViewById(R.id.btnDownloadAll).performClick();
        host.settle();
        // The record stays in the database but its file is gone, so history must leave that row
        // out.
        new File(path("http://instagram.com/media/SampleSet/2.png")).delete();
        shadowOf(activity).clickMenuItem(R.id.menu_history);
        host.settle();
    }

    private static String path(String link) {
        // A new DBHelper reads the path stored for a link, which is null once the record is
        // deleted.
        return new DBHelper(AppHost.app()).getItemFilePath(link);
    }

    private void tap(int row, int id) {
        host.tap(row, id);
        host.settle();
    }

    @Test
    public void menuSwitchesToHistoryOfSavedFilesNewestFirstAndBack() {
        assertTrue(screen() instanceof FragmentHistory);
        // Three items were saved and one file was lost, leaving two rows, with the video (saved
        // last) on top.
        assertEquals(2, AppHost.rows(activity).getChildCount());
        assertEquals(VIDEO, AppHost.rows(activity).getChildAt(0).getTag());
        assertEquals(PHOTO, AppHost.rows(activity).getChildAt(1).getTag());

        shadowOf(activity).clickMenuItem(R.id.menu_main);
        host.settle();
        assertTrue(screen() instanceof FragmentMain);
        // The main screen again lists all three items of the post, whether or not their files
        // survive.
        assertEquals(3, AppHost.rows(activity).getChildCount());
    }

    private Fragment screen() {
        // removeAllFragments before each add leaves a single fragment in the container.
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    @Test
    public void openShareRepostAndPlaySendTheSavedFile() {
        Uri video = Uri.fromFile(new File(path(VIDEO)));
        // On a history row, btnDownload opens the saved file with ACTION_VIEW instead of
        // downloading it again.
        tap(0, R.id.btnDownload);
        assertEquals(Intent.ACTION_VIEW, host.lastSent().getAction());
        assertEquals(video, host.lastSent().getData());

        tap(0, R.id.btnShare);
        // Sharing goes through a chooser, so the file URI sits inside the wrapped intent.
        Intent share = host.lastSent().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(video, share.getParcelableExtra(Intent.EXTRA_STREAM));

        tap(1, R.id.btnRepost);
        // The recorded intent is the one limited to Instagram's package, not the chooser fallback.
        assertEquals("com.instagram.android", host.lastSent().getPackage());
        assertEquals(Uri.fromFile(new File(path(PHOTO))), host.lastSent().getParcelableExtra(Intent.EXTRA_STREAM));

        tap(0, R.id.playBtn);
        assertEquals(video, host.lastSent().getData());
        // The type is the concrete one for the file's extension, not a wildcard.
        assertEquals("video/mp4", host.lastSent().getType());
    }

    /**
     * Saves an item of a second post, so that history's top row has another caption than the rows
     * below it.
     */
    @Test
    public void copyGivesTheTappedRowsCaptionAndAuthorWorks() {
        // The item saved from this second post becomes history's top row, which moves the set's
        // video and photo to rows 1 and 2.
        activity = host.openPost("http://instagram.com/p/SamplePhoto/");
        tap(0, R.id.btnDownload);
        shadowOf(activity).clickMenuItem(R.id.menu_history);
        host.settle();

        tap(0, R.id.copyTags);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("A red square at noon #red #square", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Row 2 belongs to the set, so its caption differs from row 0's.
        tap(2, R.id.copyTags);
        assertEquals("Green, yellow and a purple video #set", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        tap(1, R.id.author);
        // Tapping the author sends a view intent for the account's "_u" profile URL.
        assertEquals(Uri.parse("http://instagram.com/_u/three_things"), host.lastSent().getData());
    }

    @Test
    public void deleteRemovesFileRecordAndRow() {
        File file = new File(path(PHOTO));
        // Row 1 is PHOTO, because the video sits on top.
        tap(1, R.id.btnDelete);

        assertFalse(file.exists());
        // The database record is removed along with the file.
        assertEquals(null, path(PHOTO));
        assertEquals(1, AppHost.rows(activity).getChildCount());
    }

    @Test
    public void swipeToRefreshReloadsTheList() {
        Fragment before = activity.getSupportFragmentManager().findFragmentByTag(Constants.TAG_FRAGMENT_HISTORY);
        new File(path(PHOTO)).delete();
        ((SwipeRefreshLayout.OnRefreshListener) before).onRefresh();
        host.settle();

        // Refresh replaces the fragment with a new one under the same tag, which re-reads records
        // and files, so the photo whose file was deleted drops out.
        assertNotSame(before, activity.getSupportFragmentManager().findFragmentByTag(Constants.TAG_FRAGMENT_HISTORY));
        assertEquals(1, AppHost.rows(activity).getChildCount());
    }
}
