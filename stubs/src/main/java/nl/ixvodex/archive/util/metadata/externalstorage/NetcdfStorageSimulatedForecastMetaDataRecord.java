// Stand-in for the maker's library class nl.ixvodex.archive.util.metadata.externalstorage.NetcdfStorageSimulatedForecastMetaDataRecord: a task run of a NetCDF file in a simulated forecasting storage
package nl.ixvodex.archive.util.metadata.externalstorage;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import nl.ixvodex.archive.util.metadata.ElasticSearchRecord;

@JsonIgnoreProperties(ignoreUnknown = true)
public class NetcdfStorageSimulatedForecastMetaDataRecord implements ElasticSearchRecord {

    private String relativePathNetcdfFile;
    private String taskRunId;
    private String externalStorageId;
    private long fileSize;
    private long elasticSearchRecordCreationTime;

    public NetcdfStorageSimulatedForecastMetaDataRecord() {
    }

    public NetcdfStorageSimulatedForecastMetaDataRecord(String relativePathNetcdfFile, String taskRunId, String externalStorageId, long fileSize, long elasticSearchRecordCreationTime) {
        this.relativePathNetcdfFile = relativePathNetcdfFile;
        this.taskRunId = taskRunId;
        this.externalStorageId = externalStorageId;
        this.fileSize = fileSize;
        this.elasticSearchRecordCreationTime = elasticSearchRecordCreationTime;
    }

    public String getRelativePathNetcdfFile() {
        return relativePathNetcdfFile;
    }

    public String getTaskRunId() {
        return taskRunId;
    }

    public String getExternalStorageId() {
        return externalStorageId;
    }

    public long getFileSize() {
        return fileSize;
    }

    public long getElasticSearchRecordCreationTime() {
        return elasticSearchRecordCreationTime;
    }
}
