/*
 * Plays the device's part and then lets the app run. The system property "foreground", a comma
 * list, picks which processes are in the foreground, and the co.branotec launcher is registered.
 * The app's own launcher activity is then started, followed by the service that activity
 * requested. Time advances by the "minutes" property, with 10 as the default, and every activity
 * started along the way is printed. The static helpers are shared with AliveCheckTest.
 */
package co.branotec.signmatealivecheck;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

// The start (see README): does the device's part and lets the app run.
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() throws Exception {
        ShadowLog.stream = System.out;
        String foreground = System.getProperty("foreground", "");
        // An empty property would split into one empty name, so it maps to no processes instead;
        // for example, "a,b" gives two foreground processes.
        setProcesses(RunningAppProcessInfo.IMPORTANCE_FOREGROUND, foreground.isEmpty() ? new String[0] : foreground.split(","));
        addBranoTec();

        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup();
        // Takes the service the launcher activity queued while it was being set up.
        Intent service = shadowOf(app).getNextStartedService();
        Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(Service.class), service).create().startCommand(0, 1);
        // Long.getLong falls back to 10 when the property is missing or is not a number.
        passMinutes(Long.getLong("minutes", 10));

        // Drains the queue of started activities until it returns null.
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            System.out.println("Started activity: " + started.getComponent().flattenToShortString());
        }
    }

    static void passMinutes(long minutes) {
        // idleFor runs every main-looper task that falls due within the span, in time order, so
        // delayed or repeating work fires as the clock passes it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutes));
    }

    /**
     * Replaces the whole process list, and every process gets pid 0 and the same importance.
     */
    static void setProcesses(int importance, String... names) {
        List<RunningAppProcessInfo> processes = new ArrayList<>();
        for (String name : names) {
            RunningAppProcessInfo process = new RunningAppProcessInfo(name, 0, null);
            process.importance = importance;
            processes.add(process);
        }
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class)).setProcesses(processes);
    }

    static void addBranoTec() throws Exception {
        ComponentName splash = new ComponentName("co.branotec", "co.branotec.activity.SplashScreenActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(splash);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(splash, filter);
    }
}
