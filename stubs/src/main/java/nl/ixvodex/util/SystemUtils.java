// Stand-in for the maker's library class nl.ixvodex.util.SystemUtils.
package nl.ixvodex.util;

public final class SystemUtils {

    private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase();

    public static final boolean IS_MS_WINDOWS = OS_NAME.startsWith("windows");

    public static final boolean IS_LINUX = OS_NAME.startsWith("linux");

    private SystemUtils() {
    }

    public static String getenv(String name) {
        return System.getenv(name);
    }
}
