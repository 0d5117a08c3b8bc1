// Stand-in for the maker's library class nl.ixvodex.archive.client.ElasticSearchUtil: query and field helpers of the catalogue.
package nl.ixvodex.archive.client;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import nl.ixvodex.util.Period;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;

public final class ElasticSearchUtil {

    /** The FEWS time series types by archive number (the index is the number stored in timeSeries.timeSeriesType). */
    private static final List<String> TIME_SERIES_TYPES = Arrays.asList(
            "external historical", "external forecasting", "simulated historical", "simulated forecasting", "temporary");

    private ElasticSearchUtil() {
    }

    /** Data sets of the area whose [startTime, endTime] overlaps the period. */
    public static BoolQueryBuilder createPeriodAndAreaFilter(Period period, String areaId) {
        return QueryBuilders.boolQuery()
                .filter(QueryBuilders.termQuery("areaId", areaId))
                .filter(QueryBuilders.rangeQuery("startTime").lte(period.getEndTime()))
                .filter(QueryBuilders.rangeQuery("endTime").gte(period.getStartTime()));
    }

    /** The qualifier ids sorted and joined with ";;;", "none" when there are none. */
    public static String createQualifiersIdentifiers(String[] qualifierIds) {
        if (qualifierIds == null || qualifierIds.length == 0) return "none";
        return Arrays.stream(qualifierIds).sorted().collect(Collectors.joining(";;;"));
    }

    /** The archive number of a FEWS time series type (its XML literal, e.g. "external historical"). */
    public static int getArchiveTimeSeriesType(String fewsTimeSeriesType) {
        int type = TIME_SERIES_TYPES.indexOf(fewsTimeSeriesType);
        if (type == -1) throw new IllegalArgumentException("Unknown time series type " + fewsTimeSeriesType);
        return type;
    }
}
