// Stand-in for the maker's library class nl.ixvodex.util.function.BiFunction: a function of two arguments that may throw.
package nl.ixvodex.util.function;

@FunctionalInterface
public interface BiFunction<T, U, R, E extends Exception> {
    R apply(T t, U u) throws E;
}
