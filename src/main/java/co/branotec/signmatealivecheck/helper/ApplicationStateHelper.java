package co.branotec.signmatealivecheck.helper;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import java.util.List;

/**
 * Class to check application's state, is it running or not
 */
public class ApplicationStateHelper {

    // check is app running or not
    public static boolean isAppRunning(final Context context, final String packageName) {
        // Returns true only when a process at foreground importance has this exact name; a null
        // process list or a background process gives false.
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        final List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
        if (procInfos != null) {
            Log.i("TAG_DEBUG_RUNNING", "TOTAL PROCESS: " + procInfos.size());
            for (final ActivityManager.RunningAppProcessInfo processInfo : procInfos) {
                Log.i("TAG_DEBUG_RUNNING", "PACKAGE NAME: " + processInfo.processName);
                // The name match is exact, not a prefix, so "co.branotec.playerinfo" never counts
                // as "co.branotec".
                if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && processInfo.processName.equals(packageName)) {
                    return true;
                }
            }
        }
        return false;
    }

}
