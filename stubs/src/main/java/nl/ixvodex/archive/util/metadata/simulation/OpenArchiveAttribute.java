// Stand-in for the maker's library class nl.ixvodex.archive.util.metadata.simulation.OpenArchiveAttribute: a key/value attribute of a data set (a global NetCDF attribute or a property)
package nl.ixvodex.archive.util.metadata.simulation;

import java.util.Objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class OpenArchiveAttribute {

    private String key;
    private String value;

    public OpenArchiveAttribute() {
    }

    public OpenArchiveAttribute(String key, String value) {
        this.key = key;
        this.value = value == null ? "" : value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof OpenArchiveAttribute)) return false;
        OpenArchiveAttribute other = (OpenArchiveAttribute) o;
        return Objects.equals(key, other.key) && Objects.equals(value, other.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, value);
    }
}
