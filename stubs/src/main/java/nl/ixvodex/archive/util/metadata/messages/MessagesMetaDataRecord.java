// Stand-in for the maker's library class nl.ixvodex.archive.util.metadata.messages.MessagesMetaDataRecord: the catalogue document of one message file of a messages data set
package nl.ixvodex.archive.util.metadata.messages;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import nl.ixvodex.archive.util.metadata.ElasticSearchRecord;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MessagesMetaDataRecord implements ElasticSearchRecord {

    private String areaId;
    private String relativePathMetaDataFile;
    private String relativePathMessageFile;
    private long startTime;
    private long endTime;
    private long fileSize;
    private long elasticSearchRecordCreationTime;
    private long dataSetCreationTime;

    public MessagesMetaDataRecord() {
    }

    public MessagesMetaDataRecord(String areaId, String relativePathMetaDataFile, String relativePathMessageFile, long startTime, long endTime, long fileSize, long elasticSearchRecordCreationTime, long dataSetCreationTime) {
        this.areaId = areaId;
        this.relativePathMetaDataFile = relativePathMetaDataFile;
        this.relativePathMessageFile = relativePathMessageFile;
        this.startTime = startTime;
        this.endTime = endTime;
        this.fileSize = fileSize;
        this.elasticSearchRecordCreationTime = elasticSearchRecordCreationTime;
        this.dataSetCreationTime = dataSetCreationTime;
    }

    public String getAreaId() {
        return areaId;
    }

    public String getRelativePathMetaDataFile() {
        return relativePathMetaDataFile;
    }

    public String getRelativePathMessageFile() {
        return relativePathMessageFile;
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

    public long getElasticSearchRecordCreationTime() {
        return elasticSearchRecordCreationTime;
    }

    public long getDataSetCreationTime() {
        return dataSetCreationTime;
    }
}
