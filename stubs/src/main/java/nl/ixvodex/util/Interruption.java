// Stand-in for the maker's library class nl.ixvodex.util.Interruption: thrown when a thread is stopped by the user or the scheduler.
package nl.ixvodex.util;

public class Interruption extends RuntimeException {

    public Interruption() {
        super("interrupted");
    }
}
