/*
 * Drives the row buttons and the save-all button of the main screen over the three-item SampleSet
 * post: png photos in rows 0 and 1, an mp4 video in row 2. The tests check the intents sent, the
 * files saved and the button texts. Each test starts with AppHost.instagram() called,
 * write-storage permission granted and the post open. host.tap presses a button in a given row and
 * returns that row, and host.settle comes before the final checks, so checks placed between the
 * two see a download still running. A saved file is found through DBHelper by the item's download
 * link, and the tests that cancel or fail expect null there. Two tests add server contexts of
 * their own to make downloads fail or wait.
 */
package ru.miritor.instahelper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ru.miritor.instahelper.ui.activites.MainActivity;
import ru.miritor.instahelper.utils.Constants;
import ru.miritor.instahelper.utils.DBHelper;

@RunWith(RobolectricTestRunner.class)
public class MainScreenActionsTest {

    /**
     * The post link opened before each test; FIRST below is the download link of its row 0.
     */
    private static final String SET = "http://instagram.com/p/SampleSet/";
    private static final String FIRST = "http://instagram.com/media/SampleSet/1.png";

    private final AppHost host = new AppHost();
    private MainActivity activity;

    @Before
    public void openPost() throws IOException {
        AppHost.instagram();
        // Granted here so saves go ahead; the permission test takes it away again.
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // copied by the user before the repost dialog opened the post
        AppHost.copy(SET);
        activity = host.openPost(SET);
    }

    private String savedPath(String link) {
        // A new DBHelper on every call, so each check reads what the database holds at that
        // moment.
        return new DBHelper(AppHost.app()).getItemFilePath(link);
    }

