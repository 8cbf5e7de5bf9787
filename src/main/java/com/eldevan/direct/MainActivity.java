/*
 * The home screen, built in code: a title and a row of two equal-width focusable tiles. Weather
 * opens WeatherActivity, and settings opens whatever DeviceCompat.settingsIntent returns. onCreate
 * arms HomeGuard. onResume records the opening through BootOpen and replaces the weather subtitle
 * once WeatherRepo has data. attachBaseContext routes the context through Screen.wrap, so system
 * font scaling is ignored.
 */
package com.eldevan.direct;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/** 家庭首页：标题 + 天气、设置两个方块，左右键切换，确认键打开。 */
public class MainActivity extends Activity {

    private static final String TAG = "FamilyHome";

    /**
     * This is the weather tile's second child, kept so onResume can put the current weather in
     * place of the placeholder.
     */
    private TextView weatherSub;
    /**
     * Every pixel size in this class is a multiple of this value. The density is rounded, so hdpi
     * at 1.5 gives 2 and 44 * dp becomes 88 px, not 66.
     */
    private int dp;

    @Override
    protected void attachBaseContext(Context b) { super.attachBaseContext(Screen.wrap(b)); }

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        dp = Math.round(getResources().getDisplayMetrics().density);
        // Runs on every create, but ensure returns early once the application context is armed, so
        // recreating the activity registers nothing new.
        HomeGuard.ensure(this);

        FrameLayout root = new FrameLayout(this);
        root.setBackground(Theme.background());

        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(44 * dp, 40 * dp, 44 * dp, 0);
        // Here -1 is MATCH_PARENT and -2 is WRAP_CONTENT.
        root.addView(col, new FrameLayout.LayoutParams(-1, -1));

        TextView title = new TextView(this);
        title.setText(R.string.app_name);
        title.setTextColor(Theme.TEXT);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 36);
        title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        LinearLayout.LayoutParams tP = new LinearLayout.LayoutParams(-2, -2);
        tP.bottomMargin = 28 * dp;
        col.addView(title, tP);

        LinearLayout tiles = new LinearLayout(this);
        tiles.setOrientation(LinearLayout.HORIZONTAL);
        // The tile row fills the width and is fixed at 160 dp; the tiles split that width through
        // their weights.
        col.addView(tiles, new LinearLayout.LayoutParams(-1, 160 * dp));

        View weather = tile(tiles, "天气", "未来 15 天", Theme.TEAL);
        // Child 1 is the small note TextView, which tile adds second.
        weatherSub = (TextView) ((LinearLayout) weather).getChildAt(1);
        weather.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, WeatherActivity.class));
            }
        });
        View settings = tile(tiles, "设置", "电视设置", Theme.AMBER);
        settings.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                try {
                    // settingsIntent can name an activity that is not installed (with no candidate
                    // resolving, it returns the last one), so a failed start is caught instead of
                    // crashing the home screen.
                    startActivity(DeviceCompat.settingsIntent(MainActivity.this));
                } catch (Exception e) {
                    Log.w(TAG, "no settings activity: " + e);
                }
            }
        });

        setContentView(root);
        // Gives the D-pad a starting point; HomeScreenTest finds this tile through findFocus.
        weather.requestFocus();
    }

    /** 一个可聚焦的方块：大字标题 + 小字说明，聚焦时高亮。 */
    private View tile(LinearLayout parent, String name, String note, final int accent) {
        final LinearLayout t = new LinearLayout(this);
        t.setOrientation(LinearLayout.VERTICAL);
        t.setGravity(Gravity.CENTER);
        t.setFocusable(true);
        // Before any focus change the tile shows the plain style with accent 0.
        t.setBackground(Theme.glass(18, dp, Theme.PLAIN, 0));

        TextView big = new TextView(this);
        big.setText(name);
        big.setTextColor(Theme.TEXT);
        big.setTextSize(TypedValue.COMPLEX_UNIT_SP, 34);
        big.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        big.setGravity(Gravity.CENTER);
        t.addView(big);

        TextView small = new TextView(this);
        small.setText(note);
        small.setTextColor(Theme.MUTED);
        small.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        small.setGravity(Gravity.CENTER);
        small.setPadding(0, 8 * dp, 0, 0);
        t.addView(small);

        // Each focus change sets a new background, and the accent appears only while the tile is
        // focused.
        t.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View v, boolean hasFocus) {
                t.setBackground(Theme.glass(18, dp, hasFocus ? Theme.FOCUS : Theme.PLAIN, accent));
            }
        });
        // Width 0 with weight 1 makes every tile in the row the same width.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, -1, 1);
        // The 20 dp gap goes only before the second and later tiles, so the outer edges line up
        // with the column padding.
        if (parent.getChildCount() > 0) p.leftMargin = 20 * dp;
        parent.addView(t, p);
        return t;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every resume records the opening, which makes BootOpen.due false. HomeScreenTest checks
        // this right after setup.
        BootOpen.noteOpened(this);
        // Until WeatherRepo has data, the subtitle keeps the placeholder set in onCreate.
        if (WeatherRepo.hasData()) weatherSub.setText(WeatherRepo.nowText);
    }
}
