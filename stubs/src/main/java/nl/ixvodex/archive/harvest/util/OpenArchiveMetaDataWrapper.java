// Stand-in for the maker's library class nl.ixvodex.archive.harvest.util.OpenArchiveMetaDataWrapper: only its data types are used here.
package nl.ixvodex.archive.harvest.util;

public final class OpenArchiveMetaDataWrapper {

    private OpenArchiveMetaDataWrapper() {
    }

    /** The data types of the open archive; toString() is the data type id in DataTypeInfo.xml. */
    public enum MetaDataType {
        OBSERVED, SIMULATED, EXTERNAL_FORECAST, MESSAGES, RATING_CURVES, CONFIG, PRODUCTS, SNAPSHOT, LOG_FILES, NETCDF_STORAGE_FORECAST, NETCDF_STORAGE_OBSERVED
    }
}
