/*
 * Keeps a SQLite table of downloaded media, one row per download link with its local file path,
 * preview link, type, caption, owner and creation time. createItem inserts a row only when
 * checkItemExist finds no row for the link. updateItem changes stored paths, deleteItem removes
 * rows by link, and getItemByUrl, getItemFilePath and getAllItems read rows back. Schema version 3
 * adds the owner column; any other version change drops and recreates the table. A trigger created
 * with the table trims the oldest rows as the table grows.
 */
package ru.miritor.instahelper.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import ru.miritor.instahelper.model.Item;

@SuppressWarnings("ALL")
public class DBHelper extends SQLiteOpenHelper {

  /**
   * Moving from a version below 3 to 3 adds the owner column in place; any other change between
   * versions rebuilds the table empty.
   */
  private static final int DATABASE_VERSION = 3;
  private static final String DATABASE_NAME = "download_files.db";


  //table
  private static final String TABLE_FILES = "files";

  // Table Columns names
  private static final String KEY_ID = "id";
  private static final String KEY_URL = "download_link";
  private static final String KEY_FILE_PATH = "file_path";
  private static final String KEY_PREVIEW_URL = "preview_link";
  private static final String KEY_TYPE = "type";
  private static final String KEY_CAPTION = "caption";
  private static final String KEY_OWNER = "owner";
  private static final String KEY_CREATED_AT = "created_at";

  public DBHelper(Context context) {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    String CREATE_FILES_TABLE = "CREATE TABLE " + TABLE_FILES + " ("
      + KEY_ID + " INTEGER PRIMARY KEY, "
      + KEY_URL + " TEXT, "
      + KEY_FILE_PATH + " TEXT, "
      + KEY_PREVIEW_URL + " TEXT, "
      + KEY_TYPE + " TEXT, "
      + KEY_CAPTION + " TEXT, "
      + KEY_OWNER + " TEXT, "
      + KEY_CREATED_AT + " DATETIME)";

    db.execSQL(CREATE_FILES_TABLE);

    // The trigger runs before each insert: when the table already holds more than 600 rows, the 100
    // lowest ids (the oldest rows) are deleted first, so the table never holds more than 601 rows.
    String CREATE_TRIGGER = "CREATE TRIGGER delete_till_100 INSERT ON "+TABLE_FILES+" WHEN (select count(*) from "+TABLE_FILES+") > 600 \nBEGIN DELETE FROM "+
        TABLE_FILES+" WHERE id IN (SELECT id FROM "+TABLE_FILES+" ORDER BY id ASC LIMIT 100); END;";

    db.execSQL(CREATE_TRIGGER);
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Only this path keeps existing rows; a failure such as an already present column is logged
    // and skipped.
    if(newVersion == 3 && oldVersion < 3) {
      /* upgrade database content */
      try {
        db.execSQL("ALTER TABLE "+TABLE_FILES+" ADD COLUMN "+KEY_OWNER+" TEXT");
        Log.d("DB", "db upgrade");
      }catch (SQLiteException e){
        Log.e("DB", "Altering files: " + e.getMessage());
      }
    }else {
      // Drop older table if existed
      db.execSQL("DROP TABLE IF EXISTS " + TABLE_FILES);
      Log.e("DB", "db drop");
      // Create tables again
      onCreate(db);
    }

  }

  @Override
  public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Any downgrade clears all data the same way.
    db.execSQL("DROP TABLE IF EXISTS " + TABLE_FILES);

