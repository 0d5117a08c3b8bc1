// Stand-in for the maker's library class nl.ixvodex.archive.config.DataTypeInfos: the content of DataTypeInfo.xml.
package nl.ixvodex.archive.config;

import java.util.ArrayList;
import java.util.List;

import nl.ixvodex.fews.castor.archive.DataTypeInfoComplexType;

public final class DataTypeInfos {

    /**
     * No data type infos could be made; compared by identity.
     */
    public static final DataTypeInfos NONE = new DataTypeInfos(new ArrayList<>());

    private final List<DataTypeInfo> dataTypeInfos;

    public DataTypeInfos(List<DataTypeInfo> dataTypeInfos) {
        this.dataTypeInfos = new ArrayList<>(dataTypeInfos);
    }

    /**
     * The castor object of dataTypeInfo.xsd, to be written with root element dataTypeInfo.
     */
    public DataTypeInfoComplexType getCastorObject() {
        DataTypeInfoComplexType complexType = new DataTypeInfoComplexType();
        for (DataTypeInfo dataTypeInfo : dataTypeInfos) {
            complexType.addDataType(dataTypeInfo.getCastorObject());
        }
        return complexType;
    }
}
