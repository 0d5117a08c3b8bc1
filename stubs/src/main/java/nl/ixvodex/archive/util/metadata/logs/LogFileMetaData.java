// Stand-in for the maker's library class nl.ixvodex.archive.util.metadata.logs.LogFileMetaData: a log file data set read from its metaData.xml
package nl.ixvodex.archive.util.metadata.logs;

import java.io.File;
import java.util.List;

import nl.ixvodex.archive.util.metadata.MetaData;

public class LogFileMetaData extends MetaData {

    private File logFile;
    private String level;
    private List<String> eventCodes;
    private long startTime;
    private long endTime;
    private long creationTime;

    public LogFileMetaData(File metaDataFile, String areaId, long dataSetCreationTime, File logFile, String level, List<String> eventCodes, long startTime, long endTime, long creationTime) {
        super(metaDataFile, areaId, dataSetCreationTime);
        this.logFile = logFile;
        this.level = level;
        this.eventCodes = eventCodes;
        this.startTime = startTime;
        this.endTime = endTime;
        this.creationTime = creationTime;
    }

    public File getLogFile() {
        return logFile;
    }

    public String getLevel() {
        return level;
    }

    public List<String> getEventCodes() {
        return eventCodes;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public long getCreationTime() {
        return creationTime;
    }
}
