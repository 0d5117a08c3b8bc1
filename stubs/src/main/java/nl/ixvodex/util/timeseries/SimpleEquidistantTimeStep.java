// Stand-in for the maker's library class nl.ixvodex.util.timeseries.SimpleEquidistantTimeStep: the fixed-length time steps.
package nl.ixvodex.util.timeseries;

public final class SimpleEquidistantTimeStep {

    public static final SimpleEquidistantTimeStep HOUR = new SimpleEquidistantTimeStep(3_600_000L);
    public static final SimpleEquidistantTimeStep DAY = new SimpleEquidistantTimeStep(24 * 3_600_000L);
    public static final SimpleEquidistantTimeStep WEEK = new SimpleEquidistantTimeStep(7 * 24 * 3_600_000L);

    private final long stepMillis;

    private SimpleEquidistantTimeStep(long stepMillis) {
        this.stepMillis = stepMillis;
    }

    public long getStepMillis() {
        return stepMillis;
    }
}
