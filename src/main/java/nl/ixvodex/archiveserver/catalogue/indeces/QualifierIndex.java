/*
 * Collects qualifier ids from time series records into a concurrent in-memory set, and on flush
 * makes sure the "qualifier" Elasticsearch index holds exactly one record per collected id.
 * addQualifier only fills the set; nothing is written until flush runs, which queries each id,
 * repairs duplicates, inserts missing ones and then drops the handled ids from the set.
 */
package nl.ixvodex.archiveserver.catalogue.indeces;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import nl.ixvodex.archive.util.metadata.regionconfig.QualifierRecord;
import nl.ixvodex.archive.util.metadata.timeseries.TimeSeriesRecord;
import nl.ixvodex.archiveserver.catalogue.server.CatalogueQuery;
import nl.ixvodex.archiveserver.catalogue.server.EmbeddedClient;
import nl.ixvodex.util.TextUtils;

import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;

public class QualifierIndex implements RegionConfigIndex<QualifierRecord> {
    /**
     * Qualifier ids arrive joined in one string; e.g. "a;;;none;;;b" splits into a, none and b, of
     * which only a and b are kept.
     */
    private final static Pattern QUALIFIER_SEPARATOR = Pattern.compile(";;;");

    private final EmbeddedClient embeddedClient;
    public static final String INDEX = "qualifier";
    public static final String TYPE = "search";

    private final Set<String> qualifiers;

    QualifierIndex(EmbeddedClient embeddedClient) {
        this.embeddedClient = embeddedClient;
        // The set is backed by a ConcurrentHashMap, so adds from other threads while flush
        // iterates do not throw.
        qualifiers = Collections.newSetFromMap(new ConcurrentHashMap<>());
    }

    @Override
    public XContentBuilder[] getMappings() throws IOException {
        //Define the mapping
        return new XContentBuilder[] { XContentFactory.jsonBuilder()
                .startObject()
                .startObject(TYPE)
                .startObject("properties")
                .startObject("qualifierId").field("type", "keyword").endObject()
                .startObject("elasticSearchRecordCreationTime").field("type", "long").endObject()
                .endObject()
                .endObject()
                .endObject() };
    }

    /**
     * Performs a final flush to the elastic search index. Removes the flushed qualifiers from the collected ones.
     */
    @Override
    public void flush() {
        embeddedClient.refresh();
        // Flush works on a copy, so ids added during the loop are not in it and are not removed at
        // the end; they wait for the next flush.
        final Set<String> flushed = new HashSet<>(qualifiers);
        flushed.forEach(qualifier -> {
            CatalogueQuery catalogueQuery = new CatalogueQuery();
            catalogueQuery.addTermFilter("qualifierId", qualifier);
            // The match count picks the action: one means already stored; more than one deletes
            // every match and falls through to insert one fresh record; zero inserts directly.
            Set<QualifierRecord> qualifierRecords = embeddedClient.getRecords(catalogueQuery, TYPE, INDEX, QualifierRecord.class);
            // nothing to do if found
            if (qualifierRecords.size() == 1) {
                return;
            } else if (qualifierRecords.size() > 1) {
                // more than one results, clean up first
                embeddedClient.deleteRecords(catalogueQuery, TYPE, INDEX);
            }
            // none (left), insert a single new one
            embeddedClient.insertRecord(INDEX, TYPE, new QualifierRecord(qualifier, System.currentTimeMillis()));
        });
        // Only the snapshot is removed, leaving any ids collected since it was taken.
        qualifiers.removeAll(flushed);
    }

    /**
     * Collects the qualifier ids of the given time series records, skipping "none".
     */
    public void addQualifier(List<TimeSeriesRecord> list) {
        list.forEach(timeSeriesRecord -> {
            final String qualifierIds = timeSeriesRecord.getQualifierIds();
            final String[] qualifierIdArray = QUALIFIER_SEPARATOR.split(qualifierIds);

            // Add all the qualifiers
            for (final String qualifierId : qualifierIdArray) {
                // The placeholder "none" marks a record without a qualifier and is never stored.
                if (!TextUtils.equals(qualifierId, "none")) {
                    qualifiers.add(qualifierId);
                }
            }
        });
    }

    @Override
    public String[] getIndexName() {
        return new String[] { INDEX };
    }

    @Override
    public String[] getTypeNames() {
        return new String[] { TYPE };
    }
}
