// Stand-in for the maker's library class nl.ixvodex.archive.util.metadata.logs.LogFileMetaDataRecord: the catalogue document of a log file data set
package nl.ixvodex.archive.util.metadata.logs;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import nl.ixvodex.archive.util.metadata.ElasticSearchRecord;

@JsonIgnoreProperties(ignoreUnknown = true)
public class LogFileMetaDataRecord implements ElasticSearchRecord {

    private String areaId;
    private String level;
    private List<String> eventCode;
    private String relativePathMetaDataFile;
    private String relativePathLogFile;
    private long startTime;
    private long endTime;
    private long fileSize;
    private long creationTime;
    private long dataSetCreationTime;
    private long elasticSearchRecordCreationTime;

    public LogFileMetaDataRecord() {
    }

    public LogFileMetaDataRecord(String areaId, String level, List<String> eventCode, String relativePathMetaDataFile, String relativePathLogFile, long startTime, long endTime, long fileSize, long creationTime, long dataSetCreationTime) {
        this.areaId = areaId;
        this.level = level;
        this.eventCode = eventCode;
        this.relativePathMetaDataFile = relativePathMetaDataFile;
        this.relativePathLogFile = relativePathLogFile;
        this.startTime = startTime;
        this.endTime = endTime;
        this.fileSize = fileSize;
        this.creationTime = creationTime;
        this.dataSetCreationTime = dataSetCreationTime;
        this.elasticSearchRecordCreationTime = System.currentTimeMillis();
    }

    public String getAreaId() {
        return areaId;
    }

    public String getLevel() {
        return level;
    }

    public List<String> getEventCode() {
        return eventCode;
    }

    public String getRelativePathMetaDataFile() {
        return relativePathMetaDataFile;
    }

    public String getRelativePathLogFile() {
        return relativePathLogFile;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public long getFileSize() {
        return fileSize;
    }

    public long getCreationTime() {
        return creationTime;
    }

    public long getDataSetCreationTime() {
        return dataSetCreationTime;
    }

    public long getElasticSearchRecordCreationTime() {
        return elasticSearchRecordCreationTime;
    }
}
