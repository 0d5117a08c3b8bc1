/*
 * Walks the data folder of a simulated forecasting storage recursively and indexes its .nc files.
 * For each matching file that has no record yet in the simulated forecasting index, it opens the
 * file, collects the values of every task_run_id attribute, both global and per variable, and
 * inserts one record per distinct value. Each record holds the relative path, the storage id, the
 * file size and the harvest time. A file that already has records is skipped, so each file is
 * harvested once.
 */
package nl.ixvodex.archiveserver.schedule.tasks;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import nl.ixvodex.archive.util.ArchiveUtil;
import nl.ixvodex.archive.util.metadata.externalstorage.NetcdfStorageSimulatedForecastMetaDataRecord;
import nl.ixvodex.archiveserver.catalogue.indeces.externalstorage.NetcdfStorageSimulatedForecastingIndex;
import nl.ixvodex.archiveserver.config.SimulatedForecastingNetcdfStorage;
import nl.ixvodex.util.FileUtils;
import nl.ixvodex.util.TextUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ucar.nc2.Attribute;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;

public class ExternalNetcdfStorageSimulatedForecastingHarvesterTask {

    private final static Logger log = LogManager.getLogger();
    private final NetcdfStorageSimulatedForecastingIndex netcdfStorageSimulatedForecastingIndex;

    public ExternalNetcdfStorageSimulatedForecastingHarvesterTask(NetcdfStorageSimulatedForecastingIndex netcdfStorageSimulatedForecastingIndex) {
        this.netcdfStorageSimulatedForecastingIndex = netcdfStorageSimulatedForecastingIndex;
    }

    public void harvest(SimulatedForecastingNetcdfStorage simulatedForecastingNetcdfStorage) {
        harvestFolder(simulatedForecastingNetcdfStorage, simulatedForecastingNetcdfStorage.getDataFolder());
    }

    private void harvestFolder(SimulatedForecastingNetcdfStorage simulatedForecastingNetcdfStorage, File dataFolder) {
        // listFiles gives null when the path is not a readable directory; the folder is then
        // skipped without any error.
        File[] files = dataFolder.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isFile()) {
                // A file must pass the name filter, and must either sit directly in the data
                // folder or pass the folder filter relative to that data folder.
                if (simulatedForecastingNetcdfStorage.getExternalNetcdfStorageFileNameFilter().fileBelongsToStorage(file) && (simulatedForecastingNetcdfStorage.getDataFolder().equals(file.getParentFile()) || simulatedForecastingNetcdfStorage.getExternalNetcdfStorageDataFolderFilter().fileBelongsToStorage(file, simulatedForecastingNetcdfStorage.getDataFolder()))) {
                    harvestFile(file, simulatedForecastingNetcdfStorage);
                }
            }
            // A directory is descended into unless the folder filter excludes it, which also skips
            // everything below it.
            if (file.isDirectory() && !simulatedForecastingNetcdfStorage.getExternalNetcdfStorageDataFolderFilter().excludeFolderAndSubFolders(file, simulatedForecastingNetcdfStorage.getDataFolder())) {
                harvestFolder(simulatedForecastingNetcdfStorage, file);
            }
        }
    }

    /**
     * Returns a set, so an id repeated in several attributes yields one record. An empty set means
     * the file has no task_run_id attribute.
     */
    private static Set<String> getTaskRunIds(NetcdfFile netcdfFile) {
        Set<String> taskRunIds = new HashSet<>();
        for (int i = 0; i < netcdfFile.getGlobalAttributes().size(); i++) {
            Attribute attribute = netcdfFile.getGlobalAttributes().get(i);
            addTaskRunId(taskRunIds, attribute);
        }
        for (int i = 0; i < netcdfFile.getVariables().size(); i++) {
            Variable variable = netcdfFile.getVariables().get(i);
            variable.getAttributes().forEach(
                   variableAttribute -> addTaskRunId(taskRunIds, variableAttribute)
            );
        }
        return taskRunIds;
    }

    private static void addTaskRunId(Set<String> taskRunIds, Attribute attribute) {
        // Attributes are matched by their DODS name, and the value is read as a string.
        String name = attribute.getDODSName();
        if (!TextUtils.equals(name, "task_run_id")) {
            return;
        }
        taskRunIds.add(attribute.getStringValue());
    }

    /**
     * Only files with extension "nc" are handled.
     */
    private void harvestFile(File file, SimulatedForecastingNetcdfStorage simulatedForecastingNetcdfStorage) {
        String ext = FileUtils.getFileExt(file);
        if (!TextUtils.equals(ext, "nc")) {
            return;
        }
        try {
            File relativeFile = ArchiveUtil.getRelativeFile(file, simulatedForecastingNetcdfStorage.getDataFolder());
            // Records are looked up by relative path and storage id; any existing record means the
            // file is not opened again.
            List<NetcdfStorageSimulatedForecastMetaDataRecord> netcdfStorageMetaDataRecords = netcdfStorageSimulatedForecastingIndex.getExternalNetcdfStorageMetaDataRecord(relativeFile.toString(), simulatedForecastingNetcdfStorage.getId());
            if (netcdfStorageMetaDataRecords != null && !netcdfStorageMetaDataRecords.isEmpty()) {
                return;
            }
            // try-with-resources closes the NetCDF file even when reading fails.
            try (NetcdfFile netcdfFile = NetcdfFile.open(file.getAbsolutePath())) {
                Set<String> taskRunIds = getTaskRunIds(netcdfFile);
                // A file without any task_run_id gets no record, so it is opened again on each
                // later harvest.
                if (taskRunIds.isEmpty()) {
                    return;
                }
                ArrayList<NetcdfStorageSimulatedForecastMetaDataRecord> newRecords = new ArrayList<>();
                taskRunIds.forEach(
                        taskRunId ->
                                newRecords.add(
                                        new NetcdfStorageSimulatedForecastMetaDataRecord(
                                                relativeFile.toString(),
                                                taskRunId,
                                                simulatedForecastingNetcdfStorage.getId(),
                                                file.length(),
                                                System.currentTimeMillis()
                                        )
                                )
                );
                // All records of one file are inserted in a single call.
                netcdfStorageSimulatedForecastingIndex.insertRecords(newRecords);
            }
        } catch (IOException e) {
            // A read or lookup failure is only logged; the file is skipped and the walk goes on.
            log.error(e);
        }
    }
}
