// Stand-in for the maker's library class nl.ixvodex.archive.util.metadata.ElasticSearchRecord: a document of the catalogue.
package nl.ixvodex.archive.util.metadata;

/**
 * Marker of the catalogue documents: written with Jackson by their getters, read back by their fields (no-arg constructor).
 */
public interface ElasticSearchRecord {
}
