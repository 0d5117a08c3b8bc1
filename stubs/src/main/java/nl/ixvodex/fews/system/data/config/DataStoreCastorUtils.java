// Stand-in for the maker's library class nl.ixvodex.fews.system.data.config.DataStoreCastorUtils: FEWS config objects from Castor objects.
package nl.ixvodex.fews.system.data.config;

import java.util.Map;
import java.util.TimeZone;

import nl.ixvodex.fews.castor.TimeStepComplexType;
import nl.ixvodex.fews.system.data.DataStoreException;
import nl.ixvodex.fews.system.data.config.files.ConfigFile;
import nl.ixvodex.fews.system.data.config.region.TimeSteps;
import nl.ixvodex.util.timeseries.TimeStep;

public final class DataStoreCastorUtils {

    private static final Map<String, Long> UNIT_MINUTES = Map.of("minute", 1L, "hour", 60L, "day", 1440L, "week", 10080L);

    private DataStoreCastorUtils() {
    }

    /**
     * The time step of a FEWS timeStep element: SETS + minutes (+ TZ + hours when the time step's own zone is not GMT) for an
     * equidistant unit, NETS for nonequidistant, the unit with multiplier and divider otherwise (month, year, second).
     */
    public static TimeStep createTimeStepFromCastor(TimeStepComplexType timeStep, TimeSteps timeSteps, TimeZone timeZone, ConfigFile configFile) throws DataStoreException {
        String unit = timeStep.getUnit();
        if (unit == null) throw new DataStoreException("Time step without unit in " + configFile);
        if (unit.equals("nonequidistant")) return () -> "NETS";
        int multiplier = timeStep.hasMultiplier() ? timeStep.getMultiplier() : 1;
        int divider = timeStep.hasDivider() ? timeStep.getDivider() : 1;
        String zone = "";
        if (timeStep.getTimeZone() != null) {
            long hours = TimeZone.getTimeZone(timeStep.getTimeZone()).getRawOffset() / 3_600_000L;
            if (hours != 0) zone = "TZ" + hours;
        }
        Long minutes = UNIT_MINUTES.get(unit);
        String encoded = minutes != null && (minutes * multiplier) % divider == 0
                ? "SETS" + minutes * multiplier / divider + zone
                : unit.toUpperCase() + multiplier + (divider == 1 ? "" : "/" + divider) + zone;
        return () -> encoded;
    }
}
