/*
 * Declares a lookup of an item's display position by column mapping and name.
 */
package pl.zallatia.android.opt.presentation.adapter

interface IIndexSearch {
    @Throws(Exception::class)
    fun findDisplayItemPositionByName(columnMapping: String, itemName: String): Int?
}
