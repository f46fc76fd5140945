/*
 * Builds a grid's column definitions one at a time into one ColumnsData object held by the
 * instance, and adds its sort order. Each add method numbers a new text, image, check or
 * progress-bar column from a shared counter, fills in its field mapping, layout and filter or sort
 * flags, and turns the optional text or gravity settings into string attributes. It then registers
 * the column and returns it. The shorter addTextColumn overloads fill in default values and pass
 * them down until the sixteen-parameter one builds the column. The extension properties at the end
 * expose Column's getter and setter pairs as Kotlin properties, which the add methods assign
 * through.
 */
package pl.zallatia.android.wapromobile.repository

import ZallaTia.Common.ColumnAttribute
import ZallaTia.Common.ColumnAttributes
import ZallaTia.Common.ColumnType
import ZallaTia.Common.ColumnsData
import ZallaTia.Common.ElementDescription
import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Common.Exception.LibraryException
import ZallaTia.Common.FieldType
import ZallaTia.Common.SortDirection
import ZallaTia.Common.SortSpecification
import ZallaTia.Controls.ColumnAttributeType
import ZallaTia.Controls.Columns.CheckColumn
import ZallaTia.Controls.Columns.Column
import ZallaTia.Controls.Columns.ImageColumn
import ZallaTia.Controls.Columns.ProgressBarColumn
import ZallaTia.Controls.Columns.TextColumn

class ColumnsDataCreator {

    /**
     * Counter shared by every add method and raised before each column is built, so the first
     * column gets id 1 and later ids run on across all column kinds made by this instance.
     */
    private var _id = 0

    /**
     * The one collection that every add call and setSort write into; both accessors hand back this
     * same object, so a caller holding it sees columns added later.
     */
    private var _columnsData = ColumnsData()

    fun getColumnsData(): ColumnsData {
        return _columnsData
    }

    /**
     * Without this JvmName, the property's Java getter would be getColumnsData() and clash with
     * the function above; Java callers call it as columnsData() instead.
     */
    @get:JvmName("columnsData")
    val columnsData: ColumnsData get() = _columnsData

    /**
     * The simplest text column: no parent, name not shown, separator left null, no text styling
     * and not hidden; the next overload then turns on filtering and sorting.
     */
    fun addTextColumn(
        name: String,
        header: String?,
        level: Int,
        fieldType: FieldType,
        width: Int,
    ): TextColumn {
        return addTextColumn(
            name,
            header,
            level,
            fieldType,
            width,
            null,
            false,
            false,
            null,
            null,
            null,
            false
        )
    }

    fun addTextColumn(
        name: String,
        header: String?,
        level: Int,
        fieldType: FieldType,
        width: Int,
        parent: String?,
        showName: Boolean,
        showSeparator: Boolean?,
        textColor: Int?,
        textSize: Float?,
        textStyle: Int?,
        hidden: Boolean,
    ): TextColumn {
        // Fills in filtering on, no format and the plain Text column type.
        return addTextColumn(
            name,
            header,
            level,
            fieldType,
            width,
            parent,
            showName,
            showSeparator,
            textColor,
            textSize,
            textStyle,
            hidden,
            true,
            null,
            ColumnType.Text
        )
    }

    fun addTextColumn(
        name: String,
        header: String?,
        level: Int,
        fieldType: FieldType,
        width: Int,
        parent: String?,
        showName: Boolean,
        showSeparator: Boolean?,
        textColor: Int?,
        textSize: Float?,
        textStyle: Int?,
        hidden: Boolean,
        canUseFilter: Boolean,
        format: String?,
    ): TextColumn {
        // Only the column type is added here; Text is passed explicitly.
        return addTextColumn(
            name,
            header,
            level,
            fieldType,
            width,
            parent,
            showName,
            showSeparator,
            textColor,
            textSize,
            textStyle,
            hidden,
            canUseFilter,
            format,
            ColumnType.Text
        )
    }

    fun addTextColumn(
        name: String,
        header: String?,
        level: Int,
        fieldType: FieldType,
        width: Int,
        parent: String?,
        showName: Boolean,
        showSeparator: Boolean?,
        textColor: Int?,
        textSize: Float?,
        textStyle: Int?,
        hidden: Boolean,
        canUseFilter: Boolean,
        format: String?,
        columnType: ColumnType?
    ): TextColumn {
        // Sorting is allowed exactly when filtering is, so both flags share the caller's
        // canUseFilter value.
        return addTextColumn(
            name,
            header,
            level,
            fieldType,
            width,
            parent,
            showName,
            showSeparator,
            textColor,
            textSize,
            textStyle,
            hidden,
            canUseFilter,
            format,
            columnType,
            canUseFilter
        )
    }

