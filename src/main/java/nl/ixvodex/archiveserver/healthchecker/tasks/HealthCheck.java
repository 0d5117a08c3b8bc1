/*
 * Declares a health check with an identity, description and status, plus paired start and finish
 * hooks around an analysis phase and a repair phase.
 */
package nl.ixvodex.archiveserver.healthchecker.tasks;

import java.io.File;
import java.io.IOException;
import java.util.Set;

public interface HealthCheck {

    String getId();

    String getDescription();

    String getStatus();

    void initAnalysis();

    void setMetaDataFile(File metaDataFile, String schemaName) throws Exception;

    void finishAnalysis() throws IOException;

    void initRepair();

    Set<File> getBackup(File dataFile);

    /**
     * Because action is varargs, callers may pass zero or more action strings.
     */
    void repair(File dataFile, String... action) throws Exception;

    void finishRepair();

}
