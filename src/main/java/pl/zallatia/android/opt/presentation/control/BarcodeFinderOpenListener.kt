/*
 * Declares a single no-argument callback for reporting an open event.
 */
package pl.zallatia.android.opt.presentation.control

interface BarcodeFinderOpenListener {
    fun onOpen()
}