    /**
     * This overload builds the column that every other addTextColumn overload ends in; the result
     * is already registered in the collection when it returns.
     */
    fun addTextColumn(
        name: String,
        header: String?,
        level: Int,
        fieldType: FieldType,
        width: Int,
        parent: String?,
        showName: Boolean,
        showSeparator: Boolean?,
        textColor: Int?,
        textSize: Float?,
        textStyle: Int?,
        hidden: Boolean,
        canUseFilter: Boolean,
        format: String?,
        columnType: ColumnType?,
        canUseSort: Boolean
    ): TextColumn {
        _id++
        val column = TextColumn(columnType ?: ColumnType.Text)
        column.columnId = _id
        column.fieldMapping = name
        column.header = header
        column.level = level
        column.width = width
        column.fieldType = fieldType
        column.width = width
        column.height = -2
        column.setShowName(showName)
        column.showSeparator = showSeparator
        column.parentMapping = parent
        // Text columns are never hidden automatically when empty; only the explicit hidden flag
        // hides them.
        column.hiddenIfEmpty = false
        column.setIsHidden(hidden)
        column.canUserFilter = canUseFilter
        column.canUserSort = canUseSort
        column.format = format
        val columnAttributes = ColumnAttributes()
        // Styling is stored as string attributes, and only for values the caller supplied; for
        // example textSize 14.5f is stored as "14.5" and a colour int as its decimal digits.
        if (textColor != null) {
            columnAttributes.add(
                ColumnAttribute(
                    ColumnAttributeType.TextColor.value,
                    textColor.toString()
                )
            )
        }
        if (textSize != null) {
            columnAttributes.add(
                ColumnAttribute(
                    ColumnAttributeType.TextSize.value,
                    textSize.toString()
                )
            )
        }
        if (textStyle != null) {
            columnAttributes.add(
                ColumnAttribute(
                    ColumnAttributeType.TextStyle.value,
                    textStyle.toString()
                )
            )
        }
        // The header text style attribute is always added with "0", so the list is never empty;
        // the order is colour, size, style, then header style.
        columnAttributes.add(
            ColumnAttribute(
                ColumnAttributeType.ColumnHeaderTextStyle.value,
                0.toString()
            )
        )
        column.columnAttributes = columnAttributes
        // The column is registered before it is returned, so changes the caller makes to the
        // returned object affect the column held in the collection.
        _columnsData.addDataGridColumnInfo(column)
        return column
    }

    /**
     * Image columns take only alignment settings: they get no text styling, no header style
     * attribute, and no filter, sort or format values.
     */
    fun addImageColumn(
        name: String,
        header: String?,
        level: Int,
        fieldType: FieldType,
        width: Int,
        parent: String?,
        showName: Boolean,
        showSeparator: Boolean?,
        hidden: Boolean,
        horizontalGravity: Int?,
        verticalGravity: Int?,
    ): ImageColumn {
        _id++
        val column = ImageColumn()
        // The gravity values become attributes only when non-null, as strings of the given ints.
        val columnAttributes = ColumnAttributes()
        if (horizontalGravity != null) {
            columnAttributes.add(
                ColumnAttribute(
                    ColumnAttributeType.HorizontalGravity.value,
                    horizontalGravity.toString()
                )
            )
        }
        if (verticalGravity != null) {
            columnAttributes.add(
                ColumnAttribute(
                    ColumnAttributeType.VerticalGravity.value,
                    verticalGravity.toString()
                )
            )
        }
        column.columnId = _id
        column.fieldMapping = name
        column.header = header
        column.level = level
        column.width = width
        column.height = -2
        column.fieldType = fieldType
        column.setShowName(showName)
        column.showSeparator = showSeparator
        column.parentMapping = parent
        column.setIsHidden(hidden)
        column.columnAttributes = columnAttributes
        _columnsData.addDataGridColumnInfo(column)
        return column
    }

