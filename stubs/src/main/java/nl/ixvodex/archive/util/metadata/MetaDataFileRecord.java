// Stand-in for the maker's library class nl.ixvodex.archive.util.metadata.MetaDataFileRecord: the harvest time of a metaData.xml
package nl.ixvodex.archive.util.metadata;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MetaDataFileRecord implements ElasticSearchRecord {

    private String relativePathMetaDataFile;
    private long elasticSearchRecordCreationTime;

    public MetaDataFileRecord() {
    }

    public MetaDataFileRecord(String relativePathMetaDataFile, long elasticSearchRecordCreationTime) {
        this.relativePathMetaDataFile = relativePathMetaDataFile;
        this.elasticSearchRecordCreationTime = elasticSearchRecordCreationTime;
    }

    public String getRelativePathMetaDataFile() {
        return relativePathMetaDataFile;
    }

    public long getElasticSearchRecordCreationTime() {
        return elasticSearchRecordCreationTime;
    }
}
