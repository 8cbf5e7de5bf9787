/*
 * Tests GuardConfig's broadcast interface and DeviceProfile's precedence and matching rules.
 * config sends the extras as an ordered broadcast and captures the result data GuardConfig leaves.
 * The second test checks that an own profile wins over a built-in one, which wins over an empty
 * one, and how match picks a profile by model and build version.
 */
package com.eldevan.direct;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Config over adb with its report, and the device profile's rules. */
@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void freshProfile() { DeviceProfile.invalidate(); }

    /** As `am broadcast -a com.eldevan.direct.CONFIG ...`: the result data GuardConfig sets. */
    private String config(Intent extras) {
        // A one-slot array lets the anonymous final receiver hand its value back, since a captured
        // local must be effectively final.
        final String[] result = new String[1];
        // An ordered broadcast passes the result data set by GuardConfig on to this final
        // receiver. It starts with RESULT_OK and no data.
        app.sendOrderedBroadcast(extras.setAction(GuardConfig.ACTION).setPackage(app.getPackageName()), null,
                new BroadcastReceiver() {
                    @Override public void onReceive(Context c, Intent i) { result[0] = getResultData(); }
                }, null, Activity.RESULT_OK, null, null);
        // idle delivers to GuardConfig and then to the final receiver before the result is read.
        shadowOf(getMainLooper()).idle();
        return result[0];
    }

    @Test
    public void configTakesProfileRefreshReportAndTakeOver() {
        // With no extras at all, the reply only points to the available extras.
        assertEquals("nothing to do; see GuardConfig for the extras", config(new Intent()));

        // Surrounding and inner spaces are dropped, and the profile is stored and echoed in
        // compact form with origin ThisTv.
        assertEquals("device_profile={\"takeOverDelayMs\":2000} (ThisTv)",
                config(new Intent().putExtra("device_profile", " {\"takeOverDelayMs\": 2000} ")));
        // An invalid profile is kept out, and the other extras wait for a valid one.
        assertEquals("device_profile=not valid JSON, kept {\"takeOverDelayMs\":2000} (ThisTv)",
                config(new Intent().putExtra("device_profile", "{oops").putExtra("take_over", true)));
        // The invalid profile stopped take_over, so no activity was started.
        assertNull(shadowOf(app).getNextStartedActivity());

        // Clearing the log makes entry 0 under the report tag this call's report.
        ShadowLog.clear();
        // With no device_profile part, the reply starts with a space and lists the other results
        // in order.
        assertEquals(" homes_refreshed report=FamilyReport take_over=true", config(new Intent()
                .putExtra("homes_refresh", true).putExtra("report", true).putExtra("take_over", true)));
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        String report = ShadowLog.getLogsForTag(GuardReport.TAG).get(0).msg;
        assertTrue(report, report.contains("reason=config\nversion=3.43 (42)\nmodel=" + Build.MODEL
                + " build=" + Build.DISPLAY + "\nsdk=sdk" + Build.VERSION.SDK_INT + " lowEnd="));
        // The profile entry adds a models list holding this device's model to the stored settings.
        assertTrue(report, report.contains("profile=ThisTv {\"models\":[\"" + Build.MODEL + "\"],\"takeOverDelayMs\":2000}"));
        // No home in this package manager: the table falls back to the known homes.
        assertTrue(report, report.endsWith("homes:\n" + StockHomes.describe(app)));
        assertTrue(report, report.contains("com.mitv.tvhome=[com.mitv.tvhome.MainActivityUserMode]"));

        // The value "default" clears the own profile, leaving an empty profile with origin None.
        assertEquals("device_profile={} (None)", config(new Intent().putExtra("device_profile", "default")));
    }

    @Test
    public void ownProfileComesFirstThenBuiltInThenEmpty() {
        assertEquals(DeviceProfile.Origin.None, DeviceProfile.origin(app)); // devices.json lists no model
        // The empty name in notHomes is dropped, and the keys come back in alphabetical order.
        assertTrue(DeviceProfile.setOwn(app, "{\"skipBootStart\":true,\"notHomes\":[\"a\",\"\"]}"));
        assertEquals(DeviceProfile.Origin.ThisTv, DeviceProfile.origin(app));
        assertEquals("{\"notHomes\":[\"a\"],\"skipBootStart\":true}", DeviceProfile.current(app).toJson());
        // A JSON array is rejected, and the previous profile stays in force, as the next line
        // shows.
        assertFalse(DeviceProfile.setOwn(app, "[1]"));
        assertTrue(DeviceProfile.current(app).skipBootStart);
        // An empty string removes the own profile, so the origin returns to None and the delay to
        // its default of 1500.
        assertTrue(DeviceProfile.setOwn(app, ""));
        assertEquals(DeviceProfile.Origin.None, DeviceProfile.origin(app));
        assertEquals(1500, DeviceProfile.current(app).takeOverDelayMs);

        String json = "{\"profiles\":["
                + "{\"models\":[\"A\"],\"buildMajorBelow\":5,\"takeOverDelayMs\":1},"
                + "{\"models\":[\"A\"],\"buildAtLeast\":\"6.2\",\"takeOverDelayMs\":2},"
                + "{\"models\":[\"B\",\"A\"],\"buildAtLeast\":\"6\",\"takeOverDelayMs\":3}]}";
        // match takes model, build major and build minor, and returns the first profile that fits
        // in list order. For A 4.9, rule 1 needs a major below 5, which fits, giving 1. For A 5.9,
        // all three rules fail. For A 6.1, rule 2 needs 6.2 and fails, and rule 3 gives 3. For A
        // 6.2 and A 7.0, rule 2 wins because the major version is compared first. For B 6.0, the
        // result is 3. C and a null model match nothing.
        assertEquals(1, DeviceProfile.match(json, "A", 4, 9).takeOverDelayMs);
        assertNull(DeviceProfile.match(json, "A", 5, 9)); // not below 5, older than 6
        assertEquals(3, DeviceProfile.match(json, "A", 6, 1).takeOverDelayMs);
        assertEquals(2, DeviceProfile.match(json, "A", 6, 2).takeOverDelayMs);
        assertEquals(2, DeviceProfile.match(json, "A", 7, 0).takeOverDelayMs);
        assertEquals(3, DeviceProfile.match(json, "B", 6, 0).takeOverDelayMs);
        assertNull(DeviceProfile.match(json, "C", 9, 9));
        assertNull(DeviceProfile.match(json, null, 9, 9));
    }
}
