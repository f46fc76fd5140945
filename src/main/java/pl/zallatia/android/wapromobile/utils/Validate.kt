package pl.zallatia.android.wapromobile.utils

import ZallaTia.Common.Exception.LibraryException

/**
 * Checks of required values; a failed check throws a LibraryException with the given message.
 */
object Validate {
    private const val NullValueMessage = "Brak wymaganej wartości."

    @JvmStatic
    @JvmOverloads
    fun <T> notNull(value: T?, message: String? = null) {
        if (value == null) throw LibraryException(message ?: NullValueMessage)
    }
}
