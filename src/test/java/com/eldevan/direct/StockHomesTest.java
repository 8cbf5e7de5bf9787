/*
 * Tests how StockHomes.refresh sorts the package manager's home-intent results under the profile's
 * extraHomes and notHomes. When nothing is found, it falls back to a built-in table of known
 * homes. The tests also check isStockHome's package and class matching and DeviceCompat.isRival.
 * Each test starts with the profile cache invalidated.
 */
package com.eldevan.direct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/** StockHomes.refresh's rules on what the package manager holds, and isStockHome's matching. */
@RunWith(RobolectricTestRunner.class)
public class StockHomesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowPackageManager pm = shadowOf(app.getPackageManager());
    /**
     * The shadow package manager answers this intent with the resolve list each test sets.
     */
    private final Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);

    @Before
    public void freshProfile() { DeviceProfile.invalidate(); }

    /**
     * Builds a fake resolve result; the system flag and the priority are the two inputs the rules
     * here depend on.
     */
    private static ResolveInfo info(String pkg, String cls, boolean system, int priority) {
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = pkg;
        ri.activityInfo.name = cls;
        ri.activityInfo.applicationInfo = new ApplicationInfo();
        ri.activityInfo.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        ri.priority = priority;
        return ri;
    }

    @Test
    public void refreshKeepsSystemHomesByTheRules() {
        // Each entry tests one rule: a system home, a third-party app, a profile extra, an input
        // player, a negative priority, the settings app, an excluded package and this app itself.
        pm.setResolveInfosForIntent(home, Arrays.asList(
                info("sys.home", "sys.home.Launcher", true, 0),
                info("third.home", "third.home.Main", false, 0),
                info("extra.home", "extra.home.Main", false, 0),
                info("com.tcl.tv", "com.tcl.tv.Player", true, 0),
                info("fall.home", "fall.home.Main", true, -1),
                info("com.android.tv.settings", "com.android.tv.settings.Home", true, 0),
                info("not.home", "not.home.Main", true, 0),
                info("com.eldevan.direct", "com.eldevan.direct.MainActivity", true, 0)));
        // This package is only an installed activity, with no home resolve, yet it still ends up
        // among the homes.
        pm.addActivityIfNotPresent(new ComponentName("com.jamdeo.tv.vod", "com.ju.main.launcher.LauncherActivity"));
        // extraHomes admits extra.home, a third-party app, and alias.home, which is not installed.
        // notHomes removes not.home.
        assertTrue(DeviceProfile.setOwn(app,
                "{\"extraHomes\":{\"extra.home\":[],\"alias.home\":[\"\"]},\"notHomes\":[\"not.home\"]}"));

        StockHomes.refresh(app);
        // The kept homes are sys.home, the two profile extras and the installed known launcher.
        // The player, the priority -1 entry, settings, not.home and this app are all left out.
        assertEquals(new HashSet<>(Arrays.asList("sys.home", "extra.home", "alias.home", "com.jamdeo.tv.vod")), StockHomes.all(app).keySet());
        // The priority -1 system home is kept apart as a fallback, written as package/class.
        assertEquals(Collections.singleton("fall.home/fall.home.Main"), StockHomes.fallbacks());
        // describe lists the skipped third-party packages by name.
        assertTrue(StockHomes.describe(app).contains("skippedThirdParty=[third.home]"));

        // An input player counts only as the platform's default home.
        pm.setResolveInfosForIntent(home, Arrays.asList(info("com.tcl.tv", "com.tcl.tv.Player", true, 0),
                info("sys.home", "sys.home.Launcher", true, 0)));
        StockHomes.refresh(app);
        // The same player that was left out above counts as a home package once it heads the
        // resolve list.
        assertTrue(StockHomes.isHomePackage(app, "com.tcl.tv"));
    }

    @Test
    public void emptyProbeFallsBackToKnownHomesAndMatchingFollowsClassNames() {
        // With no resolve results, refresh falls back to the built-in table of four known homes.
        StockHomes.refresh(app);
        assertEquals(new HashSet<>(Arrays.asList("com.mitv.tvhome", "com.tcl.cyberui", "com.android.launcher",
                "com.google.android.tvlauncher")), StockHomes.all(app).keySet());
        assertTrue(StockHomes.isStockHome(app, "com.mitv.tvhome", "com.mitv.tvhome.MainActivityUserMode"));
        // A short class name and a nested-class name both match the listed class, and a null class
        // matches any listed home.
        assertTrue(StockHomes.isStockHome(app, "com.mitv.tvhome", "MainActivityUserMode"));
        assertTrue(StockHomes.isStockHome(app, "com.mitv.tvhome", "com.mitv.tvhome.MainActivityUserMode$Inner"));
        assertTrue(StockHomes.isStockHome(app, "com.mitv.tvhome", null));
        assertFalse(StockHomes.isStockHome(app, "com.mitv.tvhome", "com.mitv.tvhome.Other"));
        // A package listed with no classes accepts any activity.
        assertTrue(StockHomes.isStockHome(app, "com.tcl.cyberui", "any.Activity")); // no classes listed
        assertFalse(StockHomes.isStockHome(app, "other.pkg", "other.pkg.Main"));
        // This app's own package is never a stock home.
        assertFalse(StockHomes.isStockHome(app, "com.eldevan.direct", null));
        assertTrue(DeviceCompat.isRival(app, "com.android.launcher"));
        // A known home is a rival, and the "android" package is not.
        assertFalse(DeviceCompat.isRival(app, "android"));
    }
}
