// Stand-in of the outside debug-assertion helper common.debug (also what the short name
// j.c.a_2.h(boolean) / d(boolean) / h(Object) stands for), written from the callers.
package common.debug;

/** Assertions of conditions the code holds for true; a failed one throws AssertionError. */
public final class Assert {

    private Assert() {
    }

    public static void assertTrue(boolean condition) {
        if (!condition) {
            throw new AssertionError("assertion failed");
        }
    }

    public static <T> T assertNotNull(T value) {
        if (value == null) {
            throw new AssertionError("value is null");
        }
        return value;
    }

    public static void check(String message, boolean condition) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }
}
