/*
 * Wraps an android.app.Dialog whose layout is built in code: a coloured header with an optional
 * icon and bold title, a padded content area, and a TextBottomButtons bar. Both button clicks go
 * through handleClick, and every text or listener change reruns updateButtons so labels and
 * visibility stay in step. The constructor is private, so instances come from Builder, whose
 * create applies the collected settings to a new instance; show widens the window to 90% of the
 * display.
 */
package ZallaTia.Controls.Dialog;

import ZallaTia.Common.Color.ColorManager;
import ZallaTia.Common.Exception.ExceptionHandler;
import ZallaTia.Controls.Buttons.Bottom.TextBottomButtons;
import ZallaTia.Controls.Buttons.ButtonStyle;
import ZallaTia.Controls.DisplayMeasure;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

/**
 * Window with a title bar, a content view and cancel/action buttons. A button without a listener
 * closes the window; with a listener the window closes when the listener returns true. A button
 * shows only when it has a text or a listener.
 */
public class Dialog
{
	private static final String DefaultActionText = "OK";
	private static final String DefaultCancelText = "Anuluj";

	private final android.app.Dialog _dialog;
	private final TextView _titleView;
	private final ImageView _iconView;
	private final LinearLayout _contentLayout;
	private final TextBottomButtons _bottomButtons;
	private String _actionText;
	private String _cancelText;
	private OnClickListener _actionListener;
	private OnClickListener _cancelListener;
	/**
	 * A free slot for callers; the dialog itself never reads it.
	 */
	private Object _tag;

	private Dialog(Context context)
	{
		_dialog = new android.app.Dialog(context);
		// The platform title bar is turned off because the header row below serves as the title.
		_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		DisplayMeasure measure = DisplayMeasure.getInstance();
		int padding = measure.scalePixelLength(8);

		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.WHITE);

