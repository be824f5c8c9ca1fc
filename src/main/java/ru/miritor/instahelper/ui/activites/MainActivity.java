package ru.miritor.instahelper.ui.activites;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.MenuItem;

import ru.miritor.instahelper.R;
import ru.miritor.instahelper.services.ClipboardService;
import ru.miritor.instahelper.ui.fragments.FragmentHistory;
import ru.miritor.instahelper.ui.fragments.FragmentMain;
import ru.miritor.instahelper.utils.Constants;
import ru.miritor.instahelper.utils.Utils;

/**
 * The main screen: holds the fragments, starts the clipboard service and asks for the storage
 * permission.
 */
public class MainActivity extends FragmentActivity implements IMainActivity {

    private static final int REQUEST_PERMISSIONS = 1;

    /**
     * Static handles to the live instance: onCreate points them at the newest activity, and
     * destroy() clears them only for the one going away.
     */
    public static MainActivity mainActivity;
    public static FragmentActivity appCompatActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mainActivity = this;
        appCompatActivity = this;
        // This runs on every creation, including restarts. If the service is already running it
        // gets another start command, not a second instance.
        startService(new Intent(this, ClipboardService.class));
        // After a restart the fragment manager brings back the fragment that was shown.
        if (savedInstanceState == null) {
            Utils.addFragment(new FragmentMain(), Constants.TAG_FRAGMENT_MAIN, this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each menu choice empties frame_container before adding, so only one screen fragment is
        // ever shown at a time.
        switch (item.getItemId()) {
            case R.id.menu_main:
                Utils.removeAllFragments(this);
                Utils.addFragment(new FragmentMain(), Constants.TAG_FRAGMENT_MAIN, this);
                return true;
            case R.id.menu_history:
                Utils.removeAllFragments(this);
                Utils.addFragment(new FragmentHistory(), Constants.TAG_FRAGMENT_HISTORY, this);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean hasPermissions() {
        // Only WRITE_EXTERNAL_STORAGE is checked, the same permission that checkNeededPermissions
        // asks for.
        return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void checkNeededPermissions() {
        // The user answers asynchronously, so hasPermissions() reflects the choice only after the
        // prompt is dismissed.
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSIONS);
    }

    /**
     * Called by the fragments as they are destroyed: the static handles are cleared only when this
     * activity itself is going away and a newer one has not taken them over.
     */
    @Override
    public void destroy() {
        if (isFinishing() && mainActivity == this) {
            mainActivity = null;
            appCompatActivity = null;
        }
    }
}
