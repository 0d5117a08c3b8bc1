// Stand-in for the maker's library class nl.ixvodex.archive.util.metadata.simulation.WhatIfMetaDataRecord: the what-if scenario of a simulated data set.
package nl.ixvodex.archive.util.metadata.simulation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class WhatIfMetaDataRecord {

    private String id;
    private String name;
    private String userId;
    private String templateId;
    private String relativeFilePath;
    private List<String> whaIfIds = new ArrayList<>();

    public WhatIfMetaDataRecord() {
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUserId() {
        return userId;
    }

    public String getTemplateId() {
        return templateId;
    }

    public String getRelativeFilePath() {
        return relativeFilePath;
    }

    public Collection<String> getWhaIfIds() {
        return whaIfIds;
    }

    public static class WhatIfMetaDataRecordBuilder {

        private final WhatIfMetaDataRecord record = new WhatIfMetaDataRecord();

        public WhatIfMetaDataRecordBuilder(String id, String name) {
            record.id = id;
            record.name = name;
        }

        public void setUserId(String userId) {
            record.userId = userId;
        }

        public void setTemplateId(String templateId) {
            record.templateId = templateId;
        }

        public void setWhatIfIds(List<String> whatIfIds) {
            record.whaIfIds = new ArrayList<>(whatIfIds);
        }

        public void setRelativeFilePath(String relativeFilePath) {
            record.relativeFilePath = relativeFilePath;
        }

        public WhatIfMetaDataRecord build() {
            return record;
        }
    }
}
