/*
 * Maps a chunk record between an object and a database row. converterToContentValues builds the
 * column values for a write, and cursorToChunk fills the fields from the cursor's current row, so
 * the column names in both methods must match.
 */
package com.lorlelia.majid.database.elements;

import android.content.ContentValues;
import android.database.Cursor;

public class Chunk {

    public int id = 0;
    public int task_id = 0;
    public long begin;
    public long end;
    public boolean completed;

    public Chunk(int task_id) {
        this.task_id = task_id;
    }

    public ContentValues converterToContentValues() {
        ContentValues values = new ContentValues();
        // An id of 0 means the chunk has no id yet, so no id column is written.
        if (this.id != 0) {
            values.put("id", this.id);
        }
        values.put("task_id", this.task_id);
        values.put("begin", this.begin);
        values.put("end", this.end);
        values.put("completed", this.completed);
        return values;
    }

    /**
     * The cursor must already be positioned on a row.
     */
    public void cursorToChunk(Cursor cursor) {
        this.id = cursor.getInt(cursor.getColumnIndex("id"));
        this.task_id = cursor.getInt(cursor.getColumnIndex("task_id"));
        this.begin = cursor.getLong(cursor.getColumnIndex("begin"));
        this.end = cursor.getLong(cursor.getColumnIndex("end"));
        // The flag is read back as an int, and any value above 0 counts as completed.
        this.completed = cursor.getInt(cursor.getColumnIndex("completed")) > 0;

    }

}
