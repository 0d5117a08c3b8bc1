// Stand-in for the maker's library interface nl.ixvodex.util.None: marks null-object constants.
package nl.ixvodex.util;

public interface None {

    boolean isNone();
}
