/*
 * Tests the weather screen and the static WeatherRepo behind it under Robolectric, with
 * WeatherRepo's endpoints pointed at a local WeatherStub server that answers for the IP locator,
 * the geocoder and the forecast. The screen test first uses a stub whose city the geocoder lacks.
 * It then uses one for 上海, opens WeatherActivity with touch mode off, polls until the repo holds
 * data, and moves focus through the grid with D-pad searches, reading every TextView in
 * depth-first order. It then backdates the private fetchedAt by reflection and holds the stub's
 * semaphore, so a second screen starts from cached days while its refresh waits. The other two
 * tests give parse hand-built JSON and call the static text helpers directly.
 */
package com.eldevan.direct;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import weather.WeatherStub;

/** The weather screen against the stand-in services, and the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class WeatherTest {

    /**
     * The three paths match the contexts WeatherStub registers, so every request WeatherRepo makes
     * goes to that local server.
     */
    private static void pointAt(WeatherStub stub) {
        WeatherRepo.ipUrl = stub.base() + "/json";
        WeatherRepo.geoUrl = stub.base() + "/v1/search";
        WeatherRepo.forecastUrl = stub.base() + "/v1/forecast";
    }

    /**
     * Collects text depth-first, each view before its children and children in index order, so a
     * cell's three lines come out together and in order. The loop's instanceof check keeps views
     * that are not groups from being walked.
     */
    private static void texts(View v, List<String> out) {
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            texts(((ViewGroup) v).getChildAt(i), out);
        }
    }

    @Test
    public void weatherScreenShowsFifteenDaysAndFollowsTheDpad() throws Exception {
        // A place the geocoder does not know: no callback, no crash, nothing cached.
        WeatherStub nowhere = new WeatherStub("火星");
        pointAt(nowhere);
        // A one-element array lets the lambda count calls, since captured locals must be
        // effectively final.
        final int[] calls = {0};
        WeatherRepo.load(RuntimeEnvironment.getApplication(), true, (c, n, d) -> calls[0]++);
        // The fixed sleep gives the lookup time to end before idling runs whatever was posted to
        // the main looper, so a zero count means no callback came, not that one was still waiting.
        Thread.sleep(3000);
        shadowOf(getMainLooper()).idle();
        nowhere.stop();
        assertEquals(0, calls[0]);
        assertFalse(WeatherRepo.hasData());

        WeatherStub stub = new WeatherStub("上海");
        pointAt(stub);
        try {
            // With touch mode off, setup gives focus as a D-pad would, so findFocus below returns
            // a cell rather than null.
            new Instrumentation().setInTouchMode(false);
            Activity screen = Robolectric.buildActivity(WeatherActivity.class).setup().get();
            // Polls for up to 200 × 50 ms = 10 s, idling each pass so results posted to the main
            // thread are delivered.
            for (int i = 0; i < 200 && !WeatherRepo.hasData(); i++) {
                Thread.sleep(50);
                shadowOf(getMainLooper()).idle();
            }
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
            View first = screen.getWindow().getDecorView().findFocus();
            List<String> shown = new ArrayList<>();
            // The focused cell's grandparent holds all the cells, so 15 days of three TextViews
            // give 45 strings.
            texts((View) first.getParent().getParent(), shown); // the grid
            assertEquals(15 * 3, shown.size()); // 15 cells of three lines
            assertEquals("今天", shown.get(0));

            // Moving down and then right must end on the cell for days.get(6), because the detail
            // line checked below is built from that day.
            View day6 = first.focusSearch(View.FOCUS_DOWN);
            assertTrue(day6.requestFocus());
            day6.focusSearch(View.FOCUS_RIGHT).requestFocus();
            WeatherRepo.Day d = WeatherRepo.days.get(6);
            List<String> all = new ArrayList<>();
            texts(screen.getWindow().getDecorView(), all);
            // The first TextView in the window is the title. Passing it as the message shows the
            // actual text if the check fails.
            assertTrue(all.get(0), all.get(0).startsWith("上海 · 未来 15 天"));
            // The detail line shows either today's solar term, prefixed with 今日, or the next one
            // with its date.
            String line = d.mdCn + " " + d.week + " · " + d.lunar + " · "
                    + (d.jieqi.isEmpty() ? d.nextJieqi : "今日" + d.jieqi);
            assertTrue(all.toString(), all.contains(line));
            assertTrue(d.nextJieqi, d.nextJieqi.matches("\\S{2} \\d+月\\d+日"));

            // A later visit shows the stale cache, and the refresh brings fewer days while a
            // day past them has focus.
            Field fetchedAt = WeatherRepo.class.getDeclaredField("fetchedAt");
            // The field is private and static, so reflection is used and setLong takes a null
            // target. Setting it 21 minutes back makes the second screen see an old cache without
            // the test having to wait.
            fetchedAt.setAccessible(true);
            fetchedAt.setLong(null, System.currentTimeMillis() - 21 * 60 * 1000L);
            stub.forecastDays = 10;
            // Taking the stub's only permit makes every forecast reply wait, so the new screen
            // must draw the cached 15 days first.
            stub.forecasts.acquire();
            Activity again = Robolectric.buildActivity(WeatherActivity.class).setup().get();
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
            // Two moves down from the first cell land past day 10. Holding focus there when the
            // 10-day list arrives tests a focused cell that disappears.
            View late = again.getWindow().getDecorView().findFocus().focusSearch(View.FOCUS_DOWN);
            assertTrue(late.focusSearch(View.FOCUS_DOWN).requestFocus()); // the 11th day
            stub.forecasts.release();
            // Waits up to 10 s for the list size to change from 15, then idles so the screen
            // redraws.
            for (int i = 0; i < 200 && WeatherRepo.days.size() == 15; i++) Thread.sleep(50);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
            shown.clear();
            // Focus must still be inside the grid after the refresh, and the grid now holds 10 × 3
            // strings.
            texts((View) again.getWindow().getDecorView().findFocus().getParent().getParent(), shown);
            assertEquals(10 * 3, shown.size());
        } finally {
            // Runs even when an assertion fails, so the server is always shut down.
            stub.stop();
        }
    }

    @Test
    public void parseKeepsFifteenGoodDaysWithHumidityAndSun() throws Exception {
        // 17 rows, of which one has a malformed date and is dropped, leaving 16, and 15 days are
        // expected back.
        JSONArray time = new JSONArray(), code = new JSONArray(), hi = new JSONArray(), lo = new JSONArray();
        JSONArray rise = new JSONArray(), hours = new JSONArray(), hum = new JSONArray();
        for (int i = 0; i < 17; i++) {
            time.put(i == 1 ? "2026-06" : String.format("2026-06-%02d", 10 + i));
            code.put(i); hi.put(30.4); lo.put(19.5);
            // Index 2 (06-12) gets a malformed sunrise: the day is kept but its sunrise is "".
            // Every other sunrise uses i as its minute, so day 0 is 05:00.
            rise.put(i == 2 ? "2026-06-12T5" : String.format("2026-06-%02dT05:%02d", 10 + i, i));
        }
        for (int h = 0; h < 24; h++) {
            hours.put(String.format("2026-06-10T%02d:00", h));
            // Hours exist only for 06-10, so every other day's humidity is 0.
            hum.put(h < 12 ? 60 : 65); // sums to 1500: 62.5 rounds to 63
        }
        JSONObject w = new JSONObject()
                .put("daily", new JSONObject().put("time", time).put("weather_code", code)
                        .put("temperature_2m_max", hi).put("temperature_2m_min", lo).put("sunrise", rise))
                .put("hourly", new JSONObject().put("time", hours).put("relative_humidity_2m", hum));
        List<WeatherRepo.Day> days = WeatherRepo.parse(w);
        assertEquals(15, days.size());
        WeatherRepo.Day first = days.get(0), second = days.get(1), summer = days.get(10);
        assertEquals("6/10", first.md);
        assertEquals("周三", first.week);
        assertEquals(63, first.hum);
        assertEquals("05:00", first.sunrise);
        assertEquals("", first.sunset);
        // Index 1 is 06-12 because 06-11 was dropped. For the same reason index 10 below is 06-21,
        // not 06-20.
        assertEquals("2026-06-12", second.iso); // the bad date was skipped
        assertEquals(0, second.hum);
        assertEquals("", second.sunrise);
        // 30.4 rounds to 30 and 19.5 rounds up to 20.
        assertEquals(30, first.hi);
        assertEquals(20, first.lo);
        assertEquals(30, first.feelHi); // no apparent temperatures: the air's
        // Missing uv, rain-chance and wind columns all give 0.
        assertEquals(0, first.uv + first.pop + first.wind);
        assertEquals("四月廿五", first.lunar);
        assertEquals("夏至 6月21日", first.nextJieqi);
        assertEquals("2026-06-21", summer.iso);
        assertEquals("夏至", summer.jieqi);
        assertEquals("小暑 7月7日", summer.nextJieqi);
    }

    @Test
    public void clothingWindUvAndWeatherWords() {
        WeatherRepo.Day d = new WeatherRepo.Day();
        // Rain chances of 59 and 60 mark the edge for the umbrella note. Spreads of 9 (33−24) and
        // 10 (32−22) mark the edge for the morning–evening difference note.
        d.hi = 33; d.lo = 24; d.pop = 59;
        assertEquals("很热，短袖短裤，注意防暑", WeatherRepo.clothing(d));
        d.hi = 32; d.lo = 22; d.pop = 60;
        assertEquals("热，穿短袖、薄裙子；早晚温差大；记得带伞", WeatherRepo.clothing(d));
        // Highs of 0 and −1 mark the edge between 很冷 and 严寒.
        d.hi = 0; d.lo = -5; d.pop = 0;
        assertEquals("很冷，羽绒服加围巾", WeatherRepo.clothing(d));
        d.hi = -1;
        assertEquals("严寒，厚羽绒服，少出门", WeatherRepo.clothing(d));

        // Speeds 5/6 and 49/50 sit on level edges. Directions 337 and 350 fall on either side of
        // the northwest/north edge, and 720 must wrap round to north.
        assertEquals("北风 0 级", WeatherRepo.windText(0, 350));
        assertEquals("东风 1 级", WeatherRepo.windText(5, 100));
        assertEquals("西北风 2 级", WeatherRepo.windText(6, 337));
        assertEquals("北风 6 级", WeatherRepo.windText(49, 720));
        assertEquals("南风 7 级", WeatherRepo.windText(50, 180));

        // Each pair of neighbouring indexes (2/3, 10/11) sits on a band edge.
        assertEquals("弱", WeatherRepo.uvText(2));
        assertEquals("中等", WeatherRepo.uvText(3));
        assertEquals("强", WeatherRepo.uvText(7));
        assertEquals("很强", WeatherRepo.uvText(10));
        assertEquals("极强", WeatherRepo.uvText(11));

        String[] words = {"晴", "多云", "阴", "雾", "冻雨", "小雨", "中雨", "大雨", "雪", "暴雨", "阵雨", "阵雪", "雷雨", ""};
        // Code 4 is not in the table and gives an empty word.
        int[] codes = {0, 2, 3, 48, 56, 61, 63, 65, 77, 82, 80, 86, 99, 4};
        for (int i = 0; i < codes.length; i++) assertEquals(words[i], WeatherRepo.describe(codes[i]));
    }
}
