/*
 * Holds one task's daily schedule (start and end times, run interval, active flag, manual-only
 * flag) together with the runner that executes it, and turns those values into display text. A
 * caller polls shouldTaskBeStarted with the current time. That method reads the runner's last run
 * time to decide whether the task is due. getFile streams the newest log found in the log folder,
 * and dispose releases the runner.
 */
package nl.ixvodex.archiveserver.schedule;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import nl.ixvodex.archive.util.ArchiveUtil;
import nl.ixvodex.archiveserver.schedule.logging.ArchiveTaskRunner;
import nl.ixvodex.archiveserver.util.ArchiveServerUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import org.primefaces.model.DefaultStreamedContent;
import org.primefaces.model.StreamedContent;

public class ArchiveTaskSchedule {
    private static final Logger log = LogManager.getLogger();
    private final String archiveTaskId;
    private final String description;
    private final long startTime;
    private final long endTime;
    private boolean active;
    private final long runInterval;
    private final String displayStartTime;
    private final String displayEndTime;
    private long lastRunTime = Long.MAX_VALUE;
    private ArchiveTaskRunner archiveTaskRunner;
    private final boolean onlyManualRun;
    private final long creationTime = System.currentTimeMillis();
    private final File logFolder;

    public ArchiveTaskSchedule(
        File logFolder,
        String archiveTaskId,
        String description,
        long startTime,
        long endTime,
        boolean active,
        long runInterval,
        ArchiveTaskRunner archiveTaskRunner,
        boolean onlyManualRun
    ) {
        this.archiveTaskId = archiveTaskId;
        this.description = description;
        this.startTime = startTime;
        this.endTime = endTime;
        this.active = active;
        this.runInterval = runInterval;

        // Long.MIN_VALUE marks an unset time, which is shown as "--" instead of being formatted.
        displayStartTime = startTime != Long.MIN_VALUE ? ArchiveUtil.getScheduleDisplayTime(startTime) : "--";
        displayEndTime = endTime != Long.MIN_VALUE ? ArchiveUtil.getScheduleDisplayTime(endTime) : "--";

        this.archiveTaskRunner = archiveTaskRunner;
        this.onlyManualRun = onlyManualRun;
        this.logFolder = logFolder;
    }

    /**
     * The runner must still be set when this is called. Afterwards getArchiveTaskRunner returns
     * null and shouldTaskBeStarted treats the task as never run.
     */
    public void dispose() {
        archiveTaskRunner.dispose();
        archiveTaskRunner = null;
    }

    public ArchiveTaskRunner getArchiveTaskRunner() {
        return archiveTaskRunner;
    }

    /**
     * Returns null both when the folder holds no log and when opening the file throws an
     * IOException. The open stream is handed to the returned content for the consumer to read.
     */
    public StreamedContent getFile() {
        DefaultStreamedContent stream = null;
        try {
            final File latestLogFile = ArchiveServerUtil.getLatestArchiveServerLog(logFolder);
            if (latestLogFile == null) {
                return null;
            }
            stream = new DefaultStreamedContent(new FileInputStream(latestLogFile), "text/plain", latestLogFile.getName());
        } catch (IOException e) {
            log.error("Could not open the latest archive server log in " + logFolder, e);
        }
        return stream;
    }

    public boolean shouldTaskBeStarted(long now) {
        // With no runner, Long.MIN_VALUE stands for "never run", the same value the runner reports
        // before its first start.
        final long lastRunTime = archiveTaskRunner != null ? archiveTaskRunner.getLastRunTime() : Long.MIN_VALUE;

        final long startTimeForToday = ArchiveUtil.getTimeForCurrentDay(startTime);
        final long endTimeForToday = ArchiveUtil.getTimeForCurrentDay(endTime);
        // Both ends of today's window are inclusive, and outside the window the task is never due.
        if (startTimeForToday <= now && endTimeForToday >= now) {

            // The sentinel is checked first because now - Long.MIN_VALUE overflows to a negative
            // number, which would look shorter than any interval.
            if (lastRunTime != Long.MIN_VALUE) {
                if (now - lastRunTime < runInterval) {
                    return false;
                }
            }
            // Example with runInterval 60000: a run 30000 ms ago was already rejected above. A run
            // 70000 ms ago passes only if this schedule object is also at least 60000 ms old. A
            // task never run starts at once inside the window.
            return lastRunTime == Long.MIN_VALUE || now - creationTime >= runInterval;
        }
        return false;
    }

    public String getDisplayStartTime() {
        if (onlyManualRun) {
            return "--";
        }
        return displayStartTime;
    }

    public String getDisplayEndTime() {
        if (onlyManualRun) {
            return "--";
        }
        return displayEndTime;
    }

    public String getArchiveTaskId() {
        return archiveTaskId;
    }

    public String getDescription() {
        return description;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public boolean isActive() {
        return active;
    }

    public String getDisplayStatus() {
        return active ? "yes" : "no";
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Milliseconds are shown as whole seconds, truncated, so 90000 gives "90" and 1500 gives "1".
     */
    public String getRunInterval() {
        return onlyManualRun ? "--" : String.valueOf(runInterval / 1000L);
    }

}
