/*
 * Shows a dialog fragment built from progress_dialog_layout, with the message from setMessage in
 * its text view. The owner sets the activity and message first, then may call setOnCancelListener;
 * a cancel of the dialog is forwarded to that listener after the base handling.
 */
package pl.zallatia.android.opt.presentation.shared

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import pl.zallatia.android.wapromobile.R

/**
 * setContext must be called before the dialog is shown. These fields are plain members, so a
 * fragment the framework recreates has no context and no owner to hide it: it closes itself.
 */
class ProgressDialog: DialogFragment() {

    /**
     * None of these are saved in the fragment's arguments or state, so each is empty after the
     * framework recreates the fragment.
     */
    private var context: AppCompatActivity? = null
    private var message:CharSequence? = null
    private var listener: DialogInterface.OnCancelListener? = null

    fun setContext(ctx: AppCompatActivity) {
        this.context = ctx
    }

    fun setMessage(msg: CharSequence) {
        this.message = msg
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        if (context == null) {
            dismissAllowingStateLoss()
            // Returns the base Dialog so the framework still gets a non-null dialog while the
            // dismissal is pending.
            return super.onCreateDialog(savedInstanceState)
        }
        val builder: AlertDialog.Builder = AlertDialog.Builder(context!!)
        val layoutInflater = context!!.layoutInflater
        // Inflated with no parent because the AlertDialog attaches the view itself.
        val dialogView = layoutInflater.inflate(R.layout.progress_dialog_layout, null) as LinearLayout
        // If the layout has no such view, the message is not shown; if setMessage was never
        // called, the text is set to null.
        val progressBarMessage = dialogView.findViewById(R.id.progress_bar_message) as TextView?
        progressBarMessage?.let { it.text = message }
        builder.setView(dialogView)
        return builder.create()
    }

    override fun onCancel(dialog: DialogInterface) {
        // Called only when the dialog is cancelable, which its owners allow only when they pass a
        // listener.
        super.onCancel(dialog)
        listener?.onCancel(dialog)
    }

    fun setOnCancelListener(listener: DialogInterface.OnCancelListener) {
        this.listener = listener
    }
}
