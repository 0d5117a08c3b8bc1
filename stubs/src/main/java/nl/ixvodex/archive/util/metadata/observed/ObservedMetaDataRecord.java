// Stand-in for the maker's library class nl.ixvodex.archive.util.metadata.observed.ObservedMetaDataRecord: the catalogue document of one NetCDF file of an observed data set
package nl.ixvodex.archive.util.metadata.observed;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import nl.ixvodex.archive.util.metadata.MetaDataRecord;
import nl.ixvodex.archive.util.metadata.TimeSeriesSizeProvider;
import nl.ixvodex.archive.util.metadata.timeseries.TimeSeriesRecord;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ObservedMetaDataRecord implements MetaDataRecord, TimeSeriesSizeProvider {

    private int timeSeriesValueType;
    private String areaId;
    private List<String> thresholdCrossings;
    private String sourceId;
    private String relativePathMetaDataFile;
    private String relativePathNetcdfFile;
    private long startTime;
    private long endTime;
    private List<TimeSeriesRecord> timeSeries;
    private long elasticSearchRecordCreationTime;
    private long fileSize;
    private long dataSetCreationTime;

    public ObservedMetaDataRecord() {
    }

    public ObservedMetaDataRecord(int timeSeriesValueType, String areaId, List<String> thresholdCrossings, String sourceId, String relativePathMetaDataFile, String relativePathNetcdfFile, long startTime, long endTime, List<TimeSeriesRecord> timeSeries, long elasticSearchRecordCreationTime, long fileSize, long dataSetCreationTime) {
        this.timeSeriesValueType = timeSeriesValueType;
        this.areaId = areaId;
        this.thresholdCrossings = thresholdCrossings;
        this.sourceId = sourceId;
        this.relativePathMetaDataFile = relativePathMetaDataFile;
        this.relativePathNetcdfFile = relativePathNetcdfFile;
        this.startTime = startTime;
        this.endTime = endTime;
        this.timeSeries = timeSeries;
        this.elasticSearchRecordCreationTime = elasticSearchRecordCreationTime;
        this.fileSize = fileSize;
        this.dataSetCreationTime = dataSetCreationTime;
    }

    public int getTimeSeriesValueType() {
        return timeSeriesValueType;
    }

    public String getAreaId() {
        return areaId;
    }

    public List<String> getThresholdCrossings() {
        return thresholdCrossings;
    }

    public String getSourceId() {
        return sourceId;
    }

    public String getRelativePathMetaDataFile() {
        return relativePathMetaDataFile;
    }

    public String getRelativePathNetcdfFile() {
        return relativePathNetcdfFile;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public List<TimeSeriesRecord> getTimeSeries() {
        return timeSeries;
    }

    public long getElasticSearchRecordCreationTime() {
        return elasticSearchRecordCreationTime;
    }

    public long getFileSize() {
        return fileSize;
    }

    public long getDataSetCreationTime() {
        return dataSetCreationTime;
    }

    @Override
    public int size() {
        return Math.max(1, timeSeries == null ? 0 : timeSeries.size());
    }

    /** @return the metaData.xml and the NetCDF file, relative to the data folder */
    @JsonIgnore
    public List<String> getRelativeUrls() {
        return List.of(relativePathMetaDataFile, relativePathNetcdfFile);
    }
}
