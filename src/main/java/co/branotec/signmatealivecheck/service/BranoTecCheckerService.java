/*
 * Runs a repeating ten-minute check on a main-thread Handler, where each run asks
 * ApplicationStateHelper whether "co.branotec.playerinfo" or "co.branotec" is a foreground
 * process. When neither is, it writes force-stop and start commands for "co.branotec" to a "su"
 * process, and falls back to the package's launch intent if that throws. checkBranoTecApp and the
 * runnable share the handler field and schedule each other.
 */
package co.branotec.signmatealivecheck.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import co.branotec.signmatealivecheck.helper.ApplicationStateHelper;

import java.io.DataOutputStream;
import java.io.IOException;

public class BranoTecCheckerService extends Service {

    private Handler handler;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Toast.makeText(getApplicationContext(), "ON BIND", Toast.LENGTH_LONG).show();
        checkBranoTecApp();
        // START_STICKY has the system recreate the service after it is killed, and the new
        // onStartCommand call schedules the check again.
        return START_STICKY;
    }

    private void checkBranoTecApp() {
        // The Handler binds to the calling thread's looper, here the main thread. Later calls
        // remove the pending run first, so repeated starts keep a single timer.
        if(handler == null)
            handler = new Handler();
        else
            handler.removeCallbacks(runnableCheckBranoTecApp);

        // 10*60*1000 = 600,000 ms, or ten minutes.
        handler.postDelayed(runnableCheckBranoTecApp, 10*60*1000);
    }

    private Runnable runnableCheckBranoTecApp = new Runnable() {
        @Override
        public void run() {
            if (!ApplicationStateHelper.isAppRunning(getBaseContext(), "co.branotec.playerinfo")) {
                Log.i("TAG_DEBUG_RUNNING", "PLAYER INFO IS NOT RUNNING");
            }
            if (!ApplicationStateHelper.isAppRunning(getApplicationContext(), "co.branotec")) {
                Log.i("TAG_DEBUG_RUNNING", "BRANOTEC IS NOT RUNNING");
            }

            // Only exact foreground matches count, so this runs only when neither package is in
            // the foreground.
            if (!ApplicationStateHelper.isAppRunning(getApplicationContext(), "co.branotec.playerinfo") && !ApplicationStateHelper.isAppRunning(getApplicationContext(), "co.branotec")) {
                try {
                    Process p = Runtime.getRuntime().exec("su");
                    DataOutputStream os = new DataOutputStream(p.getOutputStream());
                    os.writeBytes("adb shell\n");
                    os.flush();

                    os.writeBytes("am force-stop co.branotec\n");
                    os.flush();
                    os.writeBytes("am start -n co.branotec/co.branotec.activity.SplashScreenActivity\n");
                    os.flush();
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();

                    // Reached when starting or writing to the su process throws.
                    // getLaunchIntentForPackage returns null for a package that has no launcher
                    // entry.
                    try {
                        Intent launchIntent = getPackageManager().getLaunchIntentForPackage("co.branotec");
                        if (launchIntent != null) {
                            startActivity(launchIntent);//null pointer check in case package name was not found
                        }
                    } catch (RuntimeException ex) {
                        ex.printStackTrace();
                    }
                }
            }
            // Rescheduling after the checks turns the one-shot post into a loop.
            checkBranoTecApp();
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
