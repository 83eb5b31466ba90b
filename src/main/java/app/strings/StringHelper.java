/*
 * Text helpers for trimming with Unicode spaces, blank checks and case-insensitive APK file names.
 */
package app.strings;

import java.util.Locale;

public final class StringHelper {
    // Removes white space (including non-breaking spaces) from both ends.
    public static CharSequence trim(CharSequence text) {
        int start = 0;
        int end = text.length();
        // Both loops stop once start meets end, so all-space text gives an empty subsequence.
        while (start < end && isSpace(text.charAt(start))) {
            start++;
        }
        while (end > start && isSpace(text.charAt(end - 1))) {
            end--;
        }
        return text.subSequence(start, end);
    }

    public static boolean isBlank(String text) {
        return trim(text).length() == 0;
    }

    public static boolean isApkName(String name) {
        // Locale.ROOT keeps the lowercasing independent of the device language, so "APP.APK"
        // matches everywhere.
        return name.toLowerCase(Locale.ROOT).endsWith(".apk");
    }

    private static boolean isSpace(char c) {
        // isWhitespace alone excludes the no-break space; isSpaceChar adds it and the other
        // Unicode space separators.
        return Character.isWhitespace(c) || Character.isSpaceChar(c);
    }
}
