// Stand-in for the maker's library class nl.ixvodex.fews.system.data.DataStoreException: a data store error.
package nl.ixvodex.fews.system.data;

public class DataStoreException extends Exception {

    public DataStoreException(String message) {
        super(message);
    }

    public DataStoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
