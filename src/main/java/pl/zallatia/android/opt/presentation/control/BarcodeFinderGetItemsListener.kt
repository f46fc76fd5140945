/*
 * Declares a callback taking a barcode and a mutable list of item ids.
 */
package pl.zallatia.android.opt.presentation.control

interface BarcodeFinderGetItemsListener {
    fun getItems(barcode: String, itemsIdsList: MutableList<Int>)
}
