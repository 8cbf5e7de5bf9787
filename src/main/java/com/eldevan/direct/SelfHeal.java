/*
 * Reads this package's activities, receivers and services, including disabled ones, and resets
 * every one whose setting is disabled to the default state. It logs each reset and then a total.
 * If the package info cannot be read, it logs the failure and changes nothing.
 */
package com.eldevan.direct;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 自愈：本应用被停用的 activity / receiver / service 恢复为默认状态。
 */
final class SelfHeal {

    private static final String TAG = "FamilyHeal";

    private SelfHeal() {}

    static void fix(Context context, String reason) {
        PackageManager pm = context.getPackageManager();
        List<ComponentInfo> parts = new ArrayList<>();
        try {
            PackageInfo info = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES
                    | PackageManager.GET_RECEIVERS | PackageManager.GET_SERVICES
                    | PackageManager.MATCH_DISABLED_COMPONENTS);
            // Each array is null when the package has no component of that kind.
            if (info.activities != null) Collections.addAll(parts, info.activities);
            if (info.receivers != null) Collections.addAll(parts, info.receivers);
            if (info.services != null) Collections.addAll(parts, info.services);
        } catch (Exception e) {
            Log.w(TAG, "fix (" + reason + ") failed: " + e);
            return;
        }
        int fixed = 0;
        for (ComponentInfo part : parts) {
            ComponentName name = new ComponentName(part.packageName, part.name);
            // The disabled states (DISABLED, DISABLED_USER, DISABLED_UNTIL_USED) are the three
            // highest values, so >= catches all of them. DEFAULT and ENABLED are left as they are.
            if (pm.getComponentEnabledSetting(name) >= PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
                // DEFAULT goes back to the manifest's own enabled value instead of forcing
                // enabled. DONT_KILL_APP keeps the running process alive during the change.
                pm.setComponentEnabledSetting(name, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                        PackageManager.DONT_KILL_APP);
                Log.i(TAG, "re-enabled " + name.getShortClassName());
                fixed++;
            }
        }
        Log.i(TAG, "fix (" + reason + "): " + fixed + " of " + parts.size() + " re-enabled");
    }
}
