/*
 * Runs HistoricalEventsExporter as a scheduled archive task, taking folders and the data URL from
 * ArchiveServerConfig. The status string starts as "Idle", becomes "started" when runTask begins,
 * and is replaced by whatever message endTask receives. dispose clears the config and client, so
 * runTask must not be called after dispose.
 */
package nl.ixvodex.archiveserver.schedule.tasks;

import java.io.File;

import nl.ixvodex.archive.config.ArchiveConfig;
import nl.ixvodex.archiveserver.catalogue.server.EmbeddedClient;
import nl.ixvodex.archiveserver.config.ArchiveServerConfig;

public class HistoricalEventsExporterTask implements ArchiveTask {
  public static final String TASK_ID = "historical events exporter";
  private final static String HISTORICAL_EXPORTER_GROUP_ID = "historical events exporter group";
  private String currentStatus = "Idle";
  private ArchiveServerConfig archiveServerConfig;
  private EmbeddedClient embeddedClient;

  @Override
  public void dispose() {
    embeddedClient = null;
    archiveServerConfig = null;
  }

  public HistoricalEventsExporterTask(ArchiveServerConfig archiveServerConfig, EmbeddedClient embeddedClient) {
    this.archiveServerConfig = archiveServerConfig;
    this.embeddedClient = embeddedClient;
  }

  @Override
  public String getTaskGroupId() {
    return HISTORICAL_EXPORTER_GROUP_ID;
  }

  @Override
  public String getId() {
    return TASK_ID;
  }

  @Override
  public boolean runTask() throws Exception {
    currentStatus = "started";
    File eventsFolder = archiveServerConfig.getEventsFolder();
    // A new ArchiveConfig is created on every run, and only its event types are passed to the
    // exporter.
    final ArchiveConfig archiveConfig = new ArchiveConfig(archiveServerConfig.getConfigFolder());
    File historicalEventsFolder = archiveServerConfig.getHistoricalEventsExportFolder();
    HistoricalEventsExporter.run(eventsFolder, historicalEventsFolder, archiveServerConfig.getBaseUrlArchiveData(), archiveConfig.getArchiveEventTypes(), embeddedClient);
    // Returns true even when the exporter stopped early on a missing folder, because run reports
    // that only through the log.
    return true;
  }

  @Override
  public String getCurrentStatus() {
    return currentStatus;
  }

  @Override
  public void endTask(String message) {
    currentStatus = message;
  }
}
