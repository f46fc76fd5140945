/*
 * Dialog click listener that closes the given CustomerListActivity and then returns true.
 */
package pl.zallatia.android.opt.presentation.activity

import ZallaTia.Controls.Dialog.OnClickListener

import android.view.View

class FinishActivityOnClickListener internal constructor(private val activity: CustomerListActivity) : OnClickListener {
    override fun onClick(view: View): Boolean {
        activity.finish()
        return true
    }
}
