// Stand-in for the maker's library class nl.ixvodex.archive.util.metadata.messages.ArchivedMessages: one message file of a messages data set
package nl.ixvodex.archive.util.metadata.messages;

import nl.ixvodex.util.Period;

public class ArchivedMessages {

    private String areaId;
    private String url;
    private Period period;
    private long creationTime;

    public ArchivedMessages(String areaId, String url, Period period, long creationTime) {
        this.areaId = areaId;
        this.url = url;
        this.period = period;
        this.creationTime = creationTime;
    }

    public String getAreaId() {
        return areaId;
    }

    public String getUrl() {
        return url;
    }

    public Period getPeriod() {
        return period;
    }

    public long getCreationTime() {
        return creationTime;
    }
}
