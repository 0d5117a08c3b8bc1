/*
 * Amalgamates the archived observed data of every area that has any, then runs an
 * ElasticSearchHarvesterTask once. Each area's observed data period is widened by six weeks on
 * both sides and cut into month periods. When the optional ArchiveAmalgamate.xml gives that area a
 * length in days, those month periods are cut again into blocks of that many days. The periods go
 * to ArchiveAmalgamate together with a lookup function that searches observed metadata by area and
 * period. While the harvester runs, status requests are passed to it; otherwise the amalgamator's
 * status is reported.
 */
package nl.ixvodex.archiveserver.schedule.tasks;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.ixvodex.archive.client.ElasticRequestParameters;
import nl.ixvodex.archive.util.ArchiveCastorUtils;
import nl.ixvodex.archive.util.metadata.observed.ObservedMetaDataRecord;
import nl.ixvodex.archiveserver.catalogue.indeces.CatalogueIndeces;
import nl.ixvodex.archiveserver.catalogue.server.CatalogueQuery;
import nl.ixvodex.archiveserver.catalogue.server.EmbeddedClient;
import nl.ixvodex.archiveserver.config.ArchiveServerConfig;
import nl.ixvodex.fews.castor.archive.AmalgamateAreaComplexType;
import nl.ixvodex.fews.castor.archive.ArchiveAmalgamateComplexType;
import nl.ixvodex.fews.system.archiveamalgamate.ArchiveAmalgamate;
import nl.ixvodex.fews.system.archiveexportmodule.exporters.ArchiveExportUtils;
import nl.ixvodex.fews.system.data.DataStoreException;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.function.BiFunction;
import nl.ixvodex.util.timeseries.SimpleEquidistantTimeStep;

public class AmalgamateTask implements ArchiveTask {

    public static final String TASK_ID = "amalgamate";
    private final CatalogueIndeces catalogueIndeces;
    private final EmbeddedClient embeddedClient;
    private final ArchiveServerConfig archiveServerConfig;
    private ArchiveAmalgamate archiveAmalgamate = new ArchiveAmalgamate();
    /**
     * Set only while the harvester runs inside runTask and cleared in a finally block, so
     * getCurrentStatus can tell which of the two stages is active.
     */
    private ElasticSearchHarvesterTask task = null;

    @Override
    public void dispose() {
        // runTask and getCurrentStatus both dereference the amalgamator, so neither may be called
        // after dispose.
        archiveAmalgamate = null;
    }

    AmalgamateTask(CatalogueIndeces catalogueIndeces, EmbeddedClient embeddedClient, ArchiveServerConfig archiveServerConfig) {
        this.catalogueIndeces = catalogueIndeces;
        this.embeddedClient = embeddedClient;
        this.archiveServerConfig = archiveServerConfig;
    }

    @Override
    public String getId() {
        return TASK_ID;
    }

    /**
     * The reader is closed by try-with-resources even when unmarshalling throws; the file path is
     * passed to the unmarshaller along with the reader.
     */
    private static ArchiveAmalgamateComplexType getComplexType(File configFile) throws IOException {
        try (BufferedReader reader = new BufferedReader(new FileReader(configFile))) {
            return (ArchiveAmalgamateComplexType) ArchiveCastorUtils.unmarshal(reader, configFile.getPath(), ArchiveAmalgamateComplexType.class);
        }
    }

