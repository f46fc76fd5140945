/*
 * Bundles all the settings needed to build a combo box list into one object with final,
 * package-private fields. Nothing is checked when it is constructed; validate must be called to
 * reject a set that lacks a context, a data source or a list type.
 */
package ZallaTia.Controls.ComboBox;

import ZallaTia.Common.ColumnsData;
import ZallaTia.Common.Exception.LibraryException;
import ZallaTia.Common.IControl;
import ZallaTia.Common.Service.Binary.IBinaryService;
import ZallaTia.Controls.Events.OnApplyFilter;
import ZallaTia.Controls.TextBox.OnTextChanged;
import ZallaTia.DataSource.IDataSource;

import android.content.Context;

import java.util.List;

/** What ComboBoxContentFactory needs to build the list of a combo box. */
public class ContentListParameter
{
	final Context _context;
	final boolean _isBacklightSelector;
	final boolean _isContextTextEnabled;
	final boolean _isEnableConfirmation;
	final boolean _isMultiChoice;
	final boolean _isReadOnly;
	final ComboBoxContentFactory.ListType _listType;
	final String _displayValueMapping;
	final String _valueMapping;
	final ColumnsData _columnsData;
	final IDataSource _dataSource;
	final OnListItemSelected _itemSelected;
	final OnTextChanged _contextTextChanged;
	final IBinaryService _binaryService;
	/**
	 * The reference is stored as given, so later changes the caller makes to the list are seen
	 * here.
	 */
	final List<IControl> _businessFilterControls;
	final OnApplyFilter _applyFilter;
	/**
	 * Boxed, so it may be null.
	 */
	final Integer _listStyle;

	public ContentListParameter(Context context, boolean backlightSelector, boolean contextTextEnabled, boolean enableConfirmation,
			boolean isMultiChoice, boolean readOnly, ComboBoxContentFactory.ListType listType, String displayValueMapping,
			String valueMapping, ColumnsData columnsData, IDataSource dataSource, OnListItemSelected itemSelected,
			OnTextChanged contextTextChanged, IBinaryService binaryService, List<IControl> businessFilterControls,
			OnApplyFilter applyFilter, Integer listStyle)
	{
		_context = context;
		_isBacklightSelector = backlightSelector;
		_isContextTextEnabled = contextTextEnabled;
		_isEnableConfirmation = enableConfirmation;
		_isMultiChoice = isMultiChoice;
		_isReadOnly = readOnly;
		_listType = listType;
		_displayValueMapping = displayValueMapping;
		_valueMapping = valueMapping;
		_columnsData = columnsData;
		_dataSource = dataSource;
		_itemSelected = itemSelected;
		_contextTextChanged = contextTextChanged;
		_binaryService = binaryService;
		_businessFilterControls = businessFilterControls;
		_applyFilter = applyFilter;
		_listStyle = listStyle;
	}

	/** A list needs a context, a data source and a list type. */
	public void validate() throws LibraryException
	{
		// Checked in order, so only the first missing parameter is named: with neither a context
		// nor a data source, the message mentions only the context.
		String missing = _context == null ? "context" : _dataSource == null ? "dataSource" : _listType == null ? "listType" : null;
		// Nothing is thrown when all three are present, even if other parameters such as the
		// mappings or callbacks are null.
		if (missing != null)
			throw new LibraryException("Błąd w konfiguracji kontrolki.", "Brak parametru listy comboboxa: " + missing);
	}
}
