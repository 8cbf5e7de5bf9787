/*
 * Fetches the local weather in three HTTP steps: an IP lookup gives a city name, the geocoding
 * service turns that name into coordinates, and the forecast service returns current conditions
 * plus daily and hourly series. load runs the network work on a background thread, publishes the
 * results into shared static fields, and posts the callback to the main looper. parse builds Day
 * records, adding lunar and solar-term text from Lunar. The remaining static helpers turn a Day or
 * its raw numbers into display text.
 */
package com.eldevan.direct;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 天气：定位（ipip）→ 经纬度（Open-Meteo 地理编码）→ 预报（Open-Meteo）。
 * 数据内存缓存 20 分钟；失败时不回调。
 */
public class WeatherRepo {

    private static final String[] WEEK = {"周日","周一","周二","周三","周四","周五","周六"};

    /**
     * One forecast day as filled in by parse; any optional series missing from the response leaves
     * its numeric fields at a fallback and its time fields empty.
     */
    public static class Day {
        public String iso, md, mdCn, week, jieqi, lunar;
        public int code, hi, lo, feelHi, feelLo, uv, pop, wind, windDir, hum; // hum = 当日平均相对湿度 %
        public String sunrise, sunset;   // 日出/日落 "HH:MM"
        public String nextJieqi;         // 之后的下一个节气，如 "冬至 12月21日"
    }

    public interface Cb { void onData(String city, String nowDesc, List<Day> days); }

    /**
     * Every callback goes through this main-looper handler, so Cb.onData always runs on the UI
     * thread whether the data is cached or freshly fetched.
     */
    private static final Handler UI = new Handler(Looper.getMainLooper());
    /**
     * These fields are shared across calls: the worker thread writes them and later load calls
     * read them as the cache.
     */
    public static String city = "", nowText = "";
    public static int nowCode = -1;
    public static List<Day> days = new ArrayList<>();
    private static long fetchedAt = 0L;
    private static boolean busy = false;
    /**
     * NaN marks coordinates not yet resolved. Once set they are never cleared, so the IP and
     * geocoding lookups run at most once per successful resolution.
     */
    private static double lat = Double.NaN, lon = Double.NaN;
    // 三个服务的地址，测试与本机运行时可改指本机。
    static String ipUrl = "https://myip.ipip.net/json";
    static String geoUrl = "https://geocoding-api.open-meteo.com/v1/search";
    static String forecastUrl = "https://api.open-meteo.com/v1/forecast";

    public static boolean hasData() { return days != null && !days.isEmpty(); }

    /**
     * While a fetch is running, further calls return at once and their callback is never invoked.
     * A non-forced call within 20 minutes (1,200,000 ms) of the last fetch replays the cached
     * values instead.
     */
    public static void load(final Context ctx, final boolean force, final Cb cb) {
        if (busy) return;
        if (!force && hasData() && (System.currentTimeMillis() - fetchedAt) < 20 * 60 * 1000L) {
            // The values are copied into locals before posting, so a fetch that lands before the
            // Runnable runs cannot change what this callback receives.
            if (cb != null) { final String c = city, n = nowText; final List<Day> d = days;
                UI.post(new Runnable() { public void run() { cb.onData(c, n, d); } }); }
            return;
        }
        // busy is set before the thread starts, so a second call made right away is rejected
        // rather than starting a parallel fetch.
        busy = true;
        new Thread(new Runnable() { public void run() {
            try {
                if (Double.isNaN(lat)) { // 首次：定位 + 经纬度，之后复用
                    JSONObject ip = getJson(ipUrl);
                    JSONArray loc = ip.getJSONObject("data").getJSONArray("location");
                    // The city is taken from the third element of the location array. A shorter
                    // array gives an empty name, which is still sent to the geocoder.
                    city = loc.length() > 2 ? trim(loc.getString(2)) : "";
                    JSONObject g = getJson(geoUrl + "?name="
                            + URLEncoder.encode(city, "UTF-8") + "&language=zh&count=1");
                    // Only the first geocoding match is used. A missing results array throws,
                    // leaving lat as NaN, so the next load retries the whole lookup.
                    JSONObject r = g.getJSONArray("results").getJSONObject(0);
                    lat = r.getDouble("latitude"); lon = r.getDouble("longitude");
                }
                JSONObject w = getJson(forecastUrl + "?latitude=" + lat
                        + "&longitude=" + lon
                        + "&current=temperature_2m,weather_code,relative_humidity_2m,apparent_temperature"
                        + "&daily=weather_code,temperature_2m_max,temperature_2m_min,"
                        + "apparent_temperature_max,apparent_temperature_min,sunrise,sunset,"
                        + "uv_index_max,precipitation_probability_max,wind_speed_10m_max,wind_direction_10m_dominant"
                        + "&hourly=relative_humidity_2m&forecast_days=16&timezone=auto");
                JSONObject cur = w.getJSONObject("current");
                nowCode = cur.getInt("weather_code");
                String nd = city + " " + Math.round(cur.getDouble("temperature_2m")) + "° " + describe(nowCode);
                final List<Day> list = parse(w);
                // The results are published, and busy cleared, only after parsing succeeds, so a
                // failed fetch leaves the previous cache untouched.
                final String c = city; nowText = nd; days = list; fetchedAt = System.currentTimeMillis(); busy = false;
                UI.post(new Runnable() { public void run() { if (cb != null) cb.onData(c, nd, list); } });
            } catch (Exception e) {
                // On any failure the old data and fetchedAt stay as they were, the callback is
                // skipped, and busy is reset so a later call can retry.
                busy = false; // 失败静默，不回调
            }
        }}).start();
    }

