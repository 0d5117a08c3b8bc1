// Stand-in for the maker's library class nl.ixvodex.archive.util.metadata.TimeSeriesSizeProvider: a document carrying time series.
package nl.ixvodex.archive.util.metadata;

public interface TimeSeriesSizeProvider {
    /** @return the number of time series, at least 1 (the bulk queue of the client counts with it) */
    int size();
}
