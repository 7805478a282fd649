/*
 * Formats epoch milliseconds as a date or a time through android.text.format.DateFormat, which
 * follows the device locale and the user's 12- or 24-hour setting.
 */
package com.velvatra.esfile.fileexplorer.async;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Date;

/**
 * Dates and times in the user's format settings.
 */
public class DateFormatter {

    public static String formatDate(Context context, long time) {
        return DateFormat.getDateFormat(context).format(new Date(time));
    }

    public static String formatTime(Context context, long time) {
        return DateFormat.getTimeFormat(context).format(new Date(time));
    }
}
