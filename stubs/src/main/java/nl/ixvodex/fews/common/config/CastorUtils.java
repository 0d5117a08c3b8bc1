// Stand-in for the maker's library class nl.ixvodex.fews.common.config.CastorUtils: the one-time Castor set-up.
package nl.ixvodex.fews.common.config;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class CastorUtils {

    private static final Logger log = LogManager.getLogger();

    private static volatile boolean initialised = false;

    private CastorUtils() {
    }

    /**
     * Castor reads its settings from castor.properties at the classpath root on every new (Un)Marshaller; this checks once that they are there.
     */
    public static void initCastorConfig() {
        if (initialised) return;
        initialised = true;
        if (CastorUtils.class.getResource("/castor.properties") == null) log.warn("castor.properties not found on the classpath, Castor uses its defaults");
    }
}
