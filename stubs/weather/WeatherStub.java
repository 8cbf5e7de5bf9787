/*
 * Stand-in for the three outside services that WeatherRepo asks: the IP locator (/json),
 * Open-Meteo's geocoding (/v1/search) and its forecast (/v1/forecast). It runs on this machine
 * with the JDK's HTTP server and computes every answer from the request: a small city table,
 * the coordinates and the dates. It answers only the fields WeatherRepo reads.
 */
package weather;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Semaphore;

public final class WeatherStub {

    /** name, province, latitude, longitude */
    private static final Object[][] CITIES = {
        {"北京", "北京", 39.90, 116.41}, {"上海", "上海", 31.23, 121.47},
        {"广州", "广东", 23.13, 113.26}, {"哈尔滨", "黑龙江", 45.80, 126.53},
        {"成都", "四川", 30.57, 104.07}, {"昆明", "云南", 25.04, 102.71},
        {"乌鲁木齐", "新疆", 43.83, 87.62}, {"拉萨", "西藏", 29.65, 91.14},
    };

    private final HttpServer server;
    /** The city that this machine's addresses are located in. */
    private final String here;
    /** How far the forecast reaches; a longer request gets this many days. */
    public int forecastDays = 16;
    /** Forecast answers wait for this; a test holds it to act while one is on its way. */
    public final Semaphore forecasts = new Semaphore(1);

    public WeatherStub(String here) throws IOException {
        this.here = here;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Every caller gets the fixed city given to the constructor, whatever its address, while a
        // real IP locator answers by the caller's address. For a city missing from the table, the
        // province is empty.
        server.createContext("/json", ex -> reply(ex, locate()));
        server.createContext("/v1/search", ex -> reply(ex, search(query(ex))));
        server.createContext("/v1/forecast", ex -> {
            // Taking the permit and releasing it at once makes each reply wait while a test holds
            // the semaphore, a pause the real forecast service never makes.
            forecasts.acquireUninterruptibly();
            forecasts.release();
            reply(ex, forecast(query(ex)));
        });
        server.start();
    }

    /** http://host:port of the running stand-in. */
    public String base() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    public void stop() { server.stop(0); }

    private String locate() {
        Object[] c = city(here);
        return "{\"ret\":\"ok\",\"data\":{\"location\":[\"中国\",\"" + (c == null ? "" : c[1]) + "\",\""
                + here + "\",\"\",\"\"]}}";
    }

    private String search(Map<String, String> q) {
        Object[] c = city(q.getOrDefault("name", ""));
        if (c == null) return "{\"generationtime_ms\":0.1}";
        return "{\"results\":[{\"latitude\":" + c[2] + ",\"longitude\":" + c[3] + "}]}";
    }

    private static Object[] city(String name) {
        for (Object[] c : CITIES) if (c[0].equals(name)) return c;
        return null;
    }

    private String forecast(Map<String, String> q) {
        double lat = Double.parseDouble(q.get("latitude")), lon = Double.parseDouble(q.get("longitude"));
        int days = Math.min(forecastDays, Integer.parseInt(q.getOrDefault("forecast_days", "7")));
        // The time zone always comes from the longitude, rounded to whole hours, and any timezone
        // parameter is ignored. Open-Meteo instead uses the zone it is asked for.
        int tz = (int) Math.round(lon / 15);
        LocalDateTime now = LocalDateTime.now(ZoneOffset.ofHours(tz));
        LocalDate today = now.toLocalDate();
        StringBuilder out = new StringBuilder("{\"latitude\":" + lat + ",\"longitude\":" + lon
                + ",\"utc_offset_seconds\":" + tz * 3600);

        List<String> current = fields(q, "current");
        if (!current.isEmpty()) {
            // All values are computed from latitude, longitude and date, not observed, so the same
            // request on the same day always gets the same answer.
            Day d = new Day(lat, lon, tz, today);
            double t = d.lo + (d.hi - d.lo) * (1 - Math.cos(2 * Math.PI * (now.getHour() - 3) / 24)) / 2;
            Map<String, String> v = new HashMap<>();
            v.put("temperature_2m", num(t));
            v.put("weather_code", String.valueOf(d.code));
            v.put("relative_humidity_2m", String.valueOf(d.humidity(now.getHour())));
            v.put("apparent_temperature", num(t - d.wind / 8));
            out.append(",\"current\":{\"time\":\"").append(now.toString(), 0, 13).append(":00\"");
            for (String f : current) if (v.containsKey(f)) out.append(",\"").append(f).append("\":").append(v.get(f));
            out.append('}');
        }

        List<String> daily = fields(q, "daily");
        if (!daily.isEmpty()) {
            Map<String, List<String>> cols = new HashMap<>();
            List<String> time = new ArrayList<>();
            for (int i = 0; i < days; i++) {
                Day d = new Day(lat, lon, tz, today.plusDays(i));
                time.add("\"" + d.date + "\"");
                add(cols, "weather_code", String.valueOf(d.code));
                add(cols, "temperature_2m_max", num(d.hi));
                add(cols, "temperature_2m_min", num(d.lo));
                add(cols, "apparent_temperature_max", num(d.hi - d.wind / 8 + (d.hi > 26 ? (d.humidity(15) - 50) / 10.0 : 0)));
                add(cols, "apparent_temperature_min", num(d.lo - d.wind / 6));
                add(cols, "sunrise", "\"" + d.date + "T" + clock(d.noon - 4 * d.halfDay) + "\"");
                add(cols, "sunset", "\"" + d.date + "T" + clock(d.noon + 4 * d.halfDay) + "\"");
                add(cols, "uv_index_max", num(d.uv));
                add(cols, "precipitation_probability_max", String.valueOf(d.pop));
                add(cols, "wind_speed_10m_max", num(d.wind));
                add(cols, "wind_direction_10m_dominant", String.valueOf(d.windDir));
            }
            out.append(",\"daily\":{\"time\":").append(time);
            for (String f : daily) if (cols.containsKey(f)) out.append(",\"").append(f).append("\":").append(cols.get(f));
            out.append('}');
        }

        // Only hourly humidity is produced. Any other hourly field asked for is left out, where
        // Open-Meteo would return it.
        if (fields(q, "hourly").contains("relative_humidity_2m")) {
            List<String> time = new ArrayList<>(), hum = new ArrayList<>();
            for (int i = 0; i < days; i++) {
                Day d = new Day(lat, lon, tz, today.plusDays(i));
                for (int h = 0; h < 24; h++) {
                    time.add(String.format(Locale.ROOT, "\"%sT%02d:00\"", d.date, h));
                    hum.add(String.valueOf(d.humidity(h)));
                }
            }
            out.append(",\"hourly\":{\"time\":").append(time).append(",\"relative_humidity_2m\":").append(hum).append('}');
        }
        return out.append('}').toString();
    }

