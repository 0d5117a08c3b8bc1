// Stand-in for the maker's library class nl.ixvodex.archive.util.metadata.regionconfig.QualifierRecord: a qualifier of the archive
package nl.ixvodex.archive.util.metadata.regionconfig;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import nl.ixvodex.archive.util.metadata.ElasticSearchRecord;

@JsonIgnoreProperties(ignoreUnknown = true)
public class QualifierRecord implements ElasticSearchRecord {

    private String qualifierId;
    private long elasticSearchRecordCreationTime;

    public QualifierRecord() {
    }

    public QualifierRecord(String qualifierId, long elasticSearchRecordCreationTime) {
        this.qualifierId = qualifierId;
        this.elasticSearchRecordCreationTime = elasticSearchRecordCreationTime;
    }

    public String getQualifierId() {
        return qualifierId;
    }

    public long getElasticSearchRecordCreationTime() {
        return elasticSearchRecordCreationTime;
    }
}
