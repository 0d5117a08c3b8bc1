// Stand-in for the maker's library class nl.ixvodex.util.function.Consumer: a consumer that may throw.
package nl.ixvodex.util.function;

@FunctionalInterface
public interface Consumer<T, E extends Exception> {
    void accept(T t) throws E;
}
