// Stand-in for the maker's library class nl.ixvodex.archive.util.metadata.MetaDataRecord: a document describing an archived data set.
package nl.ixvodex.archive.util.metadata;

public interface MetaDataRecord extends ElasticSearchRecord {
}
