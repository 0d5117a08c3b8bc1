// Stand-in for the maker's library class nl.ixvodex.archive.util.metadata.config.ConfigMetaData: a config data set read from its metaData.xml
package nl.ixvodex.archive.util.metadata.config;

import java.io.File;

import nl.ixvodex.archive.util.metadata.MetaData;

public class ConfigMetaData extends MetaData {

    private File configFile;

    public ConfigMetaData(File metaDataFile, String areaId, long dataSetCreationTime, File configFile) {
        super(metaDataFile, areaId, dataSetCreationTime);
        this.configFile = configFile;
    }

    public File getConfigFile() {
        return configFile;
    }
}
