// Stand-in for the maker's library class nl.ixvodex.archive.util.metadata.timeseries.TimeSeriesRecord: one time series of a data set (nested in the catalogue documents)
package nl.ixvodex.archive.util.metadata.timeseries;

import java.util.Objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TimeSeriesRecord {

    private String locationId;
    private String archiveLocationId;
    private String parameterId;
    private String archiveParameterId;
    private String moduleInstanceId;
    private String timeStepId;
    private String qualifierIds;
    private String ensembleId;
    private String ensembleMemberId;
    private int timeSeriesType;

    public TimeSeriesRecord() {
    }

    public TimeSeriesRecord(String locationId, String archiveLocationId, String parameterId, String archiveParameterId, String moduleInstanceId, String timeStepId, String qualifierIds, String ensembleId, String ensembleMemberId, int timeSeriesType) {
        this.locationId = text(locationId);
        this.archiveLocationId = text(archiveLocationId);
        this.parameterId = text(parameterId);
        this.archiveParameterId = text(archiveParameterId);
        this.moduleInstanceId = moduleInstanceId;
        this.timeStepId = text(timeStepId);
        this.qualifierIds = text(qualifierIds);
        this.ensembleId = text(ensembleId);
        this.ensembleMemberId = text(ensembleMemberId);
        this.timeSeriesType = timeSeriesType;
    }

    public String getLocationId() {
        return locationId;
    }

    public String getArchiveLocationId() {
        return archiveLocationId;
    }

    public String getParameterId() {
        return parameterId;
    }

    public String getArchiveParameterId() {
        return archiveParameterId;
    }

    public String getModuleInstanceId() {
        return moduleInstanceId;
    }

    public String getTimeStepId() {
        return timeStepId;
    }

    public String getQualifierIds() {
        return qualifierIds;
    }

    public String getEnsembleId() {
        return ensembleId;
    }

    public String getEnsembleMemberId() {
        return ensembleMemberId;
    }

    public int getTimeSeriesType() {
        return timeSeriesType;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TimeSeriesRecord)) return false;
        TimeSeriesRecord other = (TimeSeriesRecord) o;
        return Objects.equals(locationId, other.locationId) && Objects.equals(archiveLocationId, other.archiveLocationId) && Objects.equals(parameterId, other.parameterId) && Objects.equals(archiveParameterId, other.archiveParameterId) && Objects.equals(moduleInstanceId, other.moduleInstanceId) && Objects.equals(timeStepId, other.timeStepId) && Objects.equals(qualifierIds, other.qualifierIds) && Objects.equals(ensembleId, other.ensembleId) && Objects.equals(ensembleMemberId, other.ensembleMemberId) && Objects.equals(timeSeriesType, other.timeSeriesType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(locationId, archiveLocationId, parameterId, archiveParameterId, moduleInstanceId, timeStepId, qualifierIds, ensembleId, ensembleMemberId, timeSeriesType);
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }
}
