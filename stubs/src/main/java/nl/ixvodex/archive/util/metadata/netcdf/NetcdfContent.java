// Stand-in for the maker's library class nl.ixvodex.archive.util.metadata.netcdf.NetcdfContent: one netcdf entry of a metaData.xml
package nl.ixvodex.archive.util.metadata.netcdf;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import nl.ixvodex.util.Period;

public class NetcdfContent {

    private String url;
    private String areaId;
    private String sourceId;
    private Period period;
    private long creationTime;
    private long externalForecastTime;
    private ValueType valueType;
    private TimeSeriesStatistics timeSeriesStatistics;
    private Map<String, Set<String>> headers;
    private boolean netcdfStorage;

    public NetcdfContent(String url, String areaId, String sourceId, Period period, long creationTime, long externalForecastTime, ValueType valueType, List<ThresholdCrossings> thresholdCrossings, Map<String, Set<String>> headers, boolean netcdfStorage) {
        this.url = url;
        this.areaId = areaId;
        this.sourceId = sourceId;
        this.period = period;
        this.creationTime = creationTime;
        this.externalForecastTime = externalForecastTime;
        this.valueType = valueType;
        this.timeSeriesStatistics = new TimeSeriesStatistics(thresholdCrossings);
        this.headers = headers;
        this.netcdfStorage = netcdfStorage;
    }

    public String getUrl() {
        return url;
    }

    public String getAreaId() {
        return areaId;
    }

    public String getSourceId() {
        return sourceId;
    }

    public Period getPeriod() {
        return period;
    }

    public long getCreationTime() {
        return creationTime;
    }

    public long getExternalForecastTime() {
        return externalForecastTime;
    }

    public ValueType getValueType() {
        return valueType;
    }

    public TimeSeriesStatistics getTimeSeriesStatistics() {
        return timeSeriesStatistics;
    }

    /** @return the parameter ids of the headers */
    public Set<String> getParameters() {
        return new TreeSet<>(headers.keySet());
    }

    /** @return the location ids of the headers of the given parameters */
    public Set<String> getLocations(String[] parameterIds) {
        Set<String> locations = new TreeSet<>();
        Arrays.stream(parameterIds).filter(headers::containsKey).forEach(parameterId -> locations.addAll(headers.get(parameterId)));
        return locations;
    }

    /** @return true when the time series live in the external NetCDF storage (no local file expected) */
    public boolean isNetcdfStorage() {
        return netcdfStorage;
    }

    public enum ValueType {
        SCALAR(0), GRID(1), LONGITUDINAL_PROFILE(2), SAMPLE(3);

        private final int type;

        ValueType(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }
    }

    public static final class TimeSeriesStatistics {
        private final List<ThresholdCrossings> thresholdCrossings;

        TimeSeriesStatistics(List<ThresholdCrossings> thresholdCrossings) {
            this.thresholdCrossings = thresholdCrossings == null ? List.of() : thresholdCrossings;
        }

        public List<ThresholdCrossings> getThresholdCrossings() {
            return thresholdCrossings;
        }
    }
}
