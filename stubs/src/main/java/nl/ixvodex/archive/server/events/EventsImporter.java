// Stand-in for the maker's library class nl.ixvodex.archive.server.events.EventsImporter: stores a posted event under its area.
package nl.ixvodex.archive.server.events;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Set;

import nl.ixvodex.archive.util.ArchiveCastorUtils;
import nl.ixvodex.archive.util.ArchiveUtil;
import nl.ixvodex.archive.util.events.Event;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class EventsImporter {

    private static final Logger log = LogManager.getLogger();

    private EventsImporter() {
    }

    /**
     * Writes the event to its file in <events folder>/<areaId>/, removes an event with the same id in another file (another area),
     * and rebuilds the zips of the areas that changed.
     */
    public static void handleSingleNewEvent(File eventsFolder, Event event, Set<Event> existingEvents) throws Exception {
        Path target = event.getFile().getAbsoluteFile().toPath().normalize();

        for (Event existing : existingEvents) {
            if (!existing.getId().equals(event.getId())) continue;
            Path existingFile = existing.getFile().getAbsoluteFile().toPath().normalize();
            if (existingFile.equals(target)) continue;
            log.info("Event " + event.getId() + " moves from " + existingFile + " to " + target);
            Files.deleteIfExists(existingFile);
            if (!ArchiveUtil.zipAreaFolder(existingFile.getParent().toFile())) throw new IOException("Can not rebuild the zip of " + existingFile.getParent());
        }

        Path areaFolder = target.getParent();
        Files.createDirectories(areaFolder);
        Path tmp = areaFolder.resolve("." + target.getFileName() + ".tmp");
        try {
            try (Writer writer = new OutputStreamWriter(Files.newOutputStream(tmp), StandardCharsets.UTF_8)) {
                ArchiveCastorUtils.marshal(writer, target.toString(), event.getSingleEventComplexType(), "singleEvent", "singleEvent.xsd");
            }
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            Files.deleteIfExists(tmp);
        }
        if (!ArchiveUtil.zipAreaFolder(areaFolder.toFile())) throw new IOException("Can not rebuild the zip of " + areaFolder);
    }
}
