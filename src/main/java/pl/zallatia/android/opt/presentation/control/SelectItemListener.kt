/*
 * Declares a callback that receives the position of a selected item.
 */
package pl.zallatia.android.opt.presentation.control

interface SelectItemListener {
    fun onSelect(position: Int)
}
