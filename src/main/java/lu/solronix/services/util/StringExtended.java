package lu.solronix.services.util;

/**
 * String utilities.
 */
public final class StringExtended {

    private StringExtended() {
    }

    /**
     * @param s the string to test
     * @return true if the string is null or blank
     */
    public static boolean isStringNull(final String s) {
        // trim strips only characters up to U+0020, so a string of other blanks, such as
        // non-breaking spaces, is not null.
        return s == null || s.trim().isEmpty();
    }
}
