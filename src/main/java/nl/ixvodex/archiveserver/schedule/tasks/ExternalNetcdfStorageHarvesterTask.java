/*
 * Harvests NetCDF files from the configured external storages into the catalogue indices through
 * two in-memory queues. runTask starts five pool threads: four drain the found-file queue and
 * queue a harvest result for each file whose stored records are out of date, and one drains those
 * results into the storage, location, parameter, alias and module instance indices. The
 * file-system and THREDDS crawlers fill the file queue through a consumer that blocks while either
 * queue is too long. Two flags stop the workers once their queue is empty, and they are cleared in
 * turn so the file workers finish before the index writer. After that the simulated forecasting
 * storages are harvested, obsolete documents are deleted and all indices are flushed.
 */
package nl.ixvodex.archiveserver.schedule.tasks;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;

import nl.ixvodex.archive.util.metadata.NetcdfStorageMetaDataRecord;
import nl.ixvodex.archive.util.metadata.regionconfig.LocationAliasRecord;
import nl.ixvodex.archive.util.metadata.regionconfig.LocationRecord;
import nl.ixvodex.archive.util.metadata.regionconfig.ParameterRecord;
import nl.ixvodex.archiveserver.catalogue.indeces.LocationAliasesIndex;
import nl.ixvodex.archiveserver.catalogue.indeces.LocationIndex;
import nl.ixvodex.archiveserver.catalogue.indeces.ModuleInstancesIndex;
import nl.ixvodex.archiveserver.catalogue.indeces.ParameterIndex;
import nl.ixvodex.archiveserver.catalogue.indeces.externalstorage.ExternalNetcfStorageUtil;
import nl.ixvodex.archiveserver.catalogue.indeces.externalstorage.NetcdfStorageExternalForecastIndex;
import nl.ixvodex.archiveserver.catalogue.indeces.externalstorage.NetcdfStorageIndex;
import nl.ixvodex.archiveserver.catalogue.indeces.externalstorage.NetcdfStorageNetcdfHarvestResult;
import nl.ixvodex.archiveserver.catalogue.indeces.externalstorage.NetcdfStorageObservedIndex;
import nl.ixvodex.archiveserver.catalogue.indeces.externalstorage.NetcdfStorageSimulatedForecastingIndex;
import nl.ixvodex.archiveserver.catalogue.server.EmbeddedClient;
import nl.ixvodex.archiveserver.config.ExternalNetcdfStorage;
import nl.ixvodex.archiveserver.config.ExternalNetcdfStorages;
import nl.ixvodex.archiveserver.schedule.tasks.harvester.FileSystemCrawler;
import nl.ixvodex.archiveserver.schedule.tasks.harvester.ThreddsCatalogueCrawler;
import nl.ixvodex.fews.castor.archive.types.NetcdfStorageTimeSeriesType;
import nl.ixvodex.util.Box;
import nl.ixvodex.util.ThreadUtils;
import nl.ixvodex.util.TripleBox;
import nl.ixvodex.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ExternalNetcdfStorageHarvesterTask implements ArchiveTask {
    public static final String TASK_ID = "external netcdf storage harvester task";
    private static final Logger log = LogManager.getLogger();
    private final NetcdfStorageExternalForecastIndex netcdfStorageExternalForecastIndex;
    private final NetcdfStorageObservedIndex netcdfStorageObservedIndex;
    private final NetcdfStorageSimulatedForecastingIndex netcdfStorageSimulatedForecastingIndex;
    private ExternalNetcdfStorages externalStorages;
    /**
     * Status text returned by getCurrentStatus; it is written by the error consumer, logProgress,
     * the catch block of runTask and endTask.
     */
    private String message = null;
    /**
     * Changed only inside the synchronized logProgress, and reset at the start of each run.
     */
    private int scannedFiles = 0;
    private final EmbeddedClient embeddedClient;
    /**
     * Sum of the record counts of all harvest results written by updateElastic during the current
     * run.
     */
    private volatile AtomicInteger totalInsertedOrUpdated = new AtomicInteger();
    private volatile int totalDeleted = 0;
    private final LocationIndex locationIndex;
    private final ParameterIndex parameterIndex;
    private final LocationAliasesIndex locationAliasesIndex;
    private final ModuleInstancesIndex moduleInstancesIndex;
    /**
     * Reset at the start of each run; runTask returns true only if this is still zero at the end.
     */
    private final AtomicInteger errorsDetectedDuringRun = new AtomicInteger();
    private final BiConsumer<Boolean, String> errorMessageConsumer;
    /**
     * Pairs of storage and relative file path, filled by the crawlers and drained by the four file
     * workers.
     */
    private final Queue<Box<ExternalNetcdfStorage, String>> netcdfFilesQueue = new ConcurrentLinkedQueue<>();
    /**
     * Harvest results with their target index and storage, filled by the file workers and drained
     * by the single writer thread.
     */
    private final Queue<TripleBox<NetcdfStorageNetcdfHarvestResult, NetcdfStorageIndex, ExternalNetcdfStorage>> elasticQueue = new ConcurrentLinkedQueue<>();
    /**
     * While true, the file workers keep polling even when the queue is empty; once false they exit
     * as soon as the queue is drained.
     */
    private final AtomicBoolean keepNetcdfProcessThreadsAlive = new AtomicBoolean(false);
    private final AtomicBoolean keepInsertElasticThreadAlive = new AtomicBoolean(false);
    private ThreadPoolExecutor threadPoolExecutor;

    /**
     * Index writer loop, run on exactly one pool thread, so results are written one at a time. It
     * exits only when the flag is cleared and the queue is empty, so results queued before the
     * flag is cleared are still written.
     */
    private void updateElastic() {
        while (true) {
            try {
                ThreadUtils.checkInterrupted();
                if (!keepInsertElasticThreadAlive.get() && elasticQueue.isEmpty()) {
                    break;
                }
                if (elasticQueue.isEmpty()) {
                    // Polls every 100 ms instead of blocking on the queue.
                    Thread.sleep(100);
                } else {
                    // This is the only thread that removes items, so after the non-empty check the
                    // poll returns an item.
                    TripleBox<NetcdfStorageNetcdfHarvestResult, NetcdfStorageIndex, ExternalNetcdfStorage> elasticItem = elasticQueue.poll();
                    NetcdfStorageNetcdfHarvestResult harvestResult = elasticItem.getValue0();
                    NetcdfStorageIndex netcdfStorageIndex = elasticItem.getValue1();
                    int delta = harvestResult.getNetcdfStorageForecastMetaDataRecords().size();
                    totalInsertedOrUpdated.set(totalInsertedOrUpdated.get() + delta);
                    // The records of each harvest result go to the index picked by getIndex for
                    // its storage.
                    netcdfStorageIndex.insertRecords(harvestResult.getNetcdfStorageForecastMetaDataRecords());
                    List<LocationRecord> locationRecords = harvestResult.getLocationRecords();
                    locationIndex.addLocations(locationRecords);
                    List<ParameterRecord> parameterRecords = harvestResult.getParameterRecords();
                    parameterIndex.addParameters(parameterRecords);
                    Set<LocationAliasRecord> locationAliases = harvestResult.getAliases();
                    locationAliases.forEach(alias -> locationAliasesIndex.insert(alias.getLocationId(), alias.getAlias(), alias.getLocationGroupIdentifier()));
                    // Registers the module instance id of every inserted record.
                    harvestResult.getNetcdfStorageForecastMetaDataRecords().forEach(record -> moduleInstancesIndex.addModuleInstance(record.getModuleInstanceId()));
                }
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                // A failure on one result is logged and counted through errorMessageConsumer, and
                // the loop goes on with the next result.
                log.error(e);
                errorMessageConsumer.accept(true, "An error occurred when trying to update the catalogue");
            }
        }
    }

    /**
     * File worker loop, run by four pool threads. Each polls one file, processes it and sleeps 100
     * ms when nothing is queued; it exits once the flag is cleared and the queue is empty.
     */
    private void processNetcdfFile() {
        while (true) {
            try {
                ThreadUtils.checkInterrupted();
                if (!keepNetcdfProcessThreadsAlive.get() && netcdfFilesQueue.isEmpty()) {
                    break;
                }
                Box<ExternalNetcdfStorage, String> foundFile = netcdfFilesQueue.poll();
                // Other workers may empty the queue between the check above and this poll, so a
                // null result is possible here.
                if (foundFile == null) {
                    Thread.sleep(100);
                } else {
                    // A failure on one file is reported and counted, and the worker keeps going
                    // with the next file.
                    try {
                        processSingleFile(foundFile.getObject0(), foundFile.getObject1());
                    } catch (Exception e) {
                        log.error(e);
                        String message = String.format("An error was thrown when trying to harvest file %s in storage %s", foundFile.getObject1(), foundFile.getObject0().getId());
                        errorMessageConsumer.accept(true, message);
                    }
                }
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Clearing both flags lets the worker loops exit once their queues are empty; the pool itself
     * is not shut down here.
     */
    @Override
    public void dispose() {
        keepInsertElasticThreadAlive.set(false);
        keepNetcdfProcessThreadsAlive.set(false);
    }

    /**
     * OBSERVED storages use the observed index; every other type uses the external forecast index.
     */
    private NetcdfStorageIndex getIndex(ExternalNetcdfStorage externalNetcdfStorage) {
        if (externalNetcdfStorage.getArchiveTimeSeriesType() == NetcdfStorageTimeSeriesType.OBSERVED)
            return netcdfStorageObservedIndex;
        else
            return netcdfStorageExternalForecastIndex;
    }

    /**
     * Looks up the stored records of this file in its storage. If dataSetIsHarvested reports them
     * current, nothing happens; otherwise the old records are deleted at once and a fresh harvest
     * result is queued for the writer thread.
     */
    private void processSingleFile(ExternalNetcdfStorage externalNetcdfStorage, String relativeFile) throws Exception {
        NetcdfStorageIndex netcdfStorageIndex = getIndex(externalNetcdfStorage);
        logProgress(relativeFile);
        List<NetcdfStorageMetaDataRecord> externalNetcdfStorageMetaDataRecords = netcdfStorageIndex.getExternalNetcdfStorageMetaDataRecord(relativeFile, externalNetcdfStorage.getId());
        if (!ExternalNetcfStorageUtil.dataSetIsHarvested(relativeFile, externalNetcdfStorageMetaDataRecords, externalNetcdfStorage)) {
            Set<Box<String, String>> obsoleteRecords = new HashSet<>();
            // Gathers the storage id and relative path of each existing record, as deletion works
            // by that pair.
            for (NetcdfStorageMetaDataRecord netcdfMetadataRecord : externalNetcdfStorageMetaDataRecords) {
                obsoleteRecords.add(new Box<>(netcdfMetadataRecord.getExternalStorageId(), netcdfMetadataRecord.getRelativePathNetcdfFile()));
            }
            for (Box<String, String> obsoleteRecord : obsoleteRecords) {
                netcdfStorageIndex.deleteRecords(obsoleteRecord.getObject0(), obsoleteRecord.getObject1());
            }
            // errorMessageConsumer is passed along, so problems found while reading the file can
            // be reported and counted.
            NetcdfStorageNetcdfHarvestResult netcdfStorageNetcdfHarvestResult = ExternalNetcfStorageUtil.createExternalNetcdfStorageRecords(relativeFile, externalNetcdfStorage, errorMessageConsumer);
            elasticQueue.add(new TripleBox<>(netcdfStorageNetcdfHarvestResult, netcdfStorageIndex, externalNetcdfStorage));
        }
    }

    /**
     * Synchronized because all four file workers call it. Example: on the 10th file only the
     * status text is updated; on the 100th it is updated and also logged, so the logged line names
     * that 100th file.
     */
    private synchronized void logProgress(String file) {
        scannedFiles++;
        if (scannedFiles % 10 == 0) {
            message = "Total of scanned files:" + scannedFiles + " processing file:" + file;
        }
        if (scannedFiles % 100 == 0) {
            log.info(message);
        }
    }

    /**
     * Replaces the storage configuration that runTask reads from externalStorages.
     */
    public void updateNetcdfStorage(ExternalNetcdfStorages externalNetcdfStorages) {
        this.externalStorages = externalNetcdfStorages;
    }

    public ExternalNetcdfStorageHarvesterTask(NetcdfStorageExternalForecastIndex netcdfStorageExternalForecastIndex,
                                              NetcdfStorageObservedIndex netcdfStorageObservedIndex,
                                              NetcdfStorageSimulatedForecastingIndex netcdfStorageSimulatedForecastingIndex,
                                              ExternalNetcdfStorages externalStorages,
                                              EmbeddedClient embeddedClient,
                                              LocationIndex locationIndex,
                                              LocationAliasesIndex locationAliasesIndex,
                                              ParameterIndex parameterIndex,
                                              ModuleInstancesIndex moduleInstancesIndex) {
        this.netcdfStorageExternalForecastIndex = netcdfStorageExternalForecastIndex;
        this.netcdfStorageObservedIndex = netcdfStorageObservedIndex;
        this.netcdfStorageSimulatedForecastingIndex = netcdfStorageSimulatedForecastingIndex;
        this.externalStorages = externalStorages;
        this.embeddedClient = embeddedClient;
        this.locationIndex = locationIndex;
        this.locationAliasesIndex = locationAliasesIndex;
        this.parameterIndex = parameterIndex;
        this.moduleInstancesIndex = moduleInstancesIndex;
        // Every call sets the status text. With true it also counts an error and logs it; with
        // false it only updates the status, as in the simulated-harvest start message.
        errorMessageConsumer = (error, message) -> {
            this.message = message;
            if (error) {
                errorsDetectedDuringRun.incrementAndGet();
            }
            if (error) {
                log.error(message);
            }
        };
    }

    @Override
    public String getId() {
        return TASK_ID;
    }

    @Override
    public boolean runTask() throws Exception {
        // Cleared first, so that the finally block skips shutdown if creating the pool fails.
        threadPoolExecutor = null;
        try {
            keepInsertElasticThreadAlive.set(true);
            keepNetcdfProcessThreadsAlive.set(true);
            // Five threads: four file workers and one index writer, all submitted below.
            threadPoolExecutor = (ThreadPoolExecutor) Executors.newFixedThreadPool(5);
            for (int i = 0; i < 4; i++) {
                threadPoolExecutor.submit(this::processNetcdfFile);
            }
            threadPoolExecutor.submit(this::updateElastic);
            // Blocks the crawler while the work queues are full
            Consumer<Box<ExternalNetcdfStorage, String>, Exception> dataSetFoundConsumer = (relativePathAndNetcdfStorage) -> {
                // Backpressure: the crawler waits while more than 1500 files or more than 500
                // harvest results are pending.
                while (netcdfFilesQueue.size() > 1500 || elasticQueue.size() > 500) {
                    Thread.sleep(100);
                    log.info("waiting for queue..queue size " + netcdfFilesQueue.size() + " harvest queue " + elasticQueue.size());
                }
                netcdfFilesQueue.add(relativePathAndNetcdfStorage);
            };
            // The counters are reset after the workers have started, but before any file has been
            // queued.
            totalInsertedOrUpdated.set(0);
            scannedFiles = 0;
            errorsDetectedDuringRun.set(0);
            Map<File, List<ExternalNetcdfStorage>> fileBasedExternalNetcdfStorages = externalStorages.getFileBasedExternalNetcdfStorages();
            FileSystemCrawler fileSystemCrawler = new FileSystemCrawler(dataSetFoundConsumer, errorMessageConsumer);
            // Each list of storages in the map is crawled in one call; the map key is not used
            // here.
            for (Map.Entry<File, List<ExternalNetcdfStorage>> entry : fileBasedExternalNetcdfStorages.entrySet()) {
                List<ExternalNetcdfStorage> externalNetcdfStorages = entry.getValue();
                fileSystemCrawler.harvestExternalNetcdfStorage(externalNetcdfStorages);
            }
            ThreddsCatalogueCrawler threddsCatalogueCrawler = new ThreddsCatalogueCrawler(dataSetFoundConsumer, errorMessageConsumer);
            threddsCatalogueCrawler.harvestExternalNetcdfStorage(externalStorages.getThreddsExternalNetcdfStorages());
            // Both crawlers have returned, so no more files will be queued; the file workers exit
            // once the queue is drained.
            keepNetcdfProcessThreadsAlive.set(false);
            // Waits until only one thread is still active. The file workers may still be queueing
            // results while they run, so the writer must keep going meanwhile.
            while (threadPoolExecutor.getActiveCount() > 1) {
                Thread.sleep(100);
                log.info("waiting for background processes to finalize their work..");
            }
            // Cleared only after the file workers have stopped, so the writer's stop condition
            // cannot be met while results are still coming in.
            keepInsertElasticThreadAlive.set(false);
            while (threadPoolExecutor.getActiveCount() != 0) {
                Thread.sleep(100);
                log.info("waiting for background processes to finalize their work..");
            }
            // Passed with false, so this only updates the status and is not counted as an error.
            errorMessageConsumer.accept(false, "Start harvesting simulated data folder");
            ExternalNetcdfStorageSimulatedForecastingHarvesterTask externalNetcdfStorageSimulatedForecastingHarvesterTask = new ExternalNetcdfStorageSimulatedForecastingHarvesterTask(netcdfStorageSimulatedForecastingIndex);
            for (int i = 0; i < externalStorages.simulatedForecastingCount(); i++) {
                externalNetcdfStorageSimulatedForecastingHarvesterTask.harvest(externalStorages.getSimulatedNetcdfStorage(i));
            }
            // The count of deleted documents is kept for the report built in endTask.
            totalDeleted = embeddedClient.deleteObsoleteExternalNetcdfDocuments(externalStorages);
            // Flushed only after the writer thread has finished, so all added entries are
            // included.
            locationIndex.flush();
            parameterIndex.flush();
            moduleInstancesIndex.flush();
            locationAliasesIndex.flush();
            embeddedClient.flushRequests();
            embeddedClient.refresh();
        } catch (InterruptedException ex) {
            // An interrupt ends the run; the finally block still runs, and the result depends on
            // the errors counted so far.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            // Any other failure counts as an error, so the run returns false.
            errorsDetectedDuringRun.incrementAndGet();
            message = "An error was thrown when trying to harvest the external netcdf storage";
            log.error(message);
            log.error(e);
        } finally {
            // Whatever the outcome, the worker loops are told to stop and the pool is shut down,
            // which accepts no new tasks.
            keepNetcdfProcessThreadsAlive.set(false);
            keepInsertElasticThreadAlive.set(false);
            if (threadPoolExecutor != null) {
                threadPoolExecutor.shutdown();
            }
        }
        return errorsDetectedDuringRun.get() == 0;
    }

    @Override
    public String getCurrentStatus() {
        return message;
    }

    @Override
    public void endTask(String message) {
        // Appends the error, deleted and inserted-or-updated counts of the last run to the given
        // message.
        this.message = message + " Total of errors:" + errorsDetectedDuringRun + ". Total of deleted files " + totalDeleted + ", total of updated or inserted files:" + totalInsertedOrUpdated;
    }

    @Override
    public String getTaskGroupId() {
        return "harvesterGroup";
    }
}
