// Stand-in for the maker's library class nl.ixvodex.fews.system.data.config.region.TimeSteps: the configured time steps by id.
package nl.ixvodex.fews.system.data.config.region;

public final class TimeSteps {

    /** No configured time steps. */
    public static final TimeSteps NONE = new TimeSteps();

    private TimeSteps() {
    }
}
