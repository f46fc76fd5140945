/*
 * Builds a framed dialog whose content is a padded vertical layout with a message text above a
 * check box that stays hidden until it gets text. Button texts and listeners are kept in fields,
 * so they can be set before or after createDialog. Each of those setters stores the value and
 * forwards it to the Dialog once one exists, and createDialog copies the stored values onto each
 * Dialog it builds. The title, icon, style, message and check box setters act directly on objects
 * made by createDialog, so they need it to have run first.
 */
package ZallaTia.Controls.Dialog;

import ZallaTia.Controls.Buttons.ButtonStyle;
import ZallaTia.Controls.DisplayMeasure;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

/** A Dialog with a message and an optional check box below it. */
public class MessageDialog
{
	/**
	 * Opaque ARGB colour of the message text.
	 */
	private static final int MessageColor = 0xFF2E2E2E;

	private Dialog _dialog;
	private TextView _messageView;
	private androidx.appcompat.widget.AppCompatCheckBox _checkBox;
	private String _actionButtonText;
	private String _cancelButtonText;
	private OnClickListener _actionButtonListener;
	private OnClickListener _cancelButtonListener;

	public void createDialog(Context context, String title, CharSequence message)
	{
		// Zero as the icon resource id means the title gets no icon.
		createDialog(context, title, message, 0);
	}

	public void createDialog(Context context, String title, CharSequence message, int iconResId)
	{
		// 8 dip converted to pixels and rounded, used on all four sides; at density 2 this gives
		// 16 px.
		int padding = DisplayMeasure.getInstance().scalePixelLength(8);
		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setPadding(padding, padding, padding, padding);
		_messageView = new TextView(context);
		_messageView.setTextColor(MessageColor);
		_messageView.setTextSize(16f);
		_messageView.setText(message);
		_checkBox = new androidx.appcompat.widget.AppCompatCheckBox(context);
		// GONE takes no space in the layout until setCheckBoxText gives the box non-empty text.
		_checkBox.setVisibility(View.GONE);
		content.addView(_messageView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		content.addView(_checkBox, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		Dialog.Builder builder = new Dialog.Builder(context);
		builder.setTitle(title);
		builder.setContentView(content);
		if (iconResId != 0)
			builder.setTitleIcon(ResourcesCompat.getDrawable(context.getResources(), iconResId, null));
		// Calling createDialog again replaces the dialog and its views, and the stored button
		// values below are applied again to the new one.
		_dialog = builder.create();
		// Texts and listeners set before createDialog only reach the dialog here; without these
		// four calls they would be lost.
		_dialog.setActionButtonText(_actionButtonText);
		_dialog.setCancelButtonText(_cancelButtonText);
		_dialog.setActionButtonListener(_actionButtonListener);
		_dialog.setCancelButtonListener(_cancelButtonListener);
	}

	public void showDialog()
	{
		// Before createDialog there is no dialog, so this and dismiss do nothing.
		if (_dialog != null)
			_dialog.show();
	}

	public void closeDialog() { dismiss(); }

	public void dismiss()
	{
		if (_dialog != null)
			_dialog.dismiss();
	}

	/**
	 * Needs createDialog first: _dialog is null until then, unlike in the button setters, which
	 * check for it.
	 */
	public void setDialogTitle(String title) { _dialog.setWindowTitle(title); }

	public void setDialogTitleIcon(int iconResId)
	{
		// Zero clears the icon by passing null; any other id is loaded through the message view's
		// resources, so createDialog must have run.
		_dialog.setTitleIcon(iconResId != 0 ? ResourcesCompat.getDrawable(_messageView.getResources(), iconResId, null) : null);
	}

	public void setMessage(CharSequence message) { _messageView.setText(message); }

	public String getActionButtonText() { return _actionButtonText; }

	public void setActionButtonText(String text)
	{
		_actionButtonText = text;
		if (_dialog != null)
			_dialog.setActionButtonText(text);
	}

	public String getCancelButtonText() { return _cancelButtonText; }

	public void setCancelButtonText(String text)
	{
		_cancelButtonText = text;
		if (_dialog != null)
			_dialog.setCancelButtonText(text);
	}

	public OnClickListener getActionButtonListener() { return _actionButtonListener; }

	public void setActionButtonListener(OnClickListener listener)
	{
		_actionButtonListener = listener;
		if (_dialog != null)
			_dialog.setActionButtonListener(listener);
	}

	public OnClickListener getCancelButtonListener() { return _cancelButtonListener; }

	public void setCancelButtonListener(OnClickListener listener)
	{
		_cancelButtonListener = listener;
		if (_dialog != null)
			_dialog.setCancelButtonListener(listener);
	}

	public void setActionButtonStyle(ButtonStyle style) { _dialog.setActionButtonStyle(style); }

	public void setCancelButtonStyle(ButtonStyle style) { _dialog.setCancelButtonStyle(style); }

	public void setCheckBoxText(String text)
	{
		_checkBox.setText(text);
		// Null or empty text hides the box and frees its space; any other text shows it.
		_checkBox.setVisibility(text != null && text.length() > 0 ? View.VISIBLE : View.GONE);
	}

	public void setCheckBoxChangeListener(CompoundButton.OnCheckedChangeListener listener)
	{
		// The listener is called on every change of the check state; createDialog must have run
		// first.
		_checkBox.setOnCheckedChangeListener(listener);
	}
}
