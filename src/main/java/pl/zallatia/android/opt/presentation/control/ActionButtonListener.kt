/*
 * Declares a single click callback that receives an Int position.
 */
package pl.zallatia.android.opt.presentation.control

interface ActionButtonListener {

    fun onClick(position: Int)

}
