// Stand-in for the maker's library class nl.ixvodex.archive.config.ArchiveConfig: the archive config read from the config folder.
package nl.ixvodex.archive.config;

import java.io.File;
import java.io.IOException;

public final class ArchiveConfig {

    private final ArchiveEventTypes archiveEventTypes;

    /**
     * Reads <configFolder>/EventTypes.xml; without that file there are no event types.
     */
    public ArchiveConfig(File configFolder) throws IOException {
        archiveEventTypes = ArchiveEventTypes.createFromFile(new File(configFolder, "EventTypes.xml"));
    }

    public ArchiveEventTypes getArchiveEventTypes() {
        return archiveEventTypes;
    }
}
