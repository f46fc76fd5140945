/*
 * Holds the display and behaviour settings of one grid column behind IColumnInfo. Most members are
 * plain getters and setters over private fields, and a few getters supply defaults: height falls
 * back to WRAP_CONTENT, max width to -1, and showName/showSeparator to false. Some values come
 * from the ColumnAttributes collection. Setting it derives the in-index flag at once, the weight
 * is parsed on first read and cached, and the separator text is searched on every call. The
 * hidden, sort and filter flags keep a baseline that setUpOriginalValues records and
 * restoreOriginalValues copies back.
 */
package ZallaTia.Controls.Columns;

import android.widget.LinearLayout;

import ZallaTia.Common.ColumnAttribute;
import ZallaTia.Common.ColumnAttributes;
import ZallaTia.Common.ColumnType;
import ZallaTia.Common.DynamicColumnProperties;
import ZallaTia.Common.FieldType;
import ZallaTia.Common.IColumnInfo;
import ZallaTia.Controls.ColumnAttributeType;

import java.util.Iterator;
import java.util.UUID;

public abstract class Column implements IColumnInfo
{

    /**
     * Set only by setIsInIndex from a ColumnIsInIndex attribute. A later attributes collection
     * without that attribute leaves the previous value in place rather than resetting it to false.
     */
    private boolean _isInIndex = false;
    public int _autoLink;
    public int _maximumLength;
	private boolean _canUserReorder = true;
    private boolean _canUserResize = true;
    private boolean _canUserSort = true;
    private boolean _canUserFilter = true;
    private boolean _isFrozen = false;
    private boolean _isReadOnly = false;
    private boolean _isHidden = false;
    /**
     * Random per instance and final, so getObjectId tells apart two column objects that equals
     * treats as the same column.
     */
    private final UUID _guid = UUID.randomUUID();
    /**
     * Assigned only by the constructor; no setter exists, so the type is fixed for the object's
     * life.
     */
    private ColumnType _columnType;
    private int _columnId = 0;
    /**
     * Stays null until setColumnAttributes is called, which is why getSeparatorText and getWeight
     * check for null before reading it.
     */
    private ColumnAttributes _columnAttributes = null;
    private Integer _componentColumnId = null;
    private boolean _isEditable = false;
    private int _leftPadding = 0;
    private int _rightPadding = 0;
    private int _topPadding = 0;
    private int _bottomPadding = 0;
    /**
     * Cache for getWeight; _weightFound marks whether the attributes have already been consulted,
     * even when no weight was found.
     */
    private Float _weight = null;
    private boolean _weightFound = false;
    /**
     * Baseline values for restoreOriginalValues; the defaults (false, true, true) match the
     * defaults of the live hidden, sort and filter flags.
     */
    private boolean _originalIsHidden = false;
    private boolean _originalCanUserSort = true;
    private boolean _originalCanUSerFilter = true;
    private String _formatMapping;
    private String _emptyValueText;
    public String _headerTextColorMapping;
    public Column(ColumnType columnType)
    {
        _columnType = columnType;
    }

    private FieldType _fieldTypeId;
    private String _header;
    private String _fieldMapping;
    private String _parentMapping;
    /**
     * Takes part in equals; while it is null the column equals only itself.
     */
    private Integer _groupingLevel;
    private boolean _isHiddenIfEmpty;
    private Integer _backgroundColor;
    private Integer _color;
    private Integer _headerTextColor;
    private Integer _headerTextStyle;
    private Float _headerTextSize;
    private Float _textSize;
    private Integer _textStyle;
    private String _backgroundColorMapping;
    private String _colorMapping;
    private String _format;
    private DynamicColumnProperties _dynamicColumnProperties;
    private Integer _minWidth;
    private Integer _maxWidth;
    /**
     * Nullable so getHeight can tell "unset" apart from any real size, whereas the primitive
     * _width simply starts at 0.
     */
    private Integer _height;
    private int _width;
    /**
     * Nullable flags; showName and showSeparator report false while these are unset.
     */
    private Boolean _showName;
    private Boolean _showSeparator;
    private Integer _level;


    @Override
    public boolean canUserFilter()
    {
        return _canUserFilter;
    }

	@Override
	public boolean canUserReorder()
    {
        return _canUserReorder;
    }

	@Override
	public boolean canUserResize()
    {
        return _canUserResize;
    }

	@Override
	public boolean canUserSort()
    {
        return _canUserSort;
    }


