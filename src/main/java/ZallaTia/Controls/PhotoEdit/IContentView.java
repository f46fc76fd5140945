package ZallaTia.Controls.PhotoEdit;

import ZallaTia.Common.Files.IContentItem;

import android.content.Context;

import java.util.List;

public interface IContentView
{
	/** Rebuilds the rows from the items; returns the number of rows shown. */
	int rebuildContentPanel(Context context, List<? extends IContentItem> contentItems) throws Exception;

	void setReadOnly(boolean isDone);
}
