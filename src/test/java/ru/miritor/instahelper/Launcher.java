/*
 * Runs the app once under Robolectric and drives it from system properties. After the start and
 * after each step it prints the front activity, the tag of the fragment in the container, and the
 * visible texts and named images of the view tree. It then prints only what has changed since the
 * last print: a new permission request, toast, clipboard text or intents sent out of the app.
 * AppHost settles the looper after every step, so each printout shows the finished screen.
 */
package ru.miritor.instahelper;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import ru.miritor.instahelper.ui.activites.MainActivity;

/**
 * Starts the app as a user does, under Robolectric: -Dlink puts a post link on the clipboard
 * first, -Dsteps runs user actions one by one (comma-separated: tap:ID[:ROW], menu:ID, copy:TEXT,
 * refresh, grant), and the screen is printed after each. Run it with -Dtest=Launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    private final AppHost host = new AppHost();
    /**
     * These counters and last-seen values let print report only what a step added.
     */
    private int toastsShown;
    private int intentsSent;
    private ShadowActivity.PermissionsRequest lastRequest;
    private String lastCopied;

    @Test
    public void run() throws Exception {
        AppHost.instagram();
        // An empty default means no link is copied.
        String link = System.getProperty("link", "");
        if (!link.isEmpty()) {
            AppHost.copy(link);
        }
        host.launch(MainActivity.class, new Intent(AppHost.app(), MainActivity.class));
        print("start");
        // An empty property splits into one blank entry, which is skipped.
        for (String step : System.getProperty("steps", "").split(",")) {
            if (!step.trim().isEmpty()) {
                run(step.trim().split(":", 2));
                host.settle();
                print(step.trim());
            }
        }
    }

    private void run(String[] step) {
        Activity activity = host.current();
        String argument = step.length > 1 ? step[1] : "";
        switch (step[0]) {
            case "tap":
                // "tap:btnDelete:1" looks for btnDelete in row 1 of itemList; without a row the id
                // is looked up in the whole window and the first match wins.
                String[] target = argument.split(":");
                View root = activity.getWindow().getDecorView();
                if (target.length > 1) {
                    root = ((ViewGroup) root.findViewById(R.id.itemList)).getChildAt(Integer.parseInt(target[1]));
                }
                root.findViewById(id(activity, target[0])).performClick();
                break;
            case "menu":
                shadowOf(activity).clickMenuItem(id(activity, argument));
                break;
            case "copy":
                AppHost.copy(argument);
                break;
            case "refresh":
                ((SwipeRefreshLayout.OnRefreshListener) ((FragmentActivity) activity).getSupportFragmentManager()
                        .findFragmentById(R.id.frame_container)).onRefresh();
                break;
            case "grant":
                shadowOf(AppHost.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                break;
            default:
                throw new IllegalArgumentException("unknown step " + step[0]);
        }
    }

    private static int id(Activity activity, String name) {
        // getIdentifier returns 0 when the package has no id of that name.
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    private void print(String step) {
        Activity activity = host.current();
        System.out.println("== " + step + ": " + (activity == null ? "no activity" : activity.getClass().getSimpleName()));
        if (activity != null) {
            if (activity instanceof FragmentActivity) {
                android.support.v4.app.Fragment fragment = ((FragmentActivity) activity).getSupportFragmentManager()
                        .findFragmentById(R.id.frame_container);
                System.out.println("screen: " + (fragment == null ? "none" : fragment.getTag()));
            }
            print(activity.getWindow().getDecorView(), "");
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            // The same request object stays last until another one is made, so comparing
            // identities prints each request only once.
            if (request != null && request != lastRequest) {
                lastRequest = request;
                System.out.println("asks for: " + request.requestedPermissions[0]);
            }
        }
        // The toast count keeps growing across the run; comparing it with toastsShown prints only
        // a toast raised by this step.
        if (toastsShown < ShadowToast.shownToastCount()) {
            toastsShown = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        ClipData clip = ((ClipboardManager) AppHost.app().getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
        // String.valueOf turns a clip item with no text into "null".
        String copied = clip == null ? null : String.valueOf(clip.getItemAt(0).getText());
        if (copied != null && !copied.equals(lastCopied)) {
            lastCopied = copied;
            System.out.println("clipboard: " + copied);
        }
        // intentsSent resumes where the previous print stopped, so each sent intent is printed
        // once.
        for (; intentsSent < host.sentOut.size(); intentsSent++) {
            Intent intent = host.sentOut.get(intentsSent);
            Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            // For a chooser, the wrapped intent and its stream URI show what is being shared.
            System.out.println("sends: " + intent + (inner == null ? "" : " with " + inner + " "
                    + inner.getParcelableExtra(Intent.EXTRA_STREAM)));
        }
    }

    private static void print(View view, String indent) {
        // Hidden or gone views are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Direct children of itemList are rows: their tag is printed and their contents are
        // indented.
        if (view.getParent() instanceof View && ((View) view.getParent()).getId() == R.id.itemList) {
            System.out.println("row " + view.getTag());
            indent = "  ";
        }
        // Only ids in the app's own package, whose top byte is 0x7f, get a name; for example
        // 0x7f0a0012 >>> 24 is 0x7f, while framework ids stay unnamed.
        String name = view.getId() > 0 && (view.getId() >>> 24) == 0x7f
                ? view.getResources().getResourceEntryName(view.getId()) : null;
        // Empty texts and images without an app id print nothing themselves.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + (name == null ? "" : name + ": ") + ((TextView) view).getText());
        } else if (view instanceof ImageView && name != null) {
            System.out.println(indent + "[" + name + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