	/**
	 * The argument must be a Column, since it is cast without a type check. Columns match only
	 * when the ids are equal and both grouping levels are non-null and equal. A column with no
	 * grouping level matches only itself.
	 */
	@Override
	public boolean equals(Object another)
    {
        if (this == another)
        {
            return true;
        }
        Column otherColumn = (Column)another;
        int otherColumnId = otherColumn.getColumnId();
        Integer otherGroupingLevel = otherColumn.getGroupingLevel();

        if ((_columnId == otherColumnId) && (otherGroupingLevel != null) && (_groupingLevel != null) && otherGroupingLevel.equals(_groupingLevel))
        {
            return true;
        }

        return false;
    }


	@Override
	public Integer getBackgroundColor()
    {
        return _backgroundColor;
    }

	@Override
	public String getBackgroundColorMapping()
    {
        return _backgroundColorMapping;
    }
	
	@Override
	public int getBottomPadding()
    {
        return _bottomPadding;
    }
	
	@Override
	public Integer getColor()
    {
        return _color;
    }
	
	@Override
	public String getColorMapping()
    {
        return _colorMapping;
    }
	
	@Override
	public ColumnAttributes getColumnAttributes()
    {
        return _columnAttributes;
    }
	
	@Override
	public int getColumnId()
    {
        return _columnId;
    }
	
	@Override
	public ColumnType getColumnType()
    {
        return _columnType;
    }
	
	@Override
	public Integer getComponentColumnId()
    {
        return _componentColumnId;
    }
	
	@Override
	public DynamicColumnProperties getDynamicColumnProperties()
    {
        return _dynamicColumnProperties;
    }
	
	@Override
	public String getFieldMapping()
    {
        return _fieldMapping;
    }
	
	@Override
	public FieldType getFieldType()
    {
        return _fieldTypeId;
    }
	
	@Override
	public String getFormat()
    {
        return _format;
    }
	
	@Override
	public String getHeader()
    {
        return _header;
    }
	
	@Override
	public Integer getHeaderTextColor()
    {
        return _headerTextColor;
    }
	
	@Override
	public Float getHeaderTextSize()
    {
        return _headerTextSize;
    }
	
	@Override
	public Integer getHeaderTextStyle()
    {
        return _headerTextStyle;
    }
	
	@Override
	public int getHeight()
    {
        // With no explicit height the column asks its layout to wrap its content (WRAP_CONTENT)
        // instead of using a fixed size.
        return _height != null ? _height : LinearLayout.LayoutParams.WRAP_CONTENT;
    }
	
	@Override
	public int getLeftPadding()
    {
        return _leftPadding;
    }
	
	@Override
	public Integer getLevel()
    {
        return _level;
    }
	
	@Override
	public Integer getMaxWidth()
    {
        // Unset max width is reported as -1, while getMinWidth returns null when unset, so callers
        // handle the two bounds differently.
        return _maxWidth != null ? _maxWidth : -1;
    }
	
	@Override
	public Integer getMinWidth()
    {
        return _minWidth;
    }
	
	@Override
	public UUID getObjectId()
    {
        return _guid;
    }
	
	@Override
	public String getParentMapping()
    {
        return _parentMapping;
    }
	
	@Override
	public int getRightPadding()
    {
        return _rightPadding;
    }
	
	/**
	 * Returns the value of the first SeparatorText attribute, or null when there are no attributes
	 * or no such entry. For example, attributes [Weight "2", SeparatorText "-", SeparatorText "|"]
	 * yield "-".
	 */
	@Override
	public String getSeparatorText()
    {
        if (getColumnAttributes() != null)
        {
            ColumnAttribute separatorText = null;
            for (ColumnAttribute c : getColumnAttributes())
            {
                // Once a match is stored this test fails, so later matching attributes are passed
                // over and the first one wins.
                if ((separatorText == null) &&
                		getColumnAttributes() != null)
                    {
                        if (c.getAttribute() == ColumnAttributeType.SeparatorText.getValue())
                        {
                            separatorText = c;
                        }
                    }

            }
            if (separatorText != null)
            {
                return separatorText.getValue();
            }
        }
        return null;
    }
	
	@Override
	public Float getTextSize()
    {
        return _textSize;
    }
	
	@Override
	public Integer getTextStyle()
    {
        return _textStyle;
    }
	
	@Override
	public int getTopPadding()
    {
        return _topPadding;
    }
	
