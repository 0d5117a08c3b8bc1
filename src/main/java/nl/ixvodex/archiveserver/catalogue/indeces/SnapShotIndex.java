/*
 * Builds the Elasticsearch "snapshot" index for snapshot data sets: it names the single index and
 * type, supplies their field mapping, and turns one snapshot metadata object into a record.
 * insertRecord resolves the snapshot and metadata files against the shared data folder and checks
 * that the snapshot file is on disk. It then either flags the result as an incomplete data set, or
 * sends one record to the embedded client and counts it as inserted.
 */
package nl.ixvodex.archiveserver.catalogue.indeces;

import java.io.File;
import java.io.IOException;

import nl.ixvodex.archive.util.ArchiveUtil;
import nl.ixvodex.archive.util.metadata.snapshot.SnapShotMetaData;
import nl.ixvodex.archive.util.metadata.snapshot.SnapShotMetaDataRecord;
import nl.ixvodex.archiveserver.catalogue.server.EmbeddedClient;
import nl.ixvodex.archiveserver.schedule.tasks.ElasticHarvesterWriteResult;
import nl.ixvodex.util.DateUtils;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;

public class SnapShotIndex implements MetaDataIndex<SnapShotMetaData> {

  private static final Logger log = LogManager.getLogger();

  private final EmbeddedClient client;
  private final File dataFolder;

  public static final String INDEX = "snapshot";
  public static final String TYPE = "search";

  public SnapShotIndex(EmbeddedClient client, File dataFolder) {
    this.client = client;
    this.dataFolder = dataFolder;
  }

  @Override
  public String[] getIndexName() {
    return new String[] {INDEX};
  }

  @Override
  public String[] getTypeNames() {
    return new String[] {TYPE};
  }

  @Override
  public XContentBuilder[] getMappings() throws IOException {
    // One mapping, keyed by the type name, declares identifiers and paths as keyword fields so
    // they match only as whole values, and every time and size as a long.
    return new XContentBuilder[] {
      XContentFactory.jsonBuilder()
          .startObject()
          .startObject(TYPE)
          .startObject("properties")
          .startObject("areaId")
          .field("type", "keyword")
          .endObject()
          .startObject("relativePath")
          .field("type", "keyword")
          .endObject()
          .startObject("relativePathMetaDataFile")
          .field("type", "keyword")
          .endObject()
          .startObject("startTime")
          .field("type", "long")
          .endObject()
          .startObject("endTime")
          .field("type", "long")
          .endObject()
          .startObject("elasticSearchRecordCreationTime")
          .field("type", "long")
          .endObject()
          .startObject("dataSetCreationTime")
          .field("type", "long")
          .endObject()
          .startObject("fileSize")
          .field("type", "long")
          .endObject()
          .endObject()
          .endObject()
          .endObject()
    };
  }

  @Override
  public ElasticHarvesterWriteResult insertRecord(SnapShotMetaData snapShotMetaData) {
    final ElasticHarvesterWriteResult elasticHarvesterWriteResult =
        new ElasticHarvesterWriteResult();
    final File metaDataFile = snapShotMetaData.getMetaDataFile();
    final File relativePathMetaDataFile = ArchiveUtil.getRelativeFile(metaDataFile, dataFolder);

    // Size counts both files together, e.g. a 900-byte snapshot plus a 100-byte metadata file
    // gives 1000; it is taken before the existence check below, and File.length gives 0 for a
    // missing file.
    final long fileSize = snapShotMetaData.getSnapShotFile().length() + metaDataFile.length();

    final File relativePathSnapShotFile =
        ArchiveUtil.getRelativeFile(snapShotMetaData.getSnapShotFile(), dataFolder);
    // The snapshot path is made relative to the data folder and then rebuilt under it, so the
    // check below and the stored relative path refer to the same location.
    final File snapShotFile = new File(dataFolder, relativePathSnapShotFile.toString());

    if (!snapShotFile.exists()) {
      log.log(
          Level.ERROR,
          "File "
              + snapShotFile
              + " is referenced in the metadata file but not found on the file system");
      // No record is written in this case; only the incomplete flag is set on the returned result.
      elasticHarvesterWriteResult.setIncompleteDataSet(true);
      return elasticHarvesterWriteResult;
    }

    final String areaId = snapShotMetaData.getAreaId();
    // Start and end time both take the data set creation time, so each snapshot record covers a
    // single instant.
    final long startTime = snapShotMetaData.getDataSetCreationTime();
    final long endTime = snapShotMetaData.getDataSetCreationTime();
    final long now = DateUtils.roundTimeToWholeSeconds(System.currentTimeMillis());

    SnapShotMetaDataRecord snapShotMetaDataRecord =
        new SnapShotMetaDataRecord(
            areaId,
            relativePathMetaDataFile.toString(),
            relativePathSnapShotFile.toString(),
            startTime,
            endTime,
            now,
            snapShotMetaData.getDataSetCreationTime(),
            fileSize);

    client.insertRecord(INDEX, TYPE, snapShotMetaDataRecord);
    elasticHarvesterWriteResult.incrementRecordsInserted();
    return elasticHarvesterWriteResult;
  }
}
