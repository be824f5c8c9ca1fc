/*
 * Application subclass that, when the process starts, keeps itself and a PreferencesHelper in
 * static fields so other code can reach them without a context. The static getters return null
 * until onCreate has run. The configuration and low-memory overrides only pass through to the base
 * class.
 */
package ru.miritor.instahelper;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import ru.miritor.instahelper.utils.PreferencesHelper;

public class App extends Application {
    public static final String TAG = App.class.getSimpleName();
    private static App appInstance;
    private static PreferencesHelper preferencesHelper;
    private Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        appInstance = this;
        preferencesHelper = PreferencesHelper.getInstance(appContext);
    }

    public static App getAppInstance() {
        return appInstance;
    }

    /**
     * This is an instance method, so static callers go through getAppInstance first.
     */
    public Context getAppContext() {
        return appContext;
    }

    public static PreferencesHelper getPreferencesHelper() {
        return preferencesHelper;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

}
