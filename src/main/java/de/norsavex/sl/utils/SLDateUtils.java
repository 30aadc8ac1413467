package de.norsavex.sl.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class SLDateUtils {

    /**
     * ISO 8601 in UTC with milliseconds, as the server writes its dates, e.g.
     * "1970-01-01T00:00:00.000Z" for new Date(0).
     */
    public static String getUTCDateFormatted(Date date) {
        // SimpleDateFormat is not thread-safe, so every call gets its own.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }
}
