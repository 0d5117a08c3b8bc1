// Stand-in for the maker's library class nl.ixvodex.archive.util.events.Event: one event of an area, read from its event file.
package nl.ixvodex.archive.util.events;

import java.io.File;

import nl.ixvodex.fews.castor.archive.SingleEventComplexType;
import nl.ixvodex.util.Period;

public final class Event {

    private final File file;
    private final SingleEventComplexType singleEvent;
    private final Period period;

    Event(File file, SingleEventComplexType singleEvent, Period period) {
        this.file = file;
        this.singleEvent = singleEvent;
        this.period = period;
    }

    /**
     * The name of the event file, which lives in <events folder>/<areaId>/.
     */
    public static String getNameEventFile(String eventId, String areaId) {
        return areaId + "_" + eventId + ".xml";
    }

    public String getId() {
        return singleEvent.getEvent().getId();
    }

    /**
     * The name of the event, or its id when it has none.
     */
    public String getName() {
        String name = singleEvent.getEvent().getName();
        return name != null ? name : getId();
    }

    public String getAreaId() {
        return singleEvent.getEvent().getArea().getId();
    }

    public String getArchiveEventTypeId() {
        return singleEvent.getEvent().getEventTypeId();
    }

    public File getFile() {
        return file;
    }

    public boolean isActive() {
        return !singleEvent.getEvent().hasActive() || singleEvent.getEvent().getActive();
    }

    /**
     * The period of the event; a missing start or end time is open.
     */
    public Period getPeriod() {
        return period;
    }

    /**
     * The parameters of the event; empty means all.
     */
    public String[] getParameterIds() {
        return singleEvent.getEvent().getParameterId();
    }

    /**
     * The locations of the event; empty means all.
     */
    public String[] getLocationIds() {
        return singleEvent.getEvent().getLocationId();
    }

    /**
     * The event as read, to write it again.
     */
    public SingleEventComplexType getSingleEventComplexType() {
        return singleEvent;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Event && ((Event) o).file.equals(file) && ((Event) o).getId().equals(getId());
    }

    @Override
    public int hashCode() {
        return file.hashCode() * 31 + getId().hashCode();
    }
}
