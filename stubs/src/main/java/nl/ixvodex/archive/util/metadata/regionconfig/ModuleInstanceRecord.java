// Stand-in for the maker's library class nl.ixvodex.archive.util.metadata.regionconfig.ModuleInstanceRecord: a module instance of the archive
package nl.ixvodex.archive.util.metadata.regionconfig;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import nl.ixvodex.archive.util.metadata.ElasticSearchRecord;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ModuleInstanceRecord implements ElasticSearchRecord {

    private String moduleInstanceId;
    private long elasticSearchRecordCreationTime;

    public ModuleInstanceRecord() {
    }

    public ModuleInstanceRecord(String moduleInstanceId, long elasticSearchRecordCreationTime) {
        this.moduleInstanceId = moduleInstanceId;
        this.elasticSearchRecordCreationTime = elasticSearchRecordCreationTime;
    }

    public String getModuleInstanceId() {
        return moduleInstanceId;
    }

    public long getElasticSearchRecordCreationTime() {
        return elasticSearchRecordCreationTime;
    }
}
