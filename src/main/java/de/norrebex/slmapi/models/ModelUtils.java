package de.norrebex.slmapi.models;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates as the server writes them: ISO 8601 in UTC with milliseconds, e.g.
 * "2017-03-01T12:30:05.123Z".
 */
public class ModelUtils {

    private static final String ISO_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    // SimpleDateFormat is not thread-safe, so every call gets its own.
    private static SimpleDateFormat isoFormat() {
        SimpleDateFormat format = new SimpleDateFormat(ISO_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /**
     * Throws on text in another format, so callers' try blocks mark their object invalid.
     */
    public static Date parseISODate(String date) throws ParseException {
        return isoFormat().parse(date);
    }

    public static String ISODateToString(Date date) {
        return isoFormat().format(date);
    }
}
