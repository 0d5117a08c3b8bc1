// Stand-in for the maker's library class nl.ixvodex.util.timeseries.TimeSeriesHeader: what identifies a time series.
package nl.ixvodex.util.timeseries;

public final class TimeSeriesHeader {

    private final String parameterId;
    private final String locationId;
    private final String ensembleId;

    /** @param ensembleId null for a series that is not an ensemble member */
    public TimeSeriesHeader(String parameterId, String locationId, String ensembleId) {
        this.parameterId = parameterId;
        this.locationId = locationId;
        this.ensembleId = ensembleId;
    }

    public String getEnsembleId() {
        return ensembleId;
    }
}
