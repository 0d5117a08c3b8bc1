// Stand-in for the maker's library class nl.ixvodex.archive.server.status.ArchiveTaskStatus: one task in the status document of /status.
package nl.ixvodex.archive.server.status;

public class ArchiveTaskStatus {

    private final boolean running;
    private final String status;
    private final String name;
    private final boolean scheduled;
    private final String runIntervalInSeconds;
    private final String startTime;
    private final String endTime;
    private final long lastRunTime;

    public ArchiveTaskStatus(boolean running, String status, String name, boolean scheduled, String runIntervalInSeconds, String startTime, String endTime, long lastRunTime) {
        this.running = running;
        this.status = status;
        this.name = name;
        this.scheduled = scheduled;
        this.runIntervalInSeconds = runIntervalInSeconds;
        this.startTime = startTime;
        this.endTime = endTime;
        this.lastRunTime = lastRunTime;
    }

    public boolean isRunning() {
        return running;
    }

    public String getStatus() {
        return status;
    }

    public String getName() {
        return name;
    }

    public boolean isScheduled() {
        return scheduled;
    }

    public String getRunIntervalInSeconds() {
        return runIntervalInSeconds;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public long getLastRunTime() {
        return lastRunTime;
    }
}
