/*
 * Shows one bold red tappable row per control passed to refreshList, rebuilt on each call. A row
 * shows the control's label, when it has one, followed by its error messages. Tapping a row closes
 * the drawer and then calls the control's onError.
 */
package ZallaTia.Controls.Wizard;

import ZallaTia.Common.Exception.ExceptionHandler;
import ZallaTia.Common.IControlExtensionSupport;
import ZallaTia.Common.Validation.IValidationInfoSupport;
import ZallaTia.Common.Validation.PropertyValidation;
import ZallaTia.Common.Validation.ValidationInfo;
import ZallaTia.Common.Validation.ValidationType;
import ZallaTia.Controls.DisplayMeasure;
import ZallaTia.Controls.Label;
import ZallaTia.Controls.MultiRowList.TouchSlidingDrawer;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.widget.LinearLayout;

import java.util.List;

/** The errors of a wizard step in its validation drawer; tapping one closes the drawer and goes to the control. */
public class ErrorListPanel extends LinearLayout
{
	private static final int Padding = DisplayMeasure.getInstance().scalePixelLength(10);
	private static final int ErrorColor = Color.rgb(227, 15, 40);

	private final TouchSlidingDrawer _drawer;

	public ErrorListPanel(Context context, TouchSlidingDrawer drawer)
	{
		super(context);
		setOrientation(VERTICAL);
		_drawer = drawer;
	}

	public void refreshList(List<IValidationInfoSupport> controls) throws Exception
	{
		// Old rows go first, so an empty list leaves the panel empty.
		removeAllViews();
		for (final IValidationInfoSupport control : controls)
		{
			// Only controls that also support extensions have a label; the others show their
			// messages alone.
			String label = control instanceof IControlExtensionSupport ? ((IControlExtensionSupport)control).getLabelText() : null;
			Label row = new Label(getContext());
			row.setPadding(Padding, Padding, Padding, Padding);
			row.setTextColor(ErrorColor);
			// E.g. label Name with messages A and B gives "Name: A" and then "B" on the next line.
			row.setText(label == null || label.isEmpty() ? getMessages(control) : label + ": " + getMessages(control));
			row.setTypeface(Typeface.DEFAULT_BOLD);
			row.setOnClickListener(v -> {
				try
				{
					// The drawer closes before onError runs; an exception from either goes to the
					// shared handler and does not escape the click.
					_drawer.setOpen(false, true);
					control.onError();
				}
				catch (Exception e)
				{
					ExceptionHandler.handleException(e);
				}
			});
			addView(row);
		}
	}

	/**
	 * Joins with newlines every non-null Error-type message across the control's validations; null
	 * validations, null collections and other validation types are skipped.
	 */
	private static String getMessages(IValidationInfoSupport control) throws Exception
	{
		StringBuilder sb = new StringBuilder();
		for (PropertyValidation validation : control.getValidationInfo())
			if (validation != null && validation.getValidationInfoCollection() != null)
				for (ValidationInfo info : validation.getValidationInfoCollection())
					if (info.getValidationType() == ValidationType.Error && info.getMessage() != null)
						sb.append(sb.length() > 0 ? "\n" : "").append(info.getMessage());
		return sb.toString();
	}
}
