/*
 * Declares a single no-argument callback for reporting a close event.
 */
package pl.zallatia.android.opt.presentation.control

interface BarcodeFinderCloseListener {
    fun onClose()
}
