// Stand-in for the maker's library class nl.ixvodex.archive.util.metadata.externalforecast.ExternalForecastMetaDataRecord: the catalogue document of an external forecast data set or of one of its NetCDF files
package nl.ixvodex.archive.util.metadata.externalforecast;

import java.util.List;
import java.util.Set;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import nl.ixvodex.archive.util.metadata.ElasticSearchRecord;
import nl.ixvodex.archive.util.metadata.TimeSeriesSizeProvider;
import nl.ixvodex.archive.util.metadata.timeseries.TimeSeriesRecord;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ExternalForecastMetaDataRecord implements ElasticSearchRecord, TimeSeriesSizeProvider {

    private String areaId;
    private Set<String> sourceId;
    private String relativePathMetaDataFile;
    private List<String> netcdfFiles;
    private long startTime;
    private long endTime;
    private List<TimeSeriesRecord> timeSeries;
    private long elasticSearchRecordCreationTime;
    private long fileSize;
    private long externalForecastTime;
    private long dataSetCreationTime;
    private List<String> ensembleMembers;

    public ExternalForecastMetaDataRecord() {
    }

    public ExternalForecastMetaDataRecord(String areaId, Set<String> sourceId, String relativePathMetaDataFile, List<String> netcdfFiles, long startTime, long endTime, List<TimeSeriesRecord> timeSeries, long elasticSearchRecordCreationTime, long fileSize, long externalForecastTime, long dataSetCreationTime, List<String> ensembleMembers) {
        this.areaId = areaId;
        this.sourceId = sourceId;
        this.relativePathMetaDataFile = relativePathMetaDataFile;
        this.netcdfFiles = netcdfFiles;
        this.startTime = startTime;
        this.endTime = endTime;
        this.timeSeries = timeSeries;
        this.elasticSearchRecordCreationTime = elasticSearchRecordCreationTime;
        this.fileSize = fileSize;
        this.externalForecastTime = externalForecastTime;
        this.dataSetCreationTime = dataSetCreationTime;
        this.ensembleMembers = ensembleMembers;
    }

    public String getAreaId() {
        return areaId;
    }

    public Set<String> getSourceId() {
        return sourceId;
    }

    public String getRelativePathMetaDataFile() {
        return relativePathMetaDataFile;
    }

    public List<String> getNetcdfFiles() {
        return netcdfFiles;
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

    public long getExternalForecastTime() {
        return externalForecastTime;
    }

    public long getDataSetCreationTime() {
        return dataSetCreationTime;
    }

    public List<String> getEnsembleMembers() {
        return ensembleMembers;
    }

    @Override
    public int size() {
        return Math.max(1, timeSeries == null ? 0 : timeSeries.size());
    }
}
