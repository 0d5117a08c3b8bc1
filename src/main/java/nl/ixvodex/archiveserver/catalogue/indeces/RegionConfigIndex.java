package nl.ixvodex.archiveserver.catalogue.indeces;

import nl.ixvodex.archive.util.metadata.ElasticSearchRecord;

/**
 * This class ensures that all the classes that implement this interface will have the flush method implemented. The
 * flush method is supposed to execute task(s) for the index that they do not wish to execute at every insert, but near
 * the end when flush is called.
 */
public interface RegionConfigIndex<T extends ElasticSearchRecord> extends MappingProvider {
    void flush();
}
