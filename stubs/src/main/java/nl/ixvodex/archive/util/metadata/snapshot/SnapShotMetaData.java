// Stand-in for the maker's library class nl.ixvodex.archive.util.metadata.snapshot.SnapShotMetaData: a snapshot data set read from its metaData.xml
package nl.ixvodex.archive.util.metadata.snapshot;

import java.io.File;

import nl.ixvodex.archive.util.metadata.MetaData;

public class SnapShotMetaData extends MetaData {

    private File snapShotFile;

    public SnapShotMetaData(File metaDataFile, String areaId, long dataSetCreationTime, File snapShotFile) {
        super(metaDataFile, areaId, dataSetCreationTime);
        this.snapShotFile = snapShotFile;
    }

    public File getSnapShotFile() {
        return snapShotFile;
    }
}
