/*
 * Connects the catalogue's operations to an Elasticsearch cluster through a RestHighLevelClient:
 * reading documents as typed records with Jackson, buffering index writes into bulk requests,
 * removing documents whose backing files are gone, creating indices with mappings and gathering
 * statistics. Writes go through insertRecord, which updates the counters, may send the pending
 * batch, and then queues the new request; callers must call flushRequests at the end of a batch or
 * the last queued requests are never sent. Most full scans share one scroll pattern:
 * getInitialScroll sets the keep-alive and a page size of 100, getScrollResponse fetches each next
 * page until one comes back empty, and clearScroll releases the context. createBoolQueryBuilder
 * turns a CatalogueQuery into filter clauses that many of the query methods reuse. The request
 * list and both counters are unsynchronized instance state that insertRecord and flushRequests
 * share.
 */
package nl.ixvodex.archiveserver.catalogue.server;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.IntConsumer;

import nl.ixvodex.archive.client.CatalogueQueryExecutor;
import nl.ixvodex.archive.client.DefaultResponseParser;
import nl.ixvodex.archive.client.ElasticRequestParameters;
import nl.ixvodex.archive.client.ElasticSearchUtil;
import nl.ixvodex.archive.util.metadata.ElasticSearchRecord;
import nl.ixvodex.archive.util.metadata.TimeSeriesSizeProvider;
import nl.ixvodex.archive.util.metadata.externalstorage.NetcdfStorageAttribute;
import nl.ixvodex.archive.util.metadata.externalstorage.NetcdfStorageForecastMetaDataRecord;
import nl.ixvodex.archive.util.metadata.externalstorage.NetcdfStorageObservedMetaDataRecord;
import nl.ixvodex.archive.util.metadata.observed.ObservedMetaDataRecord;
import nl.ixvodex.archiveserver.catalogue.indeces.MappingProvider;
import nl.ixvodex.archiveserver.config.ExternalNetcdfStorage;
import nl.ixvodex.archiveserver.config.ExternalNetcdfStorages;
import nl.ixvodex.archiveserver.config.SimulatedForecastingNetcdfStorage;
import nl.ixvodex.archiveserver.schedule.tasks.harvester.PostProcessHarvestRunResult;
import nl.ixvodex.archiveserver.systemmetrics.DataSetsSystemMetrics;
import nl.ixvodex.util.Box;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.TripleBox;
import nl.ixvodex.util.function.Consumer;

import org.apache.http.HttpHost;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.search.join.ScoreMode;
import org.elasticsearch.action.DocWriteResponse;
import org.elasticsearch.action.admin.indices.create.CreateIndexRequest;
import org.elasticsearch.action.admin.indices.create.CreateIndexResponse;
import org.elasticsearch.action.admin.indices.delete.DeleteIndexRequest;
import org.elasticsearch.action.admin.indices.flush.FlushRequest;
import org.elasticsearch.action.admin.indices.get.GetIndexRequest;
import org.elasticsearch.action.admin.indices.mapping.put.PutMappingRequest;
import org.elasticsearch.action.admin.indices.mapping.put.PutMappingResponse;
import org.elasticsearch.action.admin.indices.refresh.RefreshRequest;
import org.elasticsearch.action.admin.indices.settings.get.GetSettingsRequest;
import org.elasticsearch.action.admin.indices.settings.get.GetSettingsResponse;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.delete.DeleteRequest;
import org.elasticsearch.action.delete.DeleteResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.search.ClearScrollRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchScrollRequest;
import org.elasticsearch.action.support.master.AcknowledgedResponse;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.collect.ImmutableOpenMap;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentType;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.NestedQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.elasticsearch.index.query.TermQueryBuilder;
import org.elasticsearch.search.Scroll;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.builder.SearchSourceBuilder;

public class ElasticEmbeddedClient implements EmbeddedClient {
    private final ObjectMapper objectMapper;
    private static final Logger log = LogManager.getLogger();
    private final RestHighLevelClient client;
    /**
     * Index requests queued since the last bulk send. insertRecord fills the list, and
     * flushRequests empties it in its finally block, so a failed bulk call drops these requests
     * instead of keeping them for a retry.
     */
    private final ArrayList<IndexRequest> requests = new ArrayList<>();
    /**
     * Sum of size() over the queued TimeSeriesSizeProvider records. executeBulkRequest compares it
     * with 50000, and every flush resets it to 0.
     */
    private int timeSeriesCount = 0;
    /**
     * Number of queued records that are not TimeSeriesSizeProvider, each counting 1.
     * executeBulkRequest compares it with 500.
     */
    private int dataSetCount = 0;

    public RestHighLevelClient getClient() {
        return client;
    }

