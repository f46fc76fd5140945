/*
 * Holds at most one message dialog and replaces any earlier one. The red action button runs
 * yesClick and the grey cancel button runs noClick.
 */
package ZallaTia.Controls;

import ZallaTia.Controls.Buttons.ButtonStyle;
import ZallaTia.Controls.Dialog.MessageDialog;
import ZallaTia.Controls.Dialog.OnClickListener;

import android.content.Context;

/** Yes/no question asked before a window is closed. */
public class CloseQuestionDialog
{
	private MessageDialog _dialog;

	public void showDialog(Context context, String title, String message, OnClickListener yesClick, OnClickListener noClick)
	{
		// Closes any dialog that is still open, so two questions never stack.
		close();
		_dialog = new MessageDialog();
		_dialog.createDialog(context, title, message);
		_dialog.setActionButtonText("Tak");
		_dialog.setActionButtonStyle(ButtonStyle.Red);
		_dialog.setCancelButtonText("Nie");
		_dialog.setCancelButtonStyle(ButtonStyle.Grey);
		_dialog.setActionButtonListener(yesClick);
		_dialog.setCancelButtonListener(noClick);
		_dialog.showDialog();
	}

	public void close()
	{
		if (_dialog != null)
			_dialog.closeDialog();
		// Cleared even when no dialog existed, so close can be called any number of times.
		_dialog = null;
	}
}
