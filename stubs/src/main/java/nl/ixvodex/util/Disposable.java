// Stand-in for the maker's library interface nl.ixvodex.util.Disposable.
package nl.ixvodex.util;

public interface Disposable {

    void dispose();
}
