// Stand-in for the maker's library class nl.ixvodex.archive.util.metadata.externalstorage.NetcdfStorageAttribute: a global attribute of a NetCDF file in an external storage
package nl.ixvodex.archive.util.metadata.externalstorage;

import java.util.Objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class NetcdfStorageAttribute {

    private String key;
    private String value;

    public NetcdfStorageAttribute() {
    }

    public NetcdfStorageAttribute(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof NetcdfStorageAttribute)) return false;
        NetcdfStorageAttribute other = (NetcdfStorageAttribute) o;
        return Objects.equals(key, other.key) && Objects.equals(value, other.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, value);
    }

    /** @return a copy with interned strings (many records share them) */
    public NetcdfStorageAttribute intern() {
        return new NetcdfStorageAttribute(key == null ? null : key.intern(), value == null ? null : value.intern());
    }
}
