/*
 * Tests Search's link check and its post lookup. A lookup returns a JSONObject holding an "items"
 * array of Item objects, an "error" string, or both. The sample posts are reached through
 * AppHost.instagram(). The odd pages come from a second server that InstagramServer.start builds
 * on a temporary folder of post folders, plus two fixed answers added as contexts, all under base.
 */
package ru.miritor.instahelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import instagram.InstagramServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.miritor.instahelper.api.Search;
import ru.miritor.instahelper.interfaces.ISearch;
import ru.miritor.instahelper.model.Item;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Rule
    public TemporaryFolder posts = new TemporaryFolder();

    private HttpServer server;
    private String base;

    /**
     * A stand-in of its own for the odd pages: an advert, a post with no media, a body that isn't
     * JSON and an empty body.
     */
    @Before
    public void startServer() throws IOException {
        AppHost.instagram();
        // From the test below, a folder with an "ad" file beside its photo is expected as one
        // unknown item with an empty download link.
        File advert = posts.newFolder("Advert");
        Files.write(new File(advert, "ad").toPath(), new byte[0]);
        Files.write(new File(advert, "photo.png").toPath(), new byte[] {1});
        // A folder with a caption and no media is expected to give the page_items_not_found error.
        Files.write(new File(posts.newFolder("NoMedia"), "caption.txt").toPath(), "nothing".getBytes());
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = InstagramServer.start(0, posts.getRoot());
        answer("/p/NotJson/", "<html>not json</html>");
        answer("/p/Blank/", "");
        base = "http://localhost:" + server.getAddress().getPort() + "/p/";
    }

    private void answer(String path, String body) {
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // For HttpExchange, -1 means no body and 0 means a chunked body of any length, so the
            // empty answer must send -1.
            exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    @After
    public void stopServer() {
        // Stops at once, so the next test's server starts fresh.
        server.stop(0);
    }

    @Test
    public void checkLinkTakesPostLinksWithOrWithoutSchemeAndWww() {
        ISearch search = new Search();
        assertTrue(search.checkLink("http://instagram.com/p/SampleSet/"));
        assertTrue(search.checkLink("https://www.instagram.com/p/Ab_-9"));
        assertTrue(search.checkLink(" instagram.com/p/Abc/ "));
        assertTrue(search.checkLink("http://instagram.com/p/Abc/?utm_source=share"));
        assertFalse(search.checkLink("http://instagram.com/p/Abc/likes/"));
        assertFalse(search.checkLink("http://instagram.com/someone/"));
    }

    @Test
    public void eachLookupForgetsThePreviousOne() throws Exception {
        // The shared instance must keep nothing from one lookup for the next.
        ISearch search = Search.getInstance();
        JSONObject missing = search.getPostData("http://instagram.com/p/NoSuchPost/");
        assertEquals(AppHost.app().getString(R.string.page_not_found), missing.getString("error"));

        JSONObject found = search.getPostData("http://instagram.com/p/SamplePhoto/");
        assertFalse(found.has("error"));
        // The array holds Item objects themselves, not JSON objects, hence the cast.
        Item photo = (Item) found.getJSONArray("items").get(0);
        assertEquals("photo", photo.getType());
        assertEquals("http://instagram.com/media/SamplePhoto/photo.png", photo.getDownloadLink());
        // The owner comes without "@"; the list row adds it when shown.
        assertEquals("red_square", photo.getOwner());
        // A failed lookup also carries an "items" array, here empty, beside its "error".
        assertEquals(0, search.getPostData("http://instagram.com/p/NoSuchPost/").getJSONArray("items").length());
    }

    @Test
    public void sidecarListsEachChildWithItsOwnType() throws Exception {
        JSONArray items = new Search().getPostData("http://instagram.com/p/SampleSet/").getJSONArray("items");
        assertEquals(3, items.length());
        assertEquals("photo", ((Item) items.get(1)).getType());
        Item video = (Item) items.get(2);
        assertEquals("video", video.getType());
        assertEquals("http://instagram.com/media/SampleSet/3.mp4", video.getDownloadLink());
        // A video child carries two links: the mp4 to download and a png preview.
        assertEquals("http://instagram.com/media/SampleSet/3.png", video.getPreviewLink());
    }

    @Test
    public void advertIsListedAsUnknownWithNoLinks() throws Exception {
        JSONArray items = new Search().getPostData(base + "Advert/").getJSONArray("items");
        assertEquals(1, items.length());
        assertEquals("unknown", ((Item) items.get(0)).getType());
        assertEquals("", ((Item) items.get(0)).getDownloadLink());
    }

    @Test
    public void pagesWithoutItemsReportWhy() throws Exception {
        assertEquals(AppHost.app().getString(R.string.page_items_not_found),
                new Search().getPostData(base + "NoMedia/").getString("error"));
        assertEquals(AppHost.app().getString(R.string.errot_empty_body),
                new Search().getPostData(base + "Blank/").getString("error"));
        JSONObject notJson = new Search().getPostData(base + "NotJson/");
        // A body that isn't JSON gives neither items nor an error, unlike the empty body, which
        // gets errot_empty_body.
        assertFalse(notJson.has("items") || notJson.has("error"));
    }
}