    /**
     * Built the same way as a text column, except that no column type is chosen and the sort flag
     * always follows canUseFilter.
     */
    fun addCheckColumn(
        name: String,
        header: String?,
        level: Int,
        fieldType: FieldType,
        width: Int,
        parent: String?,
        showName: Boolean,
        showSeparator: Boolean?,
        textColor: Int?,
        textSize: Float?,
        textStyle: Int?,
        hidden: Boolean,
        canUseFilter: Boolean,
        format: String?,
    ): CheckColumn {
        _id++
        val column = CheckColumn()
        column.columnId = _id
        column.fieldMapping = name
        column.header = header
        column.level = level
        column.width = width
        column.fieldType = fieldType
        column.width = width
        column.height = -2
        column.setShowName(showName)
        column.showSeparator = showSeparator
        column.parentMapping = parent
        column.hiddenIfEmpty = false
        column.setIsHidden(hidden)
        column.canUserFilter = canUseFilter
        // There is no separate sort parameter here; sorting is on exactly when filtering is.
        column.canUserSort = canUseFilter
        column.format = format
        val columnAttributes = ColumnAttributes()
        if (textColor != null) {
            columnAttributes.add(
                ColumnAttribute(
                    ColumnAttributeType.TextColor.value,
                    textColor.toString()
                )
            )
        }
        if (textSize != null) {
            columnAttributes.add(
                ColumnAttribute(
                    ColumnAttributeType.TextSize.value,
                    textSize.toString()
                )
            )
        }
        if (textStyle != null) {
            columnAttributes.add(
                ColumnAttribute(
                    ColumnAttributeType.TextStyle.value,
                    textStyle.toString()
                )
            )
        }
        columnAttributes.add(
            ColumnAttribute(
                ColumnAttributeType.ColumnHeaderTextStyle.value,
                0.toString()
            )
        )
        column.columnAttributes = columnAttributes
        _columnsData.addDataGridColumnInfo(column)
        return column
    }

    /**
     * Builds a progress-bar column with the same steps and attributes as the check column; only
     * the column class differs.
     */
    fun addProgressColumn(
        name: String,
        header: String?,
        level: Int,
        fieldType: FieldType,
        width: Int,
        parent: String?,
        showName: Boolean,
        showSeparator: Boolean?,
        textColor: Int?,
        textSize: Float?,
        textStyle: Int?,
        hidden: Boolean,
        canUseFilter: Boolean,
        format: String?,
    ): ProgressBarColumn {
        _id++
        val column = ProgressBarColumn()
        column.columnId = _id
        column.fieldMapping = name
        column.header = header
        column.level = level
        column.width = width
        column.fieldType = fieldType
        column.width = width
        column.height = -2
        column.setShowName(showName)
        column.showSeparator = showSeparator
        column.parentMapping = parent
        column.hiddenIfEmpty = false
        column.setIsHidden(hidden)
        column.canUserFilter = canUseFilter
        // As with check columns, sorting follows the filter flag.
        column.canUserSort = canUseFilter
        column.format = format
        val columnAttributes = ColumnAttributes()
        if (textColor != null) {
            columnAttributes.add(
                ColumnAttribute(
                    ColumnAttributeType.TextColor.value,
                    textColor.toString()
                )
            )
        }
        if (textSize != null) {
            columnAttributes.add(
                ColumnAttribute(
                    ColumnAttributeType.TextSize.value,
                    textSize.toString()
                )
            )
        }
        if (textStyle != null) {
            columnAttributes.add(
                ColumnAttribute(
                    ColumnAttributeType.TextStyle.value,
                    textStyle.toString()
                )
            )
        }
        columnAttributes.add(
            ColumnAttribute(
                ColumnAttributeType.ColumnHeaderTextStyle.value,
                0.toString()
            )
        )
        column.columnAttributes = columnAttributes
        _columnsData.addDataGridColumnInfo(column)
        return column
    }

    /**
     * Adds one sort entry for the named field to the same collection as the columns; any
     * LibraryException goes to ExceptionHandler, so the caller sees no error and no entry is
     * added.
     */
    fun setSort(sortColumnName: String, sortDirection: SortDirection) {
        try {
            val elementDescription = ElementDescription(sortColumnName)
            val sortSpecification = SortSpecification(elementDescription, sortDirection)
            _columnsData.addSortSpecification(sortSpecification)
        } catch (exception: LibraryException) {
            ExceptionHandler.handleException(exception)
        }
    }
}

/**
 * These wrappers let the add methods assign flags as properties; each get and set goes straight to
 * the matching Column method.
 */
internal var Column.hiddenIfEmpty: Boolean
    get() = isHiddenIfEmpty
    set(value) = setHiddenIfEmpty(value)
internal var Column.canUserFilter: Boolean
    get() = canUserFilter()
    set(value) = setCanUserFilter(value)
internal var Column.canUserSort: Boolean
    get() = canUserSort()
    set(value) = setCanUserSort(value)
internal var Column.showSeparator: Boolean?
    get() = showSeparator()
    set(value) = setShowSeparator(value)
