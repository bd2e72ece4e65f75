/*
 * Static argument checks that return normally or throw at once.
 */
package util;

/**
 * Checks of arguments that throw when they fail.
 */
public final class Assertions {
    public static void checkArgument(boolean expression) {
        if (!expression) {
            throw new IllegalArgumentException();
        }
    }

    public static String checkNotEmpty(String string) {
        // Both null and "" are rejected, while " " passes.
        if (string == null || string.isEmpty()) {
            throw new IllegalArgumentException("empty");
        }
        return string;
    }

    /**
     * Returns the reference, so a check can wrap an expression inline.
     */
    public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }
}
