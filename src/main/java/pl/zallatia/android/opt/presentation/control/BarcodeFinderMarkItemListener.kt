/*
 * Declares four callbacks taking an item id or a barcode. Each may throw and returns a Boolean,
 * and onMark and userSelectOption take the same three parameters.
 */
package pl.zallatia.android.opt.presentation.control

interface BarcodeFinderMarkItemListener {

    @Throws(Exception::class)
    fun onMark(itemId: Int, addValue: Boolean, barcode: String): Boolean

    @Throws(Exception::class)
    fun tryHandleWieghtCode(barcode: String): Boolean

    @Throws(Exception::class)
    fun handleSelectedItemChanged(itemId: Int, increase: Boolean): Boolean

    @Throws(Exception::class)
    fun userSelectOption(itemId: Int, addValue: Boolean, barcode: String): Boolean
}
