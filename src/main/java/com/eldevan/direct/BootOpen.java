/*
 * Records two moments in the private "system" preferences, each as elapsedRealtime plus a boot
 * stamp: when the app was last opened and when the screen last went off. noteOpened and
 * noteScreenOff write these pairs, and due reads them back. A stored pair only counts if thisBoot
 * accepts it as coming from the current boot. due returns true when no valid open is stored for
 * this boot, and otherwise only when a screen-off in this boot came after that open.
 */
package com.eldevan.direct;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

/**
 * 记录"本次开机里打开过"和"灭过屏"的时刻，判断开机后是否该再打开一次。
 *
 * 记的是 elapsedRealtime，并附带由墙钟反算的开机时刻；两者都对得上才算同一次开机，
 * 其它开机留下的旧值一律当作没有。
 */
public final class BootOpen {

    private static final String PREFS    = "system";
    private static final String OPENED_ELAPSED = "boot_open_elapsed";
    private static final String OPENED_BOOT    = "boot_open_boot";
    private static final String SCREEN_OFF_ELAPSED = "screen_off_elapsed";
    private static final String SCREEN_OFF_BOOT    = "screen_off_boot";

    // 反算的开机时刻相差不到 2 分钟，视为同一次开机。
    private static final long SAME_BOOT_SLACK_MS = 120_000L;

    private BootOpen() {}

    /** 由墙钟减去 elapsedRealtime 反算出的开机时刻。 */
    private static long bootStamp() {
        // For example, a wall clock of 1,000,000,000 with 300,000 elapsed gives 999,700,000.
        // Changing the wall clock shifts this value, which is why thisBoot allows some slack.
        return System.currentTimeMillis() - SystemClock.elapsedRealtime();
    }

    /** elapsed 落在当前开机周期内，且记录的开机时刻与本次相近。 */
    private static boolean thisBoot(long elapsed, long boot) {
        // The upper bound rejects values left by a longer earlier boot. Example: stored
        // 999,700,000 against a current 999,760,000 is 60,000 apart, so it counts as this boot. A
        // missing boot key reads as 0 and never matches.
        return elapsed >= 0
            && elapsed <= SystemClock.elapsedRealtime()
            && Math.abs(boot - bootStamp()) < SAME_BOOT_SLACK_MS;
    }

    public static void noteScreenOff(Context context) {
        // 一并存开机时刻，due() 才能认出旧开机留下的值。
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
               .putLong(SCREEN_OFF_ELAPSED, SystemClock.elapsedRealtime())
               .putLong(SCREEN_OFF_BOOT, bootStamp())
               .apply();
    }

    public static void noteOpened(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
               .putLong(OPENED_ELAPSED, SystemClock.elapsedRealtime())
               .putLong(OPENED_BOOT, bootStamp())
               .apply();
    }

    public static boolean due(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long opened = prefs.getLong(OPENED_ELAPSED, -1);
        if (opened < 0) return true; // 从没记录过打开
        // 打开记录来自另一次开机，等同于没有记录。
        if (!thisBoot(opened, prefs.getLong(OPENED_BOOT, 0))) return true;
        // A missing screen-off reads as -1, so the method returns false.
        long offAt = prefs.getLong(SCREEN_OFF_ELAPSED, -1);
        // The comparison is strict, so a screen-off with the same elapsed value as the open does
        // not count.
        return offAt >= 0
            && thisBoot(offAt, prefs.getLong(SCREEN_OFF_BOOT, 0))
            && offAt > opened; // 同一次开机内，打开之后又灭过屏
    }
}
