/*
 * Helpers for laying out text. applyMax gives a collection of Cells one common width.
 * maxTrimmedLength and maxLength measure lists of lines. padStart, padEnd and padAligned fill a
 * string out to a width by cycling a pad string. Non-inline wrappers give the inline helpers plain
 * callable forms.
 */
package text

import java.util.LinkedList
import kotlin.math.max

import textattr.Alignment

// Widens every cell to the widest one and returns that width, or 0 for an empty collection.
fun <C : Collection<Cell?>> applyMax(cells: C): Int {
    var maxWidth: Int? = null
    for (element in cells) {
        val cell = element?.width() ?: 0
        // A null cell still counts as width 0, so widths 3, null, 5 give 5; the assignment loop
        // below skips the nulls through ?.
        maxWidth = maxWidth.let { int -> if (int == null) cell else max(int, cell) }
    }
    // maxWidth stays null only for an empty collection, which is what sends that case to the final
    // return 0.
    maxWidth?.let { int ->
        for (element in cells) {
            element?.width = int
        }
        return int
    }
    return 0
}

// Length of the longest line, ignoring trailing whitespace.
inline fun maxTrimmedLength(lines: LinkedList<String>): Int {
    var result = 0
    for (line in lines) {
        // Scans backward to the last non-whitespace character. "ab  " counts as 2, while an empty
        // or all-blank line adds nothing.
        for (i in line.indices.reversed()) {
            if (!line[i].isWhitespace()) {
                (i + 1)
                    .also { if (it > result) result = it }
                break
            }
        }
    }
    return result
}

inline fun padAligned(text: CharSequence, maxLen: Int, align: Alignment, pad: String = " "): String {
    return if(align == Alignment.Right)
        padStart(text, maxLen, pad)
    else if(align == Alignment.Center) (maxLen - text.length).div(2).let { padEnd(padStart(text, text.length + it, pad), maxLen, pad) }
    else padEnd(text, maxLen, pad)
}

inline fun padEnd(text: CharSequence, maxLen: Int, pad: String = " "): String = StringBuilder(text).apply {
    var i = 0
    // Cycles through pad, so "ab" padded to 5 with "-=" gives "ab-=-". pad must be non-empty
    // because its length is the modulus. Text already at or beyond maxLen is returned untouched.
    while (length < maxLen)
        append(pad[i++ % pad.length])
}.toString()

inline fun padStart(text: CharSequence, maxLen: Int, pad: String = " "): String = StringBuilder().apply {
    // The fill count is fixed before the text is appended: "7" to width 3 with pad "0" gives
    // "007". A negative count adds no padding.
    val count = maxLen - text.length
    var i = 0
    while (length < count)
        append(pad[i++ % pad.length])
}.append(text).toString()

fun trimmedLength(lines: LinkedList<String>): Int = maxTrimmedLength(lines)

fun alignText(text: CharSequence, maxLen: Int, align: Alignment, pad: String): String = padAligned(text, maxLen, align, pad)

fun lineWidth(lines: LinkedList<String>): Int = maxLength(lines)

/**
 * The fold starts at null so an empty list ends as 0; with lines present, Int.MIN_VALUE only seeds
 * the first comparison.
 */
inline fun maxLength(lines: LinkedList<String>) =
    lines.fold(null as Int?) { acc, line -> Math.max((acc ?: Int.MIN_VALUE), line.length) }.let { it ?: 0 }
