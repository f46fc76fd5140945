/*
 * Builds and drives the two text views that surround a control: a grey label that gains a trailing
 * asterisk when required, and a bold red message listing validation errors. A control exposes its
 * extension through IControlExtensionSupport, and createExtendedView wraps it with those views in
 * a new LinearLayout that takes over the control's layout params. The validation collection set
 * later decides both getValidationState and the message text, and the message is redrawn only
 * while showError is in effect.
 */
package ZallaTia.Controls;

import ZallaTia.Common.IControl;
import ZallaTia.Common.IControlExtension;
import ZallaTia.Common.IControlExtensionSupport;
import ZallaTia.Common.Validation.PropertyValidation;
import ZallaTia.Common.Validation.ValidationInfo;
import ZallaTia.Common.Validation.ValidationState;
import ZallaTia.Common.Validation.ValidationType;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * Label, required mark and validation message of a control. createExtendedView puts the control
 * between its label and its message.
 */
public class ControlExtension implements IControlExtension
{
	private static final int LabelColor = 0xFF666666;
	private static final int ErrorColor = 0xFFE30F28;
	private static final float LabelTextSize = 12f;

	private final IControl _owner;
	private final TextView _labelView;
	private final TextView _errorView;
	private String _labelText;
	private String _notificationInfo;
	private IControl _validationView;
	private List<PropertyValidation> _validationInfoCollection;
	private boolean _required;
	private boolean _dialogMode;
	private boolean _hideValidation;
	private boolean _validationEnabled = true;
	private boolean _enabled = true;
	private boolean _errorShown;

	public ControlExtension(Context context, IControl owner)
	{
		_owner = owner;
		int padding = DisplayMeasure.getInstance().scalePixelLength(2);
		_labelView = new TextView(context);
		_labelView.setTextSize(LabelTextSize);
		_labelView.setTextColor(LabelColor);
		_labelView.setPadding(padding, padding, padding, 0);
		// Both views start hidden and appear only once there is a label or an error message to
		// show.
		_labelView.setVisibility(View.GONE);
		_errorView = new TextView(context);
		_errorView.setTextSize(LabelTextSize);
		_errorView.setTextColor(ErrorColor);
		_errorView.setTypeface(Typeface.DEFAULT_BOLD);
		_errorView.setPadding(padding, 0, padding, padding);
		_errorView.setVisibility(View.GONE);
	}

	public static View createExtendedView(Context context, View control)
	{
		return createExtendedView(context, control, LinearLayout.VERTICAL);
	}

