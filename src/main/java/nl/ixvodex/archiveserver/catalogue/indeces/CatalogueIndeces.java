/*
 * Builds the catalogue's search indexes on an embedded client, groups them into lists, creates
 * their mappings, and maps each metadata object to the index that stores it. init must run first.
 * It creates every index over the archive data folder, fills the grouped lists, and then asks the
 * client to create mappings for all providers. Until then, or when its config checks fail, the
 * index fields stay null and the lists stay empty. Statistics, counting, rebuilding and lookup all
 * read those same lists and fields, so they only cover what init registered.
 */
package nl.ixvodex.archiveserver.catalogue.indeces;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.IntConsumer;

import nl.ixvodex.archive.util.ArchiveUtil;
import nl.ixvodex.archive.util.metadata.MetaData;
import nl.ixvodex.archive.util.metadata.config.ConfigMetaData;
import nl.ixvodex.archive.util.metadata.externalforecast.ExternalForecastMetaData;
import nl.ixvodex.archive.util.metadata.logs.LogFileMetaData;
import nl.ixvodex.archive.util.metadata.messages.MessagesMetaData;
import nl.ixvodex.archive.util.metadata.observed.ObservedMetaData;
import nl.ixvodex.archive.util.metadata.product.ProductsMetaData;
import nl.ixvodex.archive.util.metadata.ratingcurve.RatingCurvesMetaData;
import nl.ixvodex.archive.util.metadata.simulation.SimulationMetaData;
import nl.ixvodex.archive.util.metadata.snapshot.SnapShotMetaData;
import nl.ixvodex.archiveserver.catalogue.indeces.externalstorage.NetcdfStorageExternalForecastIndex;
import nl.ixvodex.archiveserver.catalogue.indeces.externalstorage.NetcdfStorageForecastAggregatedDataIndex;
import nl.ixvodex.archiveserver.catalogue.indeces.externalstorage.NetcdfStorageIndex;
import nl.ixvodex.archiveserver.catalogue.indeces.externalstorage.NetcdfStorageObservedIndex;
import nl.ixvodex.archiveserver.catalogue.indeces.externalstorage.NetcdfStorageSimulatedForecastingIndex;
import nl.ixvodex.archiveserver.catalogue.server.EmbeddedClient;
import nl.ixvodex.archiveserver.config.ArchiveServerConfig;
import nl.ixvodex.archiveserver.systemmetrics.DataSetsSystemMetrics;
import nl.ixvodex.archiveserver.util.ArchiveServerUtil;
import nl.ixvodex.fews.castor.archive.types.ArchiveTimeSeriesType;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CatalogueIndeces {
    private static final Logger log = LogManager.getLogger();

    /**
     * The nine per-metadata-type indexes that init fills. They take part in mapping creation,
     * statistics and counting.
     */
    private final ArrayList<MetaDataIndex> openArchiveMetaDataIndeces = new ArrayList<>();
    /**
     * Only the observed and external forecast storage indexes go here. The simulated forecasting
     * and aggregated indexes are held in their own fields, so they get mappings but are left out
     * of statistics and counts.
     */
    private final ArrayList<NetcdfStorageIndex> netcdfStorageIndeces = new ArrayList<>();
    private final ArrayList<HarvesterIndex> harvesterIndices = new ArrayList<>();
    /**
     * The six region configuration indexes. flushRegionConfigPopulators flushes them together and
     * they are included in mappings, but they are not counted and not in statistics.
     */
    private final ArrayList<RegionConfigIndex> regionConfigIndices = new ArrayList<>();

    /**
     * Every single-index field below stays null until init gets past its config checks. The
     * getters return them as they are, so they can return null.
     */
    private ObservedDataIndex observedDataIndex = null;
    private SnapShotIndex snapShotIndex = null;
    private SimulatedDataIndex simulatedDataIndex = null;
    private MessagesIndex messagesIndex = null;
    private RatingCurveIndex ratingCurveIndex = null;
    private ConfigIndex configIndex = null;
    private ProductsIndex productsIndex = null;
    private LogMetaDataFileIndex logMetaDataFileIndex = null;
    private ExternalForecastIndex externalForecastIndex = null;

    private LocationIndex locationIndex = null;
    private LocationAliasesIndex locationAliasesIndex = null;
    private ParameterIndex parameterIndex = null;
    private QualifierIndex qualifierIndex = null;
    private NetcdfStorageAttributesIndex netcdfStorageAttributesIndex = null;
    private ModuleInstancesIndex moduleInstancesIndex = null;

    private MetaDataFileIndex metaDataFileIndex = null;

    private NetcdfStorageExternalForecastIndex netcdfStorageExternalForecastIndex = null;
    private NetcdfStorageSimulatedForecastingIndex netcdfStorageSimulatedForecastingIndex = null;
    private NetcdfStorageObservedIndex netcdfStorageObservedIndex = null;
    private NetcdfStorageForecastAggregatedDataIndex netcdfStorageForecastAggregatedDataIndex = null;
    private OpenArchiveAttributesIndex openArchiveAttributesIndex = null;

    private ArchiveServerConfig archiveServerConfig;
    private final EmbeddedClient client;

    public CatalogueIndeces(final ArchiveServerConfig archiveServerConfig,
                            final EmbeddedClient embeddedClient) {
        this.archiveServerConfig = archiveServerConfig;
        this.client = embeddedClient;
    }

    public void init() {

        // Each early return happens before any index is created, so the lists stay empty and every
        // getter returns null.
        if (!archiveServerConfig.isValid()) return;
        if (archiveServerConfig.getArchiveServerConfigFile() == null) return;
        final String baseUrlArchiveData = archiveServerConfig.getBaseUrlArchiveData();
        if (baseUrlArchiveData == null) return;

        // The folder that the file-based indexes receive. ConfigIndex, for example, stores paths
        // relative to it.
        final File dataFolder = ArchiveUtil.convertFileUrlToFile(baseUrlArchiveData);

        observedDataIndex = new ObservedDataIndex(client, dataFolder, archiveServerConfig.getCacheFolder());
        snapShotIndex = new SnapShotIndex(client, dataFolder);
        simulatedDataIndex = new SimulatedDataIndex(client, dataFolder, archiveServerConfig.getCacheFolder(), archiveServerConfig.getSearchAttributes(), archiveServerConfig.isIndexForecastTimeSeries());
        messagesIndex = new MessagesIndex(client, dataFolder);
        ratingCurveIndex = new RatingCurveIndex(client, dataFolder);
        configIndex = new ConfigIndex(client, dataFolder);
        productsIndex = new ProductsIndex(client, dataFolder);
        openArchiveAttributesIndex = new OpenArchiveAttributesIndex(client);
        netcdfStorageForecastAggregatedDataIndex = new NetcdfStorageForecastAggregatedDataIndex(client);
        logMetaDataFileIndex = new LogMetaDataFileIndex(client, dataFolder);
        externalForecastIndex = new ExternalForecastIndex(client, dataFolder, archiveServerConfig.getCacheFolder(), archiveServerConfig.isIndexForecastTimeSeries());
        metaDataFileIndex = new MetaDataFileIndex(client);

        locationIndex = new LocationIndex(client);
        locationAliasesIndex = new LocationAliasesIndex(client);
        parameterIndex = new ParameterIndex(client);
        qualifierIndex = new QualifierIndex(client);
        moduleInstancesIndex = new ModuleInstancesIndex(client);

        netcdfStorageExternalForecastIndex = new NetcdfStorageExternalForecastIndex(client);
        netcdfStorageObservedIndex = new NetcdfStorageObservedIndex(client);
        netcdfStorageSimulatedForecastingIndex = new NetcdfStorageSimulatedForecastingIndex(client);
        netcdfStorageAttributesIndex = new NetcdfStorageAttributesIndex(client);

        // The order of these adds is the order the indexes appear in getMetaDataIndeces, getCount
        // and the mapping provider list.
        openArchiveMetaDataIndeces.add(observedDataIndex);
        openArchiveMetaDataIndeces.add(snapShotIndex);
        openArchiveMetaDataIndeces.add(simulatedDataIndex);
        openArchiveMetaDataIndeces.add(messagesIndex);
        openArchiveMetaDataIndeces.add(ratingCurveIndex);
        openArchiveMetaDataIndeces.add(configIndex);
        openArchiveMetaDataIndeces.add(productsIndex);
        openArchiveMetaDataIndeces.add(logMetaDataFileIndex);
        openArchiveMetaDataIndeces.add(externalForecastIndex);

        netcdfStorageIndeces.add(netcdfStorageObservedIndex);
        netcdfStorageIndeces.add(netcdfStorageExternalForecastIndex);

        regionConfigIndices.add(locationIndex);
        regionConfigIndices.add(parameterIndex);
        regionConfigIndices.add(qualifierIndex);
        regionConfigIndices.add(moduleInstancesIndex);
        regionConfigIndices.add(netcdfStorageAttributesIndex);
        regionConfigIndices.add(locationAliasesIndex);


        // Mappings are created only after all lists are filled, because getMappingProviders reads
        // them. An IOException is rethrown unchecked, so a mapping failure makes init itself throw
        // a RuntimeException.
        try {
            this.client.createMappings(getMappingProviders());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Runs the client's statistics over the open archive and storage indexes, passing the consumer
     * through to the client unchanged. An IOException is rethrown unchecked.
     */
    public DataSetsSystemMetrics calculateStatistics(IntConsumer consumer) {
        try {
            return this.client.calculateStatistics(getMetaDataIndeces(), consumer);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Returns -1 when there is no client or when the process id lookup for the catalogue URL
     * returns -1. Otherwise it returns the client's count over the open archive and storage
     * indexes, the same set that getMetaDataIndeces returns.
     */
    public int getCount()  {

        if (client == null) return -1;
        final int pid = ArchiveServerUtil.getProcessId(archiveServerConfig.getElasticSearchCatalogueURL());
        if (pid == -1) return -1;  //service not running
        // A fresh mutable copy, so adding the storage indexes leaves the field lists untouched.
        final ArrayList<MappingProvider> list = new ArrayList<>(openArchiveMetaDataIndeces);
        list.addAll(netcdfStorageIndeces);
        return client.getCount(list);
    }

    /**
     * Flushes each region configuration index in the order init added them. If init returned early
     * the list is empty and nothing happens.
     */
    public void flushRegionConfigPopulators() {
        regionConfigIndices.forEach(RegionConfigIndex::flush);
    }

    /**
     * Returns a new copy wrapped read-only. Callers cannot change it, and later changes to the
     * internal lists do not show up in it.
     */
    public List<MappingProvider> getMetaDataIndeces() {
        ArrayList<MappingProvider> list = new ArrayList<>(openArchiveMetaDataIndeces);
        list.addAll(netcdfStorageIndeces);
        return Collections.unmodifiableList(list);

    }

    public NetcdfStorageAttributesIndex getAttributesIndex() {
        return netcdfStorageAttributesIndex;
    }

    public MetaDataFileIndex getMetaDataFileIndex() {
        return metaDataFileIndex;
    }


    /**
     * Checks the metadata type with an instanceof chain, and the first match wins. Observed
     * metadata of type OBSERVED goes to the observed index. EXTERNALFORECAST logs an error and
     * returns null. Observed metadata of any other series type falls through to the later checks.
     * Null or unmatched metadata returns null, and so does any call made before init.
     */
    public MetaDataIndex getMetaDataIndex(final MetaData metaData) {

        if (metaData instanceof ObservedMetaData) {
            final ObservedMetaData netcdfMetaData = (ObservedMetaData) metaData;
            if (netcdfMetaData.getTimeSeriesType() == ArchiveTimeSeriesType.OBSERVED) {
                return observedDataIndex;
            } else if (netcdfMetaData.getTimeSeriesType() == ArchiveTimeSeriesType.EXTERNALFORECAST) {
                log.error("Obsolete metadata file detected please run the metadata upgrade task");
                return null;
            }
        }
        if (metaData instanceof SnapShotMetaData) return snapShotIndex;
        if (metaData instanceof SimulationMetaData) return simulatedDataIndex;
        if (metaData instanceof MessagesMetaData) return messagesIndex;
        if (metaData instanceof RatingCurvesMetaData) return ratingCurveIndex;
        if (metaData instanceof ConfigMetaData) return configIndex;
        if (metaData instanceof ProductsMetaData) return productsIndex;
        if (metaData instanceof ExternalForecastMetaData) return externalForecastIndex;
        if (metaData instanceof LogFileMetaData) return logMetaDataFileIndex;


        return null;
    }


    /**
     * Builds a new list on each call, in this order: open archive, region config, harvester,
     * metadata file, storage, aggregated, attributes and simulated forecasting. Because init and
     * rebuildIndeces both use it, creation and rebuild always cover the same set.
     */
    private ArrayList<MappingProvider> getMappingProviders() {
        final ArrayList<MappingProvider> mappingProviders = new ArrayList<>();
        mappingProviders.addAll(openArchiveMetaDataIndeces);
        mappingProviders.addAll(regionConfigIndices);
        mappingProviders.addAll(harvesterIndices);
        mappingProviders.add(metaDataFileIndex);
        mappingProviders.addAll(netcdfStorageIndeces);
        mappingProviders.add(netcdfStorageForecastAggregatedDataIndex);
        mappingProviders.add(openArchiveAttributesIndex);
        mappingProviders.add(netcdfStorageSimulatedForecastingIndex);
        return mappingProviders;
    }

    /**
     * Passes the same provider list that init used for mapping creation, but unlike init it lets
     * the IOException reach the caller.
     */
    public void rebuildIndeces() throws IOException {
        client.rebuildIndeces(getMappingProviders());
    }

    public NetcdfStorageForecastAggregatedDataIndex  getNetcdfStorageForecastAggregatedDataIndex() {
        return netcdfStorageForecastAggregatedDataIndex;
    }

    /**
     * Returns the external forecast storage index, not the simulated forecasting one.
     */
    public NetcdfStorageExternalForecastIndex getNetcdfStorageForecastIndex() {
        return netcdfStorageExternalForecastIndex;
    }

    public NetcdfStorageObservedIndex getNetcdfStorageObservedIndex() {
        return netcdfStorageObservedIndex;
    }

    public NetcdfStorageSimulatedForecastingIndex getNetcdfStorageSimulatedForecastingIndex() {
        return netcdfStorageSimulatedForecastingIndex;
    }

    public ParameterIndex getParameterIndex() {
        return parameterIndex;
    }

    public ModuleInstancesIndex getModuleInstancesIndex() {
        return moduleInstancesIndex;
    }

    public LocationIndex getLocationIndex() {
        return locationIndex;
    }

    public LocationAliasesIndex getLocationAliasesIndex() {
        return locationAliasesIndex;
    }

    public OpenArchiveAttributesIndex getOpenArchiveAttributesIndex() {
        return openArchiveAttributesIndex;
    }
}
