/*
 * Plain public fields that MultiRowList fills once and gives to each adapter it builds; row item
 * creators such as NormalView read the data source, columns and mappings from it.
 */
package ZallaTia.Controls.MultiRowList.Adapter;

import ZallaTia.Common.IColumnInfo;
import ZallaTia.Common.Service.Binary.IBinaryService;
import ZallaTia.Controls.MultiRowList.PresentationType;
import ZallaTia.DataSource.IDataSource;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.List;

/** Settings of a list adapter, shared by the adapter, its row item creators and row creators. */
public class AdapterParameters
{
	public Context context;
	public IDataSource dataSource;
	/**
	 * MultiRowList replaces this with a fresh copy of its columns each time it builds an adapter.
	 */
	public List<IColumnInfo> columnList = new ArrayList<IColumnInfo>();
	public PresentationType presentation = PresentationType.Row;
	public IBinaryService binaryDataProvider;
	public AdapterView.OnItemClickListener itemClick;
	public AdapterView.OnItemLongClickListener itemLongClick;
	public View.OnClickListener onImageClicked;
	public View.OnClickListener actionItemClick;
	/**
	 * Starts true; MultiRowList.disableSelector sets it to the opposite of its argument.
	 */
	public boolean showSelector = true;
	public boolean multiChoiceCheckBoxEnabled;
	public boolean multiChoiceNeedMoreSpace;
	public boolean showActionButton;
	public boolean showActionButtonSeparator;
	public boolean showSlaveActionButton;
	public int actionButtonImageId;
	public int slaveActionButtonImageId;
	public int listStyle;
	/**
	 * Light gray line colour unless a caller sets another.
	 */
	public int lineColor = Color.rgb(204, 204, 204);
	public Integer binarySourceTypeId;
	public Integer imageCollectionItemHeight;
	public String groupBy;
	public String groupingLevelMapping;
	public String groupingParentMapping;
	/**
	 * NormalView turns this column's integer value into row item type 1000 plus the value.
	 */
	public String columnLayoutColumnMapping;
	/**
	 * NormalView skips any row whose value in this column is exactly 1.
	 */
	public String technicalRowMapping;
	public String rowBackgroundColorMapping;
	public String actionButtonVisibilityMapping;
	public String isRowEditableMapping;
}
