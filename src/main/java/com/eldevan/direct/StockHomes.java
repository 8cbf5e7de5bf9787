/*
 * Builds and caches a map from package name to activity class names for the apps treated as the
 * device's stock home screen. refresh queries PackageManager for CATEGORY_HOME activities and for
 * MAIN activities declaring a vendor home category. It drops this app, disqualified packages,
 * non-system packages without a profile alias, and input players that are not the platform
 * default. It then adds built-in and profile-listed activities that resolve, and uses a fixed list
 * when nothing survives. The result is published through volatile static fields; all() re-runs
 * refresh when the cache is unset or older than a minute, and every lookup goes through all().
 */
package com.eldevan.direct;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Registry of packages that act as stock HOME launchers, discovered through
 * PackageManager queries and completed by built-in vendor lists.
 */
public final class StockHomes {

    private static final String TAG = "FamilyHomes";
    private static final String SELF = "com.eldevan.direct";

    /**
     * Package to class names. An empty string among the classes, or an empty set, makes
     * isStockHome match any class of that package. Stays null until the first refresh that gets a
     * non-null context.
     */
    private static volatile Map<String, Set<String>> homes;
    /**
     * Negative-priority home components in "package/class" form; they are never merged into homes
     * and are only reported by fallbacks() and describe().
     */
    private static volatile Set<String> fallbacks = Collections.emptySet();
    /**
     * Packages dropped by the system-app check in the latest refresh, kept for describe().
     */
    private static volatile Set<String> skippedThirdParty = Collections.emptySet();
    /**
     * Wall-clock time of the latest refresh in milliseconds, compared with TTL_MS in all().
     */
    private static volatile long at;
    private static final long TTL_MS = 60_000L;

    // Packages that are never treated as home.
    private static final Set<String> NOT_LAUNCHERS = new LinkedHashSet<String>();
    static {
        // Checked before the system-app test, so these packages are dropped even when installed as
        // system apps; refresh joins them with the profile's notHomes.
        NOT_LAUNCHERS.add("com.stv.appdaemon");
        NOT_LAUNCHERS.add("com.letv.lekids");
        NOT_LAUNCHERS.add("com.android.provision");
        NOT_LAUNCHERS.add("com.android.tv.settings");
    }

    // Input-source players; only counted as home when they are the platform default.
    private static final Set<String> INPUT_PLAYERS = new LinkedHashSet<String>();
    static {
        // Kept as homes only when equal to the package PackageManager resolves as the default
        // HOME; refresh joins them with the profile's inputPlayers.
        INPUT_PLAYERS.add("com.tcl.tv");
        INPUT_PLAYERS.add("com.xiaomi.mitv.tvplayer");
        INPUT_PLAYERS.add("com.skyworth.tv");
        INPUT_PLAYERS.add("com.hisilicon.tvui");
    }

    // Extra activities added to homes that the probe already found.
    private static final Map<String, String[]> HOMES_BEHIND_TRAMPOLINES = new HashMap<String, String[]>();
    static {
        // Applied only to packages already in the merged result, and each class is added only if
        // getActivityInfo resolves it.
        HOMES_BEHIND_TRAMPOLINES.put("com.stv.deskplatform",
                new String[]{"com.stv.deskplatform.ui.activity.Launcher"});
        HOMES_BEHIND_TRAMPOLINES.put("com.ktcp.launcher",
                new String[]{"com.ktcp.launcher.activity.LauncherHomeSingleTaskActivity"});
    }

    // Vendor launchers without a HOME intent-filter; the probe cannot see them, so their
    // activities are checked directly and added when they resolve.
    private static final Map<String, String[]> HOMES_WITHOUT_FILTER = new HashMap<String, String[]>();
    static {
        // Added whenever the activity resolves, without the system-app, disqualified or
        // input-player checks that probe results go through.
        HOMES_WITHOUT_FILTER.put("com.skyworth.panasonichome", new String[]{
                "com.skyworth.panasonichome.MainActivity",
        });
        HOMES_WITHOUT_FILTER.put("com.coocaa.aigc.home", new String[]{
                "com.coocaa.aigc.home.home.rootpage.HomeActivity",
        });
        HOMES_WITHOUT_FILTER.put("com.tianci.movieplatform", new String[]{
                "com.coocaa.homepage.vast.HomePageActivity",
        });
        HOMES_WITHOUT_FILTER.put("com.mylejia.launcher", new String[]{
                "com.mylejia.launcher.activity.DesktopActivity",
        });
        HOMES_WITHOUT_FILTER.put("com.jamdeo.tv.vod", new String[]{
                "com.ju.main.launcher.LauncherActivity",
        });
    }

