/*
 * Stores and looks up records that tie a metadata file's relative path to the time its record was
 * created, in the "metadatafiles" index. getMappings declares the path as a keyword, which keeps
 * it as one exact value, so the term filter in getRecords matches only a full identical path.
 * insertRecord stamps each new record with the current time, rounded to whole seconds, and writes
 * it through the shared client. getRecords reads the records back by that exact path.
 */
package nl.ixvodex.archiveserver.catalogue.indeces;

import java.io.IOException;
import java.util.Collections;
import java.util.Set;

import nl.ixvodex.archive.util.metadata.MetaDataFileRecord;
import nl.ixvodex.archiveserver.catalogue.server.CatalogueQuery;
import nl.ixvodex.archiveserver.catalogue.server.EmbeddedClient;
import nl.ixvodex.util.DateUtils;

import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;

public class MetaDataFileIndex implements MappingProvider {

    public static final String INDEX = "metadatafiles";
    public static final String TYPE = "search";
    private final EmbeddedClient client;

    /**
     * The constructor is package-private, so only code in this package can create the index.
     */
    MetaDataFileIndex(final EmbeddedClient client) {
        this.client = client;
    }

    @Override
    public XContentBuilder[] getMappings() throws IOException {
        try (XContentBuilder xContentBuilder = XContentFactory.jsonBuilder()
                .startObject().startObject(TYPE)
                .startObject("properties")
                .startObject("relativePathMetaDataFile").field("type", "keyword").endObject()
                .startObject("elasticSearchRecordCreationTime").field("type", "long").endObject()
                .endObject()
                .endObject().endObject()) {
            return new XContentBuilder[]{xContentBuilder};
        }
    }

    public Set<MetaDataFileRecord> getRecords(String relativePathMetaDataFile) {
        CatalogueQuery catalogueQuery = new CatalogueQuery();
        catalogueQuery.addTermFilter("relativePathMetaDataFile", relativePathMetaDataFile);

        Set<MetaDataFileRecord> set = client.getRecords(catalogueQuery, TYPE, INDEX, MetaDataFileRecord.class);

        // An empty result becomes the shared immutable empty set. Otherwise the client's set is
        // wrapped read-only, so callers cannot add to it or remove from it.
        if (set.isEmpty()) {
            return Collections.emptySet();
        } else {
            return Collections.unmodifiableSet(set);
        }
    }

    public void insertRecord(String relativePathMetaDataFile) {
        // The current time is rounded to whole seconds before it is stored in the long
        // creationTime field.
        long now = DateUtils.roundTimeToWholeSeconds(System.currentTimeMillis());
        MetaDataFileRecord metaDataFileRecord = new MetaDataFileRecord(relativePathMetaDataFile, now);
        client.insertRecord(INDEX, TYPE, metaDataFileRecord);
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
