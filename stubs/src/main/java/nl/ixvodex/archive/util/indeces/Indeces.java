// Stand-in for the maker's library class nl.ixvodex.archive.util.indeces.Indeces: the catalogue index of each data type.
package nl.ixvodex.archive.util.indeces;

import nl.ixvodex.archive.harvest.util.OpenArchiveMetaDataWrapper.MetaDataType;
import nl.ixvodex.util.Box;

public final class Indeces {

    private Indeces() {
    }

    /** Box(index name, type name) of the data type's index when its records carry a sourceId, else null. */
    public static Box<String, String> getMetaDataIndex(MetaDataType metaDataType) {
        switch (metaDataType) {
            case OBSERVED: return new Box<>("observedmetadata", "search");
            case SIMULATED: return new Box<>("simulatedmetadata", "search");
            case EXTERNAL_FORECAST: return new Box<>("externalforecastmetadata", "search");
            case PRODUCTS: return new Box<>("productsmetadata", "search");
            case NETCDF_STORAGE_FORECAST: return new Box<>("forecast_netcdfstorage", "search");
            case NETCDF_STORAGE_OBSERVED: return new Box<>("observed_netcdfstorage", "search");
            default: return null;
        }
    }
}
