/*
 * Provides a case-insensitive substring search and a simple '%' pattern test built on it.
 * matchesPatternIgnoreCase splits the pattern on '%' and requires each piece to appear somewhere
 * in the string, in any order. A pattern without '%' is a plain contains test.
 */
package pl.zallatia.android.opt.infrastructure.util

object StringUtils {
    @JvmStatic
    fun containsIgnoreCase(str: String?, searchStr: String?): Boolean {
        if (str == null || searchStr == null) {
            return false
        }
        var pos = 0
        val len: Int = searchStr.length
        // max is the last start index that still leaves room for searchStr. A longer searchStr
        // makes max negative, giving false, and an empty searchStr matches at position 0.
        val max: Int = str.length - len
        while (pos <= max) {
            if (str.regionMatches(pos, searchStr, 0, len, ignoreCase = true)) {
                return true
            }
            pos += 1
        }
        return false
    }

    @JvmStatic
    fun matchesPatternIgnoreCase(str: String?, pattern: String?): Boolean {
        if (str == null || pattern == null) {
            return false
        }
        if (!pattern.contains('%')) {
            return containsIgnoreCase(str, pattern)
        }
        // Every non-empty fragment between '%' signs must occur in str
        val stack = pattern.split('%').filter { it.isNotEmpty() }
        // A pattern made only of '%' signs, such as "%%", leaves no fragments and matches any
        // non-null string.
        if (stack.isEmpty()) {
            return true
        }
        // Fragment order is not checked: "b%a" matches "abc".
        for (value in stack) {
            if (!containsIgnoreCase(str, value)) {
                return false
            }
        }
        return true
    }
}
