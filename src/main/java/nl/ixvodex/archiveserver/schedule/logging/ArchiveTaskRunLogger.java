/*
 * Writes one info line through log4j for each task event: start, finish, interruption or failure.
 * Each line is tagged with the task id given at construction and the current time in
 * day-month-year hour:minute form.
 */
package nl.ixvodex.archiveserver.schedule.logging;

import java.text.SimpleDateFormat;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ArchiveTaskRunLogger {

    private static final Logger log = LogManager.getLogger();

    private final SimpleDateFormat simpleDateFormat;
    private final String taskId;

    public ArchiveTaskRunLogger(String taskId) {
        simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm");
        this.taskId = taskId;
    }

    public void logStartRunMessage() {
        log(taskId, "start task");
    }

    public void logEndRunMessage() {
        log(taskId, "task finished");
    }

    public void logInterruptRunMessage() {
        log(taskId, "task interrupted");
    }

    public void logFailedMessage() {
        log(taskId, "task failed");
    }

    private void log(String taskId, String action) {
        // For task id t1, a start event logs "---TASK:t1 ACTION:start task at:" followed by the
        // formatted current time.
        log.info("---TASK:" + taskId + " ACTION:" + action + " at:" + simpleDateFormat.format(System.currentTimeMillis()));
    }

}
