// Stand-in for the maker's library class nl.ixvodex.archive.server.status.ArchiveStatus: the status document of /status, written as JSON.
package nl.ixvodex.archive.server.status;

import java.util.List;

public class ArchiveStatus {

    private final String info;
    private final int count;
    private final long totalSpace;
    private final long freeSpace;
    private final boolean threddsAvailable;
    private final List<ArchiveTaskStatus> list;

    public ArchiveStatus(String info, int count, long totalSpace, long freeSpace, boolean threddsAvailable, List<ArchiveTaskStatus> list) {
        this.info = info;
        this.count = count;
        this.totalSpace = totalSpace;
        this.freeSpace = freeSpace;
        this.threddsAvailable = threddsAvailable;
        this.list = list;
    }

    public String getInfo() {
        return info;
    }

    public int getCount() {
        return count;
    }

    public long getTotalSpace() {
        return totalSpace;
    }

    public long getFreeSpace() {
        return freeSpace;
    }

    public boolean isThreddsAvailable() {
        return threddsAvailable;
    }

    public List<ArchiveTaskStatus> getList() {
        return list;
    }
}
