/*
 * Buffers filter records in memory and writes them to the "filter" index under type "search"
 * through the embedded client. Callers add records, then call flush, which inserts every buffered
 * record and empties the buffer, so records added after a flush wait for the next one. getMappings
 * describes the index layout, declaring the four record fields as keyword fields.
 */
package nl.ixvodex.archiveserver.catalogue.indeces;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import nl.ixvodex.archive.util.metadata.regionconfig.FilterRecord;
import nl.ixvodex.archiveserver.catalogue.server.EmbeddedClient;

import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;

public class ArchiveFilterIndex implements RegionConfigIndex<FilterRecord> {

    private final EmbeddedClient embeddedClient;
    public static final String INDEX = "filter";
    public static final String TYPE = "search";

    /**
     * Being a HashSet, adding a record equal to one already buffered keeps a single copy, so it is
     * inserted once per flush.
     */
    private final Set<FilterRecord> filterRecords = new HashSet<>();

    ArchiveFilterIndex(EmbeddedClient embeddedClient) {
        this.embeddedClient = embeddedClient;
    }

    @Override
    public XContentBuilder[] getMappings() throws IOException {
        // Keyword fields are indexed as whole values, so filterId, areaId, sourceId and
        // archiveTimeSeriesType match only exactly, not by word.
        try (XContentBuilder xContentBuilder = XContentFactory.jsonBuilder()
                .startObject()
                    .startObject(TYPE)
                        .startObject("properties")
                            .startObject("filterId")
                                .field("type", "keyword")
                            .endObject()
                            .startObject("areaId")
                                .field("type", "keyword")
                            .endObject()
                            .startObject("sourceId")
                                .field("type", "keyword")
                            .endObject()
                            .startObject("archiveTimeSeriesType")
                                .field("type", "keyword")
                            .endObject()
                        .endObject()
                    .endObject()
                .endObject()) {
            return new XContentBuilder[]{xContentBuilder};
        }
    }

    public void add(FilterRecord filterRecord) {
        filterRecords.add(filterRecord);
    }

    @Override
    public void flush() {
        for (FilterRecord filterRecord : filterRecords) {
            // Each record is inserted separately; no batching happens here.
            embeddedClient.insertRecord(INDEX, TYPE, filterRecord);
        }
        // Clearing after the loop means a second flush without new adds inserts nothing; if an
        // insert throws, this is skipped and all records stay buffered.
        filterRecords.clear();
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
