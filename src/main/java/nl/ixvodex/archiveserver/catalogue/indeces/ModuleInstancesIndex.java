/*
 * Keeps one catalogue record per module instance id in the moduleinstance index. Callers queue ids
 * with addModuleInstance, either singly or taken from time series records. flush later checks each
 * queued id against the index so that each ends with exactly one record, then empties the queue.
 */
package nl.ixvodex.archiveserver.catalogue.indeces;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import nl.ixvodex.archive.util.metadata.regionconfig.ModuleInstanceRecord;
import nl.ixvodex.archive.util.metadata.timeseries.TimeSeriesRecord;
import nl.ixvodex.archiveserver.catalogue.server.CatalogueQuery;
import nl.ixvodex.archiveserver.catalogue.server.EmbeddedClient;
import nl.ixvodex.util.DateUtils;

import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;

public class ModuleInstancesIndex implements RegionConfigIndex<ModuleInstanceRecord> {
    private final EmbeddedClient embeddedClient;
    public static final String INDEX = "moduleinstance";
    public static final String TYPE = "search";
    private final Set<String> moduleInstances;

    public ModuleInstancesIndex(EmbeddedClient embeddedClient) {
        this.embeddedClient = embeddedClient;
        // A concurrent set, so ids can be queued from several threads and duplicates collapse into
        // one entry.
        moduleInstances = Collections.newSetFromMap(new ConcurrentHashMap<>());
    }

    @Override
    public XContentBuilder[] getMappings() throws IOException {
        return new XContentBuilder[]{XContentFactory.jsonBuilder()
                .startObject().startObject(TYPE)
                .startObject("properties")
                .startObject("moduleInstanceId").field("type", "keyword").endObject()
                .startObject("elasticSearchRecordCreationTime").field("type", "long").endObject()
                .endObject().endObject().endObject()
        };
    }

    @Override
    public void flush() {
        // Refresh and flush first so that the lookups below can see records inserted earlier.
        embeddedClient.refresh();
        embeddedClient.flushIndex();
        moduleInstances.forEach(moduleInstanceId -> {
            CatalogueQuery catalogueQuery = new CatalogueQuery();
            catalogueQuery.addTermFilter("moduleInstanceId", moduleInstanceId);
            Set<ModuleInstanceRecord> records = embeddedClient.getRecords(catalogueQuery, TYPE, INDEX, ModuleInstanceRecord.class);

            // One record already present means nothing to do; several are all deleted and replaced
            // by a single fresh one; none leads straight to an insert.
            if (records.size() == 1) {
                return;
            } else if (records.size() > 1) {
                embeddedClient.deleteRecords(catalogueQuery, TYPE, INDEX);
            }
            embeddedClient.insertRecord(INDEX, TYPE, new ModuleInstanceRecord(moduleInstanceId, DateUtils.roundTimeToWholeSeconds(System.currentTimeMillis())));
        });
        // Clearing afterwards means the next flush only checks ids queued since this one.
        moduleInstances.clear();
    }

    /**
     * Duplicate ids across the list are stored once; nothing reaches the index until flush runs.
     */
    public void addModuleInstance(List<TimeSeriesRecord> list) {
        list.forEach(timeSeriesRecord -> {
            String moduleInstanceId = timeSeriesRecord.getModuleInstanceId();
            moduleInstances.add(moduleInstanceId);
        });
    }

    public void addModuleInstance(String moduleInstanceId) {
        moduleInstances.add(moduleInstanceId);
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
