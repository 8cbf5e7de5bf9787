/*
 * Gathers device-specific helpers. settingsIntent builds an ordered list of settings entries;
 * firstResolvable picks one; settingsLaunchIntent adjusts its flags for the launching context.
 * isRival delegates to StockHomes. lowEnd decides once per process whether the device counts as
 * low-end.
 */
package com.eldevan.direct;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/**
 * 各 OEM 的差异集中在这里：设置入口、竞品判定、低配判定。
 */
public final class DeviceCompat {

    private static final String[] SETTINGS_PACKAGES = {"com.android.settings", "com.android.tv.settings",
            "com.xiaomi.mitv.settings", "com.tcl.settings", "com.helios.setting", "com.haier.tv.menusetting"};

    private DeviceCompat() {}

    private static Intent whaleySettings() {
        return new Intent(Intent.ACTION_MAIN)
                .setComponent(new ComponentName("com.helios.setting", "com.helios.activity.StartActivity"));
    }

    /** 按候选顺序取第一个能解析的设置入口；都解析不了时用最后一个。 */
    public static Intent settingsIntent(Context ctx) {
        // Vendor-specific components come before the generic android.settings.SETTINGS action.
        // Where both resolve, the vendor's own page wins.
        List<Intent> candidates = new ArrayList<>();
        candidates.add(new Intent("com.xiaomi.mitv.settings.SETTINGS")
                .setComponent(new ComponentName("com.xiaomi.mitv.settings",
                        "com.xiaomi.mitv.settings.entry.MainActivity")));
        candidates.add(new Intent(Intent.ACTION_MAIN)
                .setComponent(new ComponentName("com.haier.tv.menusetting", "com.haier.tv.menusetting.RootActivity")));
        candidates.add(new Intent(Intent.ACTION_MAIN)
                .setComponent(new ComponentName("com.konka.tvsettings",
                        "com.konka.settingcenter.settings.view.MainSettingsActivity")));
        candidates.add(new Intent("android.settings.SETTINGS"));
        candidates.add(new Intent(Intent.ACTION_MAIN)
                .setComponent(new ComponentName("com.tcl.settings", "com.tcl.settings.ui.MainActivity")));
        candidates.add(new Intent(Intent.ACTION_MAIN)
                .setComponent(new ComponentName("com.pptv.setting", "com.pptv.setting.root.SettingsActivity")));
        candidates.add(new Intent(Intent.ACTION_VIEW, Uri.parse("Settings://com.xgimi.misckey.main/mainPage")));
        // This is the last candidate, so firstResolvable returns it when nothing resolves.
        candidates.add(whaleySettings());
        return firstResolvable(ctx, candidates);
    }

    /** 从 Activity 打开系统自带的 Android TV 设置主页时，去掉 NEW_TASK。 */
    private static Intent settingsLaunchIntent(Context ctx, Intent intent) {
        // Unwraps ContextWrapper layers until it finds an Activity or a non-wrapper. A wrapper
        // whose base is itself stops the walk, and the intent is returned unchanged.
        Context c = ctx;
        boolean isActivity;
        while (true) {
            isActivity = c instanceof Activity;
            if (isActivity || !(c instanceof ContextWrapper)) {
                break;
            }
            Context base = ((ContextWrapper) c).getBaseContext();
            if (base == c) {
                return intent;
            }
            c = base;
        }
        if (!isActivity) {
            return intent;
        }
        // A null resolve result throws here and is caught, leaving the intent unchanged.
        try {
            ActivityInfo info = ctx.getPackageManager().resolveActivity(intent, 0).activityInfo;
            if ("com.android.tv.settings".equals(info.packageName)
                    && "com.android.tv.settings.MainSettings".equals(info.name)
                    && (info.applicationInfo.flags & android.content.pm.ApplicationInfo.FLAG_SYSTEM) != 0) {
                // Works on a copy so the caller's intent keeps its flags. setFlags replaces every
                // flag with the masked set, which drops only NEW_TASK.
                Intent copy = new Intent(intent);
                copy.setFlags(copy.getFlags() & ~Intent.FLAG_ACTIVITY_NEW_TASK);
                return copy;
            }
        } catch (Exception ignored) {}
        return intent;
    }

    private static Intent firstResolvable(Context ctx, List<Intent> candidates) {
        PackageManager pm = ctx.getPackageManager();
        // Starts from the last candidate as the fallback; the loop replaces it with the first
        // candidate that resolves.
        Intent chosen = candidates.get(candidates.size() - 1);
        for (Intent candidate : candidates) {
            if (pm.resolveActivity(candidate, 0) != null) {
                chosen = candidate;
                break;
            }
        }
        // NEW_TASK is added so the intent can start from a non-Activity context.
        // settingsLaunchIntent removes it only for the system TV settings home when the context is
        // an Activity.
        Intent launch = new Intent(chosen);
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return settingsLaunchIntent(ctx, launch);
    }

    /** 在竞品表里才算竞品。 */
    public static boolean isRival(Context ctx, String pkg) {
        return StockHomes.isRivalPackage(ctx, pkg);
    }

    /** 低配设备判定，结果在进程内缓存。 */
    private static volatile Boolean lowEndKnown;
    public static boolean lowEnd(Context ctx) {
        Boolean cached = lowEndKnown;
        if (cached != null) return cached;
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        // When there is no ActivityManager, low is false and mi is never read.
        if (am != null) am.getMemoryInfo(mi);
        // 满足任一条件即认为 lowEnd：
        //   1) isLowRamDevice()——系统侧已判定
        //   2) 总内存不足 1800MB
        //   3) Android 7.0 以下
        //   4) 不多于 2 个 CPU 核
        boolean low = am != null && (am.isLowRamDevice()
                || mi.totalMem < 1800L * 1024 * 1024
                || Build.VERSION.SDK_INT < 24
                || Runtime.getRuntime().availableProcessors() <= 2);

        lowEndKnown = low;
        return low;
    }
}
