/*
 * Formatting helpers fixed to Locale.US, so digits and separators do not follow the device locale.
 */
package com.velsavan.ad.common;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FormatTool {
    /**
     * Two decimals, e.g. 2.5 gives "2.50".
     */
    public static final DecimalFormat twoPointFormat = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));

    public static String formatDate(long timeMillis) {
        // A new SimpleDateFormat per call avoids sharing that non-thread-safe class; the time is
        // shown in the device's default time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(timeMillis));
    }
}
