package app.util;

import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import java.util.Comparator;
import java.util.Locale;

/**
 * String helpers for version comparison, trimming and WebView page titles.
 */
public class VersionUtils {

    public static final String TAG = "t";

    /**
     * Sorts higher versions first: -1 when str1 is higher, 1 when str2 is. Parts are always four
     * long with missing ones set to 0, so "2.6" equals "2.6.0". Example: "v2.10" vs "2.9" gives
     * [2,10,0,0] vs [2,9,0,0] and returns -1.
     */
    public static final Comparator<String> versionComparator = new Comparator<String>() {
        @Override
        public int compare(String str1, String str2) {

            // Strip non-numeric characters from before the first number, then compare the versions.
            int[] lhsArr = parseVersionParts(str1.replaceFirst("^[^0-9]+", ""));
            int[] rhsArr = parseVersionParts(str2.replaceFirst("^[^0-9]+", ""));

            int minLength = Math.min(lhsArr.length, rhsArr.length);
            int returnVal = 0;
            for (int i = 0; i < minLength; i++) {
                if (lhsArr[i] > rhsArr[i]) {
                    returnVal = -1;
                    break;
                }
                if (lhsArr[i] < rhsArr[i]) {
                    returnVal = 1;
                    break;
                }
            }
            return returnVal;
        }
    };

    /**
     * Parses a version string into various levels of minor versions
     * Note that this expects no non-numeric characters to appear before the first number in the
     * string.
     * @param version Version string to parse; example: "2.6.1" would call this with "2.6.1"
     *                (notice lack of ".dev" or "v" characters).
     */
    public static int[] parseVersionParts(String version) {

        // Expect a max of 4 minor versions at each level
        final int maxParts = 4;
        // Parsing stops at the first character that is neither a digit nor a dot, and a fifth part
        // also ends it. "2.6.1-beta" gives [2,6,1,0] and "1.2.3.4.5" gives [1,2,3,4]. Very long
        // digit runs wrap around int silently.
        final int[] parts = new int[maxParts];

        int partsIndex = 0;

        // parts[0] will always exist
        parts[partsIndex] = 0;

        int subversionLength = version.length();
        for (int i = 0; i < subversionLength; i++) {
            char thisChar = version.charAt(i);
            // If character is 0-9, reconstruct this part of the version
            if (thisChar >= 48 && thisChar <= 57) {
                parts[partsIndex] = parts[partsIndex] * 10;
                parts[partsIndex] += Character.getNumericValue(thisChar);
            } else if (thisChar == 46 && (++partsIndex < maxParts)) {
                // Is ".", and will not go over max parts length, so initialize next parts index
                parts[partsIndex] = 0;
            } else {
                break;
            }
        }

        return parts;
    }

    /**
     * Compare two version strings to determine if one is higher than the other.
     * @return Negative value if version1 is higher than version2, positive value if version2 is
     * higher than version1, 0 if they are equal or either is null.
     */
    public static int compareVersions(String version1, String version2) {
        // If site version info was missing, warn and ignore
        if (version1 == null || version2 == null) {
            Log.e(TAG, "problem with version compare? LHS: " + (version1 == null)
                    + " rhs " + (version2 == null));
            return 0;
        }

        return versionComparator.compare(version1, version2);
    }

    // Trims the given trim characters from both ends of the string.
    public static String trimBothEnds(String value, String trim) {
        // trim is placed inside a regex character class, so characters such as "]", "^", "-" or
        // "\" act as regex syntax. Example: ("/a/b/", "/") gives "a/b".
        return value.replaceFirst("^[" + trim + "]+", "").replaceFirst("[" + trim + "]+$", "");
    }

    // Trims the given trim characters from the end of the string.
    public static String trimTrailing(String value, String trim) {
        // Example: ("path///", "/") gives "path".
        return value.replaceFirst("[" + trim + "]+$", "");
    }

    /**
     * Returns the page title on the WebView. Our workaround for this function will return the
     * empty string in any case where the title is in an error state or unique to the URL rather
     * than to the actual page we're on.
     * @param webview The WebView the title comes from.
     * @return The title of the page loaded in the given WebView.
     */
    public static String getPageTitle(WebView webview) {

        String title = webview.getTitle();

        // Some error conditions require the page title to be ignored
        if (TextUtils.isEmpty(title) || title.toLowerCase(Locale.ENGLISH).contains("error") ||
                title.startsWith("http") || title.startsWith("about:blank") || title.startsWith("data:text")) {
            title = "";
        }

        return title;
    }
}
