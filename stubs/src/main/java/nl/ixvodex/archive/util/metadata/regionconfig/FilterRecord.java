// Stand-in for the maker's library class nl.ixvodex.archive.util.metadata.regionconfig.FilterRecord: a data filter of the archive
package nl.ixvodex.archive.util.metadata.regionconfig;

import java.util.Objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import nl.ixvodex.archive.util.metadata.ElasticSearchRecord;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FilterRecord implements ElasticSearchRecord {

    private String filterId;
    private String areaId;
    private String sourceId;
    private String archiveTimeSeriesType;

    public FilterRecord() {
    }

    public FilterRecord(String filterId, String areaId, String sourceId, String archiveTimeSeriesType) {
        this.filterId = filterId;
        this.areaId = areaId;
        this.sourceId = sourceId;
        this.archiveTimeSeriesType = archiveTimeSeriesType;
    }

    public String getFilterId() {
        return filterId;
    }

    public String getAreaId() {
        return areaId;
    }

    public String getSourceId() {
        return sourceId;
    }

    public String getArchiveTimeSeriesType() {
        return archiveTimeSeriesType;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof FilterRecord)) return false;
        FilterRecord other = (FilterRecord) o;
        return Objects.equals(filterId, other.filterId) && Objects.equals(areaId, other.areaId) && Objects.equals(sourceId, other.sourceId) && Objects.equals(archiveTimeSeriesType, other.archiveTimeSeriesType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(filterId, areaId, sourceId, archiveTimeSeriesType);
    }
}
