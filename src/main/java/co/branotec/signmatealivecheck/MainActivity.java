/*
 * Starts the background checker service, which keeps running after this activity closes. It then
 * logs once whether "co.branotec.playerinfo" and "co.branotec" are foreground processes and
 * finishes without showing a screen.
 */
package co.branotec.signmatealivecheck;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import co.branotec.signmatealivecheck.helper.ApplicationStateHelper;
import co.branotec.signmatealivecheck.service.BranoTecCheckerService;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // start service
        Intent serviceBranoTecChecker = new Intent(this, BranoTecCheckerService.class);
        // Each launch goes through the service's onStartCommand, which restarts its ten-minute
        // timer instead of adding a second one.
        this.startService(serviceBranoTecChecker);

        if (!ApplicationStateHelper.isAppRunning(getBaseContext(), "co.branotec.playerinfo")) {
            Log.i("TAG_DEBUG_RUNNING", "PLAYER INFO IS NOT RUNNING");
        }

        if (!ApplicationStateHelper.isAppRunning(getBaseContext(), "co.branotec")) {
            Log.i("TAG_DEBUG_RUNNING", "BRANOTEC IS NOT RUNNING");
        }

        finish();

    }
}
