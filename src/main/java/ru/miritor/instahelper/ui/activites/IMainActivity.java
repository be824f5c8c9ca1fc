/*
 * Contract for the main screen's permission checks and its teardown.
 */
package ru.miritor.instahelper.ui.activites;

/**
 * MainActivity interface
 *
 */

public interface IMainActivity {
    void checkNeededPermissions();
    boolean hasPermissions();
    void destroy();
}
