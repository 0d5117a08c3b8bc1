// Stand-in for the maker's library class nl.ixvodex.archive.util.metadata.snapshot.SnapShotMetaDataRecord: the catalogue document of a snapshot data set
package nl.ixvodex.archive.util.metadata.snapshot;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import nl.ixvodex.archive.util.metadata.ElasticSearchRecord;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SnapShotMetaDataRecord implements ElasticSearchRecord {

    private String areaId;
    private String relativePathMetaDataFile;
    private String relativePath;
    private long startTime;
    private long endTime;
    private long elasticSearchRecordCreationTime;
    private long dataSetCreationTime;
    private long fileSize;

    public SnapShotMetaDataRecord() {
    }

    public SnapShotMetaDataRecord(String areaId, String relativePathMetaDataFile, String relativePath, long startTime, long endTime, long elasticSearchRecordCreationTime, long dataSetCreationTime, long fileSize) {
        this.areaId = areaId;
        this.relativePathMetaDataFile = relativePathMetaDataFile;
        this.relativePath = relativePath;
        this.startTime = startTime;
        this.endTime = endTime;
        this.elasticSearchRecordCreationTime = elasticSearchRecordCreationTime;
        this.dataSetCreationTime = dataSetCreationTime;
        this.fileSize = fileSize;
    }

    public String getAreaId() {
        return areaId;
    }

    public String getRelativePathMetaDataFile() {
        return relativePathMetaDataFile;
    }

    public String getRelativePath() {
        return relativePath;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public long getElasticSearchRecordCreationTime() {
        return elasticSearchRecordCreationTime;
    }

    public long getDataSetCreationTime() {
        return dataSetCreationTime;
    }

    public long getFileSize() {
        return fileSize;
    }
}
