/*
 * Holds shared string values: the preferences file name, fragment tags, media type labels and the
 * local download directory.
 */
package ru.miritor.instahelper.utils;

import android.os.Environment;

import java.io.File;

@SuppressWarnings("ALL")
public class Constants {

    static String PREFERENCES_NAME = "prefs";

    public static String TAG_FRAGMENT_MAIN = "FragmentMain";
    public static String TAG_FRAGMENT_HISTORY = "FragmentHistory";
    public static String TAG_FRAGMENT_COMMENTS = "FragmentComments";

    public static final String TYPE_PHOTO = "photo";
    public static final String TYPE_VIDEO = "video";
    public static final String TYPE_UNKNOWN = "unknown";


    /**
     * Evaluated once when the class is first loaded: the external storage root, a separator, then
     * instahelper.
     */
    public static String DOWNLOAD_PATH = Environment.getExternalStorageDirectory().toString()+ File.separator+"instahelper";

}
