/*
 * Dialog click listener whose onClick does nothing and always returns true.
 */
package pl.zallatia.android.wapromobile.activity.printing

import ZallaTia.Controls.Dialog.OnClickListener

import android.view.View

internal class NoClickListener : OnClickListener {
    override fun onClick(view: View): Boolean {
        return true
    }
}
