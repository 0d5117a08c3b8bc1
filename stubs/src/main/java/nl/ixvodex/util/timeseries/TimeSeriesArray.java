// Stand-in for the maker's library class nl.ixvodex.util.timeseries.TimeSeriesArray: one time series.
package nl.ixvodex.util.timeseries;

public final class TimeSeriesArray {

    private final TimeSeriesHeader header;

    public TimeSeriesArray(TimeSeriesHeader header) {
        this.header = header;
    }

    public TimeSeriesHeader getHeader() {
        return header;
    }
}
