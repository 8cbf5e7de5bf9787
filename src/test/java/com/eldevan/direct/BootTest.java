/*
 * Robolectric tests for the boot receivers, the screen guard and the revive job. Each test starts
 * with the profile cache invalidated. Broadcasts and delayed posts run only when the paused main
 * looper is idled or advanced, and started activities are read one at a time from the application
 * shadow's queue.
 */
package com.eldevan.direct;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Boot, the guard and the revive job, through the manifest's receivers and the job. */
@RunWith(RobolectricTestRunner.class)
public class BootTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void freshProfile() { DeviceProfile.invalidate(); }

    private void broadcast(String action) {
        // setPackage makes the broadcast explicit to this app, so its manifest receivers get it.
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()));
        // idle runs the receivers and any posts with no delay; delayed posts wait for advance.
        shadowOf(getMainLooper()).idle();
    }

    private String started() {
        Intent i = shadowOf(app).getNextStartedActivity();
        // Each call consumes one started intent, and returns null when none is left.
        return i == null ? null : i.getComponent().getClassName();
    }

    /**
     * Moves the main looper's clock forward, running every post whose delay ends within the step.
     */
    private void advance(int ms) { shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    @Test
    public void everyBootActionHealsSchedulesAndOpensHome() {
        PackageManager pm = app.getPackageManager();
        ComponentName config = new ComponentName(app, GuardConfig.class);
        for (String action : new String[]{Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_LOCKED_BOOT_COMPLETED,
                "android.intent.action.BOOT_P0", "android.intent.action.BOOT_P2", Intent.ACTION_MY_PACKAGE_REPLACED}) {
            // GuardConfig is disabled again before each action, so every action must show the
            // reset by itself.
            pm.setComponentEnabledSetting(config, PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
            broadcast(action);
            // The action is the assertion message, so a failure names the broadcast that broke.
            assertEquals(action, MainActivity.class.getName(), started());
            assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, pm.getComponentEnabledSetting(config));
        }
        JobInfo job = app.getSystemService(JobScheduler.class).getPendingJob(ReviveJob.JOB_ID);
        // The revive job is still pending after all five broadcasts, periodic and persisted.
        assertTrue(job.isPeriodic() && job.isPersisted());
    }

    @Test
    public void skipBootStartLeavesTheHomeToTheGuard() {
        assertTrue(DeviceProfile.setOwn(app, "{\"skipBootStart\":true}"));
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertNull(started());
        // The revive job is scheduled even though the start is skipped.
        assertEquals(1, app.getSystemService(JobScheduler.class).getAllPendingJobs().size());
        // With the default delay of 1500 ms, the guard's delayed post runs at exactly 1500 ms.
        advance(1500); // never opened in this boot: the guard takes over after takeOverDelayMs
        assertEquals(MainActivity.class.getName(), started());
    }

    @Test
    public void screenOffAfterOpeningBringsHomeBackAfterTheDelay() {
        assertTrue(DeviceProfile.setOwn(app, "{\"takeOverDelayMs\":3000}"));
        // setup runs onResume, which records the opening.
        Robolectric.buildActivity(MainActivity.class).setup();
        advance(1000);
        broadcast(Intent.ACTION_SCREEN_ON); // opened and not off since: not due
        advance(5000);
        assertNull(started());

        broadcast(Intent.ACTION_SCREEN_OFF);
        broadcast(Intent.ACTION_SCREEN_ON);
        // The delay is 3000 ms, so nothing has started at 2900 ms, and the launch appears once the
        // clock passes 3000 at 3100 ms.
        advance(2900);
        assertNull(started());
        advance(200);
        assertEquals(MainActivity.class.getName(), started());
    }

    @Test
    public void reviveJobRearmsTheGuardAndChecks() {
        ReviveJob job = Robolectric.setupService(ReviveJob.class);
        // onStartJob finishes its work synchronously and returns false.
        assertFalse(job.onStartJob(null));
        advance(1500);
        assertEquals(MainActivity.class.getName(), started());
        // A launch on this broadcast shows that ensure, called from the job, registered the
        // receiver.
        broadcast(Intent.ACTION_SCREEN_ON); // the receiver is armed: still due, so again
        advance(1500);
        assertEquals(MainActivity.class.getName(), started());
    }
}
