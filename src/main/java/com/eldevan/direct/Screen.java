/*
 * Gives an activity a context whose configuration is a copy of the base with fontScale pinned to
 * 1, leaving the base configuration untouched.
 */
package com.eldevan.direct;

import android.content.Context;
import android.content.res.Configuration;

/**
 * 各屏文字按 sp 给出，针对电视排版；系统字体缩放一律按 1 处理。
 */
final class Screen {

    private Screen() {}

    static Context wrap(Context base) {
        Configuration c = new Configuration(base.getResources().getConfiguration());
        c.fontScale = 1f;
        return base.createConfigurationContext(c);
    }
}
