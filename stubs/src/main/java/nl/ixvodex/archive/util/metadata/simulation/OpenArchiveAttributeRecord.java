// Stand-in for the maker's library class nl.ixvodex.archive.util.metadata.simulation.OpenArchiveAttributeRecord: an attribute key with all its values in the archive
package nl.ixvodex.archive.util.metadata.simulation;

import java.util.Set;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import nl.ixvodex.archive.util.metadata.ElasticSearchRecord;

@JsonIgnoreProperties(ignoreUnknown = true)
public class OpenArchiveAttributeRecord implements ElasticSearchRecord {

    private String key;
    private Set<String> values;
    private long elasticSearchRecordCreationTime;

    public OpenArchiveAttributeRecord() {
    }

    public OpenArchiveAttributeRecord(String key, Set<String> values, long elasticSearchRecordCreationTime) {
        this.key = key;
        this.values = values;
        this.elasticSearchRecordCreationTime = elasticSearchRecordCreationTime;
    }

    public String getKey() {
        return key;
    }

    public Set<String> getValues() {
        return values;
    }

    public long getElasticSearchRecordCreationTime() {
        return elasticSearchRecordCreationTime;
    }
}
