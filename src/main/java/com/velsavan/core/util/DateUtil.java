/*
 * Formats a date as year-month-day in the default time zone, with the US locale so the digits stay
 * ASCII.
 */
package com.velsavan.core.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {
    public static String getYMDbyDate(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
    }
}
