/*
 * Named millisecond durations, most built as multiples of ONE_SECONDS, so they scale with that
 * base.
 */
package com.syvinix.utils;

/**
 * 类描述：  描述时间的整型数
 */
public class CTimeUtils {
    /**
     * 一秒钟毫秒数
     */
    public static final long ONE_SECONDS = 1000;
    /**
     * 两秒钟毫秒数
     */
    public static final long TWO_SECONDS = 2 * ONE_SECONDS;
    /**
     * 三秒钟毫秒数
     */
    public static final long THREE_SECONDS = 3 * ONE_SECONDS;
    /**
     * 四秒钟毫秒数
     */
    public static final long FOUR_SECONDS = 4 * ONE_SECONDS;
    /**
     * 五秒钟毫秒数
     */
    public static final long FIVE_SECONDS = 5 * ONE_SECONDS;
    /**
     * 八秒钟毫秒数
     */
    public static final long EIGHT_SECONDS = 8 * ONE_SECONDS;
    /**
     * 20秒钟毫秒数
     */
    public static final long TWENTY_SECONDS = 20 * ONE_SECONDS;
    /**
     * 30秒钟毫秒数
     */
    public static final long THIRTY_SECONDS = 30 * ONE_SECONDS;
    /**
     * 40秒钟毫秒数
     */
    public static final long FORTY_SECONDS = 40 * ONE_SECONDS;
    /**
     * 0.5秒钟毫秒数
     */
    public static final long HALF_SECONDS = ONE_SECONDS / 2;
    /**
     * 0.5秒钟毫秒数
     */
    public static final long CRITICAL = 500;

    /**
     * Equals 600 and, unlike its neighbours, is not scaled by ONE_SECONDS.
     */
    public static final long ERR_DELAY_SECOND = 10 * 60;

    /**
     * Declared int rather than long, like TEN_SECONDS; 15 * 1000 gives 15000.
     */
    public static final int FIFTEEN_SECONDS = 15 * 1000;
    /**
     * 十秒钟毫秒数
     */
    public static final int TEN_SECONDS = 10 * 1000;
}
