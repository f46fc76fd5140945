/*
 * Dialog click listener that ignores the click and returns true for any view, including null.
 */
package pl.zallatia.android.wapromobile.activity.document

import ZallaTia.Controls.Dialog.OnClickListener
import android.view.View

class OrderDocumentListActivityNoClickListener : OnClickListener {

    override fun onClick(view: View?): Boolean {
        return true
    }
}