	/**
	 * Reads the Weight attribute once and caches the result. If attributes are still null on the
	 * first call, null is cached and later attribute changes are not seen. A value "2.5" gives
	 * 2.5f.
	 */
	@Override
	public Float getWeight()
    {
        if (!_weightFound)
        {
            if (getColumnAttributes() != null)
            {
                ColumnAttribute weight = getColumnAttributes().getAttribute(ColumnAttributeType.Weight.getValue());
                if (weight != null)
                {
                    // A non-numeric value makes Float.valueOf throw NumberFormatException before
                    // _weightFound is set, so the next call parses again.
                    _weight = Float.valueOf(weight.getValue());
                }
            }
            _weightFound = true;
        }
        return _weight;
    }
	
	@Override
	public int getWidth()
    {
        return _width;
    }
	
	@Override
	public int hashCode()
    {
        // Uses only the column id, which keeps it consistent with equals because equal columns
        // share an id. Columns with the same id but different grouping levels share a hash code
        // without being equal.
        return _columnId;
    }
	
	@Override
	public boolean isEditable()
    {
        return _isEditable;
    }
	
	@Override
	public boolean isFrozen()
    {
        return _isFrozen;
    }
	
	@Override
	public boolean isHidden()
    {
        return _isHidden;
    }
	
	@Override
	public boolean isHiddenIfEmpty()
    {
        return _isHiddenIfEmpty;
    }
	
	@Override
	public boolean isInIndex()
    {
        return _isInIndex;
    }
	
	@Override
	public boolean isReadOnly()
    {
        return _isReadOnly;
    }
	
	/**
	 * Takes a primitive, so once a colour is set it cannot be cleared back to null through this
	 * method; setColor works the same way.
	 */
	@Override
	public void setBackgroundColor(int backgroundColor)
    {
        _backgroundColor = backgroundColor;
    }
	
	@Override
	public void setBackgroundColorMapping(String value)
    {
        _backgroundColorMapping = value;
    }
	
	@Override
	public void setBottomPadding(int value)
    {
        _bottomPadding = value;
    }
	
	@Override
	public void setCanUserFilter(boolean userFilter)
    {
        this._canUserFilter = userFilter;
    }
	
	@Override
	public void setCanUserReorder(boolean userReorder)
    {
        this._canUserReorder = userReorder;
    }
	
	@Override
	public void setCanUserResize(boolean userResize)
    {
        this._canUserResize = userResize;
    }
	
	@Override
	public void setCanUserSort(boolean userSort)
    {
        this._canUserSort = userSort;
    }
	
	@Override
	public void setColor(int value)
    {
        _color = value;
    }
	
	@Override
	public void setColorMapping(String value)
    {
        _colorMapping = value;
    }
	
	/**
	 * The field must be assigned before setIsInIndex runs, because that method iterates the field
	 * rather than its argument. Passing null makes its for-each loop throw NullPointerException.
	 */
	@Override
	public void setColumnAttributes(ColumnAttributes value)
    {
        _columnAttributes = value;
        setIsInIndex(value);
    }
	
	@Override
	public void setColumnId(int value)
    {
        _columnId = value;
    }
	
	@Override
	public void setComponentColumnId(Integer value)
    {
        _componentColumnId = value;
    }
	
	@Override
	public void setDynamicColumnProperties(DynamicColumnProperties value)
    {
        _dynamicColumnProperties = value;
    }
	
	@Override
	public void setFieldMapping(String fieldMapping)
    {
        _fieldMapping = fieldMapping;
    }
	
	@Override
	public void setFieldType(FieldType value)
    {
        _fieldTypeId = value;
    }
	
	/**
	 * An empty string is stored as null, so getFormat reports null both for "" and for a format
	 * that was never set.
	 */
	@Override
	public void setFormat(String value)
    {
        if ((value != null) && (value.length() == 0))
        {
            _format = null;
        }
        else
        {
            _format = value;
        }
    }
	
	@Override
	public void setHeader(String header)
    {
        this._header = header;
    }
	
	@Override
	public void setHeaderTextColor(Integer value)
    {
        _headerTextColor = value;
    }
	
	@Override
	public void setHeaderTextSize(Float value)
    {
        _headerTextSize = value;
    }
	
	@Override
	public void setHeaderTextStyle(Integer value)
    {
        _headerTextStyle = value;
    }
	
	@Override
	public void setHeight(Integer value)
    {
        _height = value;
    }
	
	@Override
	public void setHiddenIfEmpty(boolean hiddenIfEmpty)
    {
        this._isHiddenIfEmpty = hiddenIfEmpty;
    }
	
	@Override
	public void setIsEditable(boolean isEditable)
    {
        this._isEditable = isEditable;
    }
	
