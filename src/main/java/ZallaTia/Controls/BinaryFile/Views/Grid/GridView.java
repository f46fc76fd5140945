/*
 * Shows files as a grid of 70-wide columns, both lengths scaled through DisplayMeasure, with
 * 5-wide spacing and padding. setDataSource wraps the list and the constructor's callback in a new
 * GridViewAdapter.
 */
package ZallaTia.Controls.BinaryFile.Views.Grid;

import ZallaTia.Controls.BinaryFile.BinaryFileItem;
import ZallaTia.Controls.BinaryFile.Listeners.OnSelectedBinaryFile;
import ZallaTia.Controls.BinaryFile.Views.IDisplayView;
import ZallaTia.Controls.DisplayMeasure;

import android.content.Context;
import android.view.Gravity;

import java.util.List;

/** Files as a grid of thumbnails; a tap opens the file. */
public class GridView extends android.widget.GridView implements IDisplayView
{
	private static final int Spacing = DisplayMeasure.getInstance().scalePixelLength(5);
	private final OnSelectedBinaryFile _onReviewClicked;

	public GridView(Context context, OnSelectedBinaryFile onReviewClicked)
	{
		super(context);
		_onReviewClicked = onReviewClicked;
		// AUTO_FIT lets the grid derive its column count from its own width and the column width
		// set on the next line.
		setNumColumns(AUTO_FIT);
		setColumnWidth(DisplayMeasure.getInstance().scalePixelLength(70));
		setHorizontalSpacing(Spacing);
		setVerticalSpacing(Spacing);
		setPadding(Spacing, Spacing, Spacing, Spacing);
		setGravity(Gravity.CENTER);
	}

	@Override
	public void setDataSource(List<BinaryFileItem> dataSource) throws Exception
	{
		// Each call installs a new adapter and replaces the previous items. The setEmptyView
		// required by IDisplayView is inherited from the Android adapter view.
		setAdapter(new GridViewAdapter(getContext(), dataSource, _onReviewClicked));
	}
}
