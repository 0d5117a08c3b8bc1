// Stand-in for the maker's library class nl.ixvodex.util.TripleBox: an immutable triple.
package nl.ixvodex.util;

import java.util.Objects;

public final class TripleBox<A, B, C> {

    private final A value0;
    private final B value1;
    private final C value2;

    public TripleBox(A value0, B value1, C value2) {
        this.value0 = value0;
        this.value1 = value1;
        this.value2 = value2;
    }

    public A getValue0() {
        return value0;
    }

    public B getValue1() {
        return value1;
    }

    public C getValue2() {
        return value2;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TripleBox)) return false;
        TripleBox<?, ?, ?> other = (TripleBox<?, ?, ?>) o;
        return Objects.equals(value0, other.value0) && Objects.equals(value1, other.value1) && Objects.equals(value2, other.value2);
    }

    @Override
    public int hashCode() {
        return Objects.hash(value0, value1, value2);
    }
}
