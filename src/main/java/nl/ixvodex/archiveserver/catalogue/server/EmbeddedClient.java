package nl.ixvodex.archiveserver.catalogue.server;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.IntConsumer;

import nl.ixvodex.archive.client.ElasticRequestParameters;
import nl.ixvodex.archive.util.metadata.ElasticSearchRecord;
import nl.ixvodex.archive.util.metadata.externalstorage.NetcdfStorageAttribute;
import nl.ixvodex.archive.util.metadata.observed.ObservedMetaDataRecord;
import nl.ixvodex.archiveserver.catalogue.indeces.MappingProvider;
import nl.ixvodex.archiveserver.config.ExternalNetcdfStorages;
import nl.ixvodex.archiveserver.schedule.tasks.harvester.PostProcessHarvestRunResult;
import nl.ixvodex.archiveserver.systemmetrics.DataSetsSystemMetrics;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.function.Consumer;

import org.elasticsearch.common.collect.ImmutableOpenMap;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.search.SearchHit;

/**
 * The catalogue operations; ElasticEmbeddedClient does them on an Elasticsearch 6.4 server. The signatures are those of that
 * class (raw Class parameters and the throws clauses are what its callers compile against).
 */
public interface EmbeddedClient {
    <T> Set<T> getAllRecords(String index, String type, Class clazz);
    boolean containsAny(CatalogueQuery catalogueQuery, String type, String index);
    <T> T getSingleRecord(CatalogueQuery catalogueQuery, String type, String index, Class clazz);
    ArrayList<NetcdfStorageAttribute> getAttributes(String locationId, String parameterId);
    ImmutableOpenMap<String, Settings> getIndexSettings();
    ArrayList<ObservedMetaDataRecord> getObservedMetaData(Period period, String areaId);
    void deleteIndex(String index) throws IOException;
    void flushIndex();
    void insertRecord(String index, String type, XContentBuilder xContentBuilder, ElasticSearchRecord metaDataRecord);
    void refresh();
    void insertRecord(String index, String type, ElasticSearchRecord metaDataRecord);
    void flushRequests();
    int deleteObsoleteExternalNetcdfDocuments(ExternalNetcdfStorages externalNetcdfStorages) throws IOException;
    PostProcessHarvestRunResult postHarvestRun(File dataFolder) throws IOException;
    void retrieveAllRecords(String index, String type, Consumer<List<ElasticSearchRecord>, Exception> consumer, CatalogueQuery catalogueQuery, Class clazz) throws Exception;
    void retrieveAllRecords(String index, String type, Consumer<List<ElasticSearchRecord>, Exception> consumer, Class clazz) throws Exception;
    DataSetsSystemMetrics calculateStatistics(List<MappingProvider> metaDataIndices, IntConsumer consumer) throws IOException;
    void createMappings(ArrayList<MappingProvider> populators) throws IOException;
    void createMapping(MappingProvider indexPopulator) throws IOException;
    Map<String, Period> getObservedDataPeriodsPerArea() throws IOException;
    Map<String, Set<String>> getFileNameSourceIdMapping() throws IOException;
    void deleteRecords(CatalogueQuery catalogueQuery, String type, String index);
    void deleteRecords(CatalogueQuery catalogueQuery);
    <T> Set<T> getRecords(CatalogueQuery catalogueQuery, String type, String index, Class clazz);
    <T> List<T> getRecords(CatalogueQuery catalogueQuery, ElasticRequestParameters elasticRequestParameters, Class clazz);
    SearchHit[] getAllRecords(String type, String index);
    void rebuildIndeces(ArrayList<MappingProvider> populators) throws IOException;
    int getCount(List<MappingProvider> populators);
}