    @Test
    public void saveWithoutPermissionOnlyAsksForIt() {
        shadowOf(AppHost.app()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With the permission denied, the tap only asks for it. The button keeps "Save" and no
        // path is recorded.
        View row = host.tap(0, R.id.btnDownload);
        host.settle();

        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("Save", AppHost.text(row, R.id.btnDownload));
        assertNull(savedPath(FIRST));
    }

    @Test
    public void saveShowsProgressWritesTheFileThenOpensIt() throws IOException {
        // Before settle the row shows its progress bar and the button reads "Cancel". After it the
        // button reads "Open", so one button cycles Save, Cancel, Open.
        View row = host.tap(0, R.id.btnDownload);
        assertEquals(View.VISIBLE, row.findViewById(R.id.progressBarDownload).getVisibility());
        assertEquals("Cancel", AppHost.text(row, R.id.btnDownload));
        host.settle();

        String path = savedPath(FIRST);
        assertTrue(path.startsWith(Constants.DOWNLOAD_PATH + File.separator));
        // Byte for byte the same as the source file under AppHost.POSTS, so the whole response
        // body was written out.
        assertArrayEquals(Files.readAllBytes(new File(AppHost.POSTS, "SampleSet/1.png").toPath()),
                Files.readAllBytes(new File(path).toPath()));
        assertEquals("Open", AppHost.text(row, R.id.btnDownload));

        // A tap on "Open" shows the saved file with ACTION_VIEW, and the type image/png matches
        // the .png item.
        host.tap(0, R.id.btnDownload);
        host.settle();
        assertEquals(Intent.ACTION_VIEW, host.lastSent().getAction());
        assertEquals(Uri.fromFile(new File(path)), host.lastSent().getData());
        assertEquals("image/png", host.lastSent().getType());
    }

    @Test
    public void tapWhileSavingCancels() {
        host.tap(0, R.id.btnDownload);
        // The second tap lands while the button reads "Cancel". After settle the row is back to
        // "Save" with no progress bar and nothing recorded.
        View row = host.tap(0, R.id.btnDownload);
        host.settle();

        assertEquals("Save", AppHost.text(row, R.id.btnDownload));
        assertEquals(View.GONE, row.findViewById(R.id.progressBarDownload).getVisibility());
        assertNull(savedPath(FIRST));
    }

    @Test
    public void failedSaveToastsAndOffersSaveAgain() throws IOException {
        HttpServer server = AppHost.instagram();
        // HttpServer picks the context with the longest matching path, so this one answers only
        // 1.png and leaves the other media as before.
        server.createContext("/media/SampleSet/1.png", exchange -> {
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        try {
            View row = host.tap(0, R.id.btnDownload);
            host.settle();

            // The failure toast is the status code with its reason phrase.
            assertEquals("404 Not Found", ShadowToast.getTextOfLatestToast());
            assertEquals("Save", AppHost.text(row, R.id.btnDownload));
            assertEquals(View.GONE, row.findViewById(R.id.progressBarDownload).getVisibility());
        } finally {
            // Removed in finally so the 404 answer can't outlast this test, even when an assertion
            // fails.
            server.removeContext("/media/SampleSet/1.png");
        }
    }

    @Test
    public void shareSavesFirstThenSendsTheFileToTheChooser() {
        // Row 1 was never saved, so sharing must save it first; the stream sent is that new file,
        // wrapped in a chooser.
        host.tap(1, R.id.btnShare);
        host.settle();

        Intent chooser = host.lastSent();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(new File(savedPath("http://instagram.com/media/SampleSet/2.png"))),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void repostOfASavedItemGoesStraightToInstagram() {
        host.tap(2, R.id.btnDownload);
        host.settle();
        // Row 2 is already saved by the taps above, so the repost goes as ACTION_SEND addressed to
        // the Instagram package, with no chooser and the mp4 type.
        host.tap(2, R.id.btnRepost);
        host.settle();

        Intent send = host.lastSent();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.instagram.android", send.getPackage());
        assertEquals("video/mp4", send.getType());
        assertEquals(Uri.fromFile(new File(savedPath("http://instagram.com/media/SampleSet/3.mp4"))),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void saveAllSavesEachItemWithItsOwnFile() {
        // the first row's own download is still running when save all is tapped
        host.tap(0, R.id.btnDownload);
        // Save all starts while row 0 downloads on its own. All three links must still end with a
        // file each, and the two photo paths must differ so neither overwrote the other.
        activity.findViewById(R.id.btnDownloadAll).performClick();
        assertEquals("Cancel all", ((TextView) activity.findViewById(R.id.btnDownloadAll)).getText());
        host.settle();

        String first = savedPath(FIRST);
        String second = savedPath("http://instagram.com/media/SampleSet/2.png");
        assertTrue(new File(first).exists() && new File(second).exists());
        assertTrue(!first.equals(second));
        assertTrue(new File(savedPath("http://instagram.com/media/SampleSet/3.mp4")).exists());
        // Once every item is saved the save-all button is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.btnDownloadAll).getVisibility());
    }

    @Test
    public void secondTapOnSaveAllCancelsThemAll() throws Exception {
        // The first item fails at once; the others wait until the second tap, which comes after
        // that failure and starts no download again.
        CountDownLatch secondTap = new CountDownLatch(1);
        HttpServer server = AppHost.instagram();
        // One context for the whole /media/SampleSet/ prefix answers all three items.
        server.createContext("/media/SampleSet/", exchange -> {
            boolean fails = exchange.getRequestURI().getPath().endsWith("1.png");
            try {
                if (!fails) {
                    // The 2.png and 3.mp4 requests block here until the latch is released.
                    secondTap.await();
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag that catching the exception cleared.
                Thread.currentThread().interrupt();
            }
            // Declares one byte of body and writes exactly that byte.
            exchange.sendResponseHeaders(fails ? 404 : 200, 1);
            exchange.getResponseBody().write(1);
            exchange.close();
        });
        try {
            View button = activity.findViewById(R.id.btnDownloadAll);
            button.performClick();
            // Runs main-thread work until row 0 leaves "Cancel", that is, until the 1.png failure
            // has been handled. If that failure never arrives, the loop doesn't end.
            while (AppHost.text(AppHost.rows(activity).getChildAt(0), R.id.btnDownload).equals("Cancel")) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            // The second click cancels the two held downloads. The latch opens only after it, so
            // they can't finish first.
            button.performClick();
            secondTap.countDown();
            host.settle();

            // The cancelled downloads add no toast of their own to this count.
            assertEquals(1, ShadowToast.shownToastCount());
            assertEquals("Save all", ((TextView) button).getText());
            for (int i = 0; i < 3; i++) {
                assertEquals("Save", AppHost.text(AppHost.rows(activity).getChildAt(i), R.id.btnDownload));
            }
            assertNull(savedPath(FIRST));
        } finally {
            server.removeContext("/media/SampleSet/");
        }
    }

    @Test
    public void removeTakesTheRowOffTheList() {
        // Removing row 0 leaves two rows, and the former row 1 (2.png) moves up to index 0.
        host.tap(0, R.id.btnDelete);
        host.settle();

        assertEquals(2, AppHost.rows(activity).getChildCount());
        assertEquals("http://instagram.com/media/SampleSet/2.png", AppHost.rows(activity).getChildAt(0).getTag());
    }

    @Test
    public void copyTagsPutsTheCaptionOnTheClipboard() {
        host.tap(0, R.id.copyTags);

        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The tap on row 0 copies the full caption text, hashtag included.
        assertEquals("Green, yellow and a purple video #set", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(activity.getString(R.string.text_copied), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void authorOpensTheProfileInInstagramOrElseAnyViewer() {
        // The profile link is "/_u/" followed by the owner name without the "@" the row shows.
        Uri profile = Uri.parse("http://instagram.com/_u/three_things");
        host.tap(0, R.id.author);
        host.settle();
        assertEquals(profile, host.lastSent().getData());
        // With activities unchecked the first send goes straight to the Instagram package.
        assertEquals("com.instagram.android", host.lastSent().getPackage());

        // From here on Robolectric's startActivity throws when nothing resolves the intent. Only
        // the plain ACTION_VIEW is registered, so the Instagram intent fails and the second send
        // has no package.
        shadowOf(AppHost.app()).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, profile), browser);
        host.tap(0, R.id.author);
        host.settle();
        assertEquals(profile, host.lastSent().getData());
        assertNull(host.lastSent().getPackage());
    }

    @Test
    public void playOpensTheVideoLink() {
        host.tap(2, R.id.playBtn);
        host.settle();

        assertEquals(Uri.parse("http://instagram.com/media/SampleSet/3.mp4"), host.lastSent().getData());
        assertEquals("video/*", host.lastSent().getType());
    }

    @Test
    public void swipeToRefreshPutsAFreshMainScreenInPlace() {
        Fragment before = activity.getSupportFragmentManager().findFragmentByTag(Constants.TAG_FRAGMENT_MAIN);
        ((SwipeRefreshLayout.OnRefreshListener) before).onRefresh();
        host.settle();

        Fragment after = activity.getSupportFragmentManager().findFragmentByTag(Constants.TAG_FRAGMENT_MAIN);
        // The same tag now names a new FragmentMain instance. The old one is detached, and the new
        // one lists the post's three rows again.
        assertNotSame(before, after);
        assertTrue(after.isAdded() && !before.isAdded());
        assertEquals(3, AppHost.rows(activity).getChildCount());
    }
}
