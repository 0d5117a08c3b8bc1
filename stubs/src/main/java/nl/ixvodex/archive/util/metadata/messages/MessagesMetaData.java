// Stand-in for the maker's library class nl.ixvodex.archive.util.metadata.messages.MessagesMetaData: a messages data set read from its metaData.xml
package nl.ixvodex.archive.util.metadata.messages;

import java.io.File;
import java.util.List;

import nl.ixvodex.archive.util.metadata.MetaData;

public class MessagesMetaData extends MetaData {

    private List<ArchivedMessages> files;

    public MessagesMetaData(File metaDataFile, String areaId, long dataSetCreationTime, List<ArchivedMessages> files) {
        super(metaDataFile, areaId, dataSetCreationTime);
        this.files = files;
    }

    public List<ArchivedMessages> getFiles() {
        return files;
    }

    public int getMessagesCount() {
        return files.size();
    }

    public ArchivedMessages getMessages(int i) {
        return files.get(i);
    }
}
