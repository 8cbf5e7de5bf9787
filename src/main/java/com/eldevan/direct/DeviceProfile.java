/*
 * Holds per-model behaviour parameters and caches one profile per process. load sets the
 * precedence: the JSON stored under "device_profile" in the "family" preferences, then the
 * devices.json entry matched by Build.MODEL and the numbers in Build.DISPLAY, then the empty
 * profile. setOwn normalises input through parse and toJson, stores it, clears the cache and asks
 * StockHomes to refresh. toJson writes only fields that differ from the defaults, and toEntryJson
 * wraps that output as a devices.json entry for this model.
 */
package com.eldevan.direct;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 设备档案：按机型订正的行为参数。
 *
 * 来源依次为：本机 SharedPreferences 里写入的整条档案、assets/devices.json 中按
 * Build.MODEL 命中的内置档案；都没有时为空档案。
 *
 * 字段全部可缺省，缺省时各处使用原来的默认值。
 */
public final class DeviceProfile {

    private static final String TAG   = "FamilyProfile";
    private static final String PREFS = "family";
    private static final String KEY   = "device_profile";

    /** 空档案：所有查询都落到各处原来的默认值。 */
    static DeviceProfile empty() {
        // These defaults of 1500 and 180000 must stay equal to parse's optInt defaults and to
        // toJson's comparisons. Otherwise a parse and write round trip would add or lose fields.
        return new DeviceProfile(Collections.emptyMap(), Collections.emptySet(),
                Collections.emptySet(), 1500, 180_000, null, false);
    }

    /** 档案的出处。 */
    public enum Origin { BuiltIn, ThisTv, None }

    /** 额外算作首页的包：pkg → note 集合。 */
    public final Map<String, Set<String>> extraHomes;
    /** 不算作首页的包。 */
    public final Set<String> notHomes;
    /** 输入播放器包列表。 */
    public final Set<String> inputPlayers;
    /** 夺回首页前的延迟毫秒，默认 1500。 */
    public final int takeOverDelayMs;
    /** 开机窗口毫秒，默认 180s。 */
    public final int bootWindowMs;
    /** 待机是否会杀掉进程；null = 未指定。 */
    public final Boolean standbyKillsProcess;
    /** 开机时不拉起 MainActivity。 */
    public final boolean skipBootStart;

    /**
     * Fields are assigned as given, without copies. Instances come only from empty() and parse.
     */
    private DeviceProfile(Map<String, Set<String>> extraHomes, Set<String> notHomes,
                          Set<String> inputPlayers, int takeOverDelayMs, int bootWindowMs,
                          Boolean standbyKillsProcess, boolean skipBootStart) {
        this.extraHomes = extraHomes;
        this.notHomes   = notHomes;
        this.inputPlayers = inputPlayers;
        this.takeOverDelayMs = takeOverDelayMs;
        this.bootWindowMs = bootWindowMs;
        this.standbyKillsProcess = standbyKillsProcess;
        this.skipBootStart = skipBootStart;
    }

    /** 进程内缓存，setOwn 后由 invalidate() 清掉。 */
    private static volatile DeviceProfile cached;
    private static volatile Origin cachedOrigin = Origin.None;

    /** 当前档案：本机写入的档案优先，其次内置档案，否则空档案。 */
    public static DeviceProfile current(Context context) {
        // invalidate can clear cached between load and this read, hence the fallback to an empty
        // profile.
        load(context);
        DeviceProfile c = cached;
        return c != null ? c : empty();
    }

    /** 当前档案的出处。 */
    public static Origin origin(Context context) {
        load(context);
        return cachedOrigin;
    }

    /**
     * 惰性加载 + 缓存；context 为 null 时缓存置为空档案。
     */
    private static void load(Context context) {
        // With a context, a loaded cache is reused. A null context always overwrites the cache
        // with an empty profile and leaves cachedOrigin as it was.
        if (cached != null && context != null) return;
        if (context == null) { cached = empty(); return; }
        DeviceProfile own = null;
        String stored = ownJson(context);
        if (stored != null) {
            try {
                // parse itself returns the empty profile rather than null. So only stored text
                // that is not a JSON object leaves own null and falls through to the built-in
                // profile.
                own = parse(new JSONObject(stored));
            } catch (Throwable t) {
                Log.w(TAG, "own profile invalid: " + t);
            }
        }
        if (own != null) {
            cached = own;
            cachedOrigin = Origin.ThisTv;
            return;
        }
        DeviceProfile built = builtIn(context);
        if (built != null) {
            cached = built;
            cachedOrigin = Origin.BuiltIn;
        } else {
            cached = empty();
            cachedOrigin = Origin.None;
        }
    }

