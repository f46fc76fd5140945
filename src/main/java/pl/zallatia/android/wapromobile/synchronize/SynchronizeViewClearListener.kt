/*
 * Click handler that only opens the view's clear confirmation dialog, if one exists.
 */
package pl.zallatia.android.wapromobile.synchronize

import android.view.View

internal class SynchronizeViewClearListener(private val view: SynchronizeView) : View.OnClickListener {

    override fun onClick(v: View?) {
        view._clearConfirmationDialog?.showDialog()
    }
}
