/*
 * Checks PreferencesHelper's typed save and load pairs and what they return for absent keys. It
 * also checks how Chunk turns itself into ContentValues and reads itself back from a cursor row.
 */
package ru.miritor.instahelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.MatrixCursor;

import com.lorlelia.majid.database.elements.Chunk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.miritor.instahelper.utils.PreferencesHelper;

@RunWith(RobolectricTestRunner.class)
public class PreferencesAndChunkTest {

    @Test
    public void preferencesReadBackSavedValuesAndDefaults() {
        // The helper App hands out.
        PreferencesHelper preferences = App.getPreferencesHelper();
        preferences.saveString("name", "value");
        preferences.saveInt("count", 7);
        preferences.saveLong("time", 5L);
        preferences.saveBoolean("flag", true);
        assertEquals("value", preferences.loadString("name"));
        assertEquals(7, preferences.loadInt("count"));
        assertEquals(5L, preferences.loadLong("time"));
        assertTrue(preferences.loadBoolean("flag"));

        preferences.removeKey("count");
        assertFalse(preferences.isKeyExist("count"));
        assertTrue(preferences.isKeyExist("name"));
        // removeKey makes the key read as absent. Absent keys give -1 for int and long, "" for
        // strings and false for booleans.
        assertEquals(-1, preferences.loadInt("count"));
        assertEquals(-1L, preferences.loadLong("missing"));
        assertEquals("", preferences.loadString("missing"));
        assertFalse(preferences.loadBoolean("missing"));
    }

    @Test
    public void chunkLeavesOutAnIdOf0AndReadsCompletedFromAPositiveInteger() {
        Chunk chunk = new Chunk(2);
        chunk.end = 20;
        // A chunk whose id is 0 puts no "id" into its values; once id is 9 the key is there.
        assertFalse(chunk.converterToContentValues().containsKey("id"));
        chunk.id = 9;
        ContentValues values = chunk.converterToContentValues();
        assertEquals(9, (int) values.getAsInteger("id"));
        assertEquals(20L, (long) values.getAsLong("end"));

        MatrixCursor cursor = new MatrixCursor(new String[] {"id", "task_id", "begin", "end", "completed"});
        // The completed column holds 3 in the first row and 0 in the second. The test expects any
        // positive integer to read as true.
        cursor.addRow(new Object[] {4, 2, 10L, 30L, 3});
        cursor.addRow(new Object[] {5, 2, 30L, 40L, 0});
        cursor.moveToFirst();
        chunk.cursorToChunk(cursor);
        assertTrue(chunk.completed);
        // Reading a row replaces the chunk's fields, so end is now the row's 30, not the 20 set
        // above.
        assertEquals(30L, chunk.end);
        cursor.moveToNext();
        chunk.cursorToChunk(cursor);
        assertFalse(chunk.completed);
    }
}
