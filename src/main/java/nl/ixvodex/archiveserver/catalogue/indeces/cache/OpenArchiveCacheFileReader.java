/*
 * Reads the binary cache format written by OpenArchiveCacheFileWriter back into a map from NetCDF
 * file name to a TripleBox of time series records, ensemble ids and attributes. Fields are read in
 * exactly the order the writer emits them, so any change to one side must be mirrored in the
 * other.
 */
package nl.ixvodex.archiveserver.catalogue.indeces.cache;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nl.ixvodex.archive.util.metadata.simulation.OpenArchiveAttribute;
import nl.ixvodex.archive.util.metadata.timeseries.TimeSeriesRecord;
import nl.ixvodex.util.TripleBox;

public final class OpenArchiveCacheFileReader {

  private OpenArchiveCacheFileReader() {}

  public static Map<String, TripleBox<List<TimeSeriesRecord>, Set<String>, List<OpenArchiveAttribute>>>
      readTimeSeriesRecordsFromCache(File cacheFile) throws IOException {

    final Map<String, TripleBox<List<TimeSeriesRecord>, Set<String>, List<OpenArchiveAttribute>>>
        metaDataDataSetReadFromCacheFile = new HashMap<>();
    // A file cut short makes readUTF or readInt throw EOFException, an IOException, so the caller
    // gets no partial map.
    try (final DataInputStream dataInputStream =
        new DataInputStream(Files.newInputStream(cacheFile.toPath()))) {
      final String version = dataInputStream.readUTF();
      // A file in any other version yields null instead of an exception, which the owning cache
      // treats the same as having no cache.
      if (!version.equals(OpenArchiveCacheFileWriter.VERSION_4)){
        return null;
      }
      final int numberOfNetcdfFiles = dataInputStream.readInt();
      // Each entry is a file name, a counted list of time series records, a counted set of
      // ensemble ids and a counted list of key/value attribute pairs.
      for (int i = 0; i < numberOfNetcdfFiles; i++) {
        final String fileName = dataInputStream.readUTF();
        final int timeSeriesRecordsCount = dataInputStream.readInt();
        final List<TimeSeriesRecord> timeSeriesRecords = new ArrayList<>();
        for (int j = 0; j < timeSeriesRecordsCount; j++) {
          final TimeSeriesRecord timeSeriesRecord = readTimeSeriesRecord(dataInputStream);
          timeSeriesRecords.add(timeSeriesRecord);
        }
        final Set<String> ensembles = new HashSet<>();
        final int ensembleCount = dataInputStream.readInt();
        for (int j = 0; j < ensembleCount; j++) {
          final String ensembleId = dataInputStream.readUTF();
          ensembles.add(ensembleId);
        }

        final List<OpenArchiveAttribute> openArchiveAttributes = new ArrayList<>();
        final int attributeCount = dataInputStream.readInt();
        for (int j = 0; j < attributeCount; j++) {
          final String key = dataInputStream.readUTF();
          final String value = dataInputStream.readUTF();
          openArchiveAttributes.add(new OpenArchiveAttribute(key, value));
        }

        // A file name repeated in the file overwrites the earlier entry in the map.
        metaDataDataSetReadFromCacheFile.put(
            fileName,
            new TripleBox<>(timeSeriesRecords, ensembles, openArchiveAttributes));
      }
    }
    return metaDataDataSetReadFromCacheFile;
  }

  private static TimeSeriesRecord readTimeSeriesRecord(DataInputStream dataInputStream)
      throws IOException {
    final String locationId = dataInputStream.readUTF();
    final String archiveLocationId = dataInputStream.readUTF();
    final String parameterId = dataInputStream.readUTF();
    final String archiveParameterId = dataInputStream.readUTF();
    String moduleInstanceId = dataInputStream.readUTF();
    // The writer stores a null module instance id as an empty string; this maps it back, so an
    // empty id also comes back as null.
    moduleInstanceId = moduleInstanceId.isEmpty() ? null : moduleInstanceId;
    final String timeStepId = dataInputStream.readUTF();
    final String qualifiersIds = dataInputStream.readUTF();
    final String ensembleId = dataInputStream.readUTF();
    final String ensembleMemberId = dataInputStream.readUTF();
    // The time series type is the only integer field of a record; all others are modified-UTF
    // strings.
    final int timeSeriesType = dataInputStream.readInt();

    return new TimeSeriesRecord(
        locationId,
        archiveLocationId,
        parameterId,
        archiveParameterId,
        moduleInstanceId,
        timeStepId,
        qualifiersIds,
        ensembleId,
        ensembleMemberId,
        timeSeriesType);
  }
}
