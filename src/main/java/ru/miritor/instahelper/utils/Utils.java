/*
 * Helpers for MainActivity and its fragments: swapping fragments inside R.id.frame_container,
 * checking connectivity, and handing a saved file or a video URL to other apps through intents.
 * Sharing and reposting both start from the same ACTION_SEND intent built from a file path, so
 * both take their MIME type from the file's extension.
 */
package ru.miritor.instahelper.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.webkit.MimeTypeMap;

import java.io.File;

import ru.miritor.instahelper.R;
import ru.miritor.instahelper.ui.activites.MainActivity;

public class Utils {

    public static void addFragment(Fragment fragment, String tag, FragmentActivity activity) {
        // add, not replace: any fragment already in the container stays, so callers remove the old
        // ones first, as MainActivity's menu does.
        activity.getSupportFragmentManager().beginTransaction()
                .add(R.id.frame_container, fragment, tag)
                .commit();
    }

    public static void removeAllFragments(FragmentActivity activity) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Guards against a null fragment list as well as against its null entries.
        if (fragmentManager.getFragments() != null) {
            for (Fragment fragment : fragmentManager.getFragments()) {
                // the list keeps empty slots for fragments already removed
                if (fragment != null) {
                    transaction.remove(fragment);
                }
            }
        }
        // Committed even when nothing was removed; queued transactions run in commit order, so an
        // addFragment that follows takes effect after the removals.
        transaction.commit();
    }

    public static boolean hasConnection(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network gives null, which counts as offline.
        return networkInfo != null && networkInfo.isConnected();
    }

    public static void shareMedia(String path, MainActivity activity) {
        activity.startActivity(Intent.createChooser(getSendIntent(path),
                activity.getString(R.string.text_share)));
    }

    /**
     * Without the Instagram app the file goes to the ordinary share chooser.
     */
    public static void sendToInstagram(String path, MainActivity activity) {
        Intent intent = getSendIntent(path);
        // Limiting the intent to that package makes startActivity throw ActivityNotFoundException
        // when the app is absent, which is what triggers the chooser fallback.
        intent.setPackage("com.instagram.android");
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            shareMedia(path, activity);
        }
    }

    public static void playVideo(String url, Activity activity) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The wildcard type lets any video player take the URL.
        intent.setDataAndType(Uri.parse(url), "video/*");
        activity.startActivity(intent);
    }

    private static Intent getSendIntent(String path) {
        Uri uri = Uri.fromFile(new File(path));
        // For example "/sdcard/a/1.png" becomes a file URI, the extension "png" and the type
        // "image/png"; an unknown extension yields a null type.
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        return intent;
    }
}
