/*
 * Click listener that starts the component's automatic fill task and returns true to mark the
 * click handled.
 */
package pl.zallatia.android.opt.presentation.control

import ZallaTia.Controls.Dialog.OnClickListener
import android.view.View

class DocumentDetailListComponentAutomatFillClickListener(private val component: DocumentDetailListComponent) : OnClickListener {
    override fun onClick(view: View): Boolean {
        component.runAutomatFillTask()
        return true
    }
}
