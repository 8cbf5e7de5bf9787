/*
 * Handles boot-type broadcasts and the app's own package replacement in the same way. It runs
 * SelfHeal, sets up HomeGuard and ReviveJob, and checks the home screen at once. Then it starts
 * MainActivity unless the device profile sets skipBootStart. Any other action is only logged.
 */
package com.eldevan.direct;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

/**
 * 开机（含 Direct Boot 及部分 ROM 的 BOOT_P0 / BOOT_P2）或本应用被更新后：
 * 自愈、布置守护，并按设备档案决定是否拉起 MainActivity。
 */
public class BootReceiver extends BroadcastReceiver {

    static final String TAG = "FamilyBoot";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent gives a null action, which matches none of the checks, so only the log
        // line runs.
        String action = intent == null ? null : intent.getAction();
        boolean boot = Intent.ACTION_BOOT_COMPLETED.equals(action)
                || Intent.ACTION_LOCKED_BOOT_COMPLETED.equals(action)
                || "android.intent.action.BOOT_P0".equals(action)
                || "android.intent.action.BOOT_P2".equals(action)
                // 应用被更新后也按开机处理。
                || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action);

        Log.i(TAG, "onReceive " + action + " at " + SystemClock.elapsedRealtime() + " ms");

        if (boot) {
            // SelfHeal.fix receives the reason tag "boot". The guard and job setup follow it in
            // this order on every boot-type broadcast.
            SelfHeal.fix(context, "boot");

            HomeGuard.ensure(context);
            ReviveJob.schedule(context);

            HomeGuard.checkNow(context);

            // 设备档案可关掉开机拉起 MainActivity。
            if (!DeviceProfile.current(context).skipBootStart) {
                Intent launch = new Intent(context, MainActivity.class);
                // A receiver context is not an Activity, and Android requires NEW_TASK to start an
                // activity from such a context.
                launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                // Starting the activity can be refused. The failure is only logged, and the guard
                // and job already set up above stay in place.
                try {
                    context.startActivity(launch);
                } catch (Exception e) {
                    Log.w(TAG, "startActivity failed: " + e);
                }
            } else {
                Log.i(TAG, "skipBootStart=true, boot start skipped (guard will reclaim)");
            }
        }
    }
}
