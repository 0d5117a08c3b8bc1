/*
 * Calculates dataset system metrics from the catalogue indices and writes them to an output
 * folder. runTask first makes sure the folder exists, then calculates the statistics with a
 * callback that rewrites the status with the number of records processed, and finally writes the
 * result. Status goes from "idle" to "started", then to progress text or an error message, and
 * endTask sets it to "finished".
 */
package nl.ixvodex.archiveserver.schedule.tasks;

import java.io.File;
import java.util.function.IntConsumer;

import nl.ixvodex.archiveserver.catalogue.indeces.CatalogueIndeces;
import nl.ixvodex.archiveserver.systemmetrics.DataSetsSystemMetrics;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SystemMetricsTask implements ArchiveTask {
    private static final Logger log = LogManager.getLogger();

    public static final String TASK_ID = "system metrics calculator";
    private static final String SYSTEM_METRICS_GROUP_ID = "system metrics group";
    private String status = "idle";
    private CatalogueIndeces catalogueIndeces;
    private final File folder;

    public SystemMetricsTask(CatalogueIndeces catalogueIndeces, File folder) {
        this.catalogueIndeces = catalogueIndeces;
        this.folder = folder;
    }

    @Override
    public void dispose() {
        // Only the catalogue is released, so after dispose runTask can still check the folder but
        // fails when calculating the statistics.
        this.catalogueIndeces = null;
    }


    @Override
    public String getId() {
        return TASK_ID;
    }

    @Override
    public boolean runTask() {
        status = "started";
        // mkdirs is tried only when the folder is missing, and a failed create leaves the status
        // holding the error text.
        if (!folder.exists() && !folder.mkdirs()) {
            String message = "The output folder " + folder + " does not exists, and could not be created!";
            log.error(message);
            status = message;
            return false;
        }
        try {
            // Each progress report replaces the status; for example, progress 500 gives "processed
            // 500 records".
            IntConsumer progressIndicator = progress -> status = "processed " + progress + " records";
            DataSetsSystemMetrics systemMetrics = this.catalogueIndeces.calculateStatistics(progressIndicator);
            systemMetrics.write(folder);
            return true;
        } catch (Exception e) {
            log.error("An error occurred when calculating system metrics", e);
            return false;
        }

    }

    @Override
    public String getCurrentStatus() {
        return status;
    }

    @Override
    public void endTask(String message) {
        // The message is ignored, so the status always ends as "finished".
        this.status = "finished";
    }

    @Override
    public String getTaskGroupId() {
        return SYSTEM_METRICS_GROUP_ID;
    }
}
