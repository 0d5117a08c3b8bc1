package nl.ixvodex.archiveserver.system;

import nl.ixvodex.archiveserver.config.ArchiveServerConfig;
import nl.ixvodex.archiveserver.config.DataManagementToolConfig;

/**
 * Holds the parts of the archive server that the start creates.
 */
public class ApplicationContext {

    private final ArchiveServerConfig archiveServerConfig;
    private final ArchiveServerInfo archiveServerInfo;
    private final DataManagementToolConfig dataManagementToolConfig;

    public ApplicationContext(ArchiveServerConfig archiveServerConfig, ArchiveServerInfo archiveServerInfo, DataManagementToolConfig dataManagementToolConfig) {
        this.archiveServerConfig = archiveServerConfig;
        this.archiveServerInfo = archiveServerInfo;
        this.dataManagementToolConfig = dataManagementToolConfig;
    }

    public ArchiveServerConfig getArchiveServerConfig() {
        return archiveServerConfig;
    }

    public ArchiveServerInfo getArchiveServerInfo() {
        return archiveServerInfo;
    }

    public DataManagementToolConfig getDataManagementToolConfig() {
        return dataManagementToolConfig;
    }
}