    static List<Day> parse(JSONObject w) throws Exception {
        List<Day> out = new ArrayList<>();
        JSONObject dl = w.getJSONObject("daily");
        JSONArray time = dl.getJSONArray("time"), code = dl.getJSONArray("weather_code");
        JSONArray hi = dl.getJSONArray("temperature_2m_max"), lo = dl.getJSONArray("temperature_2m_min");
        // 可选字段：缺失时体感取日最高/最低气温，其余取 0
        JSONArray fhi = dl.optJSONArray("apparent_temperature_max"), flo = dl.optJSONArray("apparent_temperature_min");
        JSONArray sri = dl.optJSONArray("sunrise"), sso = dl.optJSONArray("sunset");
        JSONArray uvi = dl.optJSONArray("uv_index_max"), pp = dl.optJSONArray("precipitation_probability_max");
        JSONArray ws = dl.optJSONArray("wind_speed_10m_max"), wd = dl.optJSONArray("wind_direction_10m_dominant");
        // hourly 相对湿度 → 按天求平均
        Map<String, int[]> hm = new HashMap<>();
        JSONObject hl = w.optJSONObject("hourly");
        if (hl != null) {
            JSONArray ht = hl.optJSONArray("time"), hh = hl.optJSONArray("relative_humidity_2m");
            if (ht != null && hh != null) {
                for (int i = 0; i < ht.length() && i < hh.length(); i++) {
                    // The first 10 characters are the date, so "2026-06-10T05:00" is counted under
                    // "2026-06-10", the same key as the daily time entry.
                    String t = ht.getString(i); if (t.length() < 10) continue;
                    String d = t.substring(0, 10); int[] a = hm.get(d);
                    if (a == null) { a = new int[]{0, 0}; hm.put(d, a); }
                    a[0] += hh.getInt(i); a[1]++;
                }
            }
        }
        Calendar c = Calendar.getInstance();
        // At most 15 days are kept, even though 16 are requested.
        for (int i = 0; i < time.length() && out.size() < 15; i++) {
            String iso = time.getString(i);
            String[] z = iso.split("-");
            if (z.length < 3) continue;
            int y = Integer.parseInt(z[0]), mo = Integer.parseInt(z[1]), d = Integer.parseInt(z[2]);
            // clear() drops the current time fields before setting the date. Calendar months are
            // zero-based, so mo - 1 is used.
            c.clear(); c.set(y, mo - 1, d);
            Day x = new Day();
            x.iso = iso; x.md = mo + "/" + d; x.mdCn = mo + "月" + d + "日";
            // DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting 1 indexes WEEK, which starts
            // at 周日.
            x.week = WEEK[c.get(Calendar.DAY_OF_WEEK) - 1];
            x.code = code.getInt(i);
            x.hi = (int) Math.round(hi.getDouble(i)); x.lo = (int) Math.round(lo.getDouble(i));
            // Feels-like values fall back to the actual high or low when the series or entry is
            // missing. The other optional fields fall back to 0.
            x.feelHi = fhi != null ? (int) Math.round(fhi.optDouble(i, x.hi)) : x.hi;
            x.feelLo = flo != null ? (int) Math.round(flo.optDouble(i, x.lo)) : x.lo;
            x.uv = uvi != null ? (int) Math.round(uvi.optDouble(i, 0)) : 0;
            x.pop = pp != null ? (int) Math.round(pp.optDouble(i, 0)) : 0;
            x.wind = ws != null ? (int) Math.round(ws.optDouble(i, 0)) : 0;
            x.windDir = wd != null ? (int) Math.round(wd.optDouble(i, 0)) : 0;
            int[] ha = hm.get(iso);
            // Rounded mean of that day's readings: for example, 64 and 67 sum to 131 over 2, which
            // is 65.5 and rounds to 66. Days with no hourly data get 0.
            x.hum = (ha != null && ha[1] > 0) ? Math.round(ha[0] / (float) ha[1]) : 0;
            x.sunrise = hhmm(sri, i); x.sunset = hhmm(sso, i);
            x.lunar = Lunar.day(y, mo, d);
            x.jieqi = Lunar.jieqiOf(y, mo, d);
            x.nextJieqi = Lunar.next(y, mo, d);
            out.add(x);
        }
        return out;
    }

