/*
 * Static helpers that format the current time or a given Date with a pattern, read fixed positions
 * from timestamp strings, and reformat digit strings of length 14, 12, 8 or 6 for display. format
 * and formatDate share one static SimpleDateFormat, and format also reuses one static Date. Each
 * call applies its own pattern to the shared formatter before formatting. The current* getters
 * parse fixed character ranges of format's output, and currentDateTimeCode builds its result from
 * a year digit, the day of the year and a time slice taken from that output.
 */
package com.dranodex.secapps.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * String 관련 utils
 * <br>
 * <li>날짜값 : YYYY(년도), MM(월), DD(일), HH(시), mm(분), SS(초)
 */
public class DateUtil {

    //======================================================================
    // Singleton / General Variables
    //======================================================================
    private static SimpleDateFormat formatter = null;
    /**
     * Reused by format for the current time; setTime refreshes it instead of allocating a new Date
     * on each call.
     */
    private static Date cachedDate = null;

    //======================================================================
    // General Methods
    //======================================================================
    /**
     * 전송 전문 TimeStamp생성
     *
     * @return String
     */
    public static String currentDateTimeCode() {

        String qutor = new String();
        String quotback = new String();
        String dotTmp = new String();

        // date supplies three slices: chars 0-8, which dayOfYear reads as year, month and day;
        // char 3, which is the last year digit when the string starts with a four-digit year; and
        // chars 8-14 for the time.
        String date = format("");
        int dayOfYear = DateUtil
                .dayOfYear(date.substring(0, 8));
        String year = date.substring(3, 4);
        String time = date.substring(8, 14);

        String sendDate = String.format("", year, dayOfYear,
                time);

        return sendDate;
    }

    /**
     * 현재 시각을 지정한 패턴의 문자열로 변환
     *
     * @param pattern 날짜 패턴
     * @return 변환된 현재 시각
     */
    public static String format(String pattern) {

        if (cachedDate == null) {
            cachedDate = new Date(System.currentTimeMillis());
        } else {
            cachedDate.setTime(System.currentTimeMillis());
        }
        // The shared formatter is created on first use with the Korean locale; after that,
        // applyPattern replaces whatever pattern an earlier call to format or formatDate left on
        // it.
        if (formatter == null) {
            formatter = new SimpleDateFormat(
                    pattern, java.util.Locale.KOREA);
        } else {
            formatter.applyPattern(pattern);
        }

        return formatter.format(cachedDate);
    }

    /**
     * Date를 String으로 변환
     *
     * @param pattern the pattern
     * @param date    Date Tpye Date
     * @return String Date
     */
    public static String formatDate(Date date, String pattern) {

        // A null date gives null rather than an exception, and the shared formatter is left
        // unchanged.
        if (date == null) {
            return null;
        }

        if (formatter == null) {
            formatter = new SimpleDateFormat(
                    pattern, java.util.Locale.KOREA);
        } else {
            formatter.applyPattern(pattern);
        }

        return formatter.format(date);
    }

    /**
     * Each getter reads the clock again, so values from separate calls can come from different
     * instants; they read positions 0-4, 4-6, 6-8, 8-10, 10-12 and 12-14 respectively.
     */
    public static int currentYear() {
        return Integer.parseInt(format("").substring(0, 4));
    }

    public static int currentMonth() {
        return Integer.parseInt(format("").substring(4, 6));
    }

    public static int currentDay() {
        return Integer.parseInt(format("").substring(6, 8));
    }

    public static int currentHour() {
        return Integer.parseInt(format("").substring(8, 10));
    }

    public static int currentMinute() {
        return Integer.parseInt(format("").substring(10, 12));
    }

    public static int currentSecond() {
        return Integer.parseInt(format("").substring(12, 14));
    }

    /**
     * These expect a string that starts with yyyyMMdd, e.g. "20090909" gives 2009, 9 and 9; a
     * shorter string throws StringIndexOutOfBoundsException, and non-digits throw
     * NumberFormatException.
     */
    public static int yearOf(String s) {
        return Integer.parseInt(s.substring(0, 4));
    }

    public static int monthOf(String s) {
        return Integer.parseInt(s.substring(4, 6));
    }

    public static int dayOf(String s) {
        return Integer.parseInt(s.substring(6, 8));
    }

