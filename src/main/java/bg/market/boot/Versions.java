package bg.market.boot;

/**
 * Core versions: which texts are plain versions, and how two versions are ordered.
 *
 * <p>A plain version is decimal numbers joined by dots, such as {@code 1.4.2}. File and folder
 * names are built from it, so nothing else may pass for one.
 */
final class Versions {

    private Versions() {
        // Only static members.
    }

    /** True for a plain version: ASCII digits in one or more parts joined by single dots. */
    static boolean isPlain(String text) {
        return text != null && text.matches("[0-9]+(\\.[0-9]+)*");
    }

    /**
     * Orders two versions number by number: negative when {@code a} is older, 0 when they are the
     * same ({@code 1.4} equals {@code 1.4.0}), positive when {@code a} is newer.
     *
     * <p>One side is whatever an installation's {@code version.txt} holds, so no text makes it
     * throw: a part counts by its leading digits, and a part without any counts as 0.
     */
    static int compare(String a, String b) {
        String[] left = a.split("\\.", -1);
        String[] right = b.split("\\.", -1);
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            int order = compareNumbers(
                    i < left.length ? leadingDigits(left[i]) : "", i < right.length ? leadingDigits(right[i]) : "");
            if (order != 0) return order;
        }
        return 0;
    }

    /** The digits a part starts with, without leading zeros; empty for 0 or no digits. */
    private static String leadingDigits(String part) {
        int end = 0;
        while (end < part.length() && part.charAt(end) >= '0' && part.charAt(end) <= '9') end++;
        int start = 0;
        while (start < end && part.charAt(start) == '0') start++;
        return part.substring(start, end);
    }

    /**
     * Orders two numbers written without leading zeros. They are compared as text, so a number
     * of any length compares without overflowing: the longer is the larger.
     */
    private static int compareNumbers(String a, String b) {
        return a.length() != b.length() ? Integer.compare(a.length(), b.length()) : a.compareTo(b);
    }
}
