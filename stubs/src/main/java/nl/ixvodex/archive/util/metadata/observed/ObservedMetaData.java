// Stand-in for the maker's library class nl.ixvodex.archive.util.metadata.observed.ObservedMetaData: an observed data set read from its metaData.xml.
package nl.ixvodex.archive.util.metadata.observed;

import java.io.File;
import java.util.List;

import nl.ixvodex.archive.util.metadata.MetaData;
import nl.ixvodex.archive.util.metadata.netcdf.NetcdfContent;
import nl.ixvodex.fews.castor.archive.types.ArchiveTimeSeriesType;

public class ObservedMetaData extends MetaData {

    private final ArchiveTimeSeriesType timeSeriesType;
    private final List<NetcdfContent> netcdfs;

    public ObservedMetaData(File metaDataFile, String areaId, long dataSetCreationTime, ArchiveTimeSeriesType timeSeriesType, List<NetcdfContent> netcdfs) {
        super(metaDataFile, areaId, dataSetCreationTime);
        this.timeSeriesType = timeSeriesType;
        this.netcdfs = netcdfs;
    }

    /** @return the time series type of the netcdf entries (EXTERNALFORECAST: an old file the metadata updater must upgrade) */
    public ArchiveTimeSeriesType getTimeSeriesType() {
        return timeSeriesType;
    }

    public int netcdfFileCount() {
        return netcdfs.size();
    }

    public NetcdfContent getNetcdf(int i) {
        return netcdfs.get(i);
    }
}
