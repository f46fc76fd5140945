/*
 * Click listener that only returns true, so the click counts as handled with no other effect.
 */
package pl.zallatia.android.opt.presentation.control

import ZallaTia.Controls.Dialog.OnClickListener
import android.view.View

class DocumentDetailListComponentWarningClickListener : OnClickListener {
    override fun onClick(view: View): Boolean {
        return true
    }
}
