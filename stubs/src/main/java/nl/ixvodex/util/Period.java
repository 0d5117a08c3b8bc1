// Stand-in for the maker's library class nl.ixvodex.util.Period: a time interval in epoch milliseconds.
package nl.ixvodex.util;

public final class Period {

    private final long startTime;
    private final long endTime;

    public Period(long startTime, long endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Period && ((Period) o).startTime == startTime && ((Period) o).endTime == endTime;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(startTime) * 31 + Long.hashCode(endTime);
    }

    @Override
    public String toString() {
        return "[" + startTime + ", " + endTime + "]";
    }
}
