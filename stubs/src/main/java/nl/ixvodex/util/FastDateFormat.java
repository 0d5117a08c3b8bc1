// Stand-in for the maker's library class nl.ixvodex.util.FastDateFormat: a thread-safe date formatter.
package nl.ixvodex.util;

import java.text.DateFormatSymbols;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.TimeZone;

public final class FastDateFormat {

    private final DateTimeFormatter formatter;

    private FastDateFormat(DateTimeFormatter formatter) {
        this.formatter = formatter;
    }

    /** symbols is not used (callers pass null). */
    public static FastDateFormat getInstance(String pattern, TimeZone timeZone, Locale locale, DateFormatSymbols symbols) {
        return new FastDateFormat(DateTimeFormatter.ofPattern(pattern, locale).withZone(timeZone.toZoneId()));
    }

    public String format(long millis) {
        return formatter.format(Instant.ofEpochMilli(millis));
    }
}
