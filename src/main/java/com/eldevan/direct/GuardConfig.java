/*
 * A broadcast receiver for the CONFIG action that handles its extras in a fixed order.
 * device_profile comes first, then homes_refresh, report and take_over. Each step appends text to
 * one result string, which goes back through setResultData and the log. A rejected profile stops
 * processing right after its result is sent.
 */
package com.eldevan.direct;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * ADB 配置入口：写设备档案、刷新首页表、导出报告、夺回首页。结果通过 setResultData 回传。
 *
 *   adb shell am broadcast -a com.eldevan.direct.CONFIG --es device_profile '<整条档案 JSON>'
 *
 * 其它 extra：homes_refresh、report、take_over（布尔）。
 */
public class GuardConfig extends BroadcastReceiver {

    static final String ACTION = "com.eldevan.direct.CONFIG";
    private static final String TAG = "FamilyConfig";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        // Uses the application context, so the preferences and caches it touches are not tied to
        // the receiver's short-lived context.
        Context app = context.getApplicationContext();
        StringBuilder result = new StringBuilder();
        String profile = intent.getStringExtra("device_profile");
        if (profile != null) {
            boolean ok = DeviceProfile.setOwn(app, profile);
            // 回显当前生效的档案。
            DeviceProfile cur = DeviceProfile.current(app);
            result.append("device_profile=")
                  .append(ok ? cur.toJson()
                             : "not valid JSON, kept " + cur.toJson())
                  .append(" (").append(DeviceProfile.origin(app)).append(')');
            Log.i(TAG, result.toString());
            // Set here as well, so the early return below still delivers the profile result.
            setResultData(result.toString());
            if (!ok) return; // 档案无效时不做其它操作
        }

        if (intent.getBooleanExtra("homes_refresh", false)) {
            StockHomes.refresh(app);
            result.append(" homes_refreshed");
        }
        if (intent.getBooleanExtra("report", false)) {
            GuardReport.dump(app, "config");
            result.append(" report=FamilyReport");
        }
        if (intent.getBooleanExtra("take_over", false)) {
            // The guard is set up before bringBack, and bringBack's boolean result is echoed back.
            HomeGuard.ensure(app);
            boolean ok = HomeGuard.bringBack(app, "config");
            result.append(" take_over=").append(ok);
        }
        // When no extra was recognised, an empty result is replaced by a pointer to the extras.
        if (result.length() == 0) {
            result.append("nothing to do; see GuardConfig for the extras");
        }
        // Replaces any earlier result data with the full accumulated text.
        setResultData(result.toString());
        Log.i(TAG, result.toString());
    }
}