    // Create tables again
    onCreate(db);

  }

  /**
   * Returns an Item filled from the first row with this link, or an Item with nothing set when no
   * row matches; the owner column is not read here.
   */
  public Item getItemByUrl(String url){

    SQLiteDatabase db = this.getWritableDatabase();
    Cursor cursor = db.rawQuery("SELECT * FROM "+TABLE_FILES+" WHERE "+
        KEY_URL+ " = ? LIMIT 1", new String[] { String.valueOf(url) });

    Item item = new Item();

    if (cursor != null && cursor.getCount() >0) {
      cursor.moveToFirst();

      String path = cursor.getString(cursor.getColumnIndex(KEY_FILE_PATH));
      // A stored null path leaves the Item's file path unset.
      if(path != null) {
        item.setFilePath(path);

        Log.e("DB", "getItemByUrl filepath"+cursor.getString(cursor.getColumnIndex(KEY_FILE_PATH)));
      }

      item.setCaption(cursor.getString(cursor.getColumnIndex(KEY_CAPTION)));
      item.setPreviewLink(cursor.getString(cursor.getColumnIndex(KEY_PREVIEW_URL)));
      item.setDownloadLink(cursor.getString(cursor.getColumnIndex(KEY_URL)));
      item.setType(cursor.getString(cursor.getColumnIndex(KEY_TYPE)));

      Log.d("DB", "getItemByUrl найдена запись"+cursor.getString(cursor.getColumnIndex(KEY_CREATED_AT)));

    }else {
      Log.e("DB", "getItemByUrl не найдена запись");
    }

    return item;

  }

  /**
   * True when at least one row has this download link; used to skip duplicate inserts and to skip
   * deletes of missing rows.
   */
  private boolean checkItemExist(String url){

    boolean result = false;
    SQLiteDatabase db = this.getWritableDatabase();
    Cursor cursor = db.rawQuery("SELECT * FROM "+TABLE_FILES+
        " WHERE "+KEY_URL+"=?", new String[] { String.valueOf(url) });

    if(cursor!=null && !cursor.isClosed() && cursor.getCount()>0) {
      result= true;
      Log.d("DB", "checkItemExist true");
    }

    return result;
  }

  /**
   * Returns the new row id, 0 when the link is already stored, or the value insert returns on
   * failure, which is -1 on Android. The database is closed only after an actual insert.
   */
  public long createItem(Item item){
    long row = 0;
    SQLiteDatabase db = this.getWritableDatabase();

    ContentValues values = new ContentValues();
    values.put(KEY_URL, item.getDownloadLink());
    values.put(KEY_CAPTION, item.getCaption());
    values.put(KEY_PREVIEW_URL, item.getPreviewLink());
    values.put(KEY_TYPE, item.getType());
    values.put(KEY_FILE_PATH, item.getFilePath());
    values.put(KEY_CREATED_AT, getDateTime());
    values.put(KEY_OWNER, item.getOwner());

    // An already stored link is not inserted again
    if(!checkItemExist(item.getDownloadLink())) {
      row = db.insert(TABLE_FILES, null, values);
      Log.d("DB", "добавлена запись "+row);
      // Closing database connection
      db.close();
    }

    return row;
  }

  /**
   * Sets both the file_path and preview_link columns from the item's file path on every row with
   * its link. Returns how many rows changed, 0 when the link is not stored.
   */
  public int updateItem(Item item){
    int rows;
    SQLiteDatabase db = this.getWritableDatabase();
    ContentValues values = new ContentValues();
    values.put(KEY_FILE_PATH, item.getFilePath());
    values.put(KEY_PREVIEW_URL, item.getFilePath());

    rows = db.update(TABLE_FILES, values, KEY_URL+"=?", new String[] { String.valueOf(item.getDownloadLink()) });

    Log.d("DB", "обновлена запись: "+rows+" - "+item.getFilePath()+" - "+item.getDownloadLink());

    return rows;
  }

  /**
   * Returns rows newest first, by descending id. A row whose path is null or whose file no longer
   * exists is skipped but stays in the table.
   */
  public ArrayList<Item> getAllItems(){

    ArrayList<Item> results = new ArrayList<>();
    String selectQuery = "SELECT * FROM " + TABLE_FILES+" ORDER BY "+KEY_ID+" DESC";
    SQLiteDatabase db = this.getWritableDatabase();
    Cursor cursor = db.rawQuery(selectQuery, null);

    if (cursor != null && cursor.moveToFirst()) {

      do {
        String path = cursor.getString(cursor.getColumnIndex(KEY_FILE_PATH));
        // Only entries whose file is still on disk are returned
        if(path!= null && new File(path).exists()) {
          Item item = new Item();
          item.setFilePath(cursor.getString(cursor.getColumnIndex(KEY_FILE_PATH)));
          item.setCaption(cursor.getString(cursor.getColumnIndex(KEY_CAPTION)));
          item.setPreviewLink(cursor.getString(cursor.getColumnIndex(KEY_PREVIEW_URL)));
          item.setDownloadLink(cursor.getString(cursor.getColumnIndex(KEY_URL)));
          item.setType(cursor.getString(cursor.getColumnIndex(KEY_TYPE)));
          item.setOwner(cursor.getString(cursor.getColumnIndex(KEY_OWNER)));
          results.add(item);
        }
      } while (cursor.moveToNext());
    }

    return results;
  }

  /**
   * Returns the file path from the first matching row, or null when no row has this link or the
   * stored path is null.
   */
  public String getItemFilePath(String url){

    String filePath = null;
    SQLiteDatabase db = this.getWritableDatabase();
    Cursor cursor = db.rawQuery("SELECT file_path FROM "+TABLE_FILES+
        " WHERE "+KEY_URL+"=?", new String[] { String.valueOf(url) });

    if(cursor!=null && !cursor.isClosed() && cursor.getCount()>0) {
      cursor.moveToFirst();
      filePath =  cursor.getString(cursor.getColumnIndex(KEY_FILE_PATH));
    }

    return filePath;
  }

  /**
   * Opens a readable handle and closes it if it is open.
   */
  public void closeDB() {
    SQLiteDatabase db = this.getReadableDatabase();
    if (db != null && db.isOpen()) {
      db.close();
    }
  }

  /**
   * Current local time as year-month-day hours:minutes:seconds, formatted with the device locale,
   * stored as created_at.
   */
  private String getDateTime() {
    SimpleDateFormat dateFormat = new SimpleDateFormat(
        "yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    Date date = new Date();
    return dateFormat.format(date);
  }

  /**
   * Removes every row with the item's download link. When no row matches, nothing is deleted and
   * the database is left open.
   */
  public void deleteItem(Item item) {

    SQLiteDatabase db = this.getWritableDatabase();

    if(checkItemExist(item.getDownloadLink())) {

      db.delete(TABLE_FILES, KEY_URL+"=?", new String[] { String.valueOf(item.getDownloadLink()) });

      // Closing database connection
      db.close();
    }

  }

}
