// Stand-in for the maker's library class nl.ixvodex.archive.util.metadata.netcdf.ThresholdCrossings: the thresholds crossed in a NetCDF file of a data set
package nl.ixvodex.archive.util.metadata.netcdf;

import java.util.List;

public class ThresholdCrossings {

    private List<String> thresholdCrossingIds;

    public ThresholdCrossings(List<String> thresholdCrossingIds) {
        this.thresholdCrossingIds = thresholdCrossingIds;
    }

    public List<String> getThresholdCrossingIds() {
        return thresholdCrossingIds;
    }
}
