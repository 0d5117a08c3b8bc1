/*
 * Replaces whatever records in the "attribute" index match a given attribute record's key and
 * external storage id with that record, and supplies the keyword and long field mapping plus the
 * index and type names used to set the index up. Lookups, deletes and inserts all go straight
 * through the embedded client given at construction.
 */
package nl.ixvodex.archiveserver.catalogue.indeces;

import java.io.IOException;

import nl.ixvodex.archive.util.metadata.externalstorage.NetcdfStorageAttributeRecord;
import nl.ixvodex.archive.util.metadata.regionconfig.AttributeRecord;
import nl.ixvodex.archiveserver.catalogue.server.CatalogueQuery;
import nl.ixvodex.archiveserver.catalogue.server.EmbeddedClient;

import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;

public class AttributesIndex implements RegionConfigIndex<AttributeRecord> {

    public static final String INDEX = "attribute";
    public static final String TYPE = "search";
    private EmbeddedClient client;

    public AttributesIndex(EmbeddedClient client) {
        this.client = client;
    }

    /**
     * Inserts are sent straight to the client with no local buffering, so this index has nothing
     * to flush.
     */
    @Override
    public void flush() {

    }

    /**
     * Works as an upsert. It builds one query holding exact term filters on key and
     * externalStorageId, and inserts directly when nothing matches. Otherwise it clears the
     * matches first and then inserts.
     */
    public void insertRecord(NetcdfStorageAttributeRecord attributeRecord) {
        CatalogueQuery catalogueQuery = new CatalogueQuery();
        catalogueQuery.addTermFilter("key", attributeRecord.getKey());
        catalogueQuery.addTermFilter("externalStorageId", attributeRecord.getExternalStorageId());
        // Unlike insertRecord, this call and deleteRecords take the type before the index, so
        // swapping the constants here would query the wrong place.
        NetcdfStorageAttributeRecord record = client.getSingleRecord(catalogueQuery, TYPE, INDEX, NetcdfStorageAttributeRecord.class);
        if (record == null) {
            client.insertRecord(INDEX, TYPE, attributeRecord);
            return;
        }
        // replace the existing record for this key and storage with the new one
        client.deleteRecords(catalogueQuery, TYPE, INDEX);
        client.insertRecord(INDEX, TYPE, attributeRecord);

    }

    @Override
    public XContentBuilder[] getMappings() throws IOException {
        // All string fields are keyword, meaning they are stored unanalysed, so the term filters
        // in insertRecord compare whole values exactly.
        return new XContentBuilder[]{
                XContentFactory.jsonBuilder()
                        .startObject()
                            .startObject(TYPE)
                                .startObject("properties")
                                    .startObject("key").field("type", "keyword").endObject()
                                    .startObject("values").field("type", "keyword").endObject()
                                    .startObject("externalStorageId").field("type", "keyword").endObject()
                                    .startObject("elasticSearchRecordCreationTime").field("type", "long").endObject()
                                .endObject()
                            .endObject()
                        .endObject()
        };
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
