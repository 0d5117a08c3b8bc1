/*
 * Immutable record of one task action: the task id, the action text and a date held as a string;
 * only code in this package can construct one.
 */
package nl.ixvodex.archiveserver.schedule.logging;

public class ArchiveRunLogEntry {

    private final String taskId;
    private final String action;
    private final String date;

    ArchiveRunLogEntry(String taskId, String action, String date) {
        this.taskId = taskId;
        this.action = action;
        this.date = date;
    }

    public String getTaskId() {
        return taskId;
    }

    public String getAction() {
        return action;
    }

    public String getDate() {
        return date;
    }
}