    @Override
    public boolean runTask() throws IOException {
        final File dataFolder = archiveServerConfig.getArchiveDataFolder();
        // Lookup handed to the amalgamator: for a given period and area it filters on areaId and
        // on the period against the startTime and endTime fields. It then fetches
        // ObservedMetaDataRecords with parameters built from "observedmetadata", "search" and
        // 1000.
        BiFunction<Period, String, List<ObservedMetaDataRecord>, Exception> getObservedDataFunction = ((period, areaId) -> {
            CatalogueQuery catalogueQuery = new CatalogueQuery();
            catalogueQuery.addTermFilter("areaId", areaId);
            catalogueQuery.addPeriodFilter(period, "startTime", "endTime");
            final ElasticRequestParameters.ElasticRequestParametersBuilder elasticRequestParametersBuilder = new ElasticRequestParameters.ElasticRequestParametersBuilder("observedmetadata", "search", 1000);
            return embeddedClient.getRecords(catalogueQuery, elasticRequestParametersBuilder.build(), ObservedMetaDataRecord.class);
        });
        final File configFolder = archiveServerConfig.getConfigFolder();
        File amalgamateConfigFile = new File(configFolder, "ArchiveAmalgamate.xml");
        // Without the config file, merging is off and every area keeps plain month periods.
        boolean allowMerge = false;
        Map<String, Integer> overrulingAmalgamatePeriodsMap = new HashMap<>();
        if (amalgamateConfigFile.exists()) {
            final ArchiveAmalgamateComplexType archiveAmalgamateComplexType = getComplexType(amalgamateConfigFile);
            allowMerge = archiveAmalgamateComplexType.getAllowMerge();
            overrulingAmalgamatePeriodsMap = getOverrulingAmalgamatePeriods(archiveAmalgamateComplexType);
        }
        Map<String, Period> dataPeriodPerArea = embeddedClient.getObservedDataPeriodsPerArea();
        for (final Map.Entry<String, Period> entry : dataPeriodPerArea.entrySet()) {
            final Period period = entry.getValue();
            final String areaId = entry.getKey();
            // For example, data from 10 March to 20 April becomes roughly 27 January to 1 June, so
            // the month periods span January to June.
            final Period extendedPeriod = new Period(period.getStartTime() - SimpleEquidistantTimeStep.WEEK.getStepMillis() * 6, period.getEndTime() + SimpleEquidistantTimeStep.WEEK.getStepMillis() * 6);
            // create period for each month
            Period[] periods = ArchiveExportUtils.createMonthPeriods(extendedPeriod);
            if(!overrulingAmalgamatePeriodsMap.isEmpty()) {
                periods = createPeriodsFromConfigFile(overrulingAmalgamatePeriodsMap, areaId, periods);
            }
            try {
                // A one-entry map makes each call amalgamate a single area. An IOException or
                // DataStoreException is rethrown unchecked, which stops the remaining areas and
                // skips the harvester.
                Map<String, Period[]> areaPeriodMap = new HashMap<>();
                areaPeriodMap.putIfAbsent(areaId, periods);
                archiveAmalgamate.amalgamate(getObservedDataFunction, dataFolder.getAbsolutePath(), allowMerge, areaPeriodMap,null);
            } catch (IOException | DataStoreException e) {
                throw new RuntimeException(e);
            }
        }
        try {
            task = new ElasticSearchHarvesterTask(catalogueIndeces, archiveServerConfig, embeddedClient);
            task.runTask();
        } finally {
            task = null;
        }
        return true;
    }

    /**
     * Each month period is split into consecutive blocks of lengthInDays days. Each block ends 1
     * ms before the day boundary, and the next block starts at that end. With 10 days and a 31-day
     * month starting at S, the blocks are S to S+10d-1ms, then S+10d-1ms to S+20d-2ms, and so on.
     * The last block ends exactly at the month's end. Areas not in the map keep their periods
     * unchanged.
     */
    private static Period[] createPeriodsFromConfigFile(Map<String, Integer> overrulingAmalgamatePeriodsMap, String areaId, Period[] periods) {
        if(overrulingAmalgamatePeriodsMap.containsKey(areaId)) {
            final int lengthInDays = overrulingAmalgamatePeriodsMap.get(areaId);
            final List<Period> newPeriods = new ArrayList<>();
            for(Period period: periods) {
                long start = period.getStartTime();
                long end = start;
                // The loop stops once a block reaches the month's end time.
                while(end < period.getEndTime()) {
                    final long newEndTime = start + lengthInDays * SimpleEquidistantTimeStep.DAY.getStepMillis();
                    end = newEndTime < period.getEndTime() ? newEndTime - 1: period.getEndTime();
                    newPeriods.add(new Period(start,end));
                    start = end;
                }
            }
            periods = newPeriods.toArray(new Period[newPeriods.size()]);
        }
        return periods;
    }

    private static Map<String, Integer> getOverrulingAmalgamatePeriods(ArchiveAmalgamateComplexType archiveAmalgamateComplexType) {
        final Map<String, Integer> archivePeriodsPerArea = new HashMap<>();
        for (int i = 0; i < archiveAmalgamateComplexType.getAreaCount(); i++) {
            final AmalgamateAreaComplexType amalgamateAreaComplexType = archiveAmalgamateComplexType.getArea(i);
            // putIfAbsent keeps the first length configured for an area id and ignores any later
            // duplicates.
            archivePeriodsPerArea.putIfAbsent(amalgamateAreaComplexType.getAreaId(),amalgamateAreaComplexType.getLengthAmalgamatePeriod());
        }
        return archivePeriodsPerArea;
    }

    @Override
    public String getCurrentStatus() {
        if (task != null) {
            return task.getCurrentStatus();
        }
        return archiveAmalgamate.getStatus();
    }

    @Override
    public void endTask(String message) {
    }

    @Override
    public String getTaskGroupId() {
        return "harvesterGroup";
    }
}
