/*
 * Wraps one health check task for a UI page. Status and description come from the task, while
 * analyze and repair requests go to the shared health checker runner. The runner is looked up
 * through the application context on each call. The results file, named after the task id in the
 * results folder, controls whether download and repair are enabled. The runner's running flag also
 * disables the analyze and repair buttons.
 */
package nl.ixvodex.archiveserver.healthchecker;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import nl.ixvodex.archiveserver.healthchecker.tasks.HealthCheck;
import nl.ixvodex.archiveserver.system.ApplicationContextProvider;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.primefaces.model.DefaultStreamedContent;
import org.primefaces.model.StreamedContent;

public class HealthCheckComponent {
  private static final Logger log = LogManager.getLogger();
  private final HealthCheck healthCheckTask;
  private final File file;

  public HealthCheckComponent(HealthCheck healthCheckTask, File resultsFolder) {
    // The same path HealthCheckerRunner.analyze deletes before a new analysis and that repair
    // reads, so these buttons follow the last analysis result.
    this.file = new File(resultsFolder, healthCheckTask.getId());
    this.healthCheckTask = healthCheckTask;
  }

  public String getStatus() {
    return healthCheckTask.getStatus();
  }

  public String getDescription() {
    return healthCheckTask.getDescription();
  }

  public void analyze() {
    ApplicationContextProvider.getContext().getHealthChecker().startAnalysis(healthCheckTask);
  }

  public boolean isDisableRepairButton() {
    // Repair needs a results file from a previous analysis; without one there is nothing to
    // repair.
    if (!file.exists()) {
      return true;
    }
    return ApplicationContextProvider.getContext().getHealthChecker().isRunning();
  }

  public boolean isDisableDownloadButton() {
    return !file.exists();
  }

  public boolean isDisableAnalyzeButton() {
    return ApplicationContextProvider.getContext().getHealthChecker().isRunning();
  }

  public StreamedContent getFile() {
    try {
      return new DefaultStreamedContent(new FileInputStream(file), "text/plain", file.getName());
    } catch (IOException e) {
      log.error("It was not possible to read the results file " + file.getAbsolutePath(), e);
      // A results file that cannot be opened gives null instead of an exception, so the caller
      // gets no download.
      return null;
    }
  }

  public void repair() {
    ApplicationContextProvider.getContext().getHealthChecker().startRepair(healthCheckTask);
  }
}
