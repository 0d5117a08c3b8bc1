/*
 * Writes archived message metadata into the messagesmetadata search index, one record per message
 * entry whose file exists on disk. getMappings declares the field types the index needs.
 * insertRecord walks the entries of a MessagesMetaData object, resolves each message file next to
 * the metadata file, and sends a MessagesMetaDataRecord through the shared EmbeddedClient. Paths
 * are stored relative to the data folder given at construction, and the returned
 * ElasticHarvesterWriteResult reports both the insert count and whether any referenced file was
 * missing.
 */
package nl.ixvodex.archiveserver.catalogue.indeces;

import java.io.File;
import java.io.IOException;

import nl.ixvodex.archive.util.ArchiveUtil;
import nl.ixvodex.archive.util.metadata.messages.ArchivedMessages;
import nl.ixvodex.archive.util.metadata.messages.MessagesMetaData;
import nl.ixvodex.archive.util.metadata.messages.MessagesMetaDataRecord;
import nl.ixvodex.archiveserver.catalogue.server.EmbeddedClient;
import nl.ixvodex.archiveserver.schedule.tasks.ElasticHarvesterWriteResult;
import nl.ixvodex.util.DateUtils;

import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;

public class MessagesIndex implements MetaDataIndex<MessagesMetaData> {

    private final EmbeddedClient client;
    public static final String INDEX = "messagesmetadata";
    public static final String TYPE = "search";

    /**
     * Root against which both stored paths, the metadata file and the message file, are made
     * relative.
     */
    private final File dataFolder;


    MessagesIndex(EmbeddedClient client, File dataFolder) {
        this.client = client;
        this.dataFolder = dataFolder;
    }

    @Override
    public XContentBuilder[] getMappings() throws IOException {
        // Keyword fields are matched exactly and not split into words; times and sizes are stored
        // as long numbers.
        return new XContentBuilder[]{
                XContentFactory.jsonBuilder()
                        .startObject().startObject(TYPE)
                        .startObject("properties")
                        .startObject("areaId").field("type", "keyword").endObject()
                        .startObject("relativePathMetaDataFile").field("type", "keyword").endObject()
                        .startObject("relativePathMessageFile").field("type", "keyword").endObject()
                        .startObject("startTime").field("type", "long").endObject()
                        .startObject("endTime").field("type", "long").endObject()
                        .startObject("fileSize").field("type", "long").endObject()
                        .startObject("elasticSearchRecordCreationTime").field("type", "long").endObject()
                        .startObject("dataSetCreationTime").field("type", "long").endObject()
                        .endObject()
                        .endObject().endObject()
        };
    }

    @Override
    public ElasticHarvesterWriteResult insertRecord(MessagesMetaData metaData) {
        ElasticHarvesterWriteResult elasticHarvesterWriteResult = new ElasticHarvesterWriteResult();
        File file = metaData.getMetaDataFile();
        // Computed once before the loop, since every entry in this metadata file shares the same
        // metadata path.
        File relativePathMetaDataFile = ArchiveUtil.getRelativeFile(file, dataFolder);
        for (int i = 0; i < metaData.getMessagesCount(); i++) {
            ArchivedMessages archivedMessages = metaData.getMessages(i);

            String areaId = archivedMessages.getAreaId();
            // The entry URL is resolved against the metadata file's own folder, not against the
            // data folder.
            File messageFile = new File(file.getParentFile(), archivedMessages.getUrl());
            // A missing file only flags the data set incomplete; no record is written and the loop
            // carries on with the next entry.
            if (!messageFile.exists()) {
                // incomplete
                elasticHarvesterWriteResult.setIncompleteDataSet(true);
            } else {
                // Size counts the message file plus the metadata file, e.g. 400 + 100 = 500 bytes;
                // with several entries, the metadata file's size is added to each of their
                // records.
                long fileSize = messageFile.length() + file.length();
                File relativePathMessageFile = ArchiveUtil.getRelativeFile(messageFile, dataFolder);
                MessagesMetaDataRecord messagesMetaDataRecord = new MessagesMetaDataRecord(areaId,
                        relativePathMetaDataFile.toString(),
                        relativePathMessageFile.toString(), archivedMessages.getPeriod().getStartTime(),
                        archivedMessages.getPeriod().getEndTime(), fileSize,
                        DateUtils.roundTimeToWholeSeconds(System.currentTimeMillis()),
                        archivedMessages.getCreationTime());

                client.insertRecord(INDEX, TYPE, messagesMetaDataRecord);
                elasticHarvesterWriteResult.incrementRecordsInserted();
            }
        }
        return elasticHarvesterWriteResult;
    }

    @Override
    public String[] getIndexName() {
        return new String[]{INDEX};
    }

    @Override
    public String[] getTypeNames() {
        return new String[]{TYPE};
    }
}
