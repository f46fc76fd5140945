/*
 * Treats a char sequence as empty when it is null, empty or blank.
 */
package pl.zallatia.android.opt.tools

object Validate {
    @JvmStatic
    fun isEmpty(value: CharSequence?): Boolean = value.isNullOrBlank()
}