	/** Returns the control itself, or for a control with an extension a layout of label, control and message. */
	public static View createExtendedView(Context context, View control, int orientation)
	{
		// Controls without a ControlExtension are returned as they are, with no wrapper.
		if (!(control instanceof IControlExtensionSupport)
				|| !(((IControlExtensionSupport)control).getControlExtension() instanceof ControlExtension))
			return control;
		ControlExtension extension = (ControlExtension)((IControlExtensionSupport)control).getControlExtension();
		// The label and message may still sit in a wrapper from an earlier call; detaching them
		// first keeps addView from throwing because they already have a parent.
		detach(extension._labelView);
		detach(extension._errorView);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(orientation);
		ViewGroup.LayoutParams params = control.getLayoutParams();
		boolean vertical = orientation == LinearLayout.VERTICAL;
		if (params != null)
		{
			layout.setLayoutParams(params);
			// Any height other than WRAP_CONTENT counts as filling; in a vertical wrapper the
			// control then gets height 0 and weight 1 to take what the label and message leave,
			// otherwise it matches the wrapper's height. Width stays WRAP_CONTENT only if it was
			// WRAP_CONTENT, so a fixed width of 100 px becomes MATCH_PARENT on the control while
			// the wrapper keeps the 100 px.
			boolean fillHeight = params.height != ViewGroup.LayoutParams.WRAP_CONTENT;
			control.setLayoutParams(fillHeight && vertical
					? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f)
					: new LinearLayout.LayoutParams(params.width == ViewGroup.LayoutParams.WRAP_CONTENT ? params.width : ViewGroup.LayoutParams.MATCH_PARENT,
							fillHeight ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		else
			layout.setLayoutParams(new LinearLayout.LayoutParams(vertical ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
		layout.addView(extension._labelView);
		layout.addView(control);
		layout.addView(extension._errorView);
		// The wrapper starts with the control's visibility, so a hidden control is not revealed
		// through its label.
		layout.setVisibility(control.getVisibility());
		return layout;
	}

	private static void detach(View view)
	{
		if (view.getParent() instanceof ViewGroup)
			((ViewGroup)view.getParent()).removeView(view);
	}

	@Override
	public String getLabelText() { return _labelText; }

	@Override
	public void setLabelText(String labelText)
	{
		_labelText = labelText;
		updateLabel();
	}

	public String getNotificationInfo() { return _notificationInfo; }

	public void setNotificationInfo(String notificationInfo) { _notificationInfo = notificationInfo; }

	@Override
	public boolean isRequired() { return _required; }

	@Override
	public void setRequired(boolean required)
	{
		_required = required;
		updateLabel();
	}

	public boolean isDialogMode() { return _dialogMode; }

	public void setDialogMode(boolean dialogMode) { _dialogMode = dialogMode; }

	public boolean isHideValidation() { return _hideValidation; }

	public void setHideValidation(boolean hideValidation)
	{
		_hideValidation = hideValidation;
		// Turning hiding on clears the message at once; turning it off shows nothing until
		// showError runs again.
		if (hideValidation)
			hideError();
	}

	public boolean isValidationEnabled() { return _validationEnabled; }

	public void setValidationEnabled(boolean validationEnabled)
	{
		_validationEnabled = validationEnabled;
		if (!validationEnabled)
			hideError();
	}

	public boolean getEnabled() { return _enabled; }

	public void setEnabled(boolean enabled)
	{
		_enabled = enabled;
		_labelView.setEnabled(enabled);
	}

	@Override
	public IControl getValidationView() { return _validationView; }

	@Override
	public void setValidationView(IControl validationView) { _validationView = validationView; }

	public void setValidationInfoCollection(List<PropertyValidation> validationInfoCollection)
	{
		_validationInfoCollection = validationInfoCollection;
		// A message currently in effect is rebuilt from the new collection; otherwise it stays
		// hidden.
		if (_errorShown)
			showError();
		if (_validationView instanceof View)
			((View)_validationView).refreshDrawableState();
	}

	/** Invalid when any validation of the last collection has an error; NotValidated before the first one. */
	public ValidationState getValidationState()
	{
		if (!_validationEnabled || _validationInfoCollection == null)
			return ValidationState.NotValidated;
		for (PropertyValidation validation : _validationInfoCollection)
			if (validation != null && !validation.isCorrect())
				return ValidationState.Invalid;
		return ValidationState.Valid;
	}

	@Override
	public void showError()
	{
		_errorShown = true;
		String message = getErrorMessage();
		// _errorShown is set even when nothing is displayed, so a later
		// setValidationInfoCollection redraws the message.
		if (message.length() == 0 || _hideValidation || !_validationEnabled)
			_errorView.setVisibility(View.GONE);
		else
		{
			_errorView.setText(message);
			_errorView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void hideError()
	{
		_errorShown = false;
		_errorView.setVisibility(View.GONE);
	}

	public void setVisible(boolean visible)
	{
		View parent = _labelView.getParent() instanceof View ? (View)_labelView.getParent() : null;
		// With no parent, or with the label sitting directly in the owner, nothing changes;
		// otherwise the label's parent, such as the createExtendedView wrapper, is switched
		// between VISIBLE and GONE.
		if (parent != null && parent != _owner)
			parent.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	private String getErrorMessage()
	{
		StringBuilder sb = new StringBuilder();
		if (_validationInfoCollection != null)
			for (PropertyValidation validation : _validationInfoCollection)
				if (validation != null && validation.getValidationInfoCollection() != null)
					for (ValidationInfo info : validation.getValidationInfoCollection())
						if (info.getValidationType() == ValidationType.Error && info.getMessage() != null && info.getMessage().length() > 0)
						{
							if (sb.length() > 0)
								sb.append('\n');
							sb.append(info.getMessage());
						}
		return sb.toString();
	}

	private void updateLabel()
	{
		boolean hasLabel = _labelText != null && _labelText.length() > 0;
		// A required label "Name" shows as "Name *"; a null or empty label shows nothing even when
		// required.
		_labelView.setText(hasLabel ? (_required ? _labelText + " *" : _labelText) : "");
		_labelView.setVisibility(hasLabel ? View.VISIBLE : View.GONE);
	}
}
