package ZallaTia.Controls.BinaryFile.Views;

import ZallaTia.Controls.BinaryFile.BinaryFileItem;

import android.view.View;

import java.util.List;

/** A way of listing files in BinaryFileView; implementations are adapter views. */
public interface IDisplayView
{
	void setEmptyView(View emptyView);

	void setDataSource(List<BinaryFileItem> dataSource) throws Exception;
}