    // Used only when the probe finds no home at all.
    private static final Map<String, String[]> KNOWN_HOMES = new HashMap<String, String[]>();
    static {
        // Empty arrays become empty class sets, which isStockHome treats as matching any class of
        // the package.
        KNOWN_HOMES.put("com.mitv.tvhome", new String[]{"com.mitv.tvhome.MainActivityUserMode"});
        KNOWN_HOMES.put("com.tcl.cyberui", new String[]{});
        KNOWN_HOMES.put("com.android.launcher", new String[]{});
        KNOWN_HOMES.put("com.google.android.tvlauncher", new String[]{});
    }

    private StockHomes() {}

    /**
     * Builds every set in locals and assigns the static fields only at the end; synchronized so
     * concurrent refreshes run one after another. A null context returns at once and leaves the
     * cache as it was.
     */
    static synchronized void refresh(Context context) {
        if (context == null) return;
        PackageManager pm = context.getPackageManager();
        Set<String> defaultHomes = new HashSet<String>();
        Set<String> vendorHomes = new HashSet<String>();
        Set<String> leanback = new HashSet<String>();
        // Whether each discovered home package is a system app.
        Map<String, Boolean> pkgIsSystem = new HashMap<String, Boolean>();
        // Stays null when resolution fails or finds nothing; then no input player passes the
        // platform-default check, since equals(null) is false.
        String platformDefault = null;
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        try {
            ResolveInfo best = pm.resolveActivity(home, 0);
            if (best != null && best.activityInfo != null) {
                platformDefault = best.activityInfo.packageName;
            }
        } catch (Throwable ignored) {}
        try {
            List<ResolveInfo> all = pm.queryIntentActivities(home, 0);
            for (ResolveInfo info : all) {
                if (info.activityInfo == null) continue;
                // Keyed by package, so a later activity of the same package overwrites the earlier
                // flag.
                pkgIsSystem.put(info.activityInfo.packageName, isSystem(info));
                // Negative-priority HOME activities go only to the fallbacks and never become
                // candidates.
                if (info.priority < 0) {
                    leanback.add(info.activityInfo.packageName + "/" + info.activityInfo.name);
                } else {
                    defaultHomes.add(info.activityInfo.packageName + "/" + info.activityInfo.name);
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "query home failed: " + t);
        }
        // Second pass: MAIN activities whose filter declares a vendor home category.
        // GET_INTENT_FILTERS is needed to read the categories.
        try {
            Intent all = new Intent(Intent.ACTION_MAIN);
            List<ResolveInfo> activities = pm.queryIntentActivities(all, PackageManager.GET_INTENT_FILTERS);
            for (ResolveInfo info : activities) {
                if (info.activityInfo == null || info.filter == null) continue;
                boolean isHome = false;
                for (String cat : iterable(info.filter.categoriesIterator())) {
                    // Vendor home categories: HOME.<suffix> or *_HOME, but not SECONDARY_HOME.
                    if (cat.startsWith("android.intent.category.HOME.")
                            || (cat.endsWith("_HOME")
                                && !"android.intent.category.SECONDARY_HOME".equals(cat))) {
                        isHome = true; break;
                    }
                }
                if (!isHome) continue;
                pkgIsSystem.put(info.activityInfo.packageName, isSystem(info));
                if (info.priority >= 0) {
                    vendorHomes.add(info.activityInfo.packageName + "/" + info.activityInfo.name);
                } else {
                    leanback.add(info.activityInfo.packageName + "/" + info.activityInfo.name);
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "query vendor homes failed: " + t);
        }
        DeviceProfile profile = DeviceProfile.current(context);
        // Copies are made so the static lists and the profile's sets are not modified.
        Set<String> disqualified = new HashSet<String>(NOT_LAUNCHERS);
        disqualified.addAll(profile.notHomes);
        Set<String> inputPlayers = new HashSet<String>(INPUT_PLAYERS);
        inputPlayers.addAll(profile.inputPlayers);
        Map<String, Set<String>> merged = new HashMap<String, Set<String>>();
        Set<String> skipped = new LinkedHashSet<String>();
        // Union of both passes; a component found by both is handled once.
        Set<String> allCandidates = new HashSet<String>(defaultHomes);
        allCandidates.addAll(vendorHomes);
        for (String component : allCandidates) {
            String[] split = split(component);
            String pkg = split[0];
            String cls = split[1];
            if (SELF.equals(pkg)) continue;
            if (disqualified.contains(pkg)) continue;
            boolean inSystemPartition = Boolean.TRUE.equals(pkgIsSystem.get(pkg));
            // A package listed in the profile's extraHomes passes even when it is not a system
            // app.
            boolean vendorAlias = profile.extraHomes.containsKey(pkg);
            if (!inSystemPartition && !vendorAlias) {
                Log.i(TAG, "skip third-party home " + pkg);
                skipped.add(pkg);
                continue;
            }
            // With platformDefault "p.tv" and the player "p.tv" listed, it is kept; any other
            // listed player is skipped when it is not the default.
            if (inputPlayers.contains(pkg) && !pkg.equals(platformDefault)) continue;
            Set<String> classes = merged.get(pkg);
            if (classes == null) {
                classes = new LinkedHashSet<String>();
                merged.put(pkg, classes);
            }
            classes.add(cls);
        }
        for (Map.Entry<String, String[]> entry : HOMES_BEHIND_TRAMPOLINES.entrySet()) {
            if (!merged.containsKey(entry.getKey())) continue;
            Set<String> set = merged.get(entry.getKey());
            for (String cls : entry.getValue()) {
                if (hasActivity(pm, entry.getKey(), cls)) set.add(cls);
            }
        }
        for (Map.Entry<String, String[]> entry : HOMES_WITHOUT_FILTER.entrySet()) {
            for (String cls : entry.getValue()) {
                if (hasActivity(pm, entry.getKey(), cls)) {
                    Set<String> set = merged.get(entry.getKey());
                    if (set == null) {
                        set = new LinkedHashSet<String>();
                        merged.put(entry.getKey(), set);
                    }
                    set.add(cls);
                }
            }
        }
        for (Map.Entry<String, Set<String>> entry : profile.extraHomes.entrySet()) {
            for (String cls : entry.getValue()) {
                // An empty class name is added without a resolve check and acts as a wildcard in
                // isStockHome.
                if (cls.isEmpty() || hasActivity(pm, entry.getKey(), cls)) {
                    Set<String> set = merged.get(entry.getKey());
                    if (set == null) {
                        set = new LinkedHashSet<String>();
                        merged.put(entry.getKey(), set);
                    }
                    set.add(cls);
                }
            }
        }
        // Runs only when the probe, trampoline, filterless and profile additions together produced
        // nothing.
        if (merged.isEmpty()) {
            for (Map.Entry<String, String[]> entry : KNOWN_HOMES.entrySet()) {
                Set<String> cls = new LinkedHashSet<String>();
                Collections.addAll(cls, entry.getValue());
                merged.put(entry.getKey(), cls);
            }
            Log.w(TAG, "home probe empty, fell back to known homes");
        }
        homes = merged;
        fallbacks = leanback;
        skippedThirdParty = skipped;
        // Written after homes, so all() sees a fresh timestamp only once the new map is in place.
        at = System.currentTimeMillis();
        Log.i(TAG, "stockHomes refreshed: " + merged.size()
                + " packages, fallbacks=" + leanback.size()
                + ", skippedThirdParty=" + skipped);
    }

    static Map<String, Set<String>> all(Context context) {
        // Example: at = 1000 and now = 61001 gives 60001 > 60000, so the cache is refreshed. The
        // check is outside the lock, so two callers may both refresh, one after the other.
        if (homes == null || (System.currentTimeMillis() - at) > TTL_MS) {
            refresh(context);
        }
        Map<String, Set<String>> map = homes;
        // homes is still null if every refresh so far got a null context.
        return map == null ? Collections.<String, Set<String>>emptyMap() : map;
    }

    static Set<String> fallbacks() {
        return fallbacks;
    }

    /**
     * Matching rules: listed class equal to cls; either name a dot-suffix of the other, so
     * "Launcher" matches "a.b.Launcher"; or cls an inner class of a listed one, so "a.Home$Inner"
     * matches "a.Home".
     */
    static boolean isStockHome(Context context, String pkg, String cls) {
        if (pkg == null || SELF.equals(pkg)) return false;
        Set<String> classes = all(context).get(pkg);
        if (classes == null) return false;
        if (classes.contains("")) return true; // wildcard alias
        // A caller without a class name matches any listed package.
        if (cls == null || cls.isEmpty()) return true;
        if (classes.isEmpty()) return true;
        for (String c : classes) {
            if (c.equals(cls) || cls.endsWith("." + c) || c.endsWith("." + cls)
                    || cls.startsWith(c + "$")) return true;
        }
        return false;
    }

    static boolean isHomePackage(Context context, String pkg) {
        return pkg != null && all(context).containsKey(pkg);
    }

    /**
     * Reads only the static list and the current profile and does not touch the home cache.
     */
    static boolean isInputPlayer(Context context, String pkg) {
        if (pkg == null) return false;
        return INPUT_PLAYERS.contains(pkg) || DeviceProfile.current(context).inputPlayers.contains(pkg);
    }

    /**
     * Keys are sorted so output order is stable; fallbacks and skipped packages come from the
     * latest refresh.
     */
    static String describe(Context context) {
        StringBuilder sb = new StringBuilder();
        Map<String, Set<String>> map = all(context);
        List<String> keys = new ArrayList<String>(map.keySet());
        Collections.sort(keys);
        for (String pkg : keys) {
            Set<String> cls = map.get(pkg);
            sb.append(pkg).append("=").append(cls).append('\n');
        }
        if (map.isEmpty()) sb.append("(none)\n");
        if (!fallbacks.isEmpty()) {
            sb.append("fallbacks=").append(fallbacks).append('\n');
        }
        if (!skippedThirdParty.isEmpty()) {
            sb.append("skippedThirdParty=").append(skippedThirdParty).append('\n');
        }
        return sb.toString();
    }

    /**
     * getActivityInfo throws when the component does not exist; any Throwable is taken as not
     * present.
     */
    private static boolean hasActivity(PackageManager pm, String pkg, String cls) {
        try {
            pm.getActivityInfo(new ComponentName(pkg, cls), 0);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Returns false when activityInfo or applicationInfo is null, but true if reading the flags
     * throws, so such a package is counted as system.
     */
    private static boolean isSystem(ResolveInfo info) {
        try {
            return info.activityInfo != null
                    && info.activityInfo.applicationInfo != null
                    && (info.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        } catch (Throwable t) {
            return true;
        }
    }

    /**
     * Splits at the first slash: "a.b/a.b.Main" gives {"a.b", "a.b.Main"}; a string without a
     * slash gives an empty class.
     */
    private static String[] split(String component) {
        int slash = component.indexOf('/');
        if (slash < 0) return new String[]{component, ""};
        return new String[]{component.substring(0, slash), component.substring(slash + 1)};
    }

    /**
     * Copies the iterator into a list for the for-each loop; a null iterator, which IntentFilter
     * returns when a filter has no categories, yields an empty list.
     */
    private static List<String> iterable(Iterator<String> it) {
        List<String> out = new ArrayList<String>();
        while (it != null && it.hasNext()) out.add(it.next());
        return out;
    }

    /**
     * The platform package and system UI never count, even if the home map lists them; otherwise
     * this defers to isHomePackage, which may refresh.
     */
    static boolean isRivalPackage(Context context, String pkg) {
        if (pkg == null) return false;
        if (SELF.equals(pkg)) return false;
        if ("android".equals(pkg) || "com.android.systemui".equals(pkg)) return false;
        return StockHomes.isHomePackage(context, pkg);
    }

    /**
     * For example "sdk30" on API level 30.
     */
    static String sdkTag() {
        return "sdk" + Build.VERSION.SDK_INT;
    }
}
