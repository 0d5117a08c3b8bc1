// Stand-in for the maker's library class nl.ixvodex.archive.config.DataTypeInfo: the sources that have data of one data type.
package nl.ixvodex.archive.config;

import java.util.LinkedHashSet;
import java.util.Set;

import nl.ixvodex.fews.castor.archive.DataTypeComplexType;

public final class DataTypeInfo {

    private final String dataTypeId;
    private final Set<String> sourceIds = new LinkedHashSet<>();

    public DataTypeInfo(String dataTypeId) {
        this.dataTypeId = dataTypeId;
    }

    /**
     * Adds the source once, in the order of first addition.
     */
    public void addSourceId(String sourceId) {
        sourceIds.add(sourceId);
    }

    DataTypeComplexType getCastorObject() {
        DataTypeComplexType dataType = new DataTypeComplexType();
        dataType.setId(dataTypeId);
        for (String sourceId : sourceIds) {
            dataType.addSourceId(sourceId);
        }
        return dataType;
    }
}
