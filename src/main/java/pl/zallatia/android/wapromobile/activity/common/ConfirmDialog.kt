/*
 * Holds one MessageDialog with a single blue Close button and reuses it for every message shown
 * through this instance.
 */
package pl.zallatia.android.wapromobile.activity.common

import ZallaTia.Controls.Buttons.ButtonStyle
import ZallaTia.Controls.Dialog.MessageDialog
import ZallaTia.Controls.Dialog.OnClickListener
import android.content.Context
import pl.zallatia.android.wapromobile.R

class ConfirmDialog{
    private var _messageDialog: MessageDialog? = null;

    fun showDialog(context: Context, title: String, message: String, closesClick: ZallaTia.Controls.Dialog.OnClickListener?){
        // The first call creates the dialog and styles its Close button. Later calls only replace
        // the title and message, so the context passed after the first call is not used.
        if(_messageDialog == null) {
            _messageDialog = MessageDialog();
            _messageDialog!!.createDialog(context, title, message);
            _messageDialog!!.setCancelButtonStyle(ZallaTia.Controls.Buttons.ButtonStyle.Blue);
            _messageDialog!!.setCancelButtonText(context.resources.getString(R.string.CloseText));
        }
        else{
            _messageDialog!!.setDialogTitle(title);
            _messageDialog!!.setMessage(message);
        }
        // The listener is rebound on every call, and null is passed through unchanged.
        _messageDialog!!.setCancelButtonListener(closesClick);
        _messageDialog!!.showDialog();
    }
    /**
     * Does nothing before the first showDialog call.
     */
    fun close(){
        if(_messageDialog != null){
            _messageDialog!!.closeDialog();
        }
    }
}
