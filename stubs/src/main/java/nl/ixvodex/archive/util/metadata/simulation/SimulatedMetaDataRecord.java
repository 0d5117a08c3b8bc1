// Stand-in for the maker's library class nl.ixvodex.archive.util.metadata.simulation.SimulatedMetaDataRecord: the catalogue document of a simulated data set or of one of its parameters
package nl.ixvodex.archive.util.metadata.simulation;

import java.util.List;
import java.util.Set;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import nl.ixvodex.archive.util.metadata.ElasticSearchRecord;
import nl.ixvodex.archive.util.metadata.TimeSeriesSizeProvider;
import nl.ixvodex.archive.util.metadata.timeseries.TimeSeriesRecord;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SimulatedMetaDataRecord implements ElasticSearchRecord, TimeSeriesSizeProvider {

    private String userId;
    private long fileSize;
    private String areaId;
    private Set<String> sourceId;
    private String workflowId;
    private String relativePathMetaDataFile;
    private long timeZero;
    private long dispatchTime;
    private List<String> netcdfFiles;
    private List<String> reports;
    private List<String> states;
    private List<String> modifiers;
    private List<TimeSeriesRecord> timeSeries;
    private long startTime;
    private long endTime;
    private long elasticSearchRecordCreationTime;
    private long dataSetCreationTime;
    private String taskRunId;
    private List<String> ensembleMembers;
    private List<OpenArchiveAttribute> attributes;
    private WhatIfMetaDataRecord whatIfScenario;

    public SimulatedMetaDataRecord() {
    }

    public SimulatedMetaDataRecord(String userId, long fileSize, String areaId, Set<String> sourceId, String workflowId, String relativePathMetaDataFile, long timeZero, long dispatchTime, List<String> netcdfFiles, List<String> reports, List<String> states, List<String> modifiers, List<TimeSeriesRecord> timeSeries, long startTime, long endTime, long elasticSearchRecordCreationTime, long dataSetCreationTime, String taskRunId, List<String> ensembleMembers, List<OpenArchiveAttribute> attributes, WhatIfMetaDataRecord whatIfScenario) {
        this.userId = userId;
        this.fileSize = fileSize;
        this.areaId = areaId;
        this.sourceId = sourceId;
        this.workflowId = workflowId;
        this.relativePathMetaDataFile = relativePathMetaDataFile;
        this.timeZero = timeZero;
        this.dispatchTime = dispatchTime;
        this.netcdfFiles = netcdfFiles;
        this.reports = reports;
        this.states = states;
        this.modifiers = modifiers;
        this.timeSeries = timeSeries;
        this.startTime = startTime;
        this.endTime = endTime;
        this.elasticSearchRecordCreationTime = elasticSearchRecordCreationTime;
        this.dataSetCreationTime = dataSetCreationTime;
        this.taskRunId = taskRunId;
        this.ensembleMembers = ensembleMembers;
        this.attributes = attributes;
        this.whatIfScenario = whatIfScenario;
    }

    public String getUserId() {
        return userId;
    }

    public long getFileSize() {
        return fileSize;
    }

    public String getAreaId() {
        return areaId;
    }

    public Set<String> getSourceId() {
        return sourceId;
    }

    public String getWorkflowId() {
        return workflowId;
    }

    public String getRelativePathMetaDataFile() {
        return relativePathMetaDataFile;
    }

    public long getTimeZero() {
        return timeZero;
    }

    public long getDispatchTime() {
        return dispatchTime;
    }

    public List<String> getNetcdfFiles() {
        return netcdfFiles;
    }

    public List<String> getReports() {
        return reports;
    }

    public List<String> getStates() {
        return states;
    }

    public List<String> getModifiers() {
        return modifiers;
    }

    public List<TimeSeriesRecord> getTimeSeries() {
        return timeSeries;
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

    public String getTaskRunId() {
        return taskRunId;
    }

    public List<String> getEnsembleMembers() {
        return ensembleMembers;
    }

    public List<OpenArchiveAttribute> getAttributes() {
        return attributes;
    }

    public WhatIfMetaDataRecord getWhatIfScenario() {
        return whatIfScenario;
    }

    @Override
    public int size() {
        return Math.max(1, timeSeries == null ? 0 : timeSeries.size());
    }
}