    /** Open-Meteo 日出/日落时间 ISO（"2026-06-10T05:24"）→ "05:24"。 */
    private static String hhmm(JSONArray a, int i) {
        if (a == null) return "";
        String t = a.optString(i, "");
        int k = t.indexOf('T');
        // For "2026-06-10T05:24", k is 10 and the length is 16, so characters 11 to 15 give
        // "05:24". Any value without a 'T' or too short gives "".
        return (k > 0 && t.length() >= k + 6) ? t.substring(k + 1, k + 6) : "";
    }

    /** 适穿：按当日最高气温分档，温差大、降水概率高时追加提示。 */
    public static String clothing(Day d) {
        // Only the high picks the tier. For example, a high of 25 gives 舒适, and with a low of 14
        // the 11-degree spread appends 早晚温差大.
        int t = d.hi;
        String s;
        if (t >= 33)      s = "很热，短袖短裤，注意防暑";
        else if (t >= 28) s = "热，穿短袖、薄裙子";
        else if (t >= 23) s = "舒适，短袖或薄长袖都行";
        else if (t >= 18) s = "凉爽，长袖加薄外套";
        else if (t >= 12) s = "偏凉，夹克或薄毛衣";
        else if (t >= 5)  s = "冷，厚外套加毛衣";
        else if (t >= 0)  s = "很冷，羽绒服加围巾";
        else              s = "严寒，厚羽绒服，少出门";
        if (d.hi - d.lo >= 10) s += "；早晚温差大";
        if (d.pop >= 60) s += "；记得带伞";
        return s;
    }

    public static String uvText(int uv) {
        // Bands: 0–2, 3–5, 6–7, 8–10, then anything above 10.
        if (uv <= 2) return "弱"; if (uv <= 5) return "中等";
        if (uv <= 7) return "强"; if (uv <= 10) return "很强"; return "极强";
    }

    /** 风向 + 风级：speed 为风速（km/h），deg 为风向角度。 */
    public static String windText(int speed, int deg) {
        String[] w = {"北风","东北风","东风","东南风","南风","西南风","西风","西北风"};
        // The angle is rounded to the nearest 45° sector. 100° gives 2.22, which rounds to 2 (东风).
        // 350° gives 7.78, which rounds to 8 and wraps by % 8 to 0 (北风).
        String name = w[(int) Math.round((deg % 360) / 45.0) % 8];
        int lvl = 1;
        if (speed < 1) lvl = 0;
        else if (speed >= 6) lvl = speed < 12 ? 2 : speed < 20 ? 3 : speed < 29 ? 4 : speed < 39 ? 5 : speed < 50 ? 6 : 7;
        return name + " " + lvl + " 级";
    }

    /**
     * Codes not covered below, such as 4 or 90, return "", so nowText then ends after the degree
     * sign and a space.
     */
    public static String describe(int wmo) {
        if (wmo == 0) return "晴";
        if (wmo == 1 || wmo == 2) return "多云";
        if (wmo == 3) return "阴";
        if (wmo == 45 || wmo == 48) return "雾";
        if (wmo >= 51 && wmo <= 57) return wmo >= 56 ? "冻雨" : "小雨";
        if (wmo >= 61 && wmo <= 67) return wmo == 61 || wmo == 66 || wmo == 67 ? "小雨" : wmo == 63 ? "中雨" : "大雨";
        if (wmo >= 71 && wmo <= 77) return "雪";
        if (wmo >= 80 && wmo <= 82) return wmo == 82 ? "暴雨" : "阵雨";
        if (wmo == 85 || wmo == 86) return "阵雪";
        if (wmo >= 95) return "雷雨";
        return "";
    }

    /**
     * Strips one double quote at each end, then surrounding whitespace. Null becomes "".
     */
    private static String trim(String s) { return s == null ? "" : s.replaceAll("^\"|\"$", "").trim(); }

    /**
     * Both connect and read time out after 6 seconds. An HTTP error status makes getInputStream
     * throw, which reaches load's catch. disconnect always runs in finally.
     */
    private static JSONObject getJson(String u) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(u).openConnection();
        c.setConnectTimeout(6000); c.setReadTimeout(6000);
        try {
            InputStream in = c.getInputStream();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[4096]; int n;
            while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
            in.close();
            return new JSONObject(bo.toString("UTF-8"));
        } finally { c.disconnect(); }
    }
}
