/*
 * Collects the adapter's settings and three row click listeners into one immutable bundle that is
 * handed to a row creator. Every field is final and is set once in the constructor.
 */
package ZallaTia.Controls.MultiRowList.RowCreator;

import ZallaTia.Controls.MultiRowList.Adapter.AdapterParameters;
import ZallaTia.Controls.MultiRowList.PresentationType;

import android.content.Context;
import android.view.View;

/** What a row creator needs: the adapter settings plus the row click listeners. */
public class RowCreatorParameters
{
	public final Context context;
	public final PresentationType presentation;
	public final int listStyle;
	public final int lineColor;
	/**
	 * These three listeners come from the constructor's own arguments rather than from the adapter
	 * settings.
	 */
	public final View.OnClickListener technicalItemClick;
	public final View.OnClickListener dataItemClick;
	public final View.OnLongClickListener dataItemLongClick;
	public final View.OnClickListener actionItemClick;
	public final boolean showSelector;
	public final boolean showActionButton;
	public final boolean showActionButtonSeparator;
	public final boolean showSlaveActionButton;
	public final boolean multiChoiceCheckBoxEnabled;
	public final boolean multiChoiceNeedMoreSpace;
	/**
	 * These are boxed Integer values, so null is possible, and readers must check for it before
	 * unboxing.
	 */
	public final Integer binarySourceTypeId;
	public final Integer imageCollectionItemHeight;
	public final String groupBy;
	public final String groupingLevelMapping;
	public final String groupingParentMapping;
	public final String columnLayoutColumnMapping;

	/**
	 * Reads every field from parameters except the technical, data and long-click listeners, which
	 * the caller passes in. The action click listener still comes from parameters. A null
	 * parameters argument throws NullPointerException at the first read.
	 */
	public RowCreatorParameters(AdapterParameters parameters, View.OnClickListener technicalClick, View.OnClickListener dataClick,
			View.OnLongClickListener dataLongClick)
	{
		context = parameters.context;
		presentation = parameters.presentation;
		listStyle = parameters.listStyle;
		lineColor = parameters.lineColor;
		technicalItemClick = technicalClick;
		dataItemClick = dataClick;
		dataItemLongClick = dataLongClick;
		actionItemClick = parameters.actionItemClick;
		showSelector = parameters.showSelector;
		showActionButton = parameters.showActionButton;
		showActionButtonSeparator = parameters.showActionButtonSeparator;
		showSlaveActionButton = parameters.showSlaveActionButton;
		multiChoiceCheckBoxEnabled = parameters.multiChoiceCheckBoxEnabled;
		multiChoiceNeedMoreSpace = parameters.multiChoiceNeedMoreSpace;
		binarySourceTypeId = parameters.binarySourceTypeId;
		imageCollectionItemHeight = parameters.imageCollectionItemHeight;
		groupBy = parameters.groupBy;
		groupingLevelMapping = parameters.groupingLevelMapping;
		groupingParentMapping = parameters.groupingParentMapping;
		columnLayoutColumnMapping = parameters.columnLayoutColumnMapping;
	}
}