	@Override
	public void setIsFrozen(boolean isFrozen)
    {
        this._isFrozen = isFrozen;
    }
	
	@Override
	public void setIsHidden(boolean isHidden)
    {
        this._isHidden = isHidden;
    }
	/**
	 * Only the first ColumnIsInIndex attribute counts: "1" sets the flag true, any other number
	 * such as "0" sets it false, and a non-numeric value throws NumberFormatException. When no
	 * such attribute is present the flag is left as it was.
	 */
	private void setIsInIndex(ColumnAttributes value)
    {
        Boolean isInIndex = null;
        for (ColumnAttribute c : _columnAttributes)
        {
            if (isInIndex == null)
            {
                if (c.getAttribute() == ColumnAttributeType.ColumnIsInIndex.getValue())
                {
                    // Integer.valueOf boxes the parsed number and the comparison with 1 unboxes
                    // it, so this compares values, not references.
                    isInIndex = (Integer.valueOf(c.getValue()) == 1);
                    _isInIndex = isInIndex;
                }
            }
        }
    }
	@Override
	public void setIsReadOnly(boolean isReadOnly)
    {
        this._isReadOnly = isReadOnly;
    }

	@Override
	public void setLeftPadding(int value)
    {
        _leftPadding = value;
    }

	@Override
	public void setLevel(Integer levelValue)
    {
        _level = levelValue;
    }

	@Override
	public void setMaxWidth(Integer maxWidth)
    {
        _maxWidth = maxWidth;
    }

	@Override
	public void setMinWidth(Integer minWidth)
    {
        _minWidth = minWidth;
    }

	@Override
	public void setParentMapping(String parentMapping)
    {
        _parentMapping = parentMapping;
    }

	@Override
	public void setRightPadding(int value)
    {
        _rightPadding = value;
    }

	@Override
	public void setShowName(Boolean showName)
    {
        _showName = showName;
    }

	@Override
	public void setShowSeparator(Boolean showSeparator)
    {
        _showSeparator = showSeparator;
    }

	@Override
	public void setTextSize(Float value)
    {
        _textSize = value;
    }

	@Override
	public void setTextStyle(Integer value)
    {
        _textStyle = value;
    }

	@Override
	public void setTopPadding(int value)
    {
        _topPadding = value;
    }

	@Override
	public void setWidth(int width)
    {
        _width = width;
    }

	@Override
	public boolean showName()
    {
        // A null flag reads as false, so a separator or name shows only after an explicit true.
        return (_showName != null) ? _showName : false;
    }

	@Override
	public boolean showSeparator()
    {
        return (_showSeparator != null) ? _showSeparator : false;
    }

	@Override
	public Integer getGroupingLevel()
    {
        return _groupingLevel;
    }
	
	@Override
	public void setGroupingLevel(Integer groupingLevel)
    {
        _groupingLevel = groupingLevel;
    }

	/**
	 * Copies back only the hidden, sort and filter flags. Called before setUpOriginalValues, it
	 * restores the defaults false, true and true.
	 */
	@Override
	public void restoreOriginalValues()
    {
        _isHidden = _originalIsHidden;
        _canUserSort = _originalCanUserSort;
        _canUserFilter = _originalCanUSerFilter;
    }

	/**
	 * Records the baseline without touching the live flags; they change only when
	 * restoreOriginalValues runs.
	 */
	@Override
	public void setUpOriginalValues(boolean originalIsHidden, boolean originalCanUserSort, boolean orignalCanUSerFilter)
    {
        _originalIsHidden = originalIsHidden;
        _originalCanUserSort = originalCanUserSort;
        _originalCanUSerFilter = orignalCanUSerFilter;
    }

	@Override
	public void setFormatMapping(String value)
    {
        _formatMapping = value;
    }

	@Override
	public String getFormatMapping()
    {
        return _formatMapping;
    }

	@Override
	public void setEmptyValueText(String value)
    {
        _emptyValueText = value;
    }


	@Override
	public String getEmptyValueText()
    {
        return _emptyValueText;
    }

	@Override
	public void setHeaderTextColorMapping(String value)
    {
        _headerTextColorMapping = value;
    }

	/**
	 * Writes the public field directly; this class has no getter for it, and setMaximumLength
	 * behaves the same way for _maximumLength.
	 */
	@Override
	public void setAutoLink(int i)
    {
        _autoLink = i;
    }

	@Override
	public void setMaximumLength(int value)
    {
        _maximumLength = value;
    }

	@Override
	public String getHeaderTextColorMapping() {
		return _headerTextColorMapping;
	}

}
