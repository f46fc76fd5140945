/*
 * Begin-type wizard step that shows one list row per wizard step with its error count. The list
 * fills the page without outer scrolling, and the title also goes to the shared header.
 */
package ZallaTia.Controls.Wizard;

import ZallaTia.Common.IControl;
import ZallaTia.Controls.Header;
import ZallaTia.Controls.List.OptionItem;
import ZallaTia.Controls.List.OptionListAdapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

/** First page of an edit wizard: the list of steps, each with its error count. */
public class BeginStep extends Step
{
	private final OptionListAdapter _adapter;
	private final ListView _list;
	private final Header _header;

	public BeginStep(Context context, Header header)
	{
		super(context);
		_header = header;
		setStepType(StepType.Begin);
		// The list scrolls itself, so the content must not sit inside the step's ScrollView.
		setScrollingEnabled(false);
		_adapter = new OptionListAdapter(context);
		_list = new ListView(context);
		_list.setAdapter(_adapter);
		// Zero height with weight 1 lets the list take the space left in the content.
		_list.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
		addViewControl(_list, null);
	}

	/** A control that is a view goes above the list. */
	public void setTopControl(IControl control)
	{
		if (control instanceof View)
			((ViewGroup)_list.getParent()).addView((View)control, 0);
	}

	public void addOption(int stepIndex, int errorCount, String option)
	{
		_adapter.addPosition(new OptionItem(stepIndex, option));
		// The counter is keyed by step index; no change notification here, unlike
		// setOptionCounter.
		_adapter.updateOptionCounter(stepIndex, errorCount);
	}

	public void setOptionCounter(int stepIndex, int errorCount)
	{
		_adapter.updateOptionCounter(stepIndex, errorCount);
		_adapter.notifyDataSetChanged();
	}

	public void setOnItemSelectListener(AdapterView.OnItemClickListener listener)
	{
		_list.setOnItemClickListener(listener);
	}

	@Override
	public void setTitle(String title)
	{
		super.setTitle(title);
		// The title is also shown in the header given at construction.
		_header.setTextValue(title);
	}
}
