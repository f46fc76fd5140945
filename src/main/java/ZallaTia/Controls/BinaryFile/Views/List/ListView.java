/*
 * Shows files as Android list rows. It only stores the two callbacks, and each setDataSource call
 * passes them with the list to a new ListViewAdapter.
 */
package ZallaTia.Controls.BinaryFile.Views.List;

import ZallaTia.Controls.BinaryFile.BinaryFileItem;
import ZallaTia.Controls.BinaryFile.Listeners.OnSelectedBinaryFile;
import ZallaTia.Controls.BinaryFile.Views.IDisplayView;

import android.content.Context;

import java.util.List;

/** Files as rows; a row tap opens the file, its "more" button reports the selection. */
public class ListView extends android.widget.ListView implements IDisplayView
{
	private final OnSelectedBinaryFile _onSelected;
	private final OnSelectedBinaryFile _onReviewClicked;

	public ListView(Context context, OnSelectedBinaryFile onSelected, OnSelectedBinaryFile onReviewClicked)
	{
		super(context);
		_onSelected = onSelected;
		_onReviewClicked = onReviewClicked;
	}

	@Override
	public void setDataSource(List<BinaryFileItem> dataSource) throws Exception
	{
		// The selection callback comes before the open callback, in the adapter's argument order.
		setAdapter(new ListViewAdapter(getContext(), dataSource, _onSelected, _onReviewClicked));
	}
}
