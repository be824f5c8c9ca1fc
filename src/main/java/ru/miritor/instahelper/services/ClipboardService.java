/*
 * Runs as a foreground service that watches the clipboard. When the text of the first clip item
 * passes the Search link check, it finishes any open MainActivity and starts
 * ClipboardRepostActivity with that text under the "postUrl" extra. onCreate registers the
 * listener and posts the notification, and onDestroy unregisters the listener and removes the
 * notification. Any error while reading the clip is shown as a toast instead of being thrown.
 */
package ru.miritor.instahelper.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;
import android.widget.Toast;

import ru.miritor.instahelper.R;
import ru.miritor.instahelper.api.Search;
import ru.miritor.instahelper.interfaces.ISearch;
import ru.miritor.instahelper.ui.activites.ClipboardRepostActivity;
import ru.miritor.instahelper.ui.activites.MainActivity;

/**
 * Сервис следит за изменением в буфере обмена,
 * если в буфере обмена появились данные которые соответствуют паттерну instagram поста,
 * то показываем окно с загрузкой
 *
 */
public class ClipboardService extends Service {

    /**
     * The same ID goes to startForeground, and stopForeground(true) removes that notification.
     */
    private static final int NOTIFICATION_ID = 1;
    private ClipboardManager mClipboardManager;
    protected ISearch iSearch;

    @Override
    public void onCreate() {
        super.onCreate();
        mClipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // Registered here and removed in onDestroy, so each create and destroy pair adds and drops
        // one registration.
        mClipboardManager.addPrimaryClipChangedListener(mOnPrimaryClipChangedListener);
        // A new Search instead of the shared getInstance one. Only checkLink is called here, and
        // it makes no network request.
        iSearch = new Search();

        // Called from onCreate, so the notification appears as soon as the service exists, before
        // onStartCommand runs.
        showForegroundNotification(getString(R.string.text_service_working));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after its process is killed. The
        // incoming intent is not read.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mClipboardManager != null) {
            mClipboardManager.removePrimaryClipChangedListener(mOnPrimaryClipChangedListener);
        }
        stopForeground(true);
    }

    private ClipboardManager.OnPrimaryClipChangedListener mOnPrimaryClipChangedListener =  new ClipboardManager.OnPrimaryClipChangedListener() {
        @Override
        public void onPrimaryClipChanged() {
            try {
                if (mClipboardManager.hasPrimaryClip()) {
                    ClipData primaryClip = mClipboardManager.getPrimaryClip();
                    // Only the first item of the clip is examined, and any others are ignored.
                    if (primaryClip.getItemCount() > 0) {
                        ClipData.Item item = primaryClip.getItemAt(0);
                        String text = item.getText().toString();
                        if (TextUtils.isEmpty(text)) {
                            return;
                        } else {
                            if (iSearch.checkLink(text)) {
                                if (MainActivity.mainActivity != null) {
                                    // MainActivity.mainActivity is a static reference, so this
                                    // closes the main screen before the prompt opens.
                                    MainActivity.mainActivity.finish();
                                }
                                Intent dialogIntent = new Intent(ClipboardService.this, ClipboardRepostActivity.class);
                                dialogIntent.putExtra("postUrl", text);
                                // Needed because a Service context has no task of its own to start
                                // an activity in.
                                dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(dialogIntent);
                            } else {
                                return;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception thrown while reading or checking the clip ends here, as a long
                // toast with its localized message.
                Toast.makeText(ClipboardService.this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            }
        }
    };

    private void showForegroundNotification(String contentText) {
        // Create intent that will bring our app to the front, as if it was tapped in the app
        // launcher
        Intent showTaskIntent = new Intent(getApplicationContext(), MainActivity.class);
        showTaskIntent.setAction(Intent.ACTION_VIEW);
        showTaskIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Together with NEW_TASK, CLEAR_TASK clears any existing task before MainActivity starts,
        // so tapping the notification opens a fresh main screen.
        showTaskIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // With request code 0 and FLAG_UPDATE_CURRENT, a later call with a matching intent updates
        // the existing PendingIntent instead of adding another.
        PendingIntent contentIntent = PendingIntent.getActivity(
                getApplicationContext(),
                0,
                showTaskIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        startForeground(
                NOTIFICATION_ID,
                new Notification.Builder(getApplicationContext())
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(contentText)
                    .setSmallIcon(R.drawable.ic_service)
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(contentIntent)
                    .build()
        );
    }
}
