// Stand-in for the maker's library class nl.ixvodex.archive.util.metadata.regionconfig.ParameterRecord: a parameter of the archive
package nl.ixvodex.archive.util.metadata.regionconfig;

import java.util.Objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import nl.ixvodex.archive.util.metadata.ElasticSearchRecord;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ParameterRecord implements ElasticSearchRecord {

    private String parameterId;
    private String unit;
    private String description;
    private long elasticSearchRecordCreationTime;

    public ParameterRecord() {
    }

    public ParameterRecord(String parameterId, String unit, String description, long elasticSearchRecordCreationTime) {
        this.parameterId = parameterId;
        this.unit = unit;
        this.description = description;
        this.elasticSearchRecordCreationTime = elasticSearchRecordCreationTime;
    }

    public String getParameterId() {
        return parameterId;
    }

    public String getUnit() {
        return unit;
    }

    public String getDescription() {
        return description;
    }

    public long getElasticSearchRecordCreationTime() {
        return elasticSearchRecordCreationTime;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ParameterRecord)) return false;
        ParameterRecord other = (ParameterRecord) o;
        return Objects.equals(parameterId, other.parameterId) && Objects.equals(unit, other.unit) && Objects.equals(description, other.description);
    }

    @Override
    public int hashCode() {
        return Objects.hash(parameterId, unit, description);
    }
}
