/*
 * Declares the operations for a typed catalogue index: inserting, deleting and looking up records,
 * plus the index mappings.
 */
package nl.ixvodex.archiveserver.catalogue.indeces;

import nl.ixvodex.archive.util.metadata.ElasticSearchRecord;

public interface HarvesterIndex<T extends ElasticSearchRecord> extends MappingProvider {
    void insertRecord(T record);

    void deleteRecord(T record);

    ElasticSearchRecord getRecord(String tag, String get);
}
