/*
 * Keeps a per-data-set cache of metadata read from NetCDF files: time series records, ensemble ids
 * and attributes, keyed by NetCDF file name. The constructor maps the data set folder to a cache
 * file path and loads any existing file through OpenArchiveCacheFileReader. tryToReadFromCacheFile
 * serves entries from that loaded map, addToCache collects new entries in memory, and
 * saveMetaDataToCacheFile writes those collected entries through OpenArchiveCacheFileWriter.
 * Loaded and newly added entries are kept apart, so a save writes only what was added since
 * construction.
 */
package nl.ixvodex.archiveserver.catalogue.indeces.cache;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nl.ixvodex.archive.util.ArchiveUtil;
import nl.ixvodex.archive.util.metadata.simulation.OpenArchiveAttribute;
import nl.ixvodex.archive.util.metadata.timeseries.TimeSeriesRecord;
import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.TripleBox;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OpenArchiveCacheFile {
  private static final Logger log = LogManager.getLogger();
  private final File dataFolder;
  private final File cacheFolder;
  private final File cacheFile;
  /**
   * Stays null when no cache file exists, when reading failed or when the file has another
   * version; every lookup then misses.
   */
  private Map<String, TripleBox<List<TimeSeriesRecord>, Set<String>, List<OpenArchiveAttribute>>>
      metaDataReadFromCacheFile = null;
  /**
   * The three unsaved maps share keys, because addToCache fills all of them for the same file
   * name.
   */
  private final Map<String, List<TimeSeriesRecord>> unsavedTimeSeries = new HashMap<>();
  private final Map<String, Set<String>> unsavedEnsembles = new HashMap<>();
  private final Map<String, List<OpenArchiveAttribute>> unsavedAttributes = new HashMap<>();

  public OpenArchiveCacheFile(final File cacheFolder, final File dataFolder, final File dataSetFolder) {
    Arguments.require
        .notNull(cacheFolder)
        .notNull(dataFolder)
        .notNull(dataSetFolder)
        .isTrue(dataSetFolder.exists())
        .isTrue(cacheFolder.exists())
        .isTrue(dataFolder.exists());
    this.dataFolder = dataFolder;
    this.cacheFolder = cacheFolder;
    this.cacheFile = getCacheFileFromMetaDataFile(dataSetFolder);
    tryToLoadDataFromCacheFile();
  }

  private void tryToLoadDataFromCacheFile() {
    if (!cacheFile.exists()) {
      return;
    }
    try {
      metaDataReadFromCacheFile = OpenArchiveCacheFileReader.readTimeSeriesRecordsFromCache(cacheFile);
    } catch (IOException e) {
      log.error("The following exception was thrown when trying to read from the archive cache", e);
    }
  }

  public void addToCache(
      File netcdfFile,
      List<TimeSeriesRecord> timeSeriesRecords,
      Set<String> ensembles,
      List<OpenArchiveAttribute> openArchiveAttributes) {
    unsavedTimeSeries.put(netcdfFile.getName(), timeSeriesRecords);
    unsavedEnsembles.put(netcdfFile.getName(), ensembles);
    unsavedAttributes.put(netcdfFile.getName(), openArchiveAttributes);
  }

  public void saveMetaDataToCacheFile() {
    // Skipping an empty save matters because the writer requires a non-empty map.
    if (unsavedTimeSeries.isEmpty()) {
      return;
    }
    try {
      OpenArchiveCacheFileWriter.writeDataSetToCacheFile(cacheFile, unsavedTimeSeries, unsavedEnsembles, unsavedAttributes);
    } catch (IOException e) {
      log.error("The following exception was thrown when trying to write the archive cache", e);
    }
  }

  public TripleBox<List<TimeSeriesRecord>, Set<String>, List<OpenArchiveAttribute>> tryToReadFromCacheFile(
      File netcdfFile, File metaDataFile) {
    if (metaDataReadFromCacheFile == null) {
      return null;
    }

    // A cache file older than either source invalidates the lookup, e.g. a cache modified at 1000
    // ms and a NetCDF file modified at 1500 ms returns null.
    final boolean isCacheFileOutdated =
        cacheFile.lastModified() < netcdfFile.lastModified()
            || cacheFile.lastModified() < metaDataFile.lastModified();
    if (isCacheFileOutdated) {
      return null;
    }
    return metaDataReadFromCacheFile.get(netcdfFile.getName());
  }

  private File getCacheFileFromMetaDataFile(final File dataSetFolder) {
    // Mirrors the data set's path under the cache folder, e.g. data/a/b becomes
    // cache/a/b/cacheFile.
    final File parentFolder = ArchiveUtil.getRelativeFile(dataSetFolder, dataFolder);
    return new File(cacheFolder, parentFolder + File.separator + "cacheFile");
  }
}
