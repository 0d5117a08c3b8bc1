// Stand-in for the maker's library class nl.ixvodex.util.DateUtils: time helpers in epoch milliseconds.
package nl.ixvodex.util;

public final class DateUtils {

    /** 1000-01-01T00:00Z (proleptic Gregorian), before every time the archive holds. */
    public static final long YEAR1000 = -30610224000000L;

    private DateUtils() {
    }

    public static long roundTimeToWholeSeconds(long time) {
        return Math.floorDiv(time, 1000L) * 1000L;
    }
}
