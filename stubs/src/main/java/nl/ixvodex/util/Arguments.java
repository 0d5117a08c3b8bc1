// Stand-in for the maker's library class nl.ixvodex.util.Arguments: precondition checks.
package nl.ixvodex.util;

public final class Arguments {

    public static final Checker require = new Checker();

    private Arguments() {
    }

    public static final class Checker {

        private Checker() {
        }

        public Checker notNull(Object object) {
            if (object == null) throw new IllegalArgumentException("Argument is null");
            return this;
        }

        public Checker isTrue(boolean condition) {
            if (!condition) throw new IllegalArgumentException("Argument check failed");
            return this;
        }

        public Checker not(boolean condition) {
            if (condition) throw new IllegalArgumentException("Argument check failed");
            return this;
        }
    }
}
