// Stand-in for the maker's library class nl.ixvodex.archive.util.metadata.regionconfig.AttributeRecord: an attribute key with its values
package nl.ixvodex.archive.util.metadata.regionconfig;

import java.util.HashSet;
import java.util.Set;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import nl.ixvodex.archive.util.metadata.ElasticSearchRecord;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AttributeRecord implements ElasticSearchRecord {

    private String key;
    private Set<String> values;
    private String externalStorageId;
    private long elasticSearchRecordCreationTime;

    public AttributeRecord() {
    }

    public AttributeRecord(String key, String externalStorageId) {
        this.key = key;
        this.values = new HashSet<>();
        this.externalStorageId = externalStorageId;
        this.elasticSearchRecordCreationTime = System.currentTimeMillis();
    }

    public String getKey() {
        return key;
    }

    public Set<String> getValues() {
        return values;
    }

    public String getExternalStorageId() {
        return externalStorageId;
    }

    public long getElasticSearchRecordCreationTime() {
        return elasticSearchRecordCreationTime;
    }
}
