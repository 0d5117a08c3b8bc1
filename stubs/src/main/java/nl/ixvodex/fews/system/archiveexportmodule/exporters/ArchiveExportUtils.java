// Stand-in for the maker's library class nl.ixvodex.fews.system.archiveexportmodule.exporters.ArchiveExportUtils: periods of the archive export.
package nl.ixvodex.fews.system.archiveexportmodule.exporters;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

import nl.ixvodex.util.Period;

public final class ArchiveExportUtils {

    private ArchiveExportUtils() {
    }

    /**
     * The GMT calendar months from the one holding the start of the period to the one holding its end, each from its first
     * millisecond to the millisecond before the next month.
     */
    public static Period[] createMonthPeriods(Period period) {
        List<Period> months = new ArrayList<>();
        ZonedDateTime month = Instant.ofEpochMilli(period.getStartTime()).atZone(ZoneOffset.UTC).withDayOfMonth(1).toLocalDate().atStartOfDay(ZoneOffset.UTC);
        while (month.toInstant().toEpochMilli() <= period.getEndTime()) {
            ZonedDateTime next = month.plusMonths(1);
            months.add(new Period(month.toInstant().toEpochMilli(), next.toInstant().toEpochMilli() - 1));
            month = next;
        }
        return months.toArray(new Period[0]);
    }
}