    /** One day's weather at a place, worked out from latitude, longitude and date. */
    private static final class Day {
        final LocalDate date;
        final double hi, lo, wind, uv, noon, halfDay;
        final int code, pop, windDir, humBase;

        Day(double lat, double lon, int tz, LocalDate date) {
            this.date = date;
            int doy = date.getDayOfYear();
            long seed = Double.doubleToLongBits(lat) * 31 + Double.doubleToLongBits(lon) * 17 + date.toEpochDay();
            // Colder and more seasonal away from the equator; coldest in mid-January in the north.
            double alat = Math.abs(lat);
            double season = -Math.cos(2 * Math.PI * (doy - 15) / 365.0) * Math.signum(lat);
            double t = 33 - 0.55 * alat + Math.max(3, 0.6 * alat - 8) * season + (rand(seed, 1) - 0.5) * 6;
            double spread = 6 + rand(seed, 2) * 6;
            hi = t + spread / 2;
            lo = t - spread / 2;
            double r = rand(seed, 3);
            boolean snow = hi < 2;
            code = r < 0.3 ? 0 : r < 0.5 ? 1 : r < 0.62 ? 2 : r < 0.72 ? 3 : r < 0.76 ? 45
                    : r < 0.86 ? (snow ? 71 : 61) : r < 0.93 ? (snow ? 73 : 63) : r < 0.97 ? (snow ? 85 : 80)
                    : (snow ? 75 : 95);
            pop = (int) (code == 0 ? rand(seed, 4) * 10 : code <= 3 ? 10 + rand(seed, 4) * 30
                    : code == 45 ? 20 : 60 + rand(seed, 4) * 35);
            wind = 4 + rand(seed, 5) * 30;
            windDir = (int) (rand(seed, 6) * 360);
            humBase = (int) (35 + rand(seed, 7) * 25 + (code >= 45 ? 30 : 0));
            // The sun: declination, equation of time and the hour angle of sunrise.
            double decl = Math.toRadians(23.44 * Math.sin(2 * Math.PI * (284 + doy) / 365.0));
            double phi = Math.toRadians(lat);
            double cosH = (Math.sin(Math.toRadians(-0.833)) - Math.sin(phi) * Math.sin(decl))
                    / (Math.cos(phi) * Math.cos(decl));
            halfDay = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, cosH))));
            double b = 2 * Math.PI * (doy - 81) / 364.0;
            double eot = 9.87 * Math.sin(2 * b) - 7.53 * Math.cos(b) - 1.5 * Math.sin(b);
            noon = 720 - 4 * (lon - 15 * tz) - eot;
            double elevation = Math.PI / 2 - Math.abs(phi - decl);
            uv = Math.max(0, 12 * Math.pow(Math.sin(elevation), 2) * (code == 0 ? 1 : code <= 2 ? 0.8 : 0.4));
        }

        int humidity(int hour) {
            return (int) Math.max(10, Math.min(100, humBase + 12 * Math.cos(2 * Math.PI * (hour - 5) / 24)));
        }
    }

    /** A value in [0, 1) fixed by the seed and the salt. */
    private static double rand(long seed, int salt) {
        long z = seed * 0x9E3779B97F4A7C15L + salt * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return ((z ^ (z >>> 31)) >>> 11) / (double) (1L << 53);
    }

    private static void add(Map<String, List<String>> cols, String field, String value) {
        cols.computeIfAbsent(field, k -> new ArrayList<>()).add(value);
    }

    private static String num(double v) { return String.format(Locale.ROOT, "%.1f", v); }

    private static String clock(double minutes) {
        int m = (int) Math.round(minutes);
        return String.format(Locale.ROOT, "%02d:%02d", m / 60, m % 60);
    }

    private static List<String> fields(Map<String, String> q, String name) {
        String v = q.get(name);
        return v == null || v.isEmpty() ? new ArrayList<>() : Arrays.asList(v.split(","));
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    private static void reply(HttpExchange ex, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }
}
