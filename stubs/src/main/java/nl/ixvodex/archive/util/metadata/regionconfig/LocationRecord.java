// Stand-in for the maker's library class nl.ixvodex.archive.util.metadata.regionconfig.LocationRecord: a location of the archive
package nl.ixvodex.archive.util.metadata.regionconfig;

import java.util.Objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import nl.ixvodex.archive.util.metadata.ElasticSearchRecord;

@JsonIgnoreProperties(ignoreUnknown = true)
public class LocationRecord implements ElasticSearchRecord {

    private String locationId;
    private String locationName;
    private float lat;
    private float lon;
    private String externalNetcdfStorageId;
    private long elasticSearchRecordCreationTime;

    public LocationRecord() {
    }

    public LocationRecord(String locationId, String locationName, float lat, float lon, String externalNetcdfStorageId, long elasticSearchRecordCreationTime) {
        this.locationId = locationId;
        this.locationName = locationName;
        this.lat = lat;
        this.lon = lon;
        this.externalNetcdfStorageId = externalNetcdfStorageId;
        this.elasticSearchRecordCreationTime = elasticSearchRecordCreationTime;
    }

    public String getLocationId() {
        return locationId;
    }

    public String getLocationName() {
        return locationName;
    }

    public float getLat() {
        return lat;
    }

    public float getLon() {
        return lon;
    }

    public String getExternalNetcdfStorageId() {
        return externalNetcdfStorageId;
    }

    public long getElasticSearchRecordCreationTime() {
        return elasticSearchRecordCreationTime;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof LocationRecord)) return false;
        LocationRecord other = (LocationRecord) o;
        return Objects.equals(locationId, other.locationId) && Objects.equals(locationName, other.locationName) && Objects.equals(lat, other.lat) && Objects.equals(lon, other.lon) && Objects.equals(externalNetcdfStorageId, other.externalNetcdfStorageId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(locationId, locationName, lat, lon, externalNetcdfStorageId);
    }
}
