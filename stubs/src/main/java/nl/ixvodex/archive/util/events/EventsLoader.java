// Stand-in for the maker's library class nl.ixvodex.archive.util.events.EventsLoader: reads the event files of all areas.
package nl.ixvodex.archive.util.events;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import nl.ixvodex.archive.util.ArchiveCastorUtils;
import nl.ixvodex.fews.castor.archive.SingleEventComplexType;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class EventsLoader {

    private static final Logger log = LogManager.getLogger();

    private final Set<Event> events = new LinkedHashSet<>();

    /**
     * Reads every <events folder>/<areaId>/*.xml as a single event; the area zips and attachment folders are skipped, as are files
     * that can not be read (logged). The callers do not show what the two flags mean; this stand-in ignores them and loads all events,
     * active or not.
     */
    public void loadEvents(File eventsFolder, boolean flag1, boolean flag2) throws IOException {
        events.clear();
        File[] areaFolders = eventsFolder.listFiles(File::isDirectory);
        if (areaFolders == null) return;
        Arrays.sort(areaFolders);
        for (File areaFolder : areaFolders) {
            File[] files = areaFolder.listFiles(file -> file.isFile() && file.getName().endsWith(".xml") && !file.getName().startsWith("."));
            if (files == null) throw new IOException("Can not list " + areaFolder);
            Arrays.sort(files);
            for (File file : files) {
                try {
                    SingleEventComplexType singleEvent = (SingleEventComplexType) ArchiveCastorUtils.unmarshal(file, SingleEventComplexType.class);
                    events.add(EventReader.createEvent(file, singleEvent));
                } catch (IOException | RuntimeException e) {
                    log.error("Event file " + file + " can not be read, it is skipped: " + e.getMessage());
                }
            }
        }
    }

    public Set<Event> getEvents() {
        return Collections.unmodifiableSet(events);
    }
}
