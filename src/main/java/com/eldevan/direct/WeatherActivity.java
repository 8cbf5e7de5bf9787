/*
 * Shows up to fifteen forecast days as a grid of three rows of five focusable cells, with a detail
 * card below for the selected day. onCreate builds the views, binds any days WeatherRepo already
 * holds or shows a loading title, then calls WeatherRepo.load, whose callback binds again. bind
 * stores the list in WeatherRepo.days, render rebuilds the cells and their focus links, and
 * showInfo fills the card from that shared list. Focus is the selection: a cell that gains focus
 * writes its index to sel and shows its day, and sel is kept across rebuilds and clamped to the
 * list size.
 */
package com.eldevan.direct;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/** 未来 15 天：5×3 方块网格，上下左右键选一天，下方详情同步。 */
public class WeatherActivity extends Activity {

    /**
     * Colour aliases read from Theme; ORANGE (Theme.AMBER) marks today's cell, the focused cell
     * and the solar-term text in the card.
     */
    private static final int BG = Theme.BG;
    private static final int TEXT = Theme.TEXT;
    private static final int MUTED = Theme.MUTED;
    private static final int ORANGE = Theme.AMBER;

    private LinearLayout grid;
    /**
     * Indexed [row][column], so day index is row*5+column; day 7 sits at cells[1][2]. Slots past
     * the end of the list stay null, and render replaces the array on every rebuild.
     */
    private View[][] cells = new View[3][5];
    private TextView titleView;
    private TextView nowView;
    private TextView dateLine;
    private TextView clothLine;
    private TextView metricLine;
    private TextView astroLine;
    /**
     * Index of the last focused day; it survives rebinds and is clamped to the list size before it
     * is used.
     */
    private int sel = 0;
    /**
     * Density rounded to a whole multiplier, so a density of 1.5 gives 2; every padding, margin
     * and row height is a multiple of it.
     */
    private int dp;

    @Override
    protected void attachBaseContext(Context b) { super.attachBaseContext(Screen.wrap(b)); }

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        dp = Math.round(getResources().getDisplayMetrics().density);

        FrameLayout root = new FrameLayout(this);
        root.setBackground(Theme.background());

        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(44 * dp, 22 * dp, 44 * dp, 0);
        col.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        root.addView(col);

