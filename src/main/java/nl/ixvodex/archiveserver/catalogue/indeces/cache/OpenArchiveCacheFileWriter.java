/*
 * Writes a data set's cached NetCDF metadata to one binary file with DataOutputStream. The file
 * holds a version string and the number of NetCDF files, then for each file its name, time series
 * records, ensemble ids and attributes, each list preceded by its count. writeDataSetToCacheFile
 * checks its arguments, creates the parent folders and hands off to the private writers, which
 * must keep the field order that OpenArchiveCacheFileReader expects.
 */
package nl.ixvodex.archiveserver.catalogue.indeces.cache;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nl.ixvodex.archive.util.metadata.simulation.OpenArchiveAttribute;
import nl.ixvodex.archive.util.metadata.timeseries.TimeSeriesRecord;
import nl.ixvodex.util.Arguments;

public final class OpenArchiveCacheFileWriter {

  /**
   * Written first; the reader rejects any file whose first string differs.
   */
  public static final String VERSION_4 = "4.0";

  private OpenArchiveCacheFileWriter() {}

  public static void writeDataSetToCacheFile(
      File cacheFile,
      Map<String, List<TimeSeriesRecord>> timeSeriesRecordsMetaData,
      Map<String, Set<String>> ensembles,
      Map<String, List<OpenArchiveAttribute>> attributes)
      throws IOException {
    Arguments.require.notNull(cacheFile).notNull(timeSeriesRecordsMetaData).not(timeSeriesRecordsMetaData.isEmpty());

    // Folders are created on demand because the cache path mirrors nested data set folders that
    // may not yet exist under the cache folder.
    if (!cacheFile.getParentFile().exists()) {
      if (!cacheFile.getParentFile().mkdirs()) {
        throw new RuntimeException(
            "It was not possible to create the cache folder at "
                + cacheFile.getParentFile().getAbsolutePath());
      }
    }

    writeMetaDataToBinaryFile(timeSeriesRecordsMetaData, ensembles, attributes, cacheFile);
  }

  private static void writeMetaDataToBinaryFile(
      Map<String, List<TimeSeriesRecord>> timeSeriesRecordsMetaData,
      Map<String, Set<String>> ensembles,
      Map<String, List<OpenArchiveAttribute>> attributes,
      File cacheFile)
      throws IOException {
    // Files.newOutputStream truncates an existing file, so each save replaces the whole cache
    // rather than appending.
    try (final DataOutputStream dataOutputStream =
        new DataOutputStream(Files.newOutputStream(cacheFile.toPath()))) {

      dataOutputStream.writeUTF(VERSION_4);
      dataOutputStream.writeInt(timeSeriesRecordsMetaData.size());
      for (Map.Entry<String, List<TimeSeriesRecord>> timeSeriesRecordsMetaDataEntry :
          timeSeriesRecordsMetaData.entrySet()) {
        // Ensembles and attributes are looked up by the same file name key as the records, so the
        // three maps are expected to hold the same keys.
        final List<OpenArchiveAttribute> openArchiveAttributes =
            attributes.get(timeSeriesRecordsMetaDataEntry.getKey());
        writeMetaDataForSingleNetcdfFileToBinaryFile(
            dataOutputStream,
            timeSeriesRecordsMetaDataEntry,
            ensembles.get(timeSeriesRecordsMetaDataEntry.getKey()),
            openArchiveAttributes);
      }
    }
  }

  private static void writeMetaDataForSingleNetcdfFileToBinaryFile(
      DataOutputStream dataOutputStream,
      Map.Entry<String, List<TimeSeriesRecord>> timeSeriesRecordsMetaDataEntry,
      Set<String> ensembles,
      List<OpenArchiveAttribute> openArchiveAttributes)
      throws IOException {

    final String fileName = timeSeriesRecordsMetaDataEntry.getKey();
    dataOutputStream.writeUTF(fileName);

    final List<TimeSeriesRecord> timeSeriesRecords = timeSeriesRecordsMetaDataEntry.getValue();
    dataOutputStream.writeInt(timeSeriesRecords.size());
    for (TimeSeriesRecord timeSeriesRecord : timeSeriesRecords) {
      writeTimeSeriesRecordToFile(dataOutputStream, timeSeriesRecord);
    }

    // Counts go before items so the reader knows how many values to read; writeInt stores each
    // count as four bytes.
    dataOutputStream.writeInt(ensembles.size());
    for (String ensembleId : ensembles) {
      dataOutputStream.writeUTF(ensembleId);
    }

    dataOutputStream.writeInt(openArchiveAttributes.size());
    for (OpenArchiveAttribute attribute : openArchiveAttributes) {
      dataOutputStream.writeUTF(attribute.getKey());
      dataOutputStream.writeUTF(attribute.getValue());
    }
  }

  private static void writeTimeSeriesRecordToFile(
      DataOutputStream dataOutputStream, TimeSeriesRecord timeSeriesRecord) throws IOException {
    // writeUTF prefixes each string with a two-byte length, so each value must encode to at most
    // 65535 bytes.
    dataOutputStream.writeUTF(timeSeriesRecord.getLocationId());
    dataOutputStream.writeUTF(timeSeriesRecord.getArchiveLocationId());
    dataOutputStream.writeUTF(timeSeriesRecord.getParameterId());
    dataOutputStream.writeUTF(timeSeriesRecord.getArchiveParameterId());
    // The module instance id is the one field with a null guard; null becomes an empty string,
    // which the reader turns back into null.
    dataOutputStream.writeUTF(
        timeSeriesRecord.getModuleInstanceId() != null
            ? timeSeriesRecord.getModuleInstanceId()
            : "");
    dataOutputStream.writeUTF(timeSeriesRecord.getTimeStepId());
    dataOutputStream.writeUTF(timeSeriesRecord.getQualifierIds());
    dataOutputStream.writeUTF(timeSeriesRecord.getEnsembleId());
    dataOutputStream.writeUTF(timeSeriesRecord.getEnsembleMemberId());
    dataOutputStream.writeInt(timeSeriesRecord.getTimeSeriesType());
  }
}
