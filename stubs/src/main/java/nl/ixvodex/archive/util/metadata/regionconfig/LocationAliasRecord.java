// Stand-in for the maker's library class nl.ixvodex.archive.util.metadata.regionconfig.LocationAliasRecord: an alias of a location in a location group
package nl.ixvodex.archive.util.metadata.regionconfig;

import java.util.Objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import nl.ixvodex.archive.util.metadata.ElasticSearchRecord;

@JsonIgnoreProperties(ignoreUnknown = true)
public class LocationAliasRecord implements ElasticSearchRecord {

    private String locationId;
    private String alias;
    private String locationGroupIdentifier;
    private long elasticSearchRecordCreationTime;

    public LocationAliasRecord() {
    }

    public LocationAliasRecord(String locationId, String locationGroupIdentifier, String alias, long elasticSearchRecordCreationTime) {
        this.locationId = locationId;
        this.alias = alias;
        this.locationGroupIdentifier = locationGroupIdentifier;
        this.elasticSearchRecordCreationTime = elasticSearchRecordCreationTime;
    }

    public String getLocationId() {
        return locationId;
    }

    public String getAlias() {
        return alias;
    }

    public String getLocationGroupIdentifier() {
        return locationGroupIdentifier;
    }

    public long getElasticSearchRecordCreationTime() {
        return elasticSearchRecordCreationTime;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof LocationAliasRecord)) return false;
        LocationAliasRecord other = (LocationAliasRecord) o;
        return Objects.equals(locationId, other.locationId) && Objects.equals(alias, other.alias) && Objects.equals(locationGroupIdentifier, other.locationGroupIdentifier);
    }

    @Override
    public int hashCode() {
        return Objects.hash(locationId, alias, locationGroupIdentifier);
    }
}
