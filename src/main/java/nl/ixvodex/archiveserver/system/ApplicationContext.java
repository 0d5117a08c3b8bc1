package nl.ixvodex.archiveserver.system;

import nl.ixvodex.archiveserver.catalogue.indeces.CatalogueIndeces;
import nl.ixvodex.archiveserver.catalogue.server.ElasticEmbeddedClient;
import nl.ixvodex.archiveserver.config.ArchiveServerConfig;
import nl.ixvodex.archiveserver.config.DataManagementToolConfig;
import nl.ixvodex.archiveserver.healthchecker.HealthCheckerRunner;
import nl.ixvodex.archiveserver.schedule.tasks.ArchiveTasks;

/**
 * Holds the parts of the archive server that the start creates.
 */
public class ApplicationContext {

    private final ArchiveServerConfig archiveServerConfig;
    private final ArchiveServerInfo archiveServerInfo;
    private final DataManagementToolConfig dataManagementToolConfig;
    private final ElasticEmbeddedClient client;
    private final CatalogueIndeces catalogueIndeces;
    private final ArchiveTasks archiveTasks;
    private final HealthCheckerRunner healthChecker;

    /**
     * @param client           the catalogue client, null without a valid config
     * @param catalogueIndeces the catalogue indices, always present (initialised only with a valid config)
     * @param archiveTasks     the archive tasks with their scheduler, null without a valid config
     * @param healthChecker    the health checker, always present (without checks unless the config is valid)
     */
    public ApplicationContext(ArchiveServerConfig archiveServerConfig, ArchiveServerInfo archiveServerInfo, DataManagementToolConfig dataManagementToolConfig,
                              ElasticEmbeddedClient client, CatalogueIndeces catalogueIndeces, ArchiveTasks archiveTasks, HealthCheckerRunner healthChecker) {
        this.archiveServerConfig = archiveServerConfig;
        this.archiveServerInfo = archiveServerInfo;
        this.dataManagementToolConfig = dataManagementToolConfig;
        this.client = client;
        this.catalogueIndeces = catalogueIndeces;
        this.archiveTasks = archiveTasks;
        this.healthChecker = healthChecker;
    }

    /** @return the archive tasks, null when the config is invalid */
    public ArchiveTasks getArchiveTasks() {
        return archiveTasks;
    }

    /** @return the catalogue client, null when the config is invalid */
    public ElasticEmbeddedClient getClient() {
        return client;
    }

    public CatalogueIndeces getCatalogueIndeces() {
        return catalogueIndeces;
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

    public HealthCheckerRunner getHealthChecker() {
        return healthChecker;
    }
}
