// Stand-in for the maker's library class nl.ixvodex.archive.util.metadata.externalstorage.NetcdfStorageAttributeRecord: an attribute key of an external storage with its values
package nl.ixvodex.archive.util.metadata.externalstorage;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import nl.ixvodex.archive.util.metadata.regionconfig.AttributeRecord;

@JsonIgnoreProperties(ignoreUnknown = true)
public class NetcdfStorageAttributeRecord extends AttributeRecord {

    public NetcdfStorageAttributeRecord() {
    }

    public NetcdfStorageAttributeRecord(String key, String externalStorageId) {
        super(key, externalStorageId);
    }

    /** Adds the value; @return true when the attribute then has more than max distinct values */
    public boolean addValue(String value, int max) {
        getValues().add(value);
        return getValues().size() > max;
    }
}
