// Stand-in for the maker's library class nl.ixvodex.archive.util.metadata.externalforecast.ExternalForecastMetaData: an external forecast data set read from its metaData.xml
package nl.ixvodex.archive.util.metadata.externalforecast;

import java.io.File;
import java.util.List;
import java.util.Set;

import nl.ixvodex.archive.util.metadata.MetaData;
import nl.ixvodex.archive.util.metadata.netcdf.NetcdfContent;

public class ExternalForecastMetaData extends MetaData {

    private Set<String> sourceIds;
    private List<NetcdfContent> netcdfs;

    public ExternalForecastMetaData(File metaDataFile, String areaId, long dataSetCreationTime, Set<String> sourceIds, List<NetcdfContent> netcdfs) {
        super(metaDataFile, areaId, dataSetCreationTime);
        this.sourceIds = sourceIds;
        this.netcdfs = netcdfs;
    }

    public Set<String> getSourceIds() {
        return sourceIds;
    }

    public List<NetcdfContent> getNetcdfs() {
        return netcdfs;
    }

    public int netcdfFileCount() {
        return netcdfs.size();
    }

    public NetcdfContent getNetcdf(int i) {
        return netcdfs.get(i);
    }
}
