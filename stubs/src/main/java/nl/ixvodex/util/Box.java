// Stand-in for the maker's library class nl.ixvodex.util.Box: an immutable pair.
package nl.ixvodex.util;

import java.util.Objects;

public final class Box<A, B> {

    private final A object0;
    private final B object1;

    public Box(A object0, B object1) {
        this.object0 = object0;
        this.object1 = object1;
    }

    public A getObject0() {
        return object0;
    }

    public B getObject1() {
        return object1;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Box)) return false;
        Box<?, ?> other = (Box<?, ?>) o;
        return Objects.equals(object0, other.object0) && Objects.equals(object1, other.object1);
    }

    @Override
    public int hashCode() {
        return Objects.hash(object0, object1);
    }

    @Override
    public String toString() {
        return "(" + object0 + ", " + object1 + ")";
    }
}
