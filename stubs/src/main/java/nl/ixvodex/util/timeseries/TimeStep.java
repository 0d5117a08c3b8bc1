// Stand-in for the maker's library class nl.ixvodex.util.timeseries.TimeStep: a time step with its encoded id.
package nl.ixvodex.util.timeseries;

public interface TimeStep {
    /** @return the id of the time step, e.g. SETS60 (equidistant, minutes), SETS1440TZ1, NETS (non-equidistant) */
    String getEncoded();
}
