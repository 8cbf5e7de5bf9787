/*
 * Drives MainActivity with D-pad key events in non-touch mode. It checks the tile texts, the
 * weather launch and focus moving right. For the settings tile, it checks the candidate order: the
 * first candidate that resolves wins, and the last is used when none resolves. resolves registers
 * fake system matches in the shadow package manager.
 */
package com.eldevan.direct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The home screen and its settings tile, driven with the D-pad. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Child 0 of a tile is its big title and child 1 is its note, in the order tile adds them.
     */
    private static String line(View tile, int i) {
        return ((TextView) ((ViewGroup) tile).getChildAt(i)).getText().toString();
    }

    private void resolves(Intent intent, ComponentName to) {
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = to.getPackageName();
        ri.activityInfo.name = to.getClassName();
        ri.activityInfo.applicationInfo = new ApplicationInfo();
        ri.activityInfo.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, ri);
    }

    /**
     * The focused clickable tile performs its click on the key-up of DPAD_CENTER, so both events
     * are sent. The call returns the next started intent.
     */
    private Intent clickSettings(Activity home) {
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void homeOpensWeatherAndMovesToSettings() {
        // The tiles are focusable but not focusable in touch mode, so focus works only with touch
        // mode off.
        new Instrumentation().setInTouchMode(false);
        Activity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // setup ran onResume, which recorded the opening.
        assertFalse(BootOpen.due(app)); // noted as opened in this boot
        View weather = home.getWindow().getDecorView().findFocus();
        assertEquals("天气", line(weather, 0));
        assertEquals("未来 15 天", line(weather, 1));
        weather.performClick();
        assertEquals(WeatherActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // A search to the right from the weather tile finds the settings tile next to it in the
        // row.
        View settings = weather.focusSearch(View.FOCUS_RIGHT);
        assertTrue(settings.requestFocus());
        assertEquals("设置", line(home.getWindow().getDecorView().findFocus(), 0));

        // Settings: the first candidate that resolves, the last one when none does.
        Intent last = clickSettings(home);
        // The fresh package manager resolves no candidate, so the last one is used, with NEW_TASK
        // set.
        assertEquals(new ComponentName("com.helios.setting", "com.helios.activity.StartActivity"), last.getComponent());
        assertTrue((last.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        ComponentName tcl = new ComponentName("com.tcl.settings", "com.tcl.settings.ui.MainActivity");
        // Once the TCL main intent resolves, that candidate wins over the fallback.
        resolves(new Intent(Intent.ACTION_MAIN).setComponent(tcl), tcl);
        assertEquals(tcl, clickSettings(home).getComponent());
        // The stock TV settings, opened from an activity, stay in its task.
        resolves(new Intent("android.settings.SETTINGS"),
                new ComponentName("com.android.tv.settings", "com.android.tv.settings.MainSettings"));
        // After the stock settings action resolves, it is chosen over TCL, so it comes earlier in
        // the candidate order.
        Intent stock = clickSettings(home);
        assertEquals("android.settings.SETTINGS", stock.getAction());
        assertEquals(0, stock.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
