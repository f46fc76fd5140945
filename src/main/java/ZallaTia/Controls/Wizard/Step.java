/*
 * Keeps the step's controls in an inner content panel, which sits either in a ScrollView or
 * directly in the step as its first child. An optional button bar goes below it. Controls added,
 * removed or cleared through the step go to that content panel, not to the step itself. validate
 * walks the content tree depth-first and refills the error list, so getErrors and getErrorCount
 * show the result of the last validate call.
 */
package ZallaTia.Controls.Wizard;

import ZallaTia.Common.ControlLayoutInfo;
import ZallaTia.Common.IControl;
import ZallaTia.Common.Validation.IValidationInfoSupport;
import ZallaTia.Common.Validation.PropertyValidation;
import ZallaTia.Controls.Buttons.Bottom.BottomButtonStyle;
import ZallaTia.Controls.Buttons.Bottom.BottomButtons;
import ZallaTia.Controls.Buttons.Bottom.BottomButtonsFactory;
import ZallaTia.Controls.Panel;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a wizard: its controls (scrolled unless scrolling is turned off) above the wizard
 * buttons. validate() collects the visible controls the user can change (enabled) whose validation
 * has an error.
 */
public class Step extends Panel
{
	private final Panel _content;
	private final ScrollView _scrollView;
	/**
	 * Cleared and refilled by each validate call; getErrors hands out this same list.
	 */
	private final List<IValidationInfoSupport> _errors = new ArrayList<>();
	private String _title;
	private String _userInformation;
	private int _index;
	private StepType _stepType = StepType.Standard;
	private StepState _stepState = StepState.Unvisited;
	/**
	 * Read when addWizardButtons first builds the bar, so it must be set before that call.
	 */
	private BottomButtonStyle _stepButtonStyle = BottomButtonStyle.Normal;
	private WizardButtons _wizardButtons;

	public Step(Context context)
	{
		super(context);
		setOrientation(LinearLayout.VERTICAL);
		_content = new Panel(context);
		_content.setOrientation(LinearLayout.VERTICAL);
		_scrollView = new ScrollView(context);
		_scrollView.setFillViewport(true);
		_scrollView.addView(_content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		addView(_scrollView, 0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
	}

	@Override
	public void addControl(IControl control, ControlLayoutInfo layoutInfo) throws Exception
	{
		_content.addControl(control, layoutInfo);
	}

	/** Adds a plain view (not an IControl) to the step content. */
	public void addViewControl(View view, ControlLayoutInfo layoutInfo)
	{
		_content.addView(view);
	}

	@Override
	public void removeControl(IControl control)
	{
		_content.removeControl(control);
	}

	@Override
	public void clear()
	{
		_content.clear();
	}

	/** Without scrolling the content fills the step, e.g. for a list that scrolls itself. */
	public void setScrollingEnabled(boolean enabled)
	{
		// Scrolling is on exactly when the content's parent is the ScrollView; nothing happens if
		// the requested mode already holds.
		boolean scrolling = _content.getParent() == _scrollView;
		if (scrolling == enabled)
			return;
		((ViewGroup)_content.getParent()).removeView(_content);
		if (enabled)
		{
			_scrollView.addView(_content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			// Index 0 puts the scroll view back above the button bar, which is added at the end.
			addView(_scrollView, 0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
		}
		else
		{
			removeView(_scrollView);
			// Zero height with weight 1 makes the content fill the space above the bar, as the
			// scroll view did.
			addView(_content, 0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
		}
	}

	/** Scrolls the step content to y. */
	public void scrollTo(int y)
	{
		// While scrolling is off, the content is not inside the scroll view, so this does not move
		// it.
		_scrollView.smoothScrollTo(0, y);
	}

	/** Creates the button bar once; later calls only pass the texts on. Style None adds no bar. */
	public void addWizardButtons(String saveButtonText, boolean disableCancel)
	{
		if (_wizardButtons == null)
		{
			// Style None, or a style for which the factory gives null, leaves no bar and
			// _wizardButtons null, so a later call tries again.
			BottomButtons buttons = _stepButtonStyle == BottomButtonStyle.None ? null
					: BottomButtonsFactory.createBottomButtons(_stepButtonStyle, getContext());
			if (buttons == null)
				return;
			addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			_wizardButtons = new WizardButtons(buttons, _stepButtonStyle);
		}
		// Runs on every call, so the save text and the cancel state can change after the bar
		// exists.
		_wizardButtons.setSaveButtonText(saveButtonText);
		_wizardButtons.setDisableCancel(disableCancel);
	}

	public WizardButtons getWizardButtons()
	{
		// Null until a bar has been created.
		return _wizardButtons;
	}

	public boolean validate() throws Exception
	{
		_errors.clear();
		collectErrors(_content);
		return _errors.isEmpty();
	}

	private void collectErrors(View view) throws Exception
	{
		// A hidden or gone view is skipped together with all its children, even children marked
		// visible.
		if (view.getVisibility() != View.VISIBLE)
			return;
		// A disabled control adds no error, but its children are still searched.
		if (view instanceof IValidationInfoSupport && view.isEnabled())
		{
			IValidationInfoSupport control = (IValidationInfoSupport)view;
			for (PropertyValidation validation : control.getValidationInfo())
				if (validation != null && !validation.isCorrect())
				{
					_errors.add(control);
					// One failing validation is enough, and it lists the control only once.
					break;
				}
		}
		// Any view group is searched, including a validating control that is itself a group.
		if (view instanceof ViewGroup)
		{
			ViewGroup group = (ViewGroup)view;
			for (int i = 0; i < group.getChildCount(); i++)
				collectErrors(group.getChildAt(i));
		}
	}

	/** Controls found invalid by the last validate(). */
	public List<IValidationInfoSupport> getErrors()
	{
		return _errors;
	}

	public int getErrorCount()
	{
		return _errors.size();
	}

	public String getTitle() { return _title; }

	public void setTitle(String title) { _title = title; }

	public void setUserInformation(String userInformation) { _userInformation = userInformation; }

	public int getIndex() { return _index; }

	public void setIndex(int index) { _index = index; }

	public StepType getStepType() { return _stepType; }

	public void setStepType(StepType stepType) { _stepType = stepType; }

	public StepState getStepState() { return _stepState; }

	public void setStepState(StepState stepState) { _stepState = stepState; }

	public BottomButtonStyle getStepButtonStyle() { return _stepButtonStyle; }

	public void setStepButtonStyle(BottomButtonStyle style) { _stepButtonStyle = style; }
}