        LinearLayout head = new LinearLayout(this);
        head.setOrientation(LinearLayout.HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));

        titleView = new TextView(this);
        titleView.setText("未来 15 天");
        titleView.setTextColor(TEXT);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
        titleView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        titleView.setIncludeFontPadding(false);
        head.addView(titleView, new LinearLayout.LayoutParams(-2, -2));

        nowView = new TextView(this);
        nowView.setText("");
        nowView.setTextColor(MUTED);
        nowView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        nowView.setGravity(Gravity.RIGHT);
        // Width 0 with weight 1 gives nowView all the space left after the title, so its right
        // gravity pins the text to the right edge.
        head.addView(nowView, new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout.LayoutParams hP = new LinearLayout.LayoutParams(-1, -2);
        hP.bottomMargin = 12 * dp;
        col.addView(head, hP);

        grid = new LinearLayout(this);
        grid.setOrientation(LinearLayout.VERTICAL);
        grid.setClipChildren(false);
        grid.setClipToPadding(false);
        col.addView(grid, new LinearLayout.LayoutParams(-1, -2));

        // 选中详情卡（下方）
        LinearLayout info = new LinearLayout(this);
        info.setOrientation(LinearLayout.VERTICAL);
        info.setBackground(Theme.glass(18, dp, Theme.PLAIN, 0));
        info.setPadding(26 * dp, 16 * dp, 26 * dp, 16 * dp);
        LinearLayout.LayoutParams iP = new LinearLayout.LayoutParams(-1, -2);
        iP.topMargin = 14 * dp;
        col.addView(info, iP);

        dateLine = infoLine(21, TEXT, false);
        dateLine.setPadding(0, 0, 0, 6 * dp);
        info.addView(dateLine);
        clothLine = infoLine(24, TEXT, true);
        clothLine.setPadding(0, 0, 0, 8 * dp);
        info.addView(clothLine);
        metricLine = infoLine(19, MUTED, false);
        metricLine.setPadding(0, 0, 0, 4 * dp);
        info.addView(metricLine);
        astroLine = infoLine(19, MUTED, false);
        info.addView(astroLine);

        TextView hint = new TextView(this);
        hint.setText("上下左右键选日子 · 返回键关闭");
        hint.setTextColor(MUTED);
        hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        hint.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams hP2 = new FrameLayout.LayoutParams(-1, -2);
        hP2.gravity = Gravity.BOTTOM;
        hP2.bottomMargin = 14 * dp;
        hint.setLayoutParams(hP2);
        root.addView(hint);

        setContentView(root);

        // Days already held by WeatherRepo are shown at once; load still runs afterwards and
        // rebinds whatever it delivers.
        if (WeatherRepo.hasData()) {
            bind(WeatherRepo.city, WeatherRepo.nowText, WeatherRepo.days);
        } else {
            loading(true);
        }
        WeatherRepo.load(this, false, new WeatherRepo.Cb() {
            @Override public void onData(String city, String nowText, List<WeatherRepo.Day> days) {
                // Ignoring data once the activity is finishing keeps a closing screen from being
                // rebuilt.
                if (isFinishing()) return;
                bind(city, nowText, days);
            }
        });
    }

    /**
     * Builds one line of the detail card; bold lines use the same sans-serif-medium face as the
     * title.
     */
    private TextView infoLine(float sp, int color, boolean bold) {
        TextView t = new TextView(this);
        t.setTextColor(color);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        t.setIncludeFontPadding(false);
        if (bold) t.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        return t;
    }

    /**
     * Loading is shown only through the title text; the grid and card are left as they were.
     */
    private void loading(boolean on) {
        titleView.setText(on ? "正在获取天气…" : "未来 15 天");
    }

    private void bind(String city, String nowText, List<WeatherRepo.Day> days) {
        // A null or empty list puts the loading title back and leaves the previous grid and card
        // untouched.
        if (days == null || days.isEmpty()) { loading(true); return; }
        // Published before render because showInfo reads it when a new cell gains focus;
        // assigning after render would index the previous list.
        WeatherRepo.days = days;
        // A city "X" gives "X · 未来 15 天"; a null or empty city gives the bare title.
        titleView.setText(((city == null || city.length() == 0) ? "" : city + " · ") + "未来 15 天");
        String nt = "";
        if (nowText != null && nowText.length() > 0) {
            // The text is split on single spaces and words two and three are shown, so "A B C D"
            // becomes "B C"; with fewer than three words the whole text is shown.
            String[] a = nowText.split(" ");
            nt = a.length >= 3 ? (a[1] + " " + a[2]) : nowText;
        }
        nowView.setText(nt);
        render(days);
        // Clamping keeps a shorter list from being indexed past its end: sel 12 with 10 days shows
        // day 9.
        showInfo(Math.min(sel, days.size() - 1));
    }

    private void render(List<WeatherRepo.Day> days) {
        // The grid is rebuilt from scratch, dropping the old cells with their listeners.
        grid.removeAllViews();
        cells = new View[3][5];
        for (int r = 0; r < 3; r++) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setClipChildren(false);
            // Rows have a fixed 80dp height; cells fill that height and share the width equally
            // through weight 1.
            LinearLayout.LayoutParams rP = new LinearLayout.LayoutParams(-1, 80 * dp);
            if (r > 0) rP.topMargin = 8 * dp;
            grid.addView(row, rP);
            for (int c = 0; c < 5; c++) {
                int idx = r * 5 + c;
                LinearLayout.LayoutParams cP = new LinearLayout.LayoutParams(0, -1, 1);
                if (c > 0) cP.leftMargin = 8 * dp;
                // Days beyond the list get blank spacer views so the five columns keep equal
                // widths, while their cells slot stays null.
                if (idx >= days.size()) {
                    row.addView(new View(this), cP);
                    continue;
                }
                final DayCell cell = new DayCell(days.get(idx), idx);
                // Generated ids are needed because the next-focus links below refer to views by
                // id.
                cell.setId(View.generateViewId());
                cells[r][c] = cell;
                row.addView(cell, cP);
            }
        }
        // 4 向焦点链 + 选中格起始焦点
        for (int r = 0; r < 3; r++) for (int c = 0; c < 5; c++) {
            View v = cells[r][c];
            if (v == null) continue;
            // Each direction points to the neighbour if one exists; at an edge or beside a blank
            // slot the cell points to itself, so the key leaves focus where it is. With 12 days,
            // day 6 at [1][1] goes down to day 11, but day 7 at [1][2] stays because [2][2] is
            // null.
            v.setNextFocusLeftId((c > 0 && cells[r][c - 1] != null) ? cells[r][c - 1].getId() : v.getId());
            v.setNextFocusRightId((c < 4 && cells[r][c + 1] != null) ? cells[r][c + 1].getId() : v.getId());
            v.setNextFocusUpId((r > 0 && cells[r - 1][c] != null) ? cells[r - 1][c].getId() : v.getId());
            v.setNextFocusDownId((r < 2 && cells[r + 1][c] != null) ? cells[r + 1][c].getId() : v.getId());
        }
        // Row and column come from k/5 and k%5, so k 7 maps to cells[1][2].
        int k = Math.min(sel, days.size() - 1);
        final View kept = cells[k / 5][k % 5];
        // Posted rather than called directly so focus is requested after the freshly added rows
        // are attached. Gaining focus runs the cell's listener, which sets sel and shows that day.
        if (kept != null) kept.postDelayed(new Runnable() {
            @Override public void run() { kept.requestFocus(); }
        }, 120);
    }

    /**
     * Reads the shared WeatherRepo.days rather than a parameter, which is why bind assigns it
     * before rendering; an index outside the list is ignored and the card keeps its old text.
     */
    private void showInfo(int index) {
        List<WeatherRepo.Day> dd = WeatherRepo.days;
        if (dd == null || index < 0 || index >= dd.size()) return;
        WeatherRepo.Day d = dd.get(index);
        SpannableStringBuilder sb = new SpannableStringBuilder();
        // The "今天 · " prefix appears only for index 0; lunar text is added only when non-empty.
        sb.append(index == 0 ? "今天 · " : "").append(d.mdCn).append(" ").append(d.week);
        if (d.lunar != null && d.lunar.length() > 0) sb.append(" · ").append(d.lunar);
        // A solar term on the day itself wins, prefixed with "今日"; otherwise nextJieqi is used as
        // given, and if both are null nothing is added.
        String jq = (d.jieqi != null && d.jieqi.length() > 0) ? ("今日" + d.jieqi)
                : (d.nextJieqi != null ? d.nextJieqi : "");
        if (jq.length() > 0) {
            int s0 = sb.length();
            sb.append(" · ").append(jq);
            // The span starts at s0, before the separator, so " · " and the term are both coloured
            // ORANGE.
            sb.setSpan(new ForegroundColorSpan(ORANGE), s0, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        dateLine.setText(sb);
        clothLine.setText("穿衣：" + WeatherRepo.clothing(d));
        StringBuilder m = new StringBuilder()
                .append("体感 ").append(d.feelLo).append("°~").append(d.feelHi).append("°");
        // Humidity is left out when it is 0 or less; the feels-like range is always shown.
        if (d.hum > 0) m.append(" · 湿度 ").append(d.hum).append("%");
        m.append(" · 紫外线 ").append(WeatherRepo.uvText(d.uv));
        // A UV index of 6 or more adds a reminder to wear a hat.
        if (d.uv >= 6) m.append("（外出戴帽子）");
        metricLine.setText(m.toString());
        StringBuilder as = new StringBuilder()
                .append("降水 ").append(d.pop).append("% · ").append(WeatherRepo.windText(d.wind, d.windDir));
        // Sunset is added only when sunrise is present; sunset itself is not checked.
        if (d.sunrise != null && d.sunrise.length() > 0)
            as.append(" · 日出 ").append(d.sunrise).append(" 日落 ").append(d.sunset);
        astroLine.setText(as.toString());
    }

    /** 单个日期方块：显示日期/天气/高低温，今天与选中时高亮。 */
    private class DayCell extends LinearLayout {
        /**
         * Position in the list when the cell was built; it becomes sel on focus, and 0 marks
         * today.
         */
        private final int index;
        // The cell's own day: a refresh may shorten the shared list while this cell still
        // loses focus.
        private final WeatherRepo.Day day;
        private final boolean today;
        private final TextView dateText, descText, tempText;

        DayCell(WeatherRepo.Day d, final int index) {
            super(WeatherActivity.this);
            this.index = index;
            this.day = d;
            this.today = (index == 0);
            setOrientation(LinearLayout.VERTICAL);
            setGravity(Gravity.CENTER);
            // Focusable so D-pad keys and the next-focus ids set in render can reach the cell.
            setFocusable(true);
            setPadding(2 * dp, 6 * dp, 2 * dp, 6 * dp);
            setClipChildren(false);

            dateText = new TextView(WeatherActivity.this);
            dateText.setText(today ? "今天" : (d.md + " " + d.week));
            dateText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            dateText.setGravity(Gravity.CENTER);
            dateText.setIncludeFontPadding(false);
            addView(dateText);

            descText = new TextView(WeatherActivity.this);
            // Today's cell shows the current condition when nowCode is 0 or more; a negative
            // nowCode falls back to the day's own code.
            descText.setText(WeatherRepo.describe(today && WeatherRepo.nowCode >= 0 ? WeatherRepo.nowCode : d.code));
            descText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            descText.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            descText.setGravity(Gravity.CENTER);
            descText.setIncludeFontPadding(false);
            descText.setPadding(0, 4 * dp, 0, 4 * dp);
            addView(descText);

            tempText = new TextView(WeatherActivity.this);
            tempText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            tempText.setGravity(Gravity.CENTER);
            tempText.setIncludeFontPadding(false);
            addView(tempText);

            // Painted unfocused at first, so today starts with the accent background and the
            // others with the plain one.
            paint(false);

            setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override public void onFocusChange(View v, boolean hasFocus) {
                    paint(hasFocus);
                    if (hasFocus) {
                        // sel is set before showInfo, so the focus that render posts both fills
                        // the card and keeps the selection for the next rebuild.
                        sel = index;
                        showInfo(index);
                    }
                }
            });
        }

        private void paint(boolean focused) {
            if (focused) {
                // Focus is checked before today, so a focused today cell shows the focus look and
                // the accent only returns when focus leaves.
                setBackground(Theme.glass(14, dp, Theme.FOCUS, ORANGE));
            } else if (today) {
                setBackground(Theme.glass(14, dp, Theme.ACCENT, ORANGE));
            } else {
                setBackground(Theme.glass(14, dp, Theme.PLAIN, 0));
            }
            dateText.setTextColor(focused ? 0xFFFFFFFF : (today ? Theme.AMBER_TEXT : MUTED));
            descText.setTextColor(focused ? 0xFFFFFFFF : TEXT);
            SpannableStringBuilder sb = new SpannableStringBuilder();
            // Hi 25 and lo 18 give "25°/18°": the first span covers "25°" (0 to 3) and the second
            // "/18°" (3 to 7); both turn white when focused.
            String hi = day.hi + "°", lo = "/" + day.lo + "°";
            sb.append(hi).append(lo);
            int hiColor = focused ? 0xFFFFFFFF : 0xFFF2735F;
            int loColor = focused ? 0xFFFFFFFF : 0xFF6CA8FF;
            sb.setSpan(new ForegroundColorSpan(hiColor), 0, hi.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.setSpan(new ForegroundColorSpan(loColor), hi.length(), hi.length() + lo.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            tempText.setText(sb);
        }
    }
}
