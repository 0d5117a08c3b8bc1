/*
 * Defines the search mapping for configuration metadata and turns each ConfigMetaData into one
 * record in that index. The mapping and the inserts both use the INDEX and TYPE constants, so
 * records land under the mapped type. insertRecord first checks that the referenced config file
 * exists. It then builds paths relative to the data folder and a combined size, and reports either
 * an incomplete data set or one inserted record.
 */
package nl.ixvodex.archiveserver.catalogue.indeces;

import java.io.File;
import java.io.IOException;

import nl.ixvodex.archive.util.ArchiveUtil;
import nl.ixvodex.archive.util.metadata.config.ConfigMetaData;
import nl.ixvodex.archive.util.metadata.config.ConfigMetaDataRecord;
import nl.ixvodex.archiveserver.catalogue.server.EmbeddedClient;
import nl.ixvodex.archiveserver.schedule.tasks.ElasticHarvesterWriteResult;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;

public class ConfigIndex implements MetaDataIndex<ConfigMetaData> {
    private static final Logger log = LogManager.getLogger();
    private final EmbeddedClient client;
    /**
     * Used for mapping creation, for record insertion and for getIndexName, so changing it moves
     * all three together.
     */
    public static final String INDEX = "configmetadata";
    public static final String TYPE = "search";
    private final File dataFolder;

    /**
     * The data folder is the base that insertRecord uses to make its stored paths relative.
     */
    ConfigIndex(final EmbeddedClient client, final File dataFolder) {
        this.client = client;
        this.dataFolder = dataFolder;
    }

    @Override
    public XContentBuilder[] getMappings() throws IOException {
        // Returns a single mapping keyed by TYPE. Identifiers and paths are keyword fields for
        // exact matching, and times and size are long fields.
        return new XContentBuilder[]{
                XContentFactory.jsonBuilder()
                        .startObject()
                        .startObject(TYPE)
                        .startObject("properties")
                        //areaId
                        .startObject("areaId").field("type", "keyword").endObject()

                        //relativePathMetaDataFile
                        .startObject("relativePathMetaDataFile").field("type", "keyword").endObject()

                        //relativePathConfigFile
                        .startObject("relativePathConfigFile").field("type", "keyword").endObject()

                        //startTime
                        .startObject("startTime").field("type", "long").endObject()

                        //endTime
                        .startObject("endTime").field("type", "long").endObject()

                        //fileSize
                        .startObject("fileSize").field("type", "long").endObject()

                        //elasticSearchRecordCreationTime
                        .startObject("elasticSearchRecordCreationTime").field("type", "long").endObject()

                        //dataSetCreationTime
                        .startObject("dataSetCreationTime").field("type", "long").endObject()

                        .endObject()
                        .endObject()
                        .endObject()};

    }

    @Override
    public ElasticHarvesterWriteResult insertRecord(final ConfigMetaData metaData) {
        final ElasticHarvesterWriteResult elasticHarvesterWriteResult = new ElasticHarvesterWriteResult();
        File file = metaData.getMetaDataFile();
        // When the config file is missing, the method logs, flags the data set as incomplete and
        // returns before inserting, so no record is counted. The metadata file's own existence is
        // not checked here.
        if (!metaData.getConfigFile().exists()) {
            log.log(Level.ERROR, "File " + metaData.getConfigFile() + " is referenced in the metadata file but was not found at the file system");
            elasticHarvesterWriteResult.setIncompleteDataSet(true);
            return elasticHarvesterWriteResult;
        }
        final File relativePathMetaDataFile = ArchiveUtil.getRelativeFile(file, dataFolder);
        final String areaId = metaData.getAreaId();
        File configFile = metaData.getConfigFile();
        // The stored size is config file plus metadata file. For example, 1200 bytes plus 300
        // bytes gives 1500.
        long fileSize = configFile.length() + file.length();
        File relativeFile = ArchiveUtil.getRelativeFile(configFile, dataFolder);


        // The data set creation time is passed in three of the constructor's positions. Which
        // record fields they fill is decided by the ConfigMetaDataRecord constructor.
        final ConfigMetaDataRecord dataRecord = new ConfigMetaDataRecord(areaId,
                relativePathMetaDataFile.toString(),
                relativeFile.toString(),
                metaData.getDataSetCreationTime(),
                metaData.getDataSetCreationTime(),
                fileSize,
                metaData.getDataSetCreationTime());

        // Writes under the same index and type that getMappings declares. The insert count is
        // raised only after the client call returns.
        client.insertRecord(INDEX, TYPE, dataRecord);
        elasticHarvesterWriteResult.incrementRecordsInserted();
        return elasticHarvesterWriteResult;
    }


    /**
     * Returns one-element arrays, because this index covers a single name and a single type.
     */
    @Override
    public String[] getIndexName() {
        return new String[]{INDEX};
    }

    @Override
    public String[] getTypeNames() {
        return new String[]{TYPE};
    }
}
