package ZallaTia.Controls.Buttons.Bottom;

import ZallaTia.Common.Color.ColorManager;
import ZallaTia.Controls.Buttons.ButtonStyle;
import ZallaTia.Controls.DisplayMeasure;
import ZallaTia.Controls.Panel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Abstract bottom bar holding a cancel button, an action button and an additional content panel.
 * Subclasses create the two buttons in createButtons.
 */
public abstract class BottomButtons extends Panel {
	protected static final float ButtonTextSize = 14f;
	protected static final int BackgroundColor = ColorManager.BackgroundGrayColor;
	/**
	 * Evaluated once when the class loads, so DisplayMeasure must be usable before the first
	 * instance is created.
	 */
	protected static final int HorizontalPadding = DisplayMeasure.getInstance().scalePixelLength(5);
	private static final int TopPadding = DisplayMeasure.getInstance().scalePixelLength(3);

	// ***************************************************************************
	// *** Private Members
	// ***************************************************************************
	private AdditionalContentLocation _additionalContentLocation = AdditionalContentLocation.Center;

	// ***************************************************************************
	// *** Protected Members
	// ***************************************************************************
	protected Panel _additionalContent;
	protected View _actionButton;
	protected View _cancelButton;

	// ***************************************************************************
	// *** Constructor
	// ***************************************************************************
	public BottomButtons(Context context) {
		super(context);
		initialize(context);
	}

	public BottomButtons(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	// ***************************************************************************
	// *** Virtual Methods
	// ***************************************************************************
	public void setAdditionalContent(View control) {
		// Replaces any earlier content, and the panel keeps its place in the bar.
		_additionalContent.removeAllViews();
		_additionalContent.addView(control);
	}

	/**
	 * Called from the constructor, so an override runs before the subclass has been constructed.
	 */
	protected void initializeAdditionalContext(Context context) {
		_additionalContent = new Panel(context);
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		_additionalContent.setLayoutParams(params);
	}

	/**
	 * Runs inside the BottomButtons constructor, before subclass field initializers. It must
	 * assign _actionButton and _cancelButton, which reorganizeButtons adds right after.
	 */
	protected abstract void createButtons(Context context);

	// ***************************************************************************
	// *** Private Methods
	// ***************************************************************************
	private void initialize(Context context) {
		setBackgroundColor(BackgroundColor);
		setGravity(Gravity.CENTER);
		LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		setLayoutParams(params);
		setPadding(HorizontalPadding, TopPadding, HorizontalPadding, 0);
		// Order matters: the panel and both buttons must exist before reorganizeButtons adds them.
		initializeAdditionalContext(context);
		createButtons(context);
		reorganizeButtons();
	}

	// ***************************************************************************
	// *** Public Methods
	// ***************************************************************************
	/**
	 * rearranges buttons based on current additional contents location
	 */
	public void reorganizeButtons() {
		// Removing first makes repeated calls reorder the children instead of duplicating them.
		removeAllViews();
		// The default order is cancel, content, action. Left and Right move the content to the
		// ends, and Reverse swaps the two buttons.
		switch (_additionalContentLocation) {
		case Reverse:
			addView(_actionButton);
			addView(_additionalContent);
			addView(_cancelButton);
			break;

		case Left:
			addView(_additionalContent);
			addView(_cancelButton);
			addView(_actionButton);
			break;
		case Right:
			addView(_cancelButton);
			addView(_actionButton);
			addView(_additionalContent);
			break;
		default: // Center
			addView(_cancelButton);
			addView(_additionalContent);
			addView(_actionButton);
			break;
		}
	}

	/**
	 * rearranges buttons based on parameter
	 * 
	 * @param location
	 *            buttons location
	 */
	public void reorganizeButtons(AdditionalContentLocation location) {
		// The previous location is restored afterwards. The given order lasts only until the next
		// reorganizeButtons() or setAdditionalContentLocation call.
		AdditionalContentLocation preLocation = _additionalContentLocation;
		_additionalContentLocation = location;
		reorganizeButtons();

		_additionalContentLocation = preLocation;
	}

	/**
	 * sets "Accept/OK" button's enabled state
	 * 
	 * @param value
	 *            button's enabled state
	 */
	public void setActionButtonEnabled(boolean value) {
		_actionButton.setEnabled(value);
	}

	/**
	 * sets "Accept/OK" button's visibility
	 * 
	 * @param value
	 *            button's visibility (from View class)
	 */
	public void setActionButtonVisibility(int value) {
		_actionButton.setVisibility(value);
	}

	/**
	 * sets "Cancel" button's enabled state
	 * 
	 * @param value
	 *            button's enabled state
	 */
	public void setCancelButtonEnabled(boolean value) {
		_cancelButton.setEnabled(value);
	}

	/**
	 * sets "Cancel" button's visibility
	 * 
	 * @param value
	 *            button's visibility (from View class)
	 */
	public void setCancelButtonVisibility(int value) {
		_cancelButton.setVisibility(value);
	}

	/**
	 * sets listener for action button click
	 * 
	 * @param listener
	 *            listener
	 */
	public void setOnActionButtonClickListener(View.OnClickListener listener) {
		_actionButton.setOnClickListener(listener);
	}

	/**
	 * sets listener for cancel button click
	 * 
	 * @param listener
	 *            listener
	 */
	public void setOnCancelButtonClickListener(View.OnClickListener listener) {
		_cancelButton.setOnClickListener(listener);
	}

	/**
	 * fires action button click event
	 */
	public void performActionButtonClick() {
		_actionButton.performClick();
	}

	/**
	 * fires cancel button click event
	 */
	public void performCancelButtonClick() {
		_cancelButton.performClick();
	}

	/**
	 * gets action button visibility
	 * 
	 * @return action button visibility
	 */
	public int getActionButtonVisibility() {
		return _actionButton.getVisibility();
	}

	/**
	 * gets cancel button visibility
	 * 
	 * @return cancel button visibility
	 */
	public int getCancelButtonVisibility() {
		return _cancelButton.getVisibility();
	}

	/**
	 * gets cancel button enabled state
	 * 
	 * @return cancel button enabled state
	 */
	public boolean getCancelButtonEnable() {
		return _cancelButton.isEnabled();
	}

	/**
	 * sets action button visibility
	 * 
	 * @param value
	 *            action button visibility
	 */
	public void setActionButtonVisible(boolean value) {
		// GONE rather than INVISIBLE, so the other views take the freed space.
		_actionButton.setVisibility(value ? View.VISIBLE : View.GONE);
	}

	/**
	 * sets cancel button visibility
	 * 
	 * @param value
	 *            cancel button visibility
	 */
	public void setCancelButtonVisible(boolean value) {
		_cancelButton.setVisibility(value ? View.VISIBLE : View.GONE);
	}

	/**
	 * @param value
	 *            sets additional contents location
	 */
	public void setAdditionalContentLocation(AdditionalContentLocation value) {
		_additionalContentLocation = value;
		reorganizeButtons();
	}

	/**
	 * @param value
	 *            sets additional contents visibility
	 */
	public void setAdditionalContentVisible(boolean value) {
		_additionalContent.setVisible(value);
	}

	public abstract void setActionButtonText(String text);

	public abstract void setActionButtonStyle(ButtonStyle style);

	public abstract void setCancelButtonText(String text);

	public abstract void setCancelButtonStyle(ButtonStyle style);
}
