// Stand-in for the maker's library class nl.ixvodex.util.TimeZoneUtils.
package nl.ixvodex.util;

import java.util.TimeZone;

public final class TimeZoneUtils {

    public static final TimeZone GMT = TimeZone.getTimeZone("GMT");

    private TimeZoneUtils() {
    }
}
