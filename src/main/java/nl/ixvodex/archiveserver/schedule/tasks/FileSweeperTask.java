/*
 * Runs a sweep of one data folder as a schedulable archive task and tracks a status string. The
 * status starts as "Idle", becomes "started" when runTask begins, takes the caller's message in
 * endTask, and is null after dispose.
 */
package nl.ixvodex.archiveserver.schedule.tasks;

import java.io.File;

import nl.ixvodex.archive.server.filesweeper.ArchiveFileSweeper;

public class FileSweeperTask implements ArchiveTask {

    public static final String TASK_ID = "file sweeper";

    private static final String FILE_SWEEPER_GROUP = "file sweeper group";

    private final File dataFolder;
    private String currentStatus;

    @Override
    public void dispose() {
        currentStatus = null;
    }

    FileSweeperTask(File dataFolder){
        currentStatus = "Idle";
        this.dataFolder = dataFolder;
    }

    @Override
    public String getTaskGroupId() {
        return FILE_SWEEPER_GROUP;
    }

    @Override
    public String getId() {
        return TASK_ID;
    }

    @Override
    public boolean runTask() throws Exception {
        currentStatus = "started";
        ArchiveFileSweeper fileSweeper = new ArchiveFileSweeper();
        // If the sweep throws, the exception leaves runTask and the status stays "started" until
        // endTask sets it.
        fileSweeper.sweepFiles(dataFolder);
        return true;
    }

    @Override
    public String getCurrentStatus() {
        // Returns null once dispose has run.
        return currentStatus;
    }

    @Override
    public void endTask(String message) {
        currentStatus = message;
    }
}