		LinearLayout header = new LinearLayout(context);
		header.setOrientation(LinearLayout.HORIZONTAL);
		header.setGravity(Gravity.CENTER_VERTICAL);
		header.setBackgroundColor(ColorManager.ColorPrimary);
		header.setPadding(padding, padding, padding, padding);
		header.setMinimumHeight(measure.getTitleHeight());
		_iconView = new ImageView(context);
		int iconSize = measure.scalePixelLength(28);
		LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(iconSize, iconSize);
		iconParams.rightMargin = padding;
		_iconView.setLayoutParams(iconParams);
		_iconView.setVisibility(View.GONE);
		_titleView = new TextView(context);
		_titleView.setTextColor(Color.WHITE);
		_titleView.setTextSize(18f);
		_titleView.setTypeface(Typeface.DEFAULT_BOLD);
		header.addView(_iconView);
		// Width 0 with weight 1 lets the title take the header width left after the icon.
		header.addView(_titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

		_contentLayout = new LinearLayout(context);
		_contentLayout.setOrientation(LinearLayout.VERTICAL);
		_contentLayout.setPadding(padding, padding, padding, padding);

		_bottomButtons = new TextBottomButtons(context);
		_bottomButtons.setOnActionButtonClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) { handleClick(_actionListener, v); }
		});
		_bottomButtons.setOnCancelButtonClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) { handleClick(_cancelListener, v); }
		});

		root.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// The content area takes whatever height the header and buttons leave.
		root.addView(_contentLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
		root.addView(_bottomButtons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		_dialog.setContentView(root);
		Window window = _dialog.getWindow();
		if (window != null)
			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	private void handleClick(OnClickListener listener, View view)
	{
		try
		{
			// A null listener always closes the window; otherwise it stays open when the listener
			// returns false. A thrown exception also leaves it open and goes to the
			// ExceptionHandler.
			if (listener == null || listener.onClick(view))
				dismiss();
		}
		catch (Exception e)
		{
			ExceptionHandler.handleException(e);
		}
	}

	private void updateButtons()
	{
		// A button is visible when it has a listener or a non-empty text, so a listener alone
		// shows the action button labelled with the default "OK".
		boolean action = _actionListener != null || (_actionText != null && _actionText.length() > 0);
		boolean cancel = _cancelListener != null || (_cancelText != null && _cancelText.length() > 0);
		// Labels fall back to the defaults whenever their text is null or empty, even while the
		// button is hidden.
		_bottomButtons.setActionButtonText(_actionText != null && _actionText.length() > 0 ? _actionText : DefaultActionText);
		_bottomButtons.setCancelButtonText(_cancelText != null && _cancelText.length() > 0 ? _cancelText : DefaultCancelText);
		_bottomButtons.setActionButtonVisible(action);
		_bottomButtons.setCancelButtonVisible(cancel);
		// With neither button needed the whole bar is hidden, so no empty strip remains.
		_bottomButtons.setVisibility(action || cancel ? View.VISIBLE : View.GONE);
	}

	public void show()
	{
		_dialog.show();
		Window window = _dialog.getWindow();
		if (window != null)
		{
			// The window is resized after show; on a 1080 px wide display the width becomes
			// (int)(1080 × 0.9) = 972 px, and the height wraps its content.
			int width = (int)(_dialog.getContext().getResources().getDisplayMetrics().widthPixels * 0.9f);
			window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
	}

	public void dismiss()
	{
		// The check makes a second call, or one made before show, do nothing.
		if (_dialog.isShowing())
			_dialog.dismiss();
	}

	/**
	 * Goes through the platform's cancel handling before dismissing, and unlike dismiss is not
	 * guarded by isShowing.
	 */
	public void cancel() { _dialog.cancel(); }

	public boolean isShowing() { return _dialog.isShowing(); }

	public Window getWindow() { return _dialog.getWindow(); }

	public void setCancelable(boolean cancelable) { _dialog.setCancelable(cancelable); }

	/** Binds the window to an activity; null only detaches it. */
	public void setOwnerActivity(Activity activity)
	{
		if (activity != null)
			_dialog.setOwnerActivity(activity);
	}

	public Object getTag() { return _tag; }

	public void setTag(Object tag) { _tag = tag; }

	public void setWindowTitle(String title) { _titleView.setText(title); }

	/**
	 * TextView gives empty text rather than null when the title was never set or set to null.
	 */
	public String getWindowTitle() { return _titleView.getText().toString(); }

	public LinearLayout getContentLayout() { return _contentLayout; }

	public TextBottomButtons getBottomButtons() { return _bottomButtons; }

	public void setTitleIcon(Drawable icon)
	{
		_iconView.setImageDrawable(icon);
		// A null icon hides the image view so the title starts at the header's edge.
		_iconView.setVisibility(icon != null ? View.VISIBLE : View.GONE);
	}

	public void setActionButtonText(String text)
	{
		_actionText = text;
		updateButtons();
	}

	public void setCancelButtonText(String text)
	{
		_cancelText = text;
		updateButtons();
	}

	public void setActionButtonStyle(ButtonStyle style) { _bottomButtons.setActionButtonStyle(style); }

	public void setCancelButtonStyle(ButtonStyle style) { _bottomButtons.setCancelButtonStyle(style); }

	public void setActionButtonListener(OnClickListener listener)
	{
		_actionListener = listener;
		updateButtons();
	}

	public void setCancelButtonListener(OnClickListener listener)
	{
		_cancelListener = listener;
		updateButtons();
	}

	public static class Builder
	{
		private final Context _context;
		private View _contentView;
		private String _title;
		private Drawable _titleIcon;
		private Integer _titleIconId;
		private String _actionText;
		private String _cancelText;
		/**
		 * Action defaults to the Blue style and cancel to Grey unless set.
		 */
		private ButtonStyle _actionStyle = ButtonStyle.Blue;
		private ButtonStyle _cancelStyle = ButtonStyle.Grey;
		private OnClickListener _actionListener;
		private OnClickListener _cancelListener;

		public Builder(Context context) { _context = context; }

		public Builder setContentView(View view) { _contentView = view; return this; }

		public Builder setTitle(String title) { _title = title; return this; }

		/**
		 * The two icon setters clear each other, so the last call wins.
		 */
		public Builder setTitleIcon(int resId) { _titleIconId = resId; _titleIcon = null; return this; }

		public Builder setTitleIcon(Drawable icon) { _titleIcon = icon; _titleIconId = null; return this; }

		public Builder setActionButtonText(String text) { _actionText = text; return this; }

		public Builder setActionButtonStyle(ButtonStyle style) { _actionStyle = style; return this; }

		public Builder setActionButtonListener(OnClickListener listener) { _actionListener = listener; return this; }

		public Builder setCancelButtonText(String text) { _cancelText = text; return this; }

		public Builder setCancelButtonStyle(ButtonStyle style) { _cancelStyle = style; return this; }

		public Builder setCancelButtonListener(OnClickListener listener) { _cancelListener = listener; return this; }

		public Dialog create()
		{
			Dialog dialog = new Dialog(_context);
			dialog.setWindowTitle(_title);
			Drawable icon = _titleIcon;
			if (icon == null && _titleIconId != null)
				icon = ResourcesCompat.getDrawable(_context.getResources(), _titleIconId, null);
			dialog.setTitleIcon(icon);
			if (_contentView != null)
			{
				if (_contentView.getParent() instanceof ViewGroup)
					((ViewGroup)_contentView.getParent()).removeView(_contentView);
				dialog._contentLayout.addView(_contentView);
			}
			dialog._actionText = _actionText;
			dialog._cancelText = _cancelText;
			// Fields are set directly and updateButtons runs once at the end, instead of once per
			// public setter.
			dialog._actionListener = _actionListener;
			dialog._cancelListener = _cancelListener;
			dialog.setActionButtonStyle(_actionStyle);
			dialog.setCancelButtonStyle(_cancelStyle);
			dialog.updateButtons();
			return dialog;
		}
	}
}
