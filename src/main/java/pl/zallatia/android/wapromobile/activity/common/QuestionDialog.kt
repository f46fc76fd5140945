/*
 * Wraps a MessageDialog in a two-button question dialog with red accept and grey cancel styles.
 * The button texts come from the constructor, or default to the yes/no dictionary texts. The
 * underlying dialog is created on the first showDialog call and reused afterwards, with only its
 * title, message and listeners replaced. setCheckBox needs showDialog to have run first, while
 * close does nothing if no dialog was ever shown.
 */
package pl.zallatia.android.wapromobile.activity.common

import ZallaTia.Controls.Buttons.ButtonStyle
import ZallaTia.Controls.Dialog.MessageDialog
import ZallaTia.Controls.Dialog.OnClickListener

import android.content.Context
import android.widget.CompoundButton

import pl.zallatia.android.wapromobile.WaproDictionary

class QuestionDialog constructor(_acceptText : String,
                                 _cancelText : String)
{
    /**
     * Null until the first showDialog call.
     */
    private var _messageDialog: MessageDialog? = null

    private val _acceptText = _acceptText
    private val _cancelText = _cancelText

    constructor() : this(WaproDictionary.YesButtonText, WaproDictionary.NoButtonText)

    constructor(context : Context?, title : String?, message : CharSequence?, yesClick: OnClickListener?, noClick: OnClickListener?) : this()

    @Throws(Exception::class)
    fun showDialog(context : Context, title : String, message : CharSequence, yesClick: OnClickListener?, noClick: OnClickListener?)
    {
        // Button styles and texts are set only when the dialog is created, because later calls
        // reuse the same dialog.
        if (_messageDialog == null) {
           _messageDialog = MessageDialog()
            _messageDialog!!.createDialog(context, title, message)

            _messageDialog!!.setActionButtonStyle(ButtonStyle.Red)
            _messageDialog!!.setCancelButtonStyle(ButtonStyle.Grey)

            _messageDialog!!.setActionButtonText(_acceptText)
            _messageDialog!!.setCancelButtonText(_cancelText)
        } else {
            _messageDialog!!.setDialogTitle(title)
            _messageDialog!!.setMessage(message)
        }

        // Listeners are replaced on every call, so the ones from earlier calls no longer fire.
        _messageDialog!!.setActionButtonListener(yesClick)
        _messageDialog!!.setCancelButtonListener(noClick)
        _messageDialog!!.showDialog()
    }

    /**
     * Throws a NullPointerException if called before showDialog, because the dialog does not exist
     * yet.
     */
    fun setCheckBox(checkBoxText : String, _checkBoxListener : CompoundButton.OnCheckedChangeListener)
    {
        _messageDialog!!.setCheckBoxText(checkBoxText)
        _messageDialog!!.setCheckBoxChangeListener(_checkBoxListener)
    }

    fun close()
    {
        _messageDialog?.closeDialog()
    }
}
