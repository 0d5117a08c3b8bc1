// Stand-in for the maker's library class nl.ixvodex.util.timeseries.TimeSeriesArrays: an ordered list of time series.
package nl.ixvodex.util.timeseries;

import java.util.ArrayList;
import java.util.List;

public final class TimeSeriesArrays {

    private final List<TimeSeriesArray> arrays = new ArrayList<>();

    void add(TimeSeriesArray array) {
        arrays.add(array);
    }

    public boolean isEmpty() {
        return arrays.isEmpty();
    }

    public int size() {
        return arrays.size();
    }

    public TimeSeriesArray get(int index) {
        return arrays.get(index);
    }
}
