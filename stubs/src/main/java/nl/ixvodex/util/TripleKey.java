// Stand-in for the maker's library class nl.ixvodex.util.TripleKey: a hashable key of three parts.
package nl.ixvodex.util;

import java.util.Objects;

public final class TripleKey<A, B, C> {

    private final A key0;
    private final B key1;
    private final C key2;

    public TripleKey(A key0, B key1, C key2) {
        this.key0 = key0;
        this.key1 = key1;
        this.key2 = key2;
    }

    public A getKey0() {
        return key0;
    }

    public B getKey1() {
        return key1;
    }

    public C getKey2() {
        return key2;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TripleKey)) return false;
        TripleKey<?, ?, ?> other = (TripleKey<?, ?, ?>) o;
        return Objects.equals(key0, other.key0) && Objects.equals(key1, other.key1) && Objects.equals(key2, other.key2);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key0, key1, key2);
    }
}