    /**
     * Only the host and port of the given URL are used. Any path in the URL is dropped, and a URL
     * that cannot be parsed surfaces as an unchecked RuntimeException.
     */
    public ElasticEmbeddedClient(String elasticSearchCatalogueURL) {
        try {
            objectMapper = new ObjectMapper();
            final URL url = new URL(elasticSearchCatalogueURL);
            final String host = url.getHost();
            int port = url.getPort();

            // The scheme is always "http", whatever scheme the configured URL has.
            RestClientBuilder builder = RestClient.builder(new HttpHost(host, port, "http"));
            client = new RestHighLevelClient(builder);

        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public <T> Set<T> getAllRecords(String index, String type, Class clazz) {
        // Reads the whole index with a match-all filter, in pages of 1000. Collecting the results
        // into a HashSet collapses records that are equal by clazz's equals and hashCode.
        ElasticRequestParameters.ElasticRequestParametersBuilder elasticRequestParametersBuilder = new ElasticRequestParameters.ElasticRequestParametersBuilder(index, type, 1000);
        DefaultResponseParser defaultResponseParser = new DefaultResponseParser(clazz);
        final BoolQueryBuilder boolQueryBuilder = new BoolQueryBuilder();
        boolQueryBuilder.filter(QueryBuilders.matchAllQuery());
        List<T> list = (List) CatalogueQueryExecutor.getResultFromCatalogue(boolQueryBuilder, defaultResponseParser, elasticRequestParametersBuilder.build(), client);
        return new HashSet<>(list);

    }

    /**
     * Parses each hit's source JSON into clazz. A hit that fails to parse is logged and skipped,
     * so the returned list can be shorter than searchHits.
     */
    private <T> List<T> convertSearchHitsToElasticSearchRecords(Class clazz, SearchHit[] searchHits) {
        ArrayList<T> list = new ArrayList<>();
        for (SearchHit searchHit : searchHits) {
            try {
                T elasticSearchRecord = (T) objectMapper.readValue(searchHit.getSourceAsString(), clazz);
                list.add(elasticSearchRecord);
            } catch (IOException e) {
                log.error("Error when trying to parse a elastic record to an object", e);
            }
        }
        return list;
    }

    @Override
    public boolean containsAny(CatalogueQuery catalogueQuery, String type, String index) {
        final BoolQueryBuilder boolQueryBuilder = createBoolQueryBuilder(catalogueQuery);
        // A page size of 1 is enough, because only presence matters. The result is true exactly
        // when performSearch has invoked the callback at least once.
        ElasticRequestParameters.ElasticRequestParametersBuilder elasticRequestParametersBuilder = new ElasticRequestParameters.ElasticRequestParametersBuilder(index, type, 1);

        AtomicBoolean found = new AtomicBoolean(false);
        CatalogueQueryExecutor.performSearch(boolQueryBuilder, searchHits -> found.set(true), elasticRequestParametersBuilder.build(), client);
        return found.get();
    }

    @Override
    public <T> T getSingleRecord(CatalogueQuery catalogueQuery, String type, String index, Class clazz) {
        final BoolQueryBuilder boolQueryBuilder = createBoolQueryBuilder(catalogueQuery);
        ElasticRequestParameters.ElasticRequestParametersBuilder elasticRequestParametersBuilder = new ElasticRequestParameters.ElasticRequestParametersBuilder(index, type, 1);
        DefaultResponseParser defaultResponseParser = new DefaultResponseParser(clazz);
        List<T> list = (List) CatalogueQueryExecutor.getResultFromCatalogue(boolQueryBuilder, defaultResponseParser, elasticRequestParametersBuilder.build(), client);
        // A query that matches several records is treated as an error. No match returns null, and
        // exactly one match returns that record.
        if (list.size() > 1) {
            throw new RuntimeException("too many records found");
        }
        if (list.size() == 1) {
            return list.get(0);
        }
        return null;
    }

    @Override
    public ArrayList<NetcdfStorageAttribute> getAttributes(String locationId, String parameterId) {
        BoolQueryBuilder boolQueryBuilder = new BoolQueryBuilder();
        final TermQueryBuilder parameterFilter = QueryBuilders.termQuery("timeSeries.parameterId", parameterId);
        final TermQueryBuilder locationFilter = QueryBuilders.termQuery("timeSeries.locationId", locationId);
        boolQueryBuilder = boolQueryBuilder.filter(parameterFilter);
        boolQueryBuilder = boolQueryBuilder.filter(locationFilter);
        // The nested query is used only as a filter, so ScoreMode has no effect on the result.
        final NestedQueryBuilder nestedQueryBuilder = QueryBuilders.nestedQuery("timeSeries", boolQueryBuilder, ScoreMode.Avg);

        final BoolQueryBuilder parameterAndLocationBuilder = new BoolQueryBuilder();
        parameterAndLocationBuilder.filter(nestedQueryBuilder);
        final ArrayList<NetcdfStorageAttribute> attributes = new ArrayList<>();

        ArrayList<NetcdfStorageObservedMetaDataRecord> netcdfStorageObservedMetaDataRecords = getNetcdfStorageObservedRecords(parameterAndLocationBuilder);
        for (NetcdfStorageObservedMetaDataRecord netcdfStorageObservedMetaDataRecord : netcdfStorageObservedMetaDataRecords) {
            attributes.addAll(netcdfStorageObservedMetaDataRecord.getAttributes());
        }
        ArrayList<NetcdfStorageForecastMetaDataRecord> netcdfStorageForecastMetaDataRecords = getNetcdfStorageForecastRecords(parameterAndLocationBuilder);
        for (NetcdfStorageForecastMetaDataRecord netcdfStorageForecastMetaDataRecord : netcdfStorageForecastMetaDataRecords) {
            attributes.addAll(netcdfStorageForecastMetaDataRecord.getAttributes());
        }
        return attributes;
    }

    private ArrayList<NetcdfStorageObservedMetaDataRecord> getNetcdfStorageObservedRecords(BoolQueryBuilder parameterAndLocationBuilder) {
        final DefaultResponseParser defaultResponseParser = new DefaultResponseParser(NetcdfStorageObservedMetaDataRecord.class);
        final ElasticRequestParameters.ElasticRequestParametersBuilder elasticRequestParametersBuilderForObservedData = new ElasticRequestParameters.ElasticRequestParametersBuilder("observed_netcdfstorage", "search", 1000);
        elasticRequestParametersBuilderForObservedData.setRequiredField(new String[]{"attributes"});
        CatalogueQueryExecutor.searchInCatalogue(parameterAndLocationBuilder, defaultResponseParser, elasticRequestParametersBuilderForObservedData.build(), client);
        ArrayList<NetcdfStorageObservedMetaDataRecord> list = new ArrayList<>();
        // The parser was built for NetcdfStorageObservedMetaDataRecord, so each result can be cast
        // to that type.
        defaultResponseParser.getResult().forEach(record -> list.add((NetcdfStorageObservedMetaDataRecord) record));
        return list;
    }

    private ArrayList<NetcdfStorageForecastMetaDataRecord> getNetcdfStorageForecastRecords(BoolQueryBuilder parameterAndLocationBuilder) {
        final DefaultResponseParser forecastResponseParser = new DefaultResponseParser(NetcdfStorageForecastMetaDataRecord.class);
        final ElasticRequestParameters.ElasticRequestParametersBuilder elasticRequestParametersBuilderForForecasts = new ElasticRequestParameters.ElasticRequestParametersBuilder("forecast_netcdfstorage", "search", 1000);
        elasticRequestParametersBuilderForForecasts.setRequiredField(new String[]{"attributes"});
        CatalogueQueryExecutor.searchInCatalogue(parameterAndLocationBuilder, forecastResponseParser, elasticRequestParametersBuilderForForecasts.build(), client);
        ArrayList<NetcdfStorageForecastMetaDataRecord> list = new ArrayList<>();
        // The parser was built for NetcdfStorageForecastMetaDataRecord, so each result can be cast
        // to that type.
        forecastResponseParser.getResult().forEach(record -> list.add((NetcdfStorageForecastMetaDataRecord) record));
        return list;
    }

    @Override
    public ImmutableOpenMap<String, Settings> getIndexSettings() {
        GetSettingsRequest request = new GetSettingsRequest();
        GetSettingsResponse getSettingsResponse;

        try {
            getSettingsResponse = client.indices().getSettings(request, RequestOptions.DEFAULT);

        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return getSettingsResponse.getIndexToSettings();

    }

    @Override
    public ArrayList<ObservedMetaDataRecord> getObservedMetaData(Period period, String areaId) {
        ArrayList<ObservedMetaDataRecord> list = new ArrayList<>();
        // Uses the period and area filter against observedmetadata. Unlike
        // convertSearchHitsToElasticSearchRecords, a single unparseable hit aborts the whole call
        // with a RuntimeException.
        SearchHit[] hits = search(period, areaId, "search", "observedmetadata");
        for (SearchHit hit : hits) {
            try {
                ObservedMetaDataRecord observedMetaDataRecord = objectMapper.readValue(hit.getSourceAsString(), ObservedMetaDataRecord.class);
                list.add(observedMetaDataRecord);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return list;
    }

    @Override
    public void deleteIndex(String index) throws IOException {
        // Checking existence first makes deleting a missing index a silent no-op. A deletion the
        // cluster does not acknowledge is only logged.
        final GetIndexRequest getIndexRequest = new GetIndexRequest().indices(index);
        boolean exists = client.indices().exists(getIndexRequest, RequestOptions.DEFAULT);
        if (!exists) {
            return;
        }
        final DeleteIndexRequest deleteIndexRequest = new DeleteIndexRequest(index);
        AcknowledgedResponse deleteIndexResponse = client.indices().delete(deleteIndexRequest, RequestOptions.DEFAULT);
        if (!deleteIndexResponse.isAcknowledged()) {
            log.error("Index " + index + " is not deleted");
        }
    }

    @Override
    public void flushIndex() {
        // Force-flushes each index in the cluster one at a time. The first IOException stops the
        // loop, so later indices are not flushed.
        Iterator<String> keysIt = getIndexSettings().keysIt();
        while (keysIt.hasNext()) {
            String index = keysIt.next();
            final FlushRequest flushRequest = new FlushRequest(index).force(true);
            try {
                client.indices().flush(flushRequest, RequestOptions.DEFAULT);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public void insertRecord(String index, String type, XContentBuilder xContentBuilder, ElasticSearchRecord metaDataRecord) {
        updateCounters(metaDataRecord);
        executeBulkRequest();
        final IndexRequest indexRequest = new IndexRequest(index, type).source(xContentBuilder);
        requests.add(indexRequest);
    }

    private void updateCounters(ElasticSearchRecord metaDataRecord) {
        // Time-series records weigh as many units as their size(). Every other record weighs one
        // data set.
        if (metaDataRecord instanceof TimeSeriesSizeProvider) {
            timeSeriesCount += ((TimeSeriesSizeProvider) metaDataRecord).size();
        } else {
            dataSetCount++;
        }
    }

    @Override
    public void refresh() {
        // A RefreshRequest with no index names refreshes all indices, which makes recent writes
        // visible to search. The scans in deleteObsoleteExternalNetcdfDocuments and postHarvestRun
        // call it before searching.
        RefreshRequest requestAll = new RefreshRequest();
        try {
            client.indices().refresh(requestAll, RequestOptions.DEFAULT);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void insertRecord(String index, String type, ElasticSearchRecord metaDataRecord) {
        updateCounters(metaDataRecord);
        executeBulkRequest();
        try {
            // The record is serialised to JSON with Jackson. If serialisation fails, the record is
            // not queued, but the counters already include it.
            final IndexRequest indexRequest = new IndexRequest(index, type).source(objectMapper.writeValueAsString(metaDataRecord), XContentType.JSON);
            requests.add(indexRequest);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }

    private void executeBulkRequest() {
        // Both thresholds are strict: a flush happens only once more than 50000 time series or
        // more than 500 data sets are counted.
        if (timeSeriesCount > 50000 || dataSetCount > 500) {
            flushRequests();
        }
    }

    @Override
    public void flushRequests() {
        final BulkRequest request = new BulkRequest();
        if (requests.isEmpty()) {
            return;
        }
        for (int i = 0; i < requests.size(); i++) {
            request.add(requests.get(i));
        }
        BulkResponse bulkResponse;
        try {
            bulkResponse = client.bulk(request, RequestOptions.DEFAULT);
            if (bulkResponse.hasFailures()) {
                log.error(bulkResponse.buildFailureMessage());
            }

        } catch (IOException e) {
            log.error("An error was thrown when trying to save the harvester results in elastic");
            log.error(e);
            throw new RuntimeException(e);
        } finally {
            requests.clear();
            timeSeriesCount = 0;
            dataSetCount = 0;
        }
    }

    /**
     * Looks up the storage by id among the forecast storages first. A storage with a Thredds
     * catalogue URL is never obsolete. Otherwise the document is obsolete when relativePath no
     * longer exists under that storage's data folder. Simulated storages are checked next in the
     * same way. An id that matches no configured storage returns true, so its documents are
     * deleted.
     */
    private static boolean isObsoleteRecord(String id, ExternalNetcdfStorages externalNetcdfStorages, String relativePath) {
        for (int i = 0; i < externalNetcdfStorages.externalStoragesCount(); i++) {
            if (TextUtils.equals(id, externalNetcdfStorages.getExternalNetcdfForecastStorage(i).getId())) {
                ExternalNetcdfStorage externalNetcdfForecastStorage = externalNetcdfStorages.getExternalNetcdfForecastStorage(i);
                if (externalNetcdfForecastStorage.getThreddsCatalogueURL() != null) {
                    return false;
                }
                File file = new File(externalNetcdfForecastStorage.getDataFolder(), relativePath);
                return !file.exists();
            }
        }
        for (int i = 0; i < externalNetcdfStorages.simulatedForecastingCount(); i++) {
            SimulatedForecastingNetcdfStorage simulatedNetcdfStorage = externalNetcdfStorages.getSimulatedNetcdfStorage(i);
            if (TextUtils.equals(id, simulatedNetcdfStorage.getId())) {
                File file = new File(simulatedNetcdfStorage.getDataFolder(), relativePath);
                return !file.exists();
            }
        }
        return true;
    }

    @Override
    public int deleteObsoleteExternalNetcdfDocuments(ExternalNetcdfStorages externalNetcdfStorages) throws IOException {
        // Refreshing first makes documents indexed just before the call visible to the scans. The
        // result is the sum of deletions across the forecast, observed and simulated
        // netcdf-storage indices.
        refresh();
        int deletedRecords = searchAndDeleteObsoleteRecords(externalNetcdfStorages, "forecast_netcdfstorage", "search");
        deletedRecords += searchAndDeleteObsoleteRecords(externalNetcdfStorages, "observed_netcdfstorage", "search");
        deletedRecords += searchAndDeleteObsoleteRecords(externalNetcdfStorages, "simulated_forecast_netcdfstorage" , "search");
        return deletedRecords;
    }

    private int searchAndDeleteObsoleteRecords(ExternalNetcdfStorages externalNetcdfStorages, String index, String type) throws IOException {
        // The request has no query, so the scroll visits every document of the index. Ids to
        // delete are collected per page and then deleted one by one. deleteRecord logs rather than
        // throws when a result is not DELETED, so such records still add to the count.
        SearchRequest searchRequest = new SearchRequest(index);
        Scroll scroll = getInitialScroll(searchRequest);
        SearchResponse searchResponse = client.search(searchRequest, RequestOptions.DEFAULT);
        String scrollId = searchResponse.getScrollId();
        SearchHit[] searchHits = searchResponse.getHits().getHits();
        int deletedRecords = 0;
        while (searchHits != null && searchHits.length > 0) {
            Set<String> records = new HashSet<>();
            for (SearchHit searchHit : searchHits) {
                // Both fields are read from the source map, and a missing field yields null.
                String id = (String) searchHit.getSourceAsMap().get("externalStorageId");
                String relativePath = (String) searchHit.getSourceAsMap().get("relativePathNetcdfFile");
                boolean delete = isObsoleteRecord(id, externalNetcdfStorages, relativePath);
                if (delete) {
                    records.add(searchHit.getId());
                }
            }
            for (String recordId : records) {
                deleteRecord(index, type, recordId);
                deletedRecords++;
            }

            searchResponse = getScrollResponse(scroll, scrollId);
            scrollId = searchResponse.getScrollId();
            searchHits = searchResponse.getHits().getHits();
        }
        clearScroll(scrollId);
        return deletedRecords;
    }

    /**
     * Collects the index, type and id of each hit into a set, then sends one delete request per
     * entry. A failing delete throws out of forEach and leaves the remaining entries undeleted.
     */
    private void deleteMultipleRecords(SearchHits searchHits) {
        Set<TripleBox<String, String, String>> obsoleteRecords = new HashSet<>();
        for (SearchHit searchHit : searchHits.getHits()) {
            obsoleteRecords.add(new TripleBox<>(searchHit.getIndex(), searchHit.getType(), searchHit.getId()));
        }
        obsoleteRecords.forEach(entry -> deleteRecord(entry.getValue0(), entry.getValue1(), entry.getValue2()));
    }

    @Override
    public PostProcessHarvestRunResult postHarvestRun(File dataFolder) throws IOException {
        refresh();
        final ElasticRequestParameters.ElasticRequestParametersBuilder elasticRequestParameters = new ElasticRequestParameters.ElasticRequestParametersBuilder(100);
        elasticRequestParameters.setRequiredField(new String[]{"relativePathMetaDataFile", "relativePathNetcdfFile", "attributes"});

        final BoolQueryBuilder boolQueryBuilder = new BoolQueryBuilder();
        boolQueryBuilder.filter(QueryBuilders.matchAllQuery());
        // A one-element array lets the lambda increment the count, because locals captured by a
        // lambda must be effectively final.
        int[] deletedRecords = new int[1];

        Map<String, Set<String>> attributeValues = new HashMap<>();

        CatalogueQueryExecutor.performSearch(boolQueryBuilder, searchHits -> {
            for (SearchHit searchHit : searchHits) {
                Map<String, Object> source = searchHit.getSourceAsMap();
                collectAttributes(attributeValues, source);

                if (source.containsKey("relativePathMetaDataFile")) {

                    String value = (String) source.get("relativePathMetaDataFile");
                    File metaDataFile = new File(dataFolder, value);
                    if (!metaDataFile.exists()) {
                        try {
                            deleteRecord(searchHit.getIndex(), searchHit.getType(), searchHit.getId());
                            deletedRecords[0]++;
                        } catch (Exception e) {
                            log.error(MessageFormat.format("Error when trying to delete file {0}", metaDataFile), e);
                        }
                    } else if (source.containsKey("relativePathNetcdfFile")) {
                        value = (String) source.get("relativePathNetcdfFile");
                        File netcdfFile = new File(dataFolder, value);
                        if (!netcdfFile.exists()) {
                            try {
                                deleteRecord(searchHit.getIndex(), searchHit.getType(), searchHit.getId());
                                deletedRecords[0]++;
                            } catch (Exception e) {
                                log.error(MessageFormat.format("Error when trying to delete file {0}", netcdfFile), e);
                            }
                        }
                    }
                }
            }
        }, elasticRequestParameters.build(), client);
        return new PostProcessHarvestRunResult(deletedRecords[0], attributeValues);
    }

    /**
     * Expects attributes to be a list of maps with "key" and "value" entries and builds a map from
     * each key to its distinct values. Example: [{a,1},{a,2},{a,1}] adds {a=[1,2]}.
     */
    private void collectAttributes(Map<String, Set<String>> attributeValues, Map<String, Object> source) {
        if (source.containsKey("attributes")) {
            final ArrayList<HashMap> attributes = (ArrayList<HashMap>) source.get("attributes");
            attributes.stream().forEach(attribute -> {
                String key = (String) attribute.get("key");
                String value = (String) attribute.get("value");
                attributeValues.putIfAbsent(key, new HashSet<>());
                attributeValues.get(key).add(value);
            });

        }
    }

    /**
     * Fetches the next page of an open scroll and renews its keep-alive with the same Scroll
     * value.
     */
    private SearchResponse getScrollResponse(Scroll scroll, String scrollId) throws IOException {
        SearchScrollRequest scrollRequest = new SearchScrollRequest(scrollId);
        scrollRequest.scroll(scroll);
        return client.scroll(scrollRequest, RequestOptions.DEFAULT);
    }

    /**
     * Releases the scroll context on the server. Callers invoke it after the loop has reached an
     * empty page.
     */
    private void clearScroll(String scrollId) throws IOException {
        ClearScrollRequest clearScrollRequest = new ClearScrollRequest();
        clearScrollRequest.addScrollId(scrollId);
        client.clearScroll(clearScrollRequest, RequestOptions.DEFAULT);
    }

    /**
     * Numbers parsed from the source JSON arrive as an Integer or a Long depending on their
     * magnitude, and both are widened to long. Example: 1200 arrives as an Integer, while
     * 5000000000 arrives as a Long.
     */
    private static long getFileSize(Map<String, Object> source) {
        if (source.get("fileSize") instanceof Long) {
            return (long) source.get("fileSize");
        }
        return (int) source.get("fileSize");
    }

    /**
     * A Double value is narrowed to float. Any other value is cast as a Float.
     */
    private static float getWeight(Map<String, Object> source) {
        if (source.get("fileSizeWeight") instanceof Double) {
            double value = (double) source.get("fileSizeWeight");
            return (float) value;
        }
        return (float) source.get("fileSizeWeight");
    }

    @Override
    public void retrieveAllRecords(String index, String type, Consumer<List<ElasticSearchRecord>, Exception> consumer, CatalogueQuery catalogueQuery, Class clazz) throws Exception {
        SearchRequest searchRequest = new SearchRequest(index);
        final BoolQueryBuilder boolQueryBuilder = createBoolQueryBuilder(catalogueQuery);
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        searchSourceBuilder.query(boolQueryBuilder);
        searchRequest.source(searchSourceBuilder);
        retrieveAllRecords(consumer, clazz, searchRequest);
    }

    @Override
    public void retrieveAllRecords(String index, String type, Consumer<List<ElasticSearchRecord>, Exception> consumer, Class clazz) throws Exception {
        SearchRequest searchRequest = new SearchRequest(index);
        retrieveAllRecords(consumer, clazz, searchRequest);
    }

    /**
     * Each page of at most 100 hits is parsed into clazz (hits that fail to parse are dropped) and
     * handed to the consumer before the next page is fetched, so the whole index never sits in
     * memory at once.
     */
    private void retrieveAllRecords(Consumer<List<ElasticSearchRecord>, Exception> consumer, Class clazz, SearchRequest searchRequest) throws Exception {
        Scroll scroll = getInitialScroll(searchRequest);
        SearchResponse searchResponse = client.search(searchRequest, RequestOptions.DEFAULT);
        String scrollId = searchResponse.getScrollId();
        SearchHit[] searchHits = searchResponse.getHits().getHits();
        while (searchHits != null && searchHits.length > 0) {
            List<ElasticSearchRecord> set = convertSearchHitsToElasticSearchRecords(clazz, searchHits);
            consumer.accept(set);
            searchResponse = getScrollResponse(scroll, scrollId);
            scrollId = searchResponse.getScrollId();
            searchHits = searchResponse.getHits().getHits();
        }
        clearScroll(scrollId);
    }

    @Override
    public DataSetsSystemMetrics calculateStatistics(List<MappingProvider> metaDataIndices, IntConsumer consumer) throws IOException {
        int count = 0;
        final DataSetsSystemMetrics systemMetrics = new DataSetsSystemMetrics();
        for (MappingProvider mappingProvider : metaDataIndices) {
            String indexName = mappingProvider.getIndexName()[0];
            SearchRequest searchRequest = new SearchRequest(indexName);
            Scroll scroll = getInitialScroll(searchRequest);
            SearchResponse searchResponse = client.search(searchRequest, RequestOptions.DEFAULT);
            String scrollId = searchResponse.getScrollId();
            SearchHit[] searchHits = searchResponse.getHits().getHits();
            while (searchHits != null && searchHits.length > 0) {
                for (SearchHit hit : searchHits) {
                    Map<String, Object> source = hit.getSourceAsMap();
                    String areaId = source.get("areaId") != null ? (String) source.get("areaId") : null;
                    ArrayList<String> sourceIds = getSourceIds(source, "sourceId");
                    long fileSize = getFileSize(source);
                    // The weight defaults to 1 when the field is absent. Example: a fileSize of
                    // 2000 with a fileSizeWeight of 0.5 contributes 1000.0.
                    float fileWeight = source.containsKey("fileSizeWeight") ? getWeight(source) : 1f;
                    long time = getTime(hit);
                    systemMetrics.add(indexName, areaId, sourceIds != null && !sourceIds.isEmpty() ? sourceIds.get(0) : null, time, fileSize * fileWeight, 1);
                    count++;
                    if (count % 100 == 0) {
                        consumer.accept(count);
                    }
                }
                searchResponse = getScrollResponse(scroll, scrollId);
                scrollId = searchResponse.getScrollId();
                searchHits = searchResponse.getHits().getHits();
            }
            clearScroll(scrollId);
        }
        return systemMetrics;
    }

    /**
     * sourceId may be stored as a single string or as a list, and both forms become a list. A
     * missing key returns null, which the caller treats like an empty list.
     */
    private static ArrayList<String> getSourceIds(Map<String, Object> map, String key) {
        if (!map.containsKey(key)) {
            return null;
        }
        if (map.get(key) instanceof ArrayList) {
            return (ArrayList<String>) map.get(key);
        }
        final ArrayList<String> list = new ArrayList<>();
        list.add((String) map.get(key));
        return list;
    }

    private static long getTimeFromObject(Object o) {
        if (o instanceof Long) {
            return (long) o;
        }
        return (int) o;
    }

    /**
     * The first field present is used, in this order: timeZero, then startTime, then
     * dataSetCreationTime.
     */
    private static long getTime(SearchHit hit) {
        if (hit.getSourceAsMap().containsKey("timeZero")) {
            return getTimeFromObject(hit.getSourceAsMap().get("timeZero"));
        }
        if (hit.getSourceAsMap().containsKey("startTime")) {
            return getTimeFromObject(hit.getSourceAsMap().get("startTime"));
        }
        return getTimeFromObject(hit.getSourceAsMap().get("dataSetCreationTime"));
    }

    @Override
    public void createMappings(ArrayList<MappingProvider> populators) throws IOException {
        for (MappingProvider indexPopulator : populators) {
            try {
                createMapping(indexPopulator);
            } catch (Exception e) {
                log.log(Level.ERROR, "The following error was thrown when trying to create a mapping for index " + indexPopulator.getIndexName()[0], e);
            }
        }
    }

    @Override
    public void createMapping(MappingProvider indexPopulator) throws IOException {
        String[] indexes = indexPopulator.getIndexName();
        String[] types = indexPopulator.getTypeNames();
        XContentBuilder[] mappings = indexPopulator.getMappings();
        for (int i = 0; i < indexes.length; i++) {
            createMapping(mappings[i], indexes[i], types[i]);
        }
    }

    /**
     * An index that already exists is skipped entirely, so its mapping is not updated. A new index
     * gets one shard and no replicas, and then the mapping for the type is put. Acknowledgement
     * failures are only logged.
     */
    private void createMapping(XContentBuilder mapping, String index, String type) throws IOException {
        final GetIndexRequest getIndexRequest = new GetIndexRequest();
        getIndexRequest.indices(index);
        boolean exists = client.indices().exists(getIndexRequest, RequestOptions.DEFAULT);
        if (exists) {
            return;
        }
        final CreateIndexRequest createIndexRequest = new CreateIndexRequest(index);
        createIndexRequest.settings(Settings.builder()
                .put("index.number_of_shards", 1)
                .put("index.number_of_replicas", 0)
        );
        final CreateIndexResponse createIndexResponse = client.indices().create(createIndexRequest, RequestOptions.DEFAULT);
        if (!createIndexResponse.isAcknowledged()) {
            log.error("Failed to create index:" + index);
        }
        final PutMappingRequest putMappingRequest = new PutMappingRequest(index);
        putMappingRequest.type(type);
        putMappingRequest.source(mapping);
        final PutMappingResponse putMappingResponse = client.indices().putMapping(putMappingRequest, RequestOptions.DEFAULT);
        if (!putMappingResponse.isAcknowledged()) {
            log.error("Failed to mapping for index:" + index + " and type:" + type);
        }
    }

    @Override
    public Map<String, Period> getObservedDataPeriodsPerArea() throws IOException {
        SearchRequest searchRequest = new SearchRequest("observedmetadata");
        Scroll scroll = getInitialScroll(searchRequest);
        SearchResponse searchResponse = client.search(searchRequest, RequestOptions.DEFAULT);
        String scrollId = searchResponse.getScrollId();
        SearchHit[] searchHits = searchResponse.getHits().getHits();
        Map<String, Period> periodAreaMapping = new HashMap<>();
        while (searchHits != null && searchHits.length > 0) {
            for (SearchHit searchHit : searchHits) {
                String areaId = (String) searchHit.getSourceAsMap().get("areaId");
                long startTime = (Long) searchHit.getSourceAsMap().get("startTime");
                long endTime = (Long) searchHit.getSourceAsMap().get("endTime");
                if (areaId != null) {
                    // The first document for an area seeds its period, and merging that period
                    // with itself leaves it unchanged.
                    periodAreaMapping.putIfAbsent(areaId, new Period(startTime, endTime));
                    Period period = periodAreaMapping.get(areaId);
                    long newStartTime = Math.min(period.getStartTime(), startTime);
                    long newEndTime = Math.max(period.getEndTime(), endTime);
                    periodAreaMapping.put(areaId, new Period(newStartTime, newEndTime));
                }
            }
            searchResponse = getScrollResponse(scroll, scrollId);
            scrollId = searchResponse.getScrollId();
            searchHits = searchResponse.getHits().getHits();
        }
        clearScroll(scrollId);
        return periodAreaMapping;
    }

    /**
     * Sets a keep-alive of 1000 minutes for each scroll step and a page size of 100. An existing
     * query on the request is kept.
     */
    private static Scroll getInitialScroll(SearchRequest searchRequest) {
        final Scroll scroll = new Scroll(TimeValue.timeValueMinutes(1000));
        searchRequest.scroll(scroll);
        SearchSourceBuilder searchSourceBuilder = searchRequest.source() != null ? searchRequest.source() : new SearchSourceBuilder();
        searchSourceBuilder.size(100);
        searchRequest.source(searchSourceBuilder);
        return scroll;
    }

    @Override
    public Map<String, Set<String>> getFileNameSourceIdMapping() throws IOException {
        SearchRequest searchRequest = new SearchRequest("observedmetadata");
        Scroll scroll = getInitialScroll(searchRequest);
        SearchResponse searchResponse = client.search(searchRequest, RequestOptions.DEFAULT);
        String scrollId = searchResponse.getScrollId();
        SearchHit[] searchHits = searchResponse.getHits().getHits();
        Map<String, Set<String>> sourceFileMapping = new HashMap<>();
        while (searchHits != null && searchHits.length > 0) {
            for (SearchHit searchHit : searchHits) {
                String sourceId = (String) searchHit.getSourceAsMap().get("sourceId");
                String relativePath = (String) searchHit.getSourceAsMap().get("relativePathNetcdfFile");
                if (sourceId != null) {
                    String fileName = new File(relativePath).getName();
                    sourceFileMapping.putIfAbsent(fileName, new HashSet<>());
                    sourceFileMapping.get(fileName).add(sourceId);
                }
            }
            searchResponse = getScrollResponse(scroll, scrollId);
            scrollId = searchResponse.getScrollId();
            searchHits = searchResponse.getHits().getHits();
        }
        clearScroll(scrollId);
        return sourceFileMapping;
    }

    /**
     * Loads every hit for the index and type into memory, in scroll pages of 1000.
     */
    private SearchHits getRecords(QueryBuilder filterBuilder, String type, String index) {
        final SearchRequest searchRequest = new SearchRequest();
        searchRequest.indices(index).types(type);
        return getSearchHits(filterBuilder, searchRequest, 1000);
    }

    @Override
    public void deleteRecords(CatalogueQuery catalogueQuery, String type, String index) {
        final BoolQueryBuilder boolQueryBuilder = createBoolQueryBuilder(catalogueQuery);
        SearchHits searchHits = getRecords(boolQueryBuilder, type, index);
        deleteMultipleRecords(searchHits);
    }

    @Override
    public void deleteRecords(CatalogueQuery catalogueQuery) {
        final BoolQueryBuilder boolQueryBuilder = createBoolQueryBuilder(catalogueQuery);
        SearchRequest searchRequest = new SearchRequest();
        SearchHits hits = getSearchHits(boolQueryBuilder, searchRequest, 1000);
        deleteMultipleRecords(hits);
    }

    /**
     * Every clause is added as a filter, so all of them must hold. A from-query requires the field
     * to be at least the given value. A term filter requires an exact match.
     */
    private static BoolQueryBuilder createBoolQueryBuilder(CatalogueQuery catalogueQuery) {
        BoolQueryBuilder boolQueryBuilder = new BoolQueryBuilder();
        for (Box<String, Long> filter : catalogueQuery.getFromQuery()) {
            final RangeQueryBuilder rangeQueryBuilderStartTime = QueryBuilders.rangeQuery(filter.getObject0()).from(filter.getObject1());
            boolQueryBuilder = boolQueryBuilder.filter(rangeQueryBuilderStartTime);
        }
        for (Box<String, String> filter : catalogueQuery.getTermFilters()) {
            final TermQueryBuilder termQueryBuilder = QueryBuilders.termQuery(filter.getObject0(), filter.getObject1());
            boolQueryBuilder = boolQueryBuilder.filter(termQueryBuilder);
        }
        for (TripleBox<Period, String, String> filter : catalogueQuery.getPeriodFilters()) {
            Period period = filter.getValue0();
            String startField = filter.getValue1();
            String endField = filter.getValue2();
            BoolQueryBuilder periodQueryBuilder = new BoolQueryBuilder();
            final RangeQueryBuilder rangeQueryBuilderStartTime = QueryBuilders.rangeQuery(startField).from(period.getStartTime()).to(period.getEndTime());
            final RangeQueryBuilder rangeQueryBuilderEndTime = QueryBuilders.rangeQuery(endField).from(period.getStartTime()).to(period.getEndTime());

            // matches records whose period fully encloses the requested period
            RangeQueryBuilder rangeQueryBuilderPeriod1 = QueryBuilders.rangeQuery(startField).to(period.getStartTime());
            RangeQueryBuilder rangeQueryBuilderPeriod2 = QueryBuilders.rangeQuery(endField).from(period.getEndTime());
            BoolQueryBuilder boolQueryBuilderPeriod = new BoolQueryBuilder();
            boolQueryBuilderPeriod = boolQueryBuilderPeriod.filter(rangeQueryBuilderPeriod1);
            boolQueryBuilderPeriod = boolQueryBuilderPeriod.filter(rangeQueryBuilderPeriod2);
            periodQueryBuilder.should(rangeQueryBuilderStartTime);
            periodQueryBuilder.should(rangeQueryBuilderEndTime);
            periodQueryBuilder.should(boolQueryBuilderPeriod);

            // The period bool has only should clauses, so Elasticsearch requires at least one of
            // them to match: the start inside the period, the end inside it, or a record enclosing
            // it. Example: for the query period [10,20], [5,12] matches, [0,30] matches and
            // [21,25] does not.
            boolQueryBuilder = boolQueryBuilder.filter(periodQueryBuilder);
        }
        return boolQueryBuilder;
    }

    @Override
    public <T> Set<T> getRecords(CatalogueQuery catalogueQuery, String type, String index, Class clazz) {
        BoolQueryBuilder boolQueryBuilder = createBoolQueryBuilder(catalogueQuery);
        SearchHits searchHits = getRecords(boolQueryBuilder, type, index);
        return new HashSet<>(convertSearchHitsToElasticSearchRecords(clazz, searchHits.getHits()));
    }

    @Override
    public <T> List<T> getRecords(CatalogueQuery catalogueQuery, ElasticRequestParameters elasticRequestParameters, Class clazz) {
        final BoolQueryBuilder boolQueryBuilder = createBoolQueryBuilder(catalogueQuery);
        DefaultResponseParser defaultResponseParser = new DefaultResponseParser(clazz);
        return (List) CatalogueQueryExecutor.getResultFromCatalogue(boolQueryBuilder, defaultResponseParser, elasticRequestParameters, client);

    }

    /**
     * Scrolls with a 10-minute keep-alive until a page comes back empty, keeping every hit in
     * memory. The returned total equals the number of hits collected, and the maximum score is 0.
     */
    private SearchHits getSearchHits(QueryBuilder filterBuilder, SearchRequest searchRequest, int size) {
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        searchSourceBuilder.query(filterBuilder);
        searchSourceBuilder.size(size);
        searchRequest.source(searchSourceBuilder);
        final Scroll scroll = new Scroll(TimeValue.timeValueMinutes(10));
        searchRequest.scroll(scroll);
        final List<SearchHit> hits = new ArrayList<>();
        SearchResponse searchResponse;
        try {
            searchResponse = client.search(searchRequest, RequestOptions.DEFAULT);
            while (searchResponse.getHits().getHits().length > 0) {
                hits.addAll(Arrays.asList(searchResponse.getHits().getHits()));
                searchResponse = getScrollResponse(scroll, searchResponse.getScrollId());
            }
            // The scroll id of the final, empty response is the one released.
            clearScroll(searchResponse.getScrollId());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return new SearchHits(hits.toArray(new SearchHit[0]), hits.size(), 0f);
    }

    @Override
    public SearchHit[] getAllRecords(String type, String index) {
        SearchRequest searchRequest = new SearchRequest();
        searchRequest.indices(index).types(type);
        return getSearchHits(QueryBuilders.matchAllQuery(), searchRequest, 1000).getHits();
    }

    private SearchHit[] search(Period period, String areaId, String type, String index) {
        // ElasticSearchUtil builds the combined period and area filter.
        BoolQueryBuilder andFilterBuilder = ElasticSearchUtil.createPeriodAndAreaFilter(period, areaId);
        return getRecords(andFilterBuilder, type, index).getHits();
    }

    @Override
    public void rebuildIndeces(ArrayList<MappingProvider> populators) throws IOException {
        Iterator<String> it = getIndexSettings().keysIt();
        while (it.hasNext()) {
            String index = it.next();
            deleteIndex(index);
        }
        createMappings(populators);
    }

    @Override
    public int getCount(List<MappingProvider> populators) {
        int count = 0;
        for (MappingProvider indexPopulator : populators) {
            String[] indeces = indexPopulator.getIndexName();
            String[] types = indexPopulator.getTypeNames();
            for (int i = 0; i < indeces.length; i++) {
                String index = indeces[i];
                String type = types[i];
                SearchRequest searchRequest = new SearchRequest();
                searchRequest.indices(index).types(type);
                SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
                searchSourceBuilder = searchSourceBuilder.query(QueryBuilders.matchAllQuery());
                searchSourceBuilder = searchSourceBuilder.size(0);
                searchRequest.source(searchSourceBuilder);
                try {
                    final SearchResponse searchResponse = client.search(searchRequest, RequestOptions.DEFAULT);
                    count += searchResponse.getHits().totalHits;
                } catch (IOException e) {
                    log.log(Level.ERROR, "An error was thrown when trying to get the number of records", e);
                    return -1;
                }
            }

        }
        return count;
    }

    /**
     * An IOException is logged and rethrown as unchecked. Any result other than DELETED, such as a
     * missing document, is only logged.
     */
    private void deleteRecord(String indexName, String typeName, String id) {
        final DeleteRequest request = new DeleteRequest(indexName, typeName, id);
        DeleteResponse deleteResponse = null;
        try {
            deleteResponse = client.delete(request, RequestOptions.DEFAULT);
        } catch (IOException e) {
            log.error("An error occurred when trying to delete record", e);
            throw new RuntimeException(e);
        }
        if (deleteResponse.getResult() != DocWriteResponse.Result.DELETED) {
            log.error("Record for index:" + indexName + " type:" + typeName + " and id " + id + " was not deleted");
        }

    }
}
