// Stand-in of the outside precondition helper (util.check / common.check / common.util /
// support.checks / lib.check Preconditions and Checks: one helper), written from the callers.
package util.check;

/**
 * Precondition and assertion checks. A failed check throws: a broken argument
 * IllegalArgumentException, a broken state or assertion IllegalStateException, a missing
 * value NullPointerException.
 */
public final class Preconditions {

    private Preconditions() {
    }

    public static void checkArgument(boolean condition) {
        if (!condition) {
            throw new IllegalArgumentException("argument check failed");
        }
    }

    public static void checkState(boolean condition) {
        if (!condition) {
            throw new IllegalStateException("state check failed");
        }
    }

    public static void check(boolean condition) {
        checkState(condition);
    }

    public static void checkTrue(boolean condition) {
        checkState(condition);
    }

    public static void assertTrue(boolean condition) {
        if (!condition) {
            throw new IllegalStateException("assertion failed");
        }
    }

    public static void assertFalse(boolean condition) {
        assertTrue(!condition);
    }

    public static <T> T checkNotNull(T value) {
        if (value == null) {
            throw new NullPointerException("value is null");
        }
        return value;
    }

    public static <T> T notNull(T value) {
        return checkNotNull(value);
    }

    public static <T> T assertNotNull(T value) {
        return checkNotNull(value);
    }
}
