/*
 * Turns a Gregorian year, month and day into Chinese lunar month and day text and into solar-term
 * names through the lunar library. Each call builds a fresh Solar date, and no state is shared.
 */
package com.eldevan.direct;

import com.nlf.calendar.JieQi;
import com.nlf.calendar.Solar;

/**
 * 农历日期与节气（cn.6tail:lunar）。
 */
final class Lunar {

    private Lunar() {}

    /** 农历月日，如 "冬月廿三"。 */
    static String day(int y, int m, int d) {
        // The library class is fully qualified because this class is also named Lunar.
        com.nlf.calendar.Lunar l = Solar.fromYmd(y, m, d).getLunar();
        return l.getMonthInChinese() + "月" + l.getDayInChinese();
    }

    /** 当天的节气，没有时为 ""。 */
    static String jieqiOf(int y, int m, int d) {
        return Solar.fromYmd(y, m, d).getLunar().getJieQi();
    }

    /** 这一天之后的下一个节气及其日期，如 "冬至 12月21日"。 */
    static String next(int y, int m, int d) {
        // next(1) moves one day forward first, so a term that falls on the given day is skipped
        // and the following one is returned.
        JieQi q = Solar.fromYmd(y, m, d).next(1).getLunar().getNextJieQi(true);
        Solar s = q.getSolar();
        return q.getName() + " " + s.getMonth() + "月" + s.getDay() + "日";
    }
}
