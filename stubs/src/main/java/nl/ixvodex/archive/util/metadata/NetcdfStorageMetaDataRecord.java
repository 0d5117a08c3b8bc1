// Stand-in for the maker's library class nl.ixvodex.archive.util.metadata.NetcdfStorageMetaDataRecord: a time series document of a NetCDF file in an external storage
package nl.ixvodex.archive.util.metadata;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import nl.ixvodex.archive.util.metadata.externalstorage.NetcdfStorageAttribute;

@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class NetcdfStorageMetaDataRecord implements ElasticSearchRecord {

    private String relativePathNetcdfFile;
    private String externalStorageId;
    private String sourceId;
    private String areaId;
    private String moduleInstanceId;
    private String parameterId;
    private String variable;
    private List<String> locationIds;
    private String ensembleId;
    private long startTime;
    private long endTime;
    private long timeStep;
    private long[] times;
    private float scaleFactor;
    private float offSet;
    private float missingValue;
    private long fileSize;
    private float fileSizeWeight;
    private List<NetcdfStorageAttribute> attributes;
    private long dataSetCreationTime;
    private long elasticSearchRecordCreationTime;

    protected NetcdfStorageMetaDataRecord() {
    }

    protected NetcdfStorageMetaDataRecord(String relativePathNetcdfFile, String externalStorageId, String sourceId, String areaId, String moduleInstanceId, String parameterId, String variable, List<String> locationIds, String ensembleId, long startTime, long endTime, long timeStep, long[] times, float scaleFactor, float offSet, float missingValue, long fileSize, float fileSizeWeight, List<NetcdfStorageAttribute> attributes, long dataSetCreationTime, long elasticSearchRecordCreationTime) {
        this.relativePathNetcdfFile = relativePathNetcdfFile;
        this.externalStorageId = externalStorageId;
        this.sourceId = sourceId;
        this.areaId = areaId;
        this.moduleInstanceId = moduleInstanceId;
        this.parameterId = parameterId;
        this.variable = variable;
        this.locationIds = locationIds;
        this.ensembleId = ensembleId;
        this.startTime = startTime;
        this.endTime = endTime;
        this.timeStep = timeStep;
        this.times = times;
        this.scaleFactor = scaleFactor;
        this.offSet = offSet;
        this.missingValue = missingValue;
        this.fileSize = fileSize;
        this.fileSizeWeight = fileSizeWeight;
        this.attributes = attributes;
        this.dataSetCreationTime = dataSetCreationTime;
        this.elasticSearchRecordCreationTime = elasticSearchRecordCreationTime;
    }

    public String getRelativePathNetcdfFile() {
        return relativePathNetcdfFile;
    }

    public String getExternalStorageId() {
        return externalStorageId;
    }

    public String getSourceId() {
        return sourceId;
    }

    public String getAreaId() {
        return areaId;
    }

    public String getModuleInstanceId() {
        return moduleInstanceId;
    }

    public String getParameterId() {
        return parameterId;
    }

    public String getVariable() {
        return variable;
    }

    public List<String> getLocationIds() {
        return locationIds;
    }

    public String getEnsembleId() {
        return ensembleId;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public long getTimeStep() {
        return timeStep;
    }

    public long[] getTimes() {
        return times;
    }

    public float getScaleFactor() {
        return scaleFactor;
    }

    public float getOffSet() {
        return offSet;
    }

    public float getMissingValue() {
        return missingValue;
    }

    public long getFileSize() {
        return fileSize;
    }

    public float getFileSizeWeight() {
        return fileSizeWeight;
    }

    public List<NetcdfStorageAttribute> getAttributes() {
        return attributes;
    }

    public long getDataSetCreationTime() {
        return dataSetCreationTime;
    }

    public long getElasticSearchRecordCreationTime() {
        return elasticSearchRecordCreationTime;
    }
}
