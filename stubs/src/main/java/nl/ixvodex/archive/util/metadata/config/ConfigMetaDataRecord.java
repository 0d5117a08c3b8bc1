// Stand-in for the maker's library class nl.ixvodex.archive.util.metadata.config.ConfigMetaDataRecord: the catalogue document of a config data set
package nl.ixvodex.archive.util.metadata.config;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import nl.ixvodex.archive.util.metadata.ElasticSearchRecord;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ConfigMetaDataRecord implements ElasticSearchRecord {

    private String areaId;
    private String relativePathMetaDataFile;
    private String relativePathConfigFile;
    private long startTime;
    private long endTime;
    private long fileSize;
    private long elasticSearchRecordCreationTime;
    private long dataSetCreationTime;

    public ConfigMetaDataRecord() {
    }

    public ConfigMetaDataRecord(String areaId, String relativePathMetaDataFile, String relativePathConfigFile, long startTime, long endTime, long fileSize, long dataSetCreationTime) {
        this.areaId = areaId;
        this.relativePathMetaDataFile = relativePathMetaDataFile;
        this.relativePathConfigFile = relativePathConfigFile;
        this.startTime = startTime;
        this.endTime = endTime;
        this.fileSize = fileSize;
        this.elasticSearchRecordCreationTime = System.currentTimeMillis();
        this.dataSetCreationTime = dataSetCreationTime;
    }

    public String getAreaId() {
        return areaId;
    }

    public String getRelativePathMetaDataFile() {
        return relativePathMetaDataFile;
    }

    public String getRelativePathConfigFile() {
        return relativePathConfigFile;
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
