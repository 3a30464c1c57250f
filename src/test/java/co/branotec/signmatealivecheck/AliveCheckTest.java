/*
 * Robolectric tests for the alive check. The launcher activity must start the checker service and
 * finish. While either package is in the foreground, the service's ten-minute check sends nothing
 * to su. When neither is, each check sends a fixed set of recovery commands, and the tests read
 * them back from a log file. Each test shares this state: the log is emptied before it runs, the
 * foreground process list is set through Launch's helpers, and time moves forward only when
 * Launch.passMinutes advances the main looper.
 */
package co.branotec.signmatealivecheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Service;

import co.branotec.signmatealivecheck.helper.ApplicationStateHelper;
import co.branotec.signmatealivecheck.service.BranoTecCheckerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AliveCheckTest {

    /**
     * suLines reads this file back, and the tests expect each command sent to su to appear in it
     * as one line.
     */
    private static final Path SU_LOG = Path.of("target/su.log");
    /**
     * Each check writes these three lines, so a second check fills indices 3 to 5 of the log.
     */
    private static final List<String> RECOVERY = List.of("adb shell", "am force-stop co.branotec",
            "am start -n co.branotec/co.branotec.activity.SplashScreenActivity");

    private BranoTecCheckerService service;

    @Before
    public void setUp() throws Exception {
        // With the default options, Files.write creates or truncates the file, so each test sees
        // only its own lines; the target directory must already exist.
        Files.write(SU_LOG, new byte[0]);
        // The service is only created here; each test calls onStartCommand itself, with its own
        // start ids.
        service = Robolectric.buildService(BranoTecCheckerService.class).create().get();
    }

    @Test
    public void launchStartsCheckerServiceAndFinishes() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals(BranoTecCheckerService.class.getName(),
                shadowOf(activity.getApplication()).getNextStartedService().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void startKeepsOneCheckAndEitherAloneSendsNothingToSu() throws Exception {
        Launch.setProcesses(RunningAppProcessInfo.IMPORTANCE_FOREGROUND, "co.branotec");
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1));
        assertEquals("ON BIND", ShadowToast.getTextOfLatestToast());
        // A second start, with start id 2, must not add a second check: after ten minutes the log
        // below counts exactly one message, where a duplicate check would log it twice.
        service.onStartCommand(null, 0, 2);
        Launch.passMinutes(10);
        assertEquals(1, ShadowLog.getLogsForTag("TAG_DEBUG_RUNNING").stream()
                .filter(log -> log.msg.equals("PLAYER INFO IS NOT RUNNING")).count());
        // Now only playerinfo is in the foreground, and the log must still stay empty, since
        // either package alone is enough.
        Launch.setProcesses(RunningAppProcessInfo.IMPORTANCE_FOREGROUND, "co.branotec.playerinfo");
        Launch.passMinutes(10);
        assertEquals(List.of(), suLines());
    }

    @Test
    public void neitherInForegroundSendsRecoveryToSuEveryTenMinutes() throws Exception {
        // This test sets no processes, so neither package is in the foreground.
        service.onStartCommand(null, 0, 1);
        Launch.passMinutes(10);
        assertEquals(RECOVERY, suLines());
        Launch.passMinutes(10);
        assertEquals(RECOVERY, suLines().subList(3, 6));
    }

    // Run alone by surefire's fallback execution, with no su on PATH.
    @Test
    public void withoutSuStartsBranoTecLauncher() throws Exception {
        // Registers the co.branotec launcher activity, so the test can expect SplashScreenActivity
        // to be started when su is not on the PATH.
        Launch.addBranoTec();
        service.onStartCommand(null, 0, 1);
        Launch.passMinutes(10);
        assertEquals("co.branotec/.activity.SplashScreenActivity",
                shadowOf(service.getApplication()).getNextStartedActivity().getComponent().flattenToShortString());
    }

    @Test
    public void isAppRunningOnlyForExactNameInForeground() {
        Launch.setProcesses(RunningAppProcessInfo.IMPORTANCE_FOREGROUND, "co.branotec");
        assertTrue(ApplicationStateHelper.isAppRunning(service, "co.branotec"));
        // A matching name alone is not enough, because background importance fails the check; the
        // last case shows a name that only starts with "co.branotec" fails too.
        Launch.setProcesses(RunningAppProcessInfo.IMPORTANCE_BACKGROUND, "co.branotec");
        assertFalse(ApplicationStateHelper.isAppRunning(service, "co.branotec"));
        Launch.setProcesses(RunningAppProcessInfo.IMPORTANCE_FOREGROUND, "co.branotec.playerinfo");
        assertFalse(ApplicationStateHelper.isAppRunning(service, "co.branotec"));
    }

    // su runs apart from the JVM: waits up to five seconds for it to end.
    private static List<String> suLines() throws Exception {
        // Polls at most 50 times at 100 ms each, which is about five seconds, and stops early once
        // no child process is left.
        for (int i = 0; i < 50 && ProcessHandle.current().children().count() > 0; i++) {
            Thread.sleep(100);
        }
        // Fails the test if su is still running, so the log is only read after su has finished
        // writing it.
        assertEquals(0, ProcessHandle.current().children().count());
        return Files.readAllLines(SU_LOG);
    }
}
