// Stand-in for the maker's library class nl.ixvodex.util.timeseries.SimpleTimeSeriesContentHandler: collects the time series a parser reads.
package nl.ixvodex.util.timeseries;

public class SimpleTimeSeriesContentHandler {

    private final TimeSeriesArrays timeSeriesArrays = new TimeSeriesArrays();

    public void add(TimeSeriesArray timeSeriesArray) {
        timeSeriesArrays.add(timeSeriesArray);
    }

    /** @return the series read so far, empty when none */
    public TimeSeriesArrays getTimeSeriesArrays() {
        return timeSeriesArrays;
    }
}
