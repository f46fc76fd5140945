/*
 * Shows name/value attribute rows in a full-size list and runs an action when a row is tapped.
 * fillList builds the column definitions (name, value, image and, when grouping is requested,
 * group name), attaches them and a new DataSource to the base list, then refreshes it with the
 * given entity data. The mapping fields supply the data field names at the moment the columns are
 * built, so they must be set before fillList. A tap reaches doActionOnClick through the handler
 * registered in both constructors; it reads the action type and action value fields of the first
 * selected row and dispatches on AttributeListClickAction.
 */
package pl.zallatia.android.wapromobile.control

import ZallaTia.Common.ColumnAttribute
import ZallaTia.Common.ColumnAttributes
import ZallaTia.Common.ColumnsData
import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityData
import ZallaTia.Common.FieldType
import ZallaTia.Common.IColumnInfo
import ZallaTia.Common.Repository.RepositoryIdentity
import ZallaTia.Common.Service.Binary.IBinaryService
import ZallaTia.Controls.BackgroundStyle
import ZallaTia.Controls.ColumnAttributeType
import ZallaTia.Controls.Columns.ImageColumn
import ZallaTia.Controls.Columns.TextColumn
import ZallaTia.Controls.DisplayMeasure
import ZallaTia.Controls.Events.OnItemClicked
import ZallaTia.Controls.List.ListType
import ZallaTia.Controls.MultiRowList.MultiRowList
import ZallaTia.Controls.Settings.ListColumnTypeSettings
import ZallaTia.DataSource.DataSource

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout

import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.WaproMobileApplication
import pl.zallatia.android.wapromobile.activity.WindowType
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.repository.DataSourceProvider
import pl.zallatia.android.wapromobile.utils.UrlHelper
import pl.zallatia.android.wapromobile.utils.manager.CallManager
import pl.zallatia.android.wapromobile.utils.manager.EmailManager

class AttributeList : MultiRowList {

    /**
     * fillList overwrites this with its own argument before reading it, so only the flag passed to
     * fillList decides whether the group column is added.
     */
    var hasGroups = false

    /**
     * These lateinit fields are assigned only inside fillList, and reading them before that
     * throws; _groupNameColumn stays unassigned unless a fill asked for groups.
     */
    private lateinit var _columnsData: ColumnsData
    private lateinit var _nameColumn: IColumnInfo
    private lateinit var _valueColumn: IColumnInfo
    private lateinit var _groupNameColumn: IColumnInfo
    private var _columnNameMapping = "Name"
    private var _columnValueMapping = "Value"
    private var _columnGroupNameMapping = "GroupName"
    private var _columnGroupIdMapping = "GroupId"

    /**
     * The image field is declared as an Int field on its column, so the row data is expected to
     * hold an integer here.
     */
    private var _columnImageIdMapping = "ImageId"
    private lateinit var _imageColumn: IColumnInfo

    /**
     * These two fields are never shown as columns; only doActionOnClick reads them from the
     * selected row.
     */
    private var _columnActionTypeMapping = "ActionType"
    private var _columnActionValueMapping = "ActionValue"

    /**
     * These names are passed as attribute values on the value column rather than as column field
     * mappings.
     */
    private var _columnTextColorMapping = "TextColor"
    private var _columnAutoLink = "TextAutoLink"

    /**
     * Property initializers run before a secondary constructor body, so this handler already
     * exists when either constructor registers it.
     */
    private val _itemClicked = OnItemClicked { doActionOnClick() }

    /**
     * The mapping setters only store the name; columns built earlier keep the old mapping until
     * the next fillList.
     */
    var columnNameMapping: String
        get() = _columnNameMapping
        set(value) {
            _columnNameMapping = value
        }

    var columnValueMapping: String
        get() = _columnValueMapping
        set(value) {
            _columnValueMapping = value
        }

    /**
     * Used as the grouping key only when fillList is called with hasGroups set to true.
     */
    var columnGroupIdMapping: String
        get() = _columnGroupIdMapping
        set(value) {
            _columnGroupIdMapping = value
        }

    var columnGroupNameMapping: String
        get() = _columnGroupNameMapping
        set(value) {
            _columnGroupNameMapping = value
        }