    /** 档案改动后清缓存，下次读取重新加载。 */
    static void invalidate() { cached = null; cachedOrigin = Origin.None; }

    /** 从内置 devices.json 找本机的档案。 */
    private static DeviceProfile builtIn(Context context) {
        try {
            // Any failure reading or matching the asset ends in null, and load then uses the empty
            // profile.
            return match(GuardReport.readAsset(context, "devices.json"),
                    Build.MODEL, buildMajor(), buildMinor());
        } catch (Throwable t) {
            Log.w(TAG, "devices.json unreadable: " + t);
            return null;
        }
    }

    /** 本机写入的整条档案 JSON，没有则为 null。 */
    static String ownJson(Context context) {
        try {
            return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null);
        } catch (Throwable t) { return null; }
    }

    /**
     * 整条写入本机档案。非法 JSON 返回 false 且不落盘。
     * null / 空串 / "default" = 删除本机档案，回落到内置档案。
     */
    static boolean setOwn(Context context, String json) {
        // Trimming happens first, so " default " also clears.
        String body = json == null ? null : json.trim();
        if (body != null && body.isEmpty()) body = null;
        // "default" 与空串等价，都是清除。
        if (body != null && "default".equals(body)) body = null;
        if (body != null) {
            try {
                // Normalises the input: unknown keys are dropped, default values omitted and
                // extraHomes keys sorted. Only bad JSON syntax reaches the catch, because parse
                // swallows its own errors. For example, {"takeOverDelayMs":"x"} falls back to 1500
                // and is stored as {}.
                body = parse(new JSONObject(body)).toJson().toString();
            } catch (Throwable t) {
                return false;
            }
        }
        try {
            SharedPreferences.Editor ed = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
            if (body == null) ed.remove(KEY); else ed.putString(KEY, body);
            // commit is synchronous, so the new value is on disk before the cache is cleared and
            // the homes are rescanned.
            ed.commit();
        } catch (Throwable t) { return false; }
        // Clearing the cache first means any current() call during or after the refresh reloads
        // from the new value.
        invalidate();
        // 档案可能改变首页集合，重新扫描。
        StockHomes.refresh(context);
        return true;
    }

    // --- 匹配 ---

    /** 按 Build.MODEL 取第一条命中的档案。两个可选字段：
     *   - buildMajorBelow：major 小于它才命中
     *   - buildAtLeast："<major>[.<minor>]"，版本不低于它才命中，minor 缺省 0
     * 型号命中但版本条件不满足时，继续看下一条。 */
    static DeviceProfile match(String json, String model, int major, int minor) {
        // Example: {"models":["M"],"buildAtLeast":"2.5"} with major 2 and minor 3 is skipped,
        // since 3 < 5. Major 3 and minor 0 hits. An entry with buildMajorBelow 3 is skipped when
        // major is 3.
        try {
            JSONArray profiles = new JSONObject(json).getJSONArray("profiles");
            for (int i = 0; i < profiles.length(); i++) {
                JSONObject p = profiles.getJSONObject(i);
                JSONArray models = p.getJSONArray("models");
                boolean hit = false;
                for (int m = 0; m < models.length(); m++) {
                    // The model must match exactly, including case, and a null model never
                    // matches.
                    if (model != null && model.equals(models.getString(m))) { hit = true; break; }
                }
                if (!hit) continue;
                if (p.has("buildMajorBelow") && major >= p.getInt("buildMajorBelow")) continue;
                if (p.has("buildAtLeast")) {
                    // "2" splits into one element, so needMin is 0. A non-numeric part throws into
                    // the outer catch, which ends the whole search with null rather than skipping
                    // just that entry.
                    String[] v = p.getString("buildAtLeast").split("\\.");
                    int needMaj = Integer.parseInt(v[0]);
                    int needMin = v.length > 1 ? Integer.parseInt(v[1]) : 0;
                    if (major < needMaj || (major == needMaj && minor < needMin)) continue;
                }
                // The whole entry goes to parse, which ignores models and the build conditions.
                return parse(p);
            }
        } catch (Throwable t) {
            Log.w(TAG, "match failed: " + t);
        }
        return null;
    }

    static DeviceProfile parse(JSONObject p) {
        try {
            Map<String, Set<String>> extras = new LinkedHashMap<>();
            JSONObject eh = p.optJSONObject("extraHomes");
            if (eh != null) {
                JSONArray names = eh.names();
                // names() returns null for an empty object, and the loop guard handles that.
                for (int i = 0; names != null && i < names.length(); i++) {
                    String pkg = names.getString(i);
                    JSONArray arr = eh.optJSONArray(pkg);
                    Set<String> notes = new LinkedHashSet<>();
                    if (arr != null) {
                        for (int j = 0; j < arr.length(); j++) notes.add(arr.getString(j));
                    } else {
                        notes.add(""); // 非数组写法记为一条空 note
                    }
                    extras.put(pkg, notes);
                }
            }
            Set<String> notHomes = strings(p.optJSONArray("notHomes"));
            Set<String> inputPlayers = strings(p.optJSONArray("inputPlayers"));
            int takeOverDelayMs = p.optInt("takeOverDelayMs", 1500);
            int bootWindowMs = p.optInt("bootWindowMs", 180_000);
            // Only the presence of the key matters for non-null. Its value goes through
            // optBoolean.
            Boolean standbyKillsProcess = p.has("standbyKillsProcess")
                    ? Boolean.valueOf(p.optBoolean("standbyKillsProcess")) : null;
            boolean skipBootStart = p.optBoolean("skipBootStart", false);
            return new DeviceProfile(extras, notHomes, inputPlayers,
                    takeOverDelayMs, bootWindowMs, standbyKillsProcess, skipBootStart);
        } catch (Throwable t) {
            Log.w(TAG, "parse failed: " + t);
            return empty();
        }
    }

    private static Set<String> strings(JSONArray a) {
        Set<String> out = new LinkedHashSet<>();
        // Duplicates collapse in the LinkedHashSet, and removing "" drops blank entries, so an
        // all-blank array gives an empty set.
        for (int i = 0; a != null && i < a.length(); i++) out.add(a.optString(i, ""));
        out.remove("");
        return out;
    }

    /** 整条档案的 JSON，只写出与缺省值不同的字段。 */
    public String toJson() {
        JSONObject out = new JSONObject();
        try {
            if (!extraHomes.isEmpty()) {
                JSONObject eh = new JSONObject();
                // Keys are sorted so the stored JSON is the same for equal profiles. Note order
                // inside each package keeps insertion order.
                List<String> keys = new ArrayList<>(extraHomes.keySet());
                Collections.sort(keys);
                for (String pkg : keys) {
                    JSONArray notes = new JSONArray();
                    for (String n : extraHomes.get(pkg)) notes.put(n);
                    eh.put(pkg, notes);
                }
                out.put("extraHomes", eh);
            }
            if (!notHomes.isEmpty()) out.put("notHomes", new JSONArray(notHomes));
            if (!inputPlayers.isEmpty()) out.put("inputPlayers", new JSONArray(inputPlayers));
            if (takeOverDelayMs != 1500) out.put("takeOverDelayMs", takeOverDelayMs);
            if (bootWindowMs != 180_000) out.put("bootWindowMs", bootWindowMs);
            if (standbyKillsProcess != null) out.put("standbyKillsProcess", standbyKillsProcess.booleanValue());
            if (skipBootStart) out.put("skipBootStart", true);
        } catch (Throwable t) {
            Log.w(TAG, "toJson failed: " + t);
        }
        // If an error occurs, the fields written so far are still returned.
        return out.toString();
    }

    /** Build.DISPLAY 里的头两段数字（<major>, <minor>），缺失的记为 0。 */
    private static int[] buildNumbers() {
        // Example: Build.DISPLAY "V8.2.11" gives {8, 2}, while a string with no digits gives {0,
        // 0}. buildMajor and buildMinor each run the regex again.
        int[] v = {0, 0};
        try {
            Matcher m = Pattern.compile("(\\d+)").matcher(Build.DISPLAY);
            for (int i = 0; i < 2 && m.find(); i++) v[i] = Integer.parseInt(m.group(1));
        } catch (Throwable ignored) {}
        return v;
    }
    private static int buildMajor() { return buildNumbers()[0]; }
    private static int buildMinor() { return buildNumbers()[1]; }

    /** 把当前档案包成 devices.json 的一条，models 只含本机型号。 */
    public String toEntryJson() {
        try {
            JSONObject entry = new JSONObject();
            entry.put("models", new JSONArray(Collections.singletonList(Build.MODEL)));
            // Reuses toJson so the entry carries exactly the non-default fields next to models.
            JSONObject body = new JSONObject(toJson());
            JSONArray keys = body.names();
            if (keys != null) {
                for (int i = 0; i < keys.length(); i++) {
                    String key = keys.getString(i);
                    entry.put(key, body.get(key));
                }
            }
            return entry.toString();
        } catch (Throwable t) {
            // On any error the caller gets "{}" instead of an exception.
            return "{}";
        }
    }

}
