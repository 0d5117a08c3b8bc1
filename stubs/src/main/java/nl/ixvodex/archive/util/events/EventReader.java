// Stand-in for the maker's library class nl.ixvodex.archive.util.events.EventReader: makes an Event of a single-event castor object.
package nl.ixvodex.archive.util.events;

import java.io.File;

import nl.ixvodex.archive.util.ArchiveCastorUtils;
import nl.ixvodex.fews.castor.archive.DateTimeComplexType;
import nl.ixvodex.fews.castor.archive.EventComplexType;
import nl.ixvodex.fews.castor.archive.SingleEventComplexType;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.TimeZoneUtils;

public final class EventReader {

    private EventReader() {
    }

    /**
     * The event bound to its event file. Throws IllegalArgumentException when the event has no id or area.
     */
    public static Event createEvent(File file, SingleEventComplexType singleEvent) {
        EventComplexType event = singleEvent.getEvent();
        if (event == null || event.getId() == null || event.getArea() == null || event.getArea().getId() == null) {
            throw new IllegalArgumentException("Event in " + file + " has no id or area");
        }
        long start = toMillis(event.getStartTime(), Long.MIN_VALUE);
        long end = toMillis(event.getEndTime(), Long.MAX_VALUE);
        return new Event(file, singleEvent, new Period(start, end));
    }

    private static long toMillis(DateTimeComplexType dateTime, long missing) {
        if (dateTime == null) return missing;
        return ArchiveCastorUtils.getDateTime(dateTime.getDate(), dateTime.getTime(), TimeZoneUtils.GMT);
    }
}
