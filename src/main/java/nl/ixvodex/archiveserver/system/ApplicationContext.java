package nl.ixvodex.archiveserver.system;

import nl.ixvodex.archiveserver.config.ArchiveServerConfig;

/**
 * Holds the parts of the archive server that the start creates.
 */
public class ApplicationContext {

    private final ArchiveServerConfig archiveServerConfig;
    private final ArchiveServerInfo archiveServerInfo;

    public ApplicationContext(ArchiveServerConfig archiveServerConfig, ArchiveServerInfo archiveServerInfo) {
        this.archiveServerConfig = archiveServerConfig;
        this.archiveServerInfo = archiveServerInfo;
    }

    public ArchiveServerConfig getArchiveServerConfig() {
        return archiveServerConfig;
    }

    public ArchiveServerInfo getArchiveServerInfo() {
        return archiveServerInfo;
    }
}