    /**
     * Converts the date parameter into DateTime format
     *
     * @param ss the ss
     * @return String DateTime String
     */
    public static String formatDisplay(String ss) {
        StringBuffer sb = new StringBuffer();
        // Only the exact lengths 14, 12, 8 and 6 are handled; e.g. "20090909235959" becomes
        // "09/09/09 23:59:59" with the century dropped, and any other length gives an empty
        // string.
        if (ss.length() == 14) {
            //20090909235959
            sb.append(ss.substring(2, 4));
            sb.append("/");
            sb.append(ss.substring(4, 6));
            sb.append("/");
            sb.append(ss.substring(6, 8));
            sb.append(" ");
            sb.append(ss.substring(8, 10));
            sb.append(":");
            sb.append(ss.substring(10, 12));
            sb.append(":");
            sb.append(ss.substring(12, 14));

        } else if (ss.length() == 12) {
            //090909092359
            sb.append(ss.substring(0, 2));
            sb.append("/");
            sb.append(ss.substring(2, 4));
            sb.append("/");
            sb.append(ss.substring(4, 6));
            sb.append(" ");
            sb.append(ss.substring(6, 8));
            sb.append(":");
            sb.append(ss.substring(8, 10));
            sb.append(":");
            sb.append(ss.substring(10, 12));
        } else if (ss.length() == 8) {
            //20090909
            sb.append(ss.substring(0, 4));
            sb.append("/");
            sb.append(ss.substring(4, 6));
            sb.append("/");
            sb.append(ss.substring(6, 8));
        } else if (ss.length() == 6) {
            //200909
            sb.append(ss.substring(0, 4));
            sb.append("/");
            sb.append(ss.substring(4, 6));
        }

        return sb.toString();
    }

    /**
     * Converts the date parameter into DateTime format
     *
     * @param ss the ss
     * @return String DateTime String
     */
    public static String formatCompact(String ss) {
        StringBuffer sb = new StringBuffer();
        // Uses the same slicing as formatDisplay but with empty separators, so a 14-character
        // input only loses its first two characters ("20090909235959" becomes "090909235959").
        // Lengths 12, 8 and 6 come back unchanged, and any other length gives an empty string.
        if (ss.length() == 14) {
            //20090909235959
            sb.append(ss.substring(2, 4));
            sb.append("");
            sb.append(ss.substring(4, 6));
            sb.append("");
            sb.append(ss.substring(6, 8));
            sb.append("");
            sb.append(ss.substring(8, 10));
            sb.append("");
            sb.append(ss.substring(10, 12));
            sb.append("");
            sb.append(ss.substring(12, 14));
            sb.append("");
        } else if (ss.length() == 12) {
            //090909092359
            sb.append(ss.substring(0, 2));
            sb.append("");
            sb.append(ss.substring(2, 4));
            sb.append("");
            sb.append(ss.substring(4, 6));
            sb.append("");
            sb.append(ss.substring(6, 8));
            sb.append("");
            sb.append(ss.substring(8, 10));
            sb.append("");
            sb.append(ss.substring(10, 12));
            sb.append("");
        } else if (ss.length() == 8) {
            //20090909
            sb.append(ss.substring(0, 4));
            sb.append("");
            sb.append(ss.substring(4, 6));
            sb.append("");
            sb.append(ss.substring(6, 8));
            sb.append("");
        } else if (ss.length() == 6) {
            //200909
            sb.append(ss.substring(0, 4));
            sb.append("");
            sb.append(ss.substring(4, 6));
            sb.append("");
        }

        return sb.toString();
    }

    public static String formatDisplayDate(String ss) {
        StringBuffer sb = new StringBuffer();
        // Unlike formatDisplay, the lengths are lower bounds: characters beyond position 14 (or
        // beyond 12 for 12- and 13-character input) are ignored, and anything shorter than 12 is
        // returned unchanged.
        if (ss.length() >= 14) {
            //20090909235959
            sb.append(ss.substring(2, 4));
            sb.append("/");
            sb.append(ss.substring(4, 6));
            sb.append("/");
            sb.append(ss.substring(6, 8));
            sb.append(" ");
            sb.append(ss.substring(8, 10));
            sb.append(":");
            sb.append(ss.substring(10, 12));
            sb.append(":");
            sb.append(ss.substring(12, 14));

        } else if (ss.length() >= 12) {
            //090909092359
            sb.append(ss.substring(0, 2));
            sb.append("/");
            sb.append(ss.substring(2, 4));
            sb.append("/");
            sb.append(ss.substring(4, 6));
            sb.append(" ");
            sb.append(ss.substring(6, 8));
            sb.append(":");
            sb.append(ss.substring(8, 10));
            sb.append(":");
            sb.append(ss.substring(10, 12));
        } else {
            return ss;
        }

        return sb.toString();
    }

    private static int dayOfYear(String date) {
        try {
            int year = Integer.parseInt(date.substring(0, 4));
            int month = Integer.parseInt(date.substring(4, 6));
            int dayOfMonth = Integer.parseInt(date.substring(6, 8));

            // The calendar starts at the current instant and only day, month and year are
            // replaced; the fields are combined when get recomputes them. E.g. "20090301" gives 31
            // + 28 + 1 = 60, and a day out of range rolls over leniently, so "20090230" is treated
            // as March 2.
            GregorianCalendar cal = new GregorianCalendar();
            cal.set(Calendar.DATE, dayOfMonth);
            cal.set(Calendar.MONTH, month - 1);
            cal.set(Calendar.YEAR, year);

            return cal.get(Calendar.DAY_OF_YEAR);
        } catch (Exception e) {
            Logger.logException(e);
            return 0;
        }
    }
}
