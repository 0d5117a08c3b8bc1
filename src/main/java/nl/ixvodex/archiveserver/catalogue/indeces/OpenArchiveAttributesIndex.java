/*
 * Holds the current set of attribute keys and their values in the attribute index, one record per
 * key. updateAndInsertRecords replaces the stored set wholesale with the map it is given.
 */
package nl.ixvodex.archiveserver.catalogue.indeces;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import nl.ixvodex.archive.util.metadata.simulation.OpenArchiveAttributeRecord;
import nl.ixvodex.archiveserver.catalogue.server.CatalogueQuery;
import nl.ixvodex.archiveserver.catalogue.server.EmbeddedClient;
import nl.ixvodex.util.DateUtils;

import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;

public class OpenArchiveAttributesIndex implements MappingProvider {
    public static final String INDEX = "attribute";
    public static final String TYPE = "search";

    private EmbeddedClient client;

    public OpenArchiveAttributesIndex(EmbeddedClient client) {
        this.client = client;
    }

    @Override
    public XContentBuilder[] getMappings() throws IOException {
        return new XContentBuilder[]{XContentFactory.jsonBuilder()
                .startObject().startObject(TYPE)
                .startObject("properties")
                .startObject("key").field("type", "keyword").endObject()
                .startObject("values").field("type", "keyword").endObject()
                .startObject("elasticSearchRecordCreationTime").field("type", "long").endObject()
                .endObject().endObject().endObject()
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

    /**
     * Deletes records whose creation time falls in a range starting at DateUtils.YEAR1000, then
     * inserts one record per map entry. An empty map leaves the index without these records, and
     * until the inserts finish, readers may see none.
     */
    public void updateAndInsertRecords(Map<String, Set<String>> attributes) {
        CatalogueQuery catalogueQuery = new CatalogueQuery();
        catalogueQuery.addFromQuery("elasticSearchRecordCreationTime", DateUtils.YEAR1000);
        client.deleteRecords(catalogueQuery, TYPE, INDEX);
        // Creation time here is the raw millisecond clock, not rounded to whole seconds as in the
        // other indices.
        attributes.forEach((key, value) ->
                client.insertRecord(INDEX, TYPE, new OpenArchiveAttributeRecord(key, value, System.currentTimeMillis())));
    }
}