    /**
     * Both constructors apply the same setup: fill the parent, gray header, no sort/filter menu,
     * no selector and the click handler, so a change to one should be repeated in the other.
     */
    constructor(context: Context, binaryService: IBinaryService) : super(
        context,
        binaryService,
        ListType.Simple,
        false) {

        layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT)
        setHeaderStyle(BackgroundStyle.WaproGray)
        hideSortFilterMenu(true)
        disableSelector(true)
        setOnItemClicked(_itemClicked)
    }

    constructor(context: Context, attributeSet: AttributeSet) : super(
        context,
        attributeSet,
        ListType.Simple) {
        layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT)
        setHeaderStyle(BackgroundStyle.WaproGray)
        hideSortFilterMenu(true)
        disableSelector(true)
        setOnItemClicked(_itemClicked)
    }

    /**
     * Only the first selected row is used; with no selection nothing happens.
     */
    protected fun doActionOnClick() {
        val selectedItems = selectedItems
        if (selectedItems.size > 0) {
            val currentRow = selectedItems.get(0)
            val actionTypeId = currentRow.getValueAsInt(_columnActionTypeMapping)
            val actionValue: String? = currentRow.getValueAsString(_columnActionValueMapping)

            // Rows without an action type do nothing; a type with no enum entry makes getAction
            // return null, which falls into the empty else branch.
            if (actionTypeId === null) {
                return
            }

            val action = AttributeListClickAction.getAction(actionTypeId)
            when (action) {
                // The value must contain a separator with an integer on each side, for example
                // "12|345" gives customerId 12 and contactId 345.
                AttributeListClickAction.ShowContact -> {
                    // Action value has the form "customerId|contactId"
                    val separatorPosition = actionValue!!.indexOf("|")

                    val customerId =
                        (actionValue.substring(0, separatorPosition)).toInt()
                    val contactId =
                        (actionValue.substring(separatorPosition + 1)).toInt()

                    val waproApplication =
                        Application.getInstance().application

                    // The ids are registered as container data under the card's window id before
                    // the activity is started.
                    val containerId: Int = WindowType.CustomerContactCard.value
                    val container = EntityData()
                    val containerEntity = Entity(EntityType.CustomerContact.value)
                    container.setValue(containerEntity, "ContactId", contactId)
                    container.setValue(containerEntity, "CustomerId", customerId)

                    waproApplication.addContainerData(containerId, container)
                    waproApplication.startActivity(WindowType.CustomerContactCard)
                }
                // This branch differs from ShowUrlWithoutCheck only in the boolean passed to Open.
                AttributeListClickAction.ShowUrl -> {
                    val urlHelper = UrlHelper()
                    urlHelper.Open(actionValue!!, false)
                }
                AttributeListClickAction.ShowUrlWithoutCheck -> {
                    val urlHelper = UrlHelper()
                    urlHelper.Open(actionValue!!, true)
                }
                // Every branch that uses the action value needs it to be non-null, since the
                // non-null assertion throws on null.
                AttributeListClickAction.Call -> {
                    val callManager = CallManager(actionValue!!)
                    callManager.call()
                }
                AttributeListClickAction.SendEmail -> {
                    val emailManager = EmailManager(actionValue!!)
                    emailManager.send()
                }
                else -> {}
            }
        }
    }

    /**
     * Fills without grouping.
     */
    fun fillList(
        repositoryId: RepositoryIdentity,
        sourceId: Int,
        entityData: EntityData,
    ) {
        fillList(repositoryId, sourceId, entityData, false)
    }

    /**
     * Each call creates fresh column objects and a fresh ColumnsData, then attaches the columns,
     * sets a new DataSource and refreshes last, in that order. Columns are added as name, value,
     * image and then group name.
     */
    fun fillList(
        repositoryId: RepositoryIdentity,
        sourceId: Int,
        entityData: EntityData,
        hasGroups: Boolean,
    ) {

        this.hasGroups = hasGroups
        val dataSourceProvider = DataSourceProvider()
        _columnsData = ColumnsData()
        _nameColumn = createNameColumn()
        _valueColumn = createValueColumn()
        _imageColumn = createImageColumn()

        _columnsData.addDataGridColumnInfo(_nameColumn)
        _columnsData.addDataGridColumnInfo(_valueColumn)
        _columnsData.addDataGridColumnInfo(_imageColumn)

        // With grouping, rows are grouped by the group id field and the group name column is added
        // after the image column.
        if (this.hasGroups) {
            setGroupBy(_columnGroupIdMapping)
            _groupNameColumn = createGroupNameColumn()
            _columnsData.addDataGridColumnInfo(_groupNameColumn)
        }

        val dataSource = DataSource(repositoryId, sourceId, dataSourceProvider)

        addColumnCollection(_columnsData)
        setDataSource(dataSource)

        refresh(entityData)
    }

    /**
     * Name column with id 1 and a fixed width of 110; its colors and padding come from
     * ListColumnTypeSettings and are converted to strings, because every attribute value here is
     * passed as a string.
     */
    private fun createNameColumn(): IColumnInfo {
        val nameColumnInfo = TextColumn()
        nameColumnInfo.setColumnId(1)
        nameColumnInfo.setFieldMapping(_columnNameMapping)
        nameColumnInfo.setWidth(110)
        nameColumnInfo.setHeight(-1)
        nameColumnInfo.setLevel(1)

        val attributes = ColumnAttributes()
        attributes.add(ColumnAttribute(ColumnAttributeType.TextStyle.value, "1"))
        attributes.add(ColumnAttribute(ColumnAttributeType.VerticalGravity.value, "16"))
        attributes.add(ColumnAttribute(ColumnAttributeType.HorizontalGravity.value, "5"))
        attributes.add(ColumnAttribute(ColumnAttributeType.MinLineCount.value, "2"))
        attributes.add(ColumnAttribute(ColumnAttributeType.TextColor.value,
            ListColumnTypeSettings.NameColumnTextColor.toString()))
        attributes.add(ColumnAttribute(ColumnAttributeType.TextSize.value, "9.0"))
        attributes.add(ColumnAttribute(ColumnAttributeType.BackgroundColor.value,
            ListColumnTypeSettings.NameColumnBackgroundColor.toString()))
        attributes.add(ColumnAttribute(ColumnAttributeType.RightColumnPadding.value,
            ListColumnTypeSettings.NameColumnPadding.toString()))
        attributes.add(ColumnAttribute(ColumnAttributeType.LeftColumnPadding.value,
            ListColumnTypeSettings.NameColumnPadding.toString()))
        attributes.add(ColumnAttribute(ColumnAttributeType.HideIfEmpty.value, "0"))
        nameColumnInfo.setColumnAttributes(attributes)

        return nameColumnInfo
    }

    /**
     * Value column with id 2; its left padding is 9 scaled through DisplayMeasure, and its text
     * color and auto-link attributes name row fields instead of fixed values.
     */
    private fun createValueColumn(): IColumnInfo {
        val valueColumnInfo = TextColumn()
        valueColumnInfo.setColumnId(2)
        valueColumnInfo.setFieldMapping(_columnValueMapping)
        valueColumnInfo.setWidth(-1)
        valueColumnInfo.setHeight(-1)
        valueColumnInfo.setLevel(1)

        val attributes = ColumnAttributes()
        attributes.add(ColumnAttribute(ColumnAttributeType.MinLineCount.value, "2"))
        attributes.add(ColumnAttribute(ColumnAttributeType.LineCount.value, "4"))
        attributes.add(ColumnAttribute(ColumnAttributeType.LeftColumnPadding.value,
            DisplayMeasure.getInstance().scalePixelLength(9).toString()))
        attributes.add(ColumnAttribute(ColumnAttributeType.TextSize.value, "10.0"))
        attributes.add(ColumnAttribute(ColumnAttributeType.TextColorValueMapping.value,
            _columnTextColorMapping))
        attributes.add(ColumnAttribute(ColumnAttributeType.AutoLink.value, _columnAutoLink))
        valueColumnInfo.setColumnAttributes(attributes)

        return valueColumnInfo
    }

    /**
     * Image column with id 3, centered both ways using the Android Gravity constants converted to
     * strings, with right padding scaled like the value column's left padding.
     */
    private fun createImageColumn(): IColumnInfo {
        val imageColumnInfo = ImageColumn()
        imageColumnInfo.setColumnId(3)
        imageColumnInfo.setFieldMapping(_columnImageIdMapping)
        imageColumnInfo.setWidth(-2)
        imageColumnInfo.setHeight(-2)
        imageColumnInfo.setLevel(1)
        imageColumnInfo.setFieldType(FieldType.Int)
        imageColumnInfo.setIsHidden(false)

        val attributes = ColumnAttributes()
        attributes.add(ColumnAttribute(ColumnAttributeType.HorizontalGravity.value,
            Gravity.CENTER_HORIZONTAL.toString()))
        attributes.add(ColumnAttribute(ColumnAttributeType.VerticalGravity.value,
            Gravity.CENTER_VERTICAL.toString()))
        attributes.add(ColumnAttribute(ColumnAttributeType.RightColumnPadding.value,
            DisplayMeasure.getInstance().scalePixelLength(9).toString()))

        imageColumnInfo.setColumnAttributes(attributes)

        return imageColumnInfo
    }

    /**
     * Group name column with id 4, built only when grouping is on; it is flagged with
     * ColumnIsInIndex.
     */
    private fun createGroupNameColumn(): IColumnInfo {
        val groupNameColumnInfo = TextColumn()
        groupNameColumnInfo.setColumnId(4)
        groupNameColumnInfo.setFieldMapping(_columnGroupNameMapping)
        groupNameColumnInfo.setWidth(-1)
        groupNameColumnInfo.setHeight(-1)
        groupNameColumnInfo.setLevel(1)

        val attributes = ColumnAttributes()
        attributes.add(ColumnAttribute(ColumnAttributeType.ColumnIsInIndex.value, "1"))
        attributes.add(ColumnAttribute(ColumnAttributeType.TextStyle.value, "1"))
        groupNameColumnInfo.setColumnAttributes(attributes)

        return groupNameColumnInfo
    }
}
