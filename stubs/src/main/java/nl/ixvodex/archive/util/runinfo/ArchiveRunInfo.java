// Stand-in for the maker's library class nl.ixvodex.archive.util.runinfo.ArchiveRunInfo: who ran the task run of a simulated data set.
package nl.ixvodex.archive.util.runinfo;

public class ArchiveRunInfo {

    private final String userId;
    private final String taskRunId;

    public ArchiveRunInfo(String userId, String taskRunId) {
        this.userId = userId;
        this.taskRunId = taskRunId;
    }

    public String getUserId() {
        return userId;
    }

    public String getTaskRunId() {
        return taskRunId;
    }
}
