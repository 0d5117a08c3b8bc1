/*
 * Collects parameter records through addParameters in an in-memory set and writes them to the
 * "parameter" index only when flush runs. flush refreshes the client, then counts the stored
 * records for each buffered parameterId. It skips the parameter if exactly one record exists,
 * inserts one if none exist, and replaces all of them with one if there are several. Parameters
 * added while a flush is running stay buffered for the next flush.
 */
package nl.ixvodex.archiveserver.catalogue.indeces;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import nl.ixvodex.archive.util.metadata.regionconfig.ParameterRecord;
import nl.ixvodex.archiveserver.catalogue.server.CatalogueQuery;
import nl.ixvodex.archiveserver.catalogue.server.EmbeddedClient;

import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;

public class ParameterIndex implements RegionConfigIndex<ParameterRecord> {
    private final EmbeddedClient embeddedClient;
    public static final String INDEX = "parameter";
    public static final String TYPE = "search";
    /**
     * The set is backed by a ConcurrentHashMap, so addParameters can run while flush is iterating.
     * Records that are equal are buffered only once.
     */
    private final Set<ParameterRecord> parameters;

    public ParameterIndex(EmbeddedClient embeddedClient) {
        this.embeddedClient = embeddedClient;
        parameters = Collections.newSetFromMap(new ConcurrentHashMap<>());
    }

    @Override
    public XContentBuilder[] getMappings() throws IOException {
        return new XContentBuilder[]{XContentFactory.jsonBuilder()
                .startObject().startObject(TYPE)
                .startObject("properties")
                .startObject("parameterId").field("type", "keyword").endObject()
                .startObject("unit").field("type", "keyword").endObject()
                .startObject("description").field("type", "keyword").endObject()
                .startObject("elasticSearchRecordCreationTime").field("type", "long").endObject()
                .endObject().endObject().endObject()
        };
    }

    @Override
    public void flush() {
        // The client is refreshed before the lookups below, which count the records already stored
        // for each parameterId.
        embeddedClient.refresh();

        // Flush works on a snapshot copy, so records added during the loop are not processed. The
        // removeAll call at the end removes only what was handled here.
        final Set<ParameterRecord> flushed = new HashSet<>(parameters);
        flushed.forEach(parameter -> {

            CatalogueQuery catalogueQuery = new CatalogueQuery();
            catalogueQuery.addTermFilter("parameterId", parameter.getParameterId());

            Set<ParameterRecord> parameterRecords = embeddedClient.getRecords(catalogueQuery, TYPE, INDEX, ParameterRecord.class);

            // With one stored record, that record is kept even if the buffered unit or description
            // differ. For example, counts of 0, 1 and 3 lead to an insert, a skip, and three
            // deletes followed by one insert.
            if (parameterRecords.size() == 1) {
                // do nothing
                return;
            } else if (parameterRecords.size() > 1) {
                embeddedClient.deleteRecords(catalogueQuery, TYPE, INDEX);
            }
            embeddedClient.insertRecord(INDEX, TYPE, parameter);
        });

        // Only the snapshot is removed, so parameters that arrived during this flush stay for the
        // next one.
        parameters.removeAll(flushed);
    }

    public void addParameters(List<ParameterRecord> list) {
        parameters.addAll(list);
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
