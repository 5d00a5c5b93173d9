/*
 * Formats a count of seconds as hours:minutes:seconds with two-digit fields, adding a leading day
 * count only when it is above zero; for example, 90061 gives "1:01:01:01" and 59 gives "00:00:59".
 */
package com.zaldarel.client.android.flags;

public class DurationFormatter {

    public static String formatDuration(int secondsTotal) {
        int seconds = secondsTotal % 60;
        int minutes = (secondsTotal / 60) % 60;
        int hours = (secondsTotal / 3600) % 24;
        int days = (secondsTotal / 3600) / 24;
        String duration = "";
        if (days > 0) {
            duration += days + ":";
        }
        duration += (hours < 10 ? "0" : "") + hours + ":";
        duration += (minutes < 10 ? "0" : "") + minutes + ":";
        duration += (seconds < 10 ? "0" : "") + seconds;
        return duration;
    }
}
