/*
 * Supplies index mapping definitions together with the index and type names they apply to.
 */
package nl.ixvodex.archiveserver.catalogue.indeces;

import java.io.IOException;

import org.elasticsearch.common.xcontent.XContentBuilder;

public interface MappingProvider {
    XContentBuilder[] getMappings() throws IOException;

    String[] getIndexName();

    String[] getTypeNames();
}
