/*
 * Exercises DBHelper on the database in the app's context: de-duplication by download link,
 * trimming of old rows, ordering and file filtering in getAllItems, updates, deletes and schema
 * version changes. getAllItems needs real files, so those come from a TemporaryFolder, and raw SQL
 * is used where a test needs rows that createItem would refuse.
 */
package ru.miritor.instahelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.miritor.instahelper.model.Item;
import ru.miritor.instahelper.utils.DBHelper;

@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {

    @Rule
    public TemporaryFolder files = new TemporaryFolder();

    private final DBHelper db = new DBHelper(AppHost.app());

    private static Item item(String link) {
        // The link doubles as the item's key; the preview is derived from it so that rows differ.
        return new Item(link, "photo", "caption", link + "?preview", "owner");
    }

    private long rows() {
        return DatabaseUtils.queryNumEntries(db.getReadableDatabase(), "files");
    }

    @Test
    public void storedLinkIsNotInsertedTwiceAndAnInsertPast600RowsDropsTheOldest100() {
        assertTrue(db.createItem(item("link0")) > 0);
        // A second createItem with a stored link returns 0 and adds no row.
        assertEquals(0, db.createItem(item("link0")));
        for (int i = 1; i <= 600; i++) {
            db.createItem(item("link" + i));
        }
        // link0 plus link1 to link600 gives 601 rows, none dropped yet.
        assertEquals(601, rows());
        db.createItem(item("link601"));
        // 601 rows plus one gives 602, and dropping 100 gives 502.
        assertEquals(502, rows());
        // The oldest 100 are link0 to link99; a missing link still returns an item, with a null
        // download link.
        assertNull(db.getItemByUrl("link99").getDownloadLink());
        assertEquals("link100", db.getItemByUrl("link100").getDownloadLink());
    }

    @Test
    public void allItemsAreNewestFirstWithTheirFilesOnly() throws IOException {
        for (String link : new String[] {"old", "gone", "new"}) {
            Item item = item(link);
            // "gone" points to a file that does not exist, so getAllItems must leave it out.
            item.setFilePath(link.equals("gone") ? "/no/such/file" : files.newFile(link).getPath());
            db.createItem(item);
        }
        // "new" was inserted last and is listed first.
        assertEquals("new", db.getAllItems().get(0).getDownloadLink());
        assertEquals("old", db.getAllItems().get(1).getDownloadLink());
        assertEquals(2, db.getAllItems().size());
    }

    @Test
    public void updateStoresThePathAlsoAsPreview() {
        db.createItem(item("link"));
        Item saved = item("link");
        saved.setFilePath("/saved/file.png");
        // updateItem matches on the download link and returns the number of rows changed.
        assertEquals(1, db.updateItem(saved));
        assertEquals("/saved/file.png", db.getItemByUrl("link").getFilePath());
        assertEquals("/saved/file.png", db.getItemByUrl("link").getPreviewLink());
    }

    @Test
    public void deleteRemovesEveryRowOfTheLink() {
        ContentValues values = new ContentValues();
        values.put("download_link", "link");
        // Raw inserts bypass createItem's duplicate check, giving two rows with the same link.
        db.getWritableDatabase().insert("files", null, values);
        db.getWritableDatabase().insert("files", null, values);
        db.createItem(item("other"));
        db.deleteItem(item("link"));
        // Both "link" rows are gone and only "other" is left.
        assertEquals(1, rows());
    }

    @Test
    public void upgradeFromVersion2KeepsRowsOtherVersionChangesRebuild() {
        // Builds a version-2 file by hand at the path DBHelper opens, with the old schema that has
        // no owner column.
        File path = AppHost.app().getDatabasePath("download_files.db");
        path.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
        old.execSQL("CREATE TABLE files (id INTEGER PRIMARY KEY, download_link TEXT, file_path TEXT,"
                + " preview_link TEXT, type TEXT, caption TEXT, created_at DATETIME)");
        old.execSQL("INSERT INTO files (download_link) VALUES ('kept')");
        old.setVersion(2);
        old.close();

        // opening the old file upgrades it: its row is still there to update, and owner is stored
        assertEquals(1, db.updateItem(item("kept")));
        db.createItem(item("with owner"));
        assertEquals("owner", DatabaseUtils.stringForQuery(db.getReadableDatabase(),
                "SELECT owner FROM files WHERE download_link = ?", new String[] {"with owner"}));

        // An upgrade from any version but 2 drops and rebuilds the table, so 3 to 4 leaves it
        // empty.
        db.onUpgrade(db.getWritableDatabase(), 3, 4);
        assertEquals(0, rows());
        db.createItem(item("row"));
        db.close();
        // The file is stamped with version 4 behind DBHelper's back; reopening it through db is
        // another version change, which rebuilds the table and loses the row added above.
        SQLiteDatabase newer = SQLiteDatabase.openDatabase(path.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        newer.setVersion(4);
        newer.close();
        assertEquals(0, rows());
    }
}
