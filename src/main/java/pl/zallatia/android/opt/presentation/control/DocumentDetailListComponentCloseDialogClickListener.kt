/*
 * Click listener that closes the given message dialog and returns true so the click counts as
 * handled.
 */
package pl.zallatia.android.opt.presentation.control

import ZallaTia.Controls.Dialog.MessageDialog
import ZallaTia.Controls.Dialog.OnClickListener
import android.view.View

class DocumentDetailListComponentCloseDialogClickListener(private val messageDialog: MessageDialog) : OnClickListener {
    override fun onClick(view: View): Boolean {
        messageDialog.closeDialog()
        return true
    }
}
