// Stand-in for the maker's library class nl.ixvodex.archive.util.metadata.MetaData: a data set read from its metaData.xml
package nl.ixvodex.archive.util.metadata;

import java.io.File;

public abstract class MetaData {

    private File metaDataFile;
    private String areaId;
    private long dataSetCreationTime;

    protected MetaData(File metaDataFile, String areaId, long dataSetCreationTime) {
        this.metaDataFile = metaDataFile;
        this.areaId = areaId;
        this.dataSetCreationTime = dataSetCreationTime;
    }

    public File getMetaDataFile() {
        return metaDataFile;
    }

    public String getAreaId() {
        return areaId;
    }

    public long getDataSetCreationTime() {
        return dataSetCreationTime;
    }
}
