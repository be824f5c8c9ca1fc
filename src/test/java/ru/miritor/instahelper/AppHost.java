package ru.miritor.instahelper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import instagram.InstagramServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import ru.miritor.instahelper.ui.activites.MainActivity;

/**
 * Does the Android host's part under Robolectric for the launcher and the tests: creates the
 * activities and services that the app starts, destroys the activities it finishes, keeps the
 * intents meant for other apps, and runs the main looper until no progress bar is showing.
 */
public class AppHost {

    public static final File POSTS = new File("stubs/instagram/posts");

    /**
     * Static so every test in the JVM reuses one server and one proxy setting.
     */
    private static HttpServer instagram;

    /**
     * Intents aimed at other apps, in start order; lastSent() reads the newest.
     */
    public final List<Intent> sentOut = new ArrayList<>();
    /**
     * Open activities, oldest first; the last one is the screen in front.
     */
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /**
     * Names of services already created, so a repeated start of the same service is dropped
     * instead of building a second instance.
     */
    private final Set<String> startedServices = new HashSet<>();

    /**
     * Starts the Instagram stand-in on a free port, once, and sends the app's plain HTTP to it
     * through the JVM's proxy settings.
     */
    public static HttpServer instagram() throws IOException {
        if (instagram == null) {
            // Port 0 lets the OS pick a free port.
            instagram = InstagramServer.start(0, POSTS);
            System.setProperty("http.proxyHost", "localhost");
            System.setProperty("http.proxyPort", String.valueOf(instagram.getAddress().getPort()));
        }
        return instagram;
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void copy(String text) {
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("link", text));
    }

    /**
     * Opens the main screen as the repost dialog does.
     */
    public MainActivity openPost(String link) {
        return launch(MainActivity.class, new Intent(app(), MainActivity.class)
                .putExtra("postUrl", link).putExtra("startDownload", true));
    }

    public static ViewGroup rows(Activity activity) {
        return activity.findViewById(R.id.itemList);
    }

    /**
     * Taps a view in a row of the list on the screen in front.
     */
    public View tap(int row, int id) {
        View view = rows(current()).getChildAt(row);
        view.findViewById(id).performClick();
        return view;
    }

    public Intent lastSent() {
        // Throws when nothing has been sent yet.
        return sentOut.get(sentOut.size() - 1);
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    public <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        activities.add(controller);
        settle();
        return controller.get();
    }

    /**
     * The activity in front.
     */
    public Activity current() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
    }

    public void settle() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Gives up after 30 seconds without failing, so a spinner that never hides cannot hang a
        // test.
        long deadline = System.currentTimeMillis() + 30000;
        do {
            // Advances the fake clock by 100 ms each round so delayed posts and animations move
            // on.
            looper.idleFor(Duration.ofMillis(100));
            host();
            try {
                // A real sleep gives background threads, such as network loads, time to post their
                // results.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        } while ((soon(looper) || busy(current() == null ? null : current().getWindow().getDecorView()))
                && System.currentTimeMillis() < deadline);
    }

    /**
     * Whether the main looper has work due within half a second, such as an animation's frames.
     */
    private static boolean soon(ShadowLooper looper) {
        long next = looper.getNextScheduledTaskTime().toMillis();
        // Pending work now, or a task due within 500 ms, counts as soon: next at 1200 with uptime
        // at 1000 leaves 200. A time of 0 counts as nothing scheduled.
        return !looper.isIdle() || (next > 0 && next - SystemClock.uptimeMillis() < 500);
    }

    private static boolean busy(View view) {
        // Only a shown bar counts. A GONE bar, or one inside a hidden parent, does not keep
        // settle() waiting.
        if (view instanceof ProgressBar && view.isShown()) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (busy(((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    private void host() {
        // Services first, then finished activities are destroyed, then new ones are built. An
        // activity that finished while starting another is therefore gone before its successor
        // appears.
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) {
            Class<? extends Service> serviceClass = appClass(intent, Service.class);
            if (serviceClass != null && startedServices.add(serviceClass.getName())) {
                // No flags, start id 1.
                Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1);
            }
        }
        // Iterates a copy because finished controllers are removed from the list inside the loop.
        for (ActivityController<? extends Activity> controller : new ArrayList<>(activities)) {
            if (controller.get().isFinishing()) {
                controller.pause().stop().destroy();
                activities.remove(controller);
            }
        }
        for (Intent intent; (intent = shadowOf(app()).getNextStartedActivity()) != null; ) {
            Class<? extends Activity> activityClass = appClass(intent, Activity.class);
            if (activityClass == null) {
                // An intent with no app class belongs to another app, so it is recorded rather
                // than started.
                sentOut.add(intent);
            } else {
                activities.add(Robolectric.buildActivity(activityClass, intent).setup());
            }
        }
    }

    /**
     * The app's own class that an intent names, or null for an intent meant for another app.
     */
    @SuppressWarnings("unchecked")
    private static <T> Class<? extends T> appClass(Intent intent, Class<T> kind) {
        // An intent without an explicit component, such as a chooser or ACTION_VIEW, or naming
        // another package, counts as outside the app.
        if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app().getPackageName())) {
            return null;
        }
        try {
            return (Class<? extends T>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            // A component in the app's own package with no class behind it is a setup error, so it
            // fails loudly.
            throw new IllegalStateException(e);
        }
    }
}
