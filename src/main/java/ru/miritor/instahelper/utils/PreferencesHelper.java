/*
 * Wraps one SharedPreferences file, named by Constants.PREFERENCES_NAME, as a process-wide
 * singleton. getInstance must first be called with a non-null Context; later calls may pass null
 * and get the same instance. Each save method writes its value synchronously through commit. Each
 * load method returns a fixed default when the key is absent.
 */
package ru.miritor.instahelper.utils;

import android.content.Context;
import android.content.SharedPreferences;

@SuppressWarnings("ALL")
public class PreferencesHelper {

    /**
     * Created lazily by the first getInstance call with a non-null Context and then reused.
     */
    private static PreferencesHelper instance;

    private SharedPreferences sharedPreferences;

    /**
     * Returns null when no instance exists yet and context is null. The check is not synchronized,
     * so two threads can race on the first call.
     */
    public static PreferencesHelper getInstance(Context context) {
        if (instance == null && context!=null) {
            // The application context is passed here, so the singleton holds that context, not the
            // one the caller passed in.
            instance = new PreferencesHelper(context.getApplicationContext());
        }
        return instance;
    }

    private PreferencesHelper(Context context) {
        sharedPreferences = context.getSharedPreferences(Constants.PREFERENCES_NAME,
                Context.MODE_PRIVATE);
    }

    public boolean loadBoolean(final String prefName) {
        // False when the key is absent.
        return sharedPreferences.getBoolean(prefName, false);
    }

    public void saveBoolean(final String prefName, final boolean value) {
        SharedPreferences.Editor ed = sharedPreferences.edit();
        ed.putBoolean(prefName, value);
        // commit writes synchronously and returns whether it succeeded; that result is ignored
        // here.
        ed.commit();
    }

    public int loadInt(final String prefName) {
        // -1 when the key is absent, so a stored -1 and a missing key look the same.
        return sharedPreferences.getInt(prefName, -1);
    }

    public void saveInt(final String prefName, final int value) {
        SharedPreferences.Editor ed = sharedPreferences.edit();
        ed.putInt(prefName, value);
        ed.commit();
    }

    public long loadLong(final String prefName) {
        // Like loadInt, this returns -1 for a missing key.
        return sharedPreferences.getLong(prefName, -1);
    }

    public void saveLong(final String prefName, final long value) {
        SharedPreferences.Editor ed = sharedPreferences.edit();
        ed.putLong(prefName, value);
        ed.commit();
    }

    public String loadString(final String prefName) {
        // Returns an empty string when the key is absent.
        return sharedPreferences.getString(prefName, "");
    }

    public void saveString(final String prefName, final String value) {
        SharedPreferences.Editor ed = sharedPreferences.edit();
        ed.putString(prefName, value);
        ed.commit();
    }

    /**
     * CHECK IF KEY EXISTS IN PREFERENCES.
     *
     * @param prefName
     * @return true or false
     */
    public boolean isKeyExist(final String prefName) {
        return sharedPreferences.contains(prefName);
    }

    /***
     * REMOVE KEY FROM SHARED PREFERENCES
     *
     * @param prefName
     */
    public void removeKey(final String prefName) {
        SharedPreferences.Editor ed = sharedPreferences.edit();
        ed.remove(prefName);
        ed.commit();
    }

}
