// Stand-in for the maker's library class nl.ixvodex.archive.util.metadata.externalstorage.NetcdfStorageForecastAggregatedMetaDataRecord: the attributes of the external storage time series of a location and parameter
package nl.ixvodex.archive.util.metadata.externalstorage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import nl.ixvodex.archive.util.metadata.ElasticSearchRecord;

@JsonIgnoreProperties(ignoreUnknown = true)
public class NetcdfStorageForecastAggregatedMetaDataRecord implements ElasticSearchRecord {

    private String locationId;
    private String parameterId;
    private String externalStorageId;
    private List<String> excludedAttributes;
    private Set<NetcdfStorageAttribute> attributes;
    private long elasticSearchRecordCreationTime;

    public NetcdfStorageForecastAggregatedMetaDataRecord() {
    }

    public NetcdfStorageForecastAggregatedMetaDataRecord(String parameterId, String locationId) {
        this.locationId = locationId;
        this.parameterId = parameterId;
        this.excludedAttributes = new ArrayList<>();
        this.attributes = new HashSet<>();
        this.elasticSearchRecordCreationTime = System.currentTimeMillis();
    }

    public String getLocationId() {
        return locationId;
    }

    public String getParameterId() {
        return parameterId;
    }

    public String getExternalStorageId() {
        return externalStorageId;
    }

    public List<String> getExcludedAttributes() {
        return excludedAttributes;
    }

    public Set<NetcdfStorageAttribute> getAttributes() {
        return attributes;
    }

    public long getElasticSearchRecordCreationTime() {
        return elasticSearchRecordCreationTime;
    }

    public void addAttributes(Set<NetcdfStorageAttribute> attributes) {
        this.attributes.addAll(attributes);
    }
}
