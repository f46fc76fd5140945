/*
 * Dialog click listener that takes no action and returns true for every click.
 */
package pl.zallatia.android.opt.presentation.activity

import ZallaTia.Controls.Dialog.OnClickListener

import android.view.View

class ShowCustomerCardClickListener : OnClickListener {
    override fun onClick(view: View): Boolean {
        return true;
    }
}
