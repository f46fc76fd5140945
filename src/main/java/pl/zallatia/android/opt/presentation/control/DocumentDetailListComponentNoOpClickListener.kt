/*
 * Click listener that does nothing but return true, so the click counts as handled.
 */
package pl.zallatia.android.opt.presentation.control

import ZallaTia.Controls.Dialog.OnClickListener
import android.view.View

class DocumentDetailListComponentNoOpClickListener : OnClickListener {
    override fun onClick(view: View): Boolean {
        return true
    }
}
