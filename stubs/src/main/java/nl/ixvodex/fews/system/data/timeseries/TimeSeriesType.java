// Stand-in for the maker's library class nl.ixvodex.fews.system.data.timeseries.TimeSeriesType: the FEWS time series types.
package nl.ixvodex.fews.system.data.timeseries;

import nl.ixvodex.fews.castor.types.TimeSeriesTypeEnumStringType;

public enum TimeSeriesType {
    EXTERNAL_HISTORICAL("external historical"),
    EXTERNAL_FORECASTING("external forecasting"),
    SIMULATED_HISTORICAL("simulated historical"),
    SIMULATED_FORECASTING("simulated forecasting"),
    TEMPORARY("temporary");

    private final String literal;

    TimeSeriesType(String literal) {
        this.literal = literal;
    }

    /** The type of a time series set's timeSeriesType element (matched by its XML literal). */
    public static TimeSeriesType get(TimeSeriesTypeEnumStringType type) {
        for (TimeSeriesType value : values()) {
            if (value.literal.equals(type.toString())) return value;
        }
        throw new IllegalArgumentException("Unknown time series type " + type);
    }

    public int getIntId() {
        return ordinal();
    }

    /** @return the XML literal, e.g. "external historical" */
    @Override
    public String toString() {
        return literal;
    }
}
