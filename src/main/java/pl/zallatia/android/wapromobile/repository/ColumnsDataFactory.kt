/*
 * Builds the column layout (a ColumnsData) for a list screen, choosing one builder per
 * RepositoryType in createColumnsData and storing the result for the columnsData property,
 * getColumnsData() and setSort. Every builder adds columns to the single ColumnsDataCreator this
 * factory owns and returns that creator's columnsData, so a second createColumnsData call on the
 * same instance works on the same creator, not a fresh one. Headers are read from the Resources
 * captured at construction. Several builders also read ParameterManager values while they run, so
 * those settings count at build time only. The flags showFavouriteFilter and
 * setHideStocktakingBestExcessFilters take effect only if set before createColumnsData, and
 * setSort does nothing until a build has stored a result.
 */
package pl.zallatia.android.wapromobile.repository

import ZallaTia.Common.Color.ColorManager
import ZallaTia.Common.ColumnAttribute
import ZallaTia.Common.ColumnType
import ZallaTia.Common.ColumnsData
import ZallaTia.Common.ElementDescription
import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Common.Exception.LibraryException
import ZallaTia.Common.FieldType
import ZallaTia.Common.SortDirection
import ZallaTia.Common.SortSpecification
import ZallaTia.Controls.ColumnAttributeType
import ZallaTia.Controls.DisplayMeasure

import android.content.res.Resources
import android.graphics.Typeface
import android.view.Gravity
import android.view.ViewGroup

import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.ApplicationVariant
import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.Variant
import pl.zallatia.android.wapromobile.cacheddictionary.ParameterManager
import pl.zallatia.android.wapromobile.entity.parameter.ParameterType
import pl.zallatia.android.wapromobile.utils.manager.LanguageManager

/**
 * Each instance holds mutable state: the creator, the last built ColumnsData and two flags. The
 * working order is therefore: construct, set the flags, call createColumnsData for a repository
 * type, then optionally call setSort and read columnsData.
 */
class ColumnsDataFactory() {

    /**
     * Header for the NIP column in the customer and barcode lists. It is a literal, so unlike the
     * resource headers it stays the same whatever resource strings are loaded.
     */
    private val ColumnNipName = "NIP"

    /**
     * Literal header for the contact list's Email column, used in place of a resource string. The
     * customer list's ContactEmail column uses a resource string instead.
     */
    private val ColumnContactEmailName = "E-mail:"

    /**
     * The one creator that every builder below appends to, through addTextColumn, addImageColumn,
     * addCheckColumn or addProgressColumn. Each builder ends by returning this creator's
     * columnsData.
     */
    private val _columnsCreator = ColumnsDataCreator()

    /**
     * Result of the last createColumnsData call that matched a case. It stays null until then, and
     * a repository type that falls into the empty else branch leaves the previous value in place.
     */
    private var _columnsData: ColumnsData? = null

    /**
     * JvmName gives this getter the JVM name columnsData(). The explicit getColumnsData() function
     * below already uses the default getter name, so without it the two JVM signatures would
     * clash.
     */
    @get:JvmName("columnsData")
    val columnsData: ColumnsData?
        get() = _columnsData

    /**
     * Returns the same value as the columnsData property, for callers that use the function form.
     */
    fun getColumnsData(): ColumnsData? = _columnsData

    /**
     * Assigned once in init, so every header string for the lifetime of this factory comes from
     * this one Resources object.
     */
    private val res: Resources

    /**
     * Read only by getDocumentDetailListColumnsData, where true adds the Favourite check column.
     * It must be set before createColumnsData to have any effect.
     */
    var showFavouriteFilter: Boolean = false

    /**
     * When true, the product, document details product and product warehouse builders leave out
     * IndexProducer and WarehouseName. The document detail builder also drops those two and the
     * InStock and ActivePromotion check columns.
     */
    private var hideStocktakingBestExcessFilters: Boolean = false

    /**
     * Setter only; nothing exposes the value outside the builders. It is read when a builder runs,
     * so changing it after createColumnsData does not touch columns that were already added.
     */
    fun setHideStocktakingBestExcessFilters(value: Boolean) {
        hideStocktakingBestExcessFilters = value
    }

    /**
     * LanguageManager().updateLang() runs before res is captured, and the builders read every
     * header from res later, during createColumnsData.
     */
    init {
        LanguageManager().updateLang()

        // Resources come from the application object rather than an activity, so the factory needs
        // no Context argument.
        res = Application.instance.application.resources
    }

    /**
     * Adds one sort specification for sortColumnName to the current ColumnsData. Every call makes
     * another addSortSpecification call, so calling twice for the same column passes two
     * specifications. Before createColumnsData, or after an unmatched type left the field null,
     * the call does nothing.
     */
    fun setSort(sortColumnName: String, sortDirection: SortDirection) {
        try {

            if(_columnsData != null)
            {
                // The column is named only by its string; nothing here checks that a column of
                // that name exists in the layout.
                val sortDescription = ElementDescription(sortColumnName)
                val specification = SortSpecification(sortDescription, sortDirection)
                _columnsData?.addSortSpecification(specification)
            }
        }
        catch (e: LibraryException) {
            // Only LibraryException is routed to ExceptionHandler. Any other exception from
            // building the description or the specification propagates to the caller.
            ExceptionHandler.handleException(e)
        }
    }

    /**
     * Dispatches on repositoryType to one builder and stores what it returns in _columnsData.
     * Several types share one builder, and a few builders take a flag chosen here. Types not
     * listed reach the empty else branch and leave _columnsData unchanged, including null if
     * nothing was built before.
     */
    fun createColumnsData(repositoryType: RepositoryType) {
        when (repositoryType) {
            RepositoryType.CustomerList -> _columnsData = getCustomerListColumnsData()
            RepositoryType.BarcodeList -> _columnsData = getBarcodeListColumnsData()
            RepositoryType.Product -> _columnsData = getProductListColumnsData()
            RepositoryType.DocumentDetailsProductList -> _columnsData = getDocumentDetailsProductListColumnsData()
            RepositoryType.ProductWarehouseList -> _columnsData = getProductWarehouseListColumnsData()
            RepositoryType.CustomerContactList -> _columnsData = getCustomerContactListColumnsData()
            // Both delivery address types get the same layout.
            RepositoryType.DeliveryAddressList, RepositoryType.DataCustomerCardDeliveryAddress -> _columnsData = getDeliveryAddressListColumnsData()
            RepositoryType.CustomerBankAccountList -> _columnsData = getCustomerBankAccountListColumnsData()
            RepositoryType.DataCustomerCardVatGroup -> _columnsData = getCustomerVatGroupCardListColumnsData()
            RepositoryType.ProductStockList -> _columnsData = getProductStockListColumnsData()
            // The price list and the product card price share one layout. Its net and gross
            // columns depend on ShowPriceViewOnDocumentDetail at build time.
            RepositoryType.ProductPriceList, RepositoryType.DataProductCardPrice -> _columnsData = getProductPriceListColumnsData()
            // All four unit types share the unit layout with UnitName, ConversionRate and
            // DivisibleText.
            RepositoryType.ProductUnitList, RepositoryType.ProductUnitSale, RepositoryType.ProductUnitPurchase, RepositoryType.ProductUnitForWerify -> _columnsData = getProductUnitListColumnsData()
            RepositoryType.UserMessageList -> _columnsData = getUserMessageListColumnsData()
            // true here makes the SelectedPosition check column receive true as its thirteenth
            // argument, whatever the FilterSelectedOff parameter holds.
            RepositoryType.DocumentDetailList -> _columnsData = getDocumentDetailListColumnsData(true)
            // false leaves the SelectedPosition column's thirteenth argument to the
            // FilterSelectedOff parameter alone.
            RepositoryType.DocumentDetailListWerify -> _columnsData = getDocumentDetailListColumnsData(false)
            // false keeps WorthNet, WorthGross and the optional Discount column. The WithNoPrices
            // type on the next line passes true, which drops all three.
            RepositoryType.DataDocumentDetailList -> _columnsData = getDocumentSummaryDetailListColumnsData(false)
            RepositoryType.DataDocumentDetailListWithNoPrices -> _columnsData = getDocumentSummaryDetailListColumnsData(true)
            RepositoryType.DataDocumentDetailListREM -> _columnsData = getDocumentSummaryDetailListREMColumnsData()
            RepositoryType.DataFinancialDocDetailList -> _columnsData = getFinancialDocSummaryDetailListColumnsData()
            RepositoryType.BillsList -> _columnsData = getBillsListColumnsData()
            RepositoryType.DocumentErrorList -> _columnsData = getDocumentErrorListColumnsData()
            RepositoryType.OrderProducerList -> _columnsData = getOrderProducerListColumnsData()
            RepositoryType.ReportList -> _columnsData = getReportListColumnsData()
            // Active and archived targets share one layout, and its IsArchived check column is
            // present in both.
            RepositoryType.TargetList, RepositoryType.ArchivedTargetList -> _columnsData = getTargetListColumnsData()
            RepositoryType.SurveyList -> _columnsData = getSurveyListColumnsData()
            RepositoryType.ProductCategoryList -> _columnsData = getProductCategoryListColumnsData()
            RepositoryType.UnitList -> _columnsData = getUnitListColumnsData()
            RepositoryType.PriceList -> _columnsData = getPriceListColumnsData()
            RepositoryType.SignatureAssignmentList -> _columnsData = getSignatureAssignmentListColumnsData()
            RepositoryType.SignedLocationList -> _columnsData = getSignedLocations()
            RepositoryType.FreeLocationList -> _columnsData = getFreeLocations()
            RepositoryType.FlatLocationList -> _columnsData = getFlatLocations()
            RepositoryType.BarcodesList -> _columnsData = getBarcodes()
            RepositoryType.ProductAssignmentList -> _columnsData = getProductAssignments()
            RepositoryType.PaymentList -> _columnsData = getPaymentListColumnsData()
            RepositoryType.DeliveryFormList -> _columnsData = getDeliveryFormColumnsData()
            else -> {}
        }
    }

    /**
     * Payment rows show document number, amount, currency symbol and payment date. Every header is
     * a single space rather than a resource string.
     */
    private fun getPaymentListColumnsData():ColumnsData {
        // The number column carries Weight 1.0, and both its header colour and its text colour map
        // to the field named Color.
        _columnsCreator.addTextColumn("DocumentNumber", " ", 1, FieldType.String,
                -1, null, false, false, null, 8.8f, 1,false)
                .columnAttributes.also {
                    it.add(ColumnAttribute(ColumnAttributeType.Weight.value, "1.0"))
                    it.add(ColumnAttribute(ColumnAttributeType.ColumnHeaderTextColorMapping.value, "Color"))
                    it.add(ColumnAttribute(ColumnAttributeType.TextColorValueMapping.value, "Color"))
        }

        // The Decimal amount uses the "C" format string, the same one the price and worth columns
        // use elsewhere in this class.
        _columnsCreator.addTextColumn("Amount", " ", 1, FieldType.Decimal,
                -1, null, false, false, null, 8.6f, 1,false, true, "C")
                .columnAttributes.also {
                    // Gravity.END is stored as its decimal text because ColumnAttribute values are
                    // passed as strings here.
                    it.add(ColumnAttribute(ColumnAttributeType.HorizontalGravity.value, Gravity.END.toString()))
                    it.add(ColumnAttribute(ColumnAttributeType.Weight.value, "1.0"))
        }

        // CurrencySymbol and PaymentDate both pass "Amount" in the sixth position, where the first
        // column passed null.
        _columnsCreator.addTextColumn("CurrencySymbol", " ", 1, FieldType.String,
                -1, "Amount", true, false, null, 8.6f, 1,false)

        // PaymentDate uses the "DT" format, as SurveyDate does. Most other date columns in this
        // class pass "DS".
        _columnsCreator.addTextColumn("PaymentDate", " ", 1, FieldType.Datetime,
                -1, "Amount", true, false, null, 9.8f, 1,false, true, "DT", ColumnType.Date)

        return _columnsCreator.columnsData
    }

    /**
     * Product assignment rows show Name, then Amount, MinAmount, Unit and AmountAssignment, plus a
     * HighlightColor column.
     */
    private fun getProductAssignments():ColumnsData {
        _columnsCreator.addTextColumn("Name", res.getString(R.string.ColumnPriceListName), 1, FieldType.String,
                -1, null, false, false, null, 9.8f, 1, false, true, null, ColumnType.Text).also {
            // The mapping names HighlightColor, the column added last in this builder, so that
            // column has to stay in the layout for the mapping to have a field to point at.
            it.columnAttributes.add(ColumnAttribute(ColumnAttributeType.TextColorValueMapping.value, "HighlightColor"))
        }

        // The four value columns pass identical arguments apart from field and header. They use 0
        // in the eleventh position where Name uses 1.
        _columnsCreator.addTextColumn("Amount", res.getString(R.string.quantityBar), 2, FieldType.String,
                -2, "Name", true, true, null, 9.8f, 0, false, true, null, ColumnType.Text)

        _columnsCreator.addTextColumn("MinAmount", res.getString(R.string.ColumnMinAmount), 2, FieldType.String,
                -2, "Name", true, true, null, 9.8f, 0, false, true, null, ColumnType.Text)

        _columnsCreator.addTextColumn("Unit", res.getString(R.string.UnitTxt), 2, FieldType.String,
                -2, "Name", true, true, null, 9.8f, 0, false, true, null, ColumnType.Text)

        _columnsCreator.addTextColumn("AmountAssignment", res.getString(R.string.ColumnMnoznik), 2, FieldType.String,
                -2, "Name", true, true, null, 9.8f, 0, false, true, null, ColumnType.Text)

        // HighlightColor uses the same argument pattern as BarcodeId and LocationUnitId: its
        // header equals its field name, it passes 0f, and it has true in the twelfth position.
        _columnsCreator.addTextColumn("HighlightColor", "HighlightColor", 1,
                FieldType.String, -1, "Name", false, false, null, 0f, 1, true, false, null, ColumnType.Text)

        return _columnsCreator.columnsData
    }

    /**
     * Barcode rows show Name, then Unit, DefQuantity, WarName and Description, plus a BarcodeId
     * column.
     */
    private fun getBarcodes():ColumnsData {
        _columnsCreator.addTextColumn("Name", res.getString(R.string.ColumnPriceListName), 1, FieldType.String,
                -1, null, false, false, null, 9.8f, 1, false, true, null, ColumnType.Text)

        _columnsCreator.addTextColumn("Unit", res.getString(R.string.UnitTxt), 2, FieldType.String,
                -2, "Name", true, false, null, 9.8f, 1, false, true, null, ColumnType.Text)

        _columnsCreator.addTextColumn("DefQuantity", res.getString(R.string.quantityBar), 2, FieldType.String,
                -2, "Name", true, false, null, 9.8f, 1, false, true, null, ColumnType.Text)

        _columnsCreator.addTextColumn("WarName", res.getString(R.string.WDWarehouseName), 3, FieldType.String,
                -2, "Name", true, false, null, 9.8f, 1, false, true, null, ColumnType.Text)

        _columnsCreator.addTextColumn("Description", res.getString(R.string.DARemarksLabel), 4, FieldType.String,
                -2, "Name", true, false, null, 9.8f, 1, false, true, null, ColumnType.Text)

        // BarcodeId is built like HighlightColor in the assignment list: the header equals the
        // field name, it passes 0f, and the twelfth argument is true.
        _columnsCreator.addTextColumn("BarcodeId", "BarcodeId", 2, FieldType.String,
                -1, "Name", false, false, null, 0f, 1, true, false, null, ColumnType.Text)

        return _columnsCreator.columnsData
    }

    /**
     * Free locations, flat locations, signed locations and price lists all begin with this same
     * Name column, header resource included. Free locations add nothing else.
     */
    private fun getFreeLocations():ColumnsData {
        _columnsCreator.addTextColumn("Name", res.getString(R.string.ColumnPriceListName), 1, FieldType.String,
                -1, null, false, false, null, 9.8f, 1, false, true, null, ColumnType.Text)

        return _columnsCreator.columnsData
    }

    /**
     * Produces the same single-column layout as getFreeLocations.
     */
    private fun getFlatLocations():ColumnsData {
        _columnsCreator.addTextColumn("Name", res.getString(R.string.ColumnPriceListName), 1, FieldType.String,
                -1, null, false, false, null, 9.8f, 1, false, true, null, ColumnType.Text)

        return _columnsCreator.columnsData
    }

    /**
     * Signed locations add a Unit column and a LocationUnitId column to the shared Name column.
     */
    private fun getSignedLocations():ColumnsData {
        _columnsCreator.addTextColumn("Name", res.getString(R.string.ColumnPriceListName), 1, FieldType.String,
                -1, null, false, false, null, 9.8f, 1, false, true, null, ColumnType.Text)

        _columnsCreator.addTextColumn("Unit", res.getString(R.string.UnitTxt), 2, FieldType.String,
                -2, "Name", true, false, null, 9.8f, 1, false, true, null, ColumnType.Text)

        // LocationUnitId follows the BarcodeId pattern: the header equals the field name, it
        // passes 0f, and the twelfth argument is true.
        _columnsCreator.addTextColumn("LocationUnitId", "LocationUnitId", 3, FieldType.String,
                -1, "Name", false, false, null, 0f, 1, true, false, null, ColumnType.Text)
        return _columnsCreator.columnsData
    }

    /**
     * Price list: only the shared Name column.
     */
    private fun getPriceListColumnsData(): ColumnsData {
        _columnsCreator.addTextColumn("Name", res.getString(R.string.ColumnPriceListName), 1, FieldType.String,
                -1, null, false, false, null, 9.8f, 1, false, true, null, ColumnType.Text)
        return _columnsCreator.columnsData
    }

    /**
     * Signature assignment rows show Name and EntityTypeName, then Position, Remarks and
     * IsDefault, each of which sets hiddenIfEmpty.
     */
    private fun getSignatureAssignmentListColumnsData(): ColumnsData {
        _columnsCreator.addTextColumn("Name", res.getString(R.string.ColumnSignatureAssignmentName), 1, FieldType.String,
                -1, null, false, false, null, 9.8f, 1, false, true, null, ColumnType.Text)

        _columnsCreator.addTextColumn("EntityTypeName", res.getString(R.string.ColumnSignatureAssignmentEntityTypeName), 2, FieldType.String,
                -1, "Name", false, false, null, 8f, 0, false, true, null, ColumnType.Text)

        _columnsCreator.addTextColumn("Position", res.getString(R.string.ColumnSignatureAssignmentPosition), 3, FieldType.String,
                -1, "Name", true, false, null, 8f, 0, false, true, null, ColumnType.Text).apply {
            hiddenIfEmpty = true
        }

        _columnsCreator.addTextColumn("Remarks", res.getString(R.string.ColumnSignatureAssignmentRemarks), 4, FieldType.String,
                -1, "Name", true, false, null, 8f, 0, false, true, null, ColumnType.Text).apply {
            hiddenIfEmpty = true
        }

        // IsDefault passes ColorManager.InfoColorText in the ninth position, where the other
        // columns in this builder pass null.
        _columnsCreator.addTextColumn("IsDefault", res.getString(R.string.ColumnSignatureIsDefault), 5, FieldType.String,
                -1, "Name", false, false, ColorManager.InfoColorText, 8f, 1, false, true, null, ColumnType.Text).apply {
            hiddenIfEmpty = true
        }

        return _columnsCreator.columnsData
    }

    /**
     * Unit list shows a name and DivisibleText. The unit layout in getProductUnitListColumnsData
     * adds the same DivisibleText column, but there it references UnitName.
     */
    private fun getUnitListColumnsData(): ColumnsData {
        _columnsCreator.addTextColumn("Name", res.getString(R.string.ColumnProductUnitName), 1, FieldType.String,
                -1, null, false, false, null, 9.8f, 1, false)

        // DivisibleText passes null for both the float and the int positions, where Name passes
        // 9.8f and 1.
        _columnsCreator.addTextColumn("DivisibleText", res.getString(R.string.ColumnProductUnitDivisibleName), 2, FieldType.String,
                -2, "Name", true, false, null, null, null, false, true, null, ColumnType.Text)

        return _columnsCreator.columnsData
    }

    /**
     * Product category list: one Name column with its own header resource.
     */
    private fun getProductCategoryListColumnsData(): ColumnsData {
        _columnsCreator.addTextColumn("Name", res.getString(R.string.ColumnProductCategoryListName), 1, FieldType.String,
                -1, null, false, false, null, 9.8f, 1, false, true, null, ColumnType.Text)

        return _columnsCreator.columnsData
    }

    /**
     * Builds the same eight columns, in the same order and with the same arguments, as the first
     * part of getCustomerListColumnsData. The customer version then adds three contact columns. A
     * change to the shared columns in one builder does not carry over to the other.
     */
    private fun getBarcodeListColumnsData(): ColumnsData {
        val nameAttributes = _columnsCreator.addTextColumn("Name", res.getString(R.string.ColumnCustomerNameName), 1, FieldType.String,
                -1, null, false, false, null, 9.8f, 1, false)
                .columnAttributes
        // The header colour mapping to Color is always added; only the cell text mapping below
        // depends on a parameter.
        nameAttributes.add(ColumnAttribute(ColumnAttributeType.ColumnHeaderTextColorMapping.value, "Color"))

        // CustomerColor is read with true as its second argument. When it reads false, only the
        // header mapping is present on the Name column.
        if (ParameterManager.getBoolean(ParameterType.CustomerColor, true))
            nameAttributes.add(ColumnAttribute(ColumnAttributeType.TextColorValueMapping.value, "Color"))

        // Image column with no header and Gravity.END. Padding attributes of "3" are added on both
        // sides.
        _columnsCreator.addImageColumn("DeleteProposalIcon", null, 1, FieldType.Int,
                -2, null, false, false, false, Gravity.END, 16)
                .columnAttributes.also {
                    it.add(ColumnAttribute(ColumnAttributeType.LeftColumnPadding.value, "3"))
                    it.add(ColumnAttribute(ColumnAttributeType.RightColumnPadding.value, "3"))
        }

        _columnsCreator.addTextColumn("SystemId", res.getString(R.string.ColumnSystemName), 2, FieldType.String,
                -2, "Name", false, false, null, null, null, false, true, null, ColumnType.Text)

        _columnsCreator.addTextColumn("City", res.getString(R.string.ColumnCityName), 2, FieldType.String,
                -2, "Name", false, false, null, null, null, false, true, null, ColumnType.ChooseFromTheList)

        _columnsCreator.addTextColumn("Address", res.getString(R.string.ColumnAddressName), 2, FieldType.String,
                -2, "Name", false, true, null, null, null, false)

        // The NIP and PESEL headers are literals (ColumnNipName and ColumnPESELName), not resource
        // strings. Both columns are hidden when empty.
        _columnsCreator.addTextColumn("NIP", ColumnNipName, 3, FieldType.String,
                -2, "Name", true, false, null, null, null, false).apply {
            hiddenIfEmpty = true
        }
        _columnsCreator.addTextColumn("PESEL", ColumnPESELName, 3, FieldType.String,
                -2, "Name", true, true, null, null, null, false).apply {
            hiddenIfEmpty = true
        }

        // DistinguishFeature passes a fixed int instead of null in the ninth position, plus 8f,
        // and is hidden when empty.
        _columnsCreator.addTextColumn("DistinguishFeature", res.getString(R.string.ColumnDistinguishFeatName), 4, FieldType.String,
                -2, "Name", true, false, -15315574, 8f, null, false).apply {
            hiddenIfEmpty = true
        }

        return _columnsCreator.columnsData
    }

    /**
     * Customer rows show Name, a delete proposal icon, SystemId, City and Address, then NIP,
     * PESEL, DistinguishFeature and the contact person, phone and email. Every column after
     * Address sets hiddenIfEmpty.
     */
    private fun getCustomerListColumnsData(): ColumnsData {
        val nameAttributes = _columnsCreator.addTextColumn("Name", res.getString(R.string.ColumnCustomerNameName), 1, FieldType.String,
                -1, null, false, false, null, 9.8f, 1, false)
                .columnAttributes
        nameAttributes.add(ColumnAttribute(ColumnAttributeType.ColumnHeaderTextColorMapping.value, "Color"))

        if (ParameterManager.getBoolean(ParameterType.CustomerColor, true))
            nameAttributes.add(ColumnAttribute(ColumnAttributeType.TextColorValueMapping.value, "Color"))

        _columnsCreator.addImageColumn("DeleteProposalIcon", null, 1, FieldType.Int,
                -2, null, false, false, false, Gravity.END, 16)
                .columnAttributes.also {
                    it.add(ColumnAttribute(ColumnAttributeType.LeftColumnPadding.value, "3"))
                    it.add(ColumnAttribute(ColumnAttributeType.RightColumnPadding.value, "3"))
        }

        _columnsCreator.addTextColumn("SystemId", res.getString(R.string.ColumnSystemName), 2, FieldType.String,
                -2, "Name", false, false, null, null, null, false, true, null, ColumnType.Text)

        // City uses ColumnType.ChooseFromTheList, while SystemId just above uses Text.
        _columnsCreator.addTextColumn("City", res.getString(R.string.ColumnCityName), 2, FieldType.String,
                -2, "Name", false, false, null, null, null, false, true, null, ColumnType.ChooseFromTheList)

        _columnsCreator.addTextColumn("Address", res.getString(R.string.ColumnAddressName), 2, FieldType.String,
                -2, "Name", false, true, null, null, null, false)

        _columnsCreator.addTextColumn("NIP", ColumnNipName, 3, FieldType.String,
                -2, "Name", true, false, null, null, null, false).apply {
            hiddenIfEmpty = true
        }

        _columnsCreator.addTextColumn("PESEL", ColumnPESELName, 3, FieldType.String,
                -2, "Name", true, true, null, null, null, false).apply {
            hiddenIfEmpty = true
        }

        _columnsCreator.addTextColumn("DistinguishFeature", res.getString(R.string.ColumnDistinguishFeatName), 4, FieldType.String,
                -2, "Name", true, false, -15315574, 8f, null, false).apply {
            hiddenIfEmpty = true
        }

        // The three contact columns take their headers from ContactPerson, ColumnPhoneNoName and
        // RDColumnEmailName. The literal ColumnContactEmailName belongs to the contact list only.
        _columnsCreator.addTextColumn("ContactPerson", res.getString(R.string.ContactPerson), 4, FieldType.String,
                -2, "Name", true, false, null, null, null, false).apply {
            hiddenIfEmpty = true
        }

        _columnsCreator.addTextColumn("ContactPhone", res.getString(R.string.ColumnPhoneNoName), 4, FieldType.String,
                -2, "Name", true, false, null, null, null, false).apply {
            hiddenIfEmpty = true
        }

        _columnsCreator.addTextColumn("ContactEmail", res.getString(R.string.RDColumnEmailName), 4, FieldType.String,
                -2, "Name", true, false, null, null, null, false).apply {
            hiddenIfEmpty = true
        }

        return _columnsCreator.columnsData
    }

    /**
     * Product rows show Name and the index columns. IndexProducer and WarehouseName depend on
     * hideStocktakingBestExcessFilters, and ProductDynamicLocalisation depends on two checks at
     * build time. For example, EnableLocations = 1 in any variant other than MobileTrader adds it,
     * while EnableLocations = 0, or the MobileTrader variant, leaves it out.
     */
    private fun getProductListColumnsData(): ColumnsData {
        _columnsCreator.addTextColumn("Name", res.getString(R.string.ColumnProductNameName), 1, FieldType.String,
                -1, null, false, false, null, 9.8f, 1, false)

        _columnsCreator.addTextColumn("CatalogIndex", res.getString(R.string.ColumnCatalogIndexName), 2, FieldType.String,
                -2, "Name", true, false, null, null, null, false, true, null, ColumnType.Text)
        _columnsCreator.addTextColumn("TradeIndex", res.getString(R.string.ColumnTradeIndexName), 3, FieldType.String,
                -2, "Name", true, false, null, null, null, false, true, null, ColumnType.Text)

        // Skipped together when the flag is true, so the product list then goes straight from
        // TradeIndex to Localisation.
        if (!hideStocktakingBestExcessFilters) {
            _columnsCreator.addTextColumn("IndexProducer", res.getString(R.string.txtIdProducer), 3, FieldType.String,
                    -2, "Name", true, false, null, null, null, false, true, null, ColumnType.Text)
            _columnsCreator.addTextColumn("WarehouseName", res.getString(R.string.ColumnWarehouseName), 3, FieldType.String,
                    -2, "Name", true, false, null, null, null, false, true, null, ColumnType.Text)
        }

        _columnsCreator.addTextColumn("Localisation", res.getString(R.string.ColumnLocalisation), 3, FieldType.String,
                -2, "Name", true, true, null, null, null, false, true, null, ColumnType.Text)

        try {
            // Both conditions are read when this builder runs, so a layout built before
            // EnableLocations changes keeps its old column set. The catch also covers
            // Variant.getVariant, res.getString and the column add, not only the parameter read.
            if (ParameterManager.getInteger(ParameterType.EnableLocations, 0) == 1 && Variant.getVariant() != ApplicationVariant.MobileTrader)
                _columnsCreator.addTextColumn("ProductDynamicLocalisation", res.getString(R.string.ColumnDynamicLocalisation), 3, FieldType.String,
                    -2, "Name", true, true, null, null, null, false, true, null, ColumnType.Text)
        } catch (e: Exception) {
            // a failed parameter lookup leaves the column out
        }

        return _columnsCreator.columnsData
    }

    /**
     * Produces the same columns as getProductListColumnsData. The only difference is that
     * WarehouseName passes true in its eighth position instead of false.
     */
    private fun getDocumentDetailsProductListColumnsData(): ColumnsData {
        _columnsCreator.addTextColumn("Name", res.getString(R.string.ColumnProductNameName), 1, FieldType.String,
                -1, null, false, false, null, 9.8f, 1, false)

        _columnsCreator.addTextColumn("CatalogIndex", res.getString(R.string.ColumnCatalogIndexName), 2, FieldType.String,
                -2, "Name", true, false, null, null, null, false, true, null, ColumnType.Text)
        _columnsCreator.addTextColumn("TradeIndex", res.getString(R.string.ColumnTradeIndexName), 3, FieldType.String,
                -2, "Name", true, false, null, null, null, false, true, null, ColumnType.Text)

        if (!hideStocktakingBestExcessFilters) {
            _columnsCreator.addTextColumn("IndexProducer", res.getString(R.string.txtIdProducer), 3, FieldType.String,
                    -2, "Name", true, false, null, null, null, false, true, null, ColumnType.Text)

            _columnsCreator.addTextColumn("WarehouseName", res.getString(R.string.ColumnWarehouseName), 3, FieldType.String,
                    -2, "Name", true, true, null, null, null, false, true, null, ColumnType.Text)
        }

        _columnsCreator.addTextColumn("Localisation", res.getString(R.string.ColumnLocalisation), 3, FieldType.String,
                -2, "Name", true, true, null, null, null, false, true, null, ColumnType.Text)

        try {
            if (ParameterManager.getInteger(ParameterType.EnableLocations, 0) == 1 && Variant.getVariant() != ApplicationVariant.MobileTrader)
                _columnsCreator.addTextColumn("ProductDynamicLocalisation", res.getString(R.string.ColumnDynamicLocalisation), 3, FieldType.String,
                    -2, "Name", true, true, null, null, null, false, true, null, ColumnType.Text)
        } catch (e: Exception) {
            // a failed parameter lookup leaves the column out
        }

        return _columnsCreator.columnsData
    }

    /**
     * Product-in-warehouse rows show Name, a type icon, net and gross prices (Decimal, format
     * "C"), CatalogIndex, TradeIndex, UnitName, and optionally IndexProducer, WarehouseName and
     * ProductCategoryName, ending with StockAvailable.
     */
    private fun getProductWarehouseListColumnsData(): ColumnsData {
        _columnsCreator.addTextColumn("Name", res.getString(R.string.ColumnProductNameName), 1, FieldType.String, -1, null, false, false, null, 9.8f, 1, false)
        _columnsCreator.addImageColumn("ProductTypeIcon", res.getString(R.string.ColumnProductTypeIconName), 2, FieldType.Int, -2, "Name", false, false, false, Gravity.START, 48)
        _columnsCreator.addTextColumn("NetPrice", res.getString(R.string.ColumnNetPriceName), 2, FieldType.Decimal, -2, "Name", true, false, null, 8.0f, null, false, false, "C")
        _columnsCreator.addTextColumn("GrossPrice", res.getString(R.string.ColumnGrossPriceName), 2, FieldType.Decimal, -2, "Name", true, true, null, 8.0f, null, false, false, "C")
        _columnsCreator.addTextColumn("CatalogIndex", res.getString(R.string.ColumnCatalogIndexName), 3, FieldType.String, -1, "Name", true, false, null, 8.0f, null, false, true, null)
        _columnsCreator.addTextColumn("TradeIndex", res.getString(R.string.ColumnTradeIndexName), 4, FieldType.String, -1, "Name", true, false, null, 8.0f, null, false, true, null)
        // IndexProducer and WarehouseName are guarded separately because UnitName sits between
        // them in the column order.
        if (!hideStocktakingBestExcessFilters) {
            _columnsCreator.addTextColumn("IndexProducer", res.getString(R.string.txtIdProducer), 4, FieldType.String, -1, "Name", true, false, null, 8.0f, null, false, true, null)
        }
        _columnsCreator.addTextColumn("UnitName", res.getString(R.string.ColumnUnitName), 4, FieldType.String, -2, "Name", false, false, null, 8.6f, null, false, false, null)
        if (!hideStocktakingBestExcessFilters) {
            _columnsCreator.addTextColumn("WarehouseName", res.getString(R.string.ColumnWarehouseName), 5, FieldType.String, -1, "Name", false, false, null, 8.6f, 1, false, true, null, ColumnType.ChooseFromTheList)
        }

        // MultiLevelProductCategories is read with false as its second argument. A false value
        // keeps the flat ProductCategoryName column, while a true value leaves it out.
        if (!ParameterManager.getBoolean(ParameterType.MultiLevelProductCategories, false)) {
            _columnsCreator.addTextColumn("ProductCategoryName", res.getString(R.string.ColumnCategoryName), 5, FieldType.String, -1, "Name", false, false, null, 8.6f, 1, true, true, null, ColumnType.ChooseFromTheList)
        }

        // StockAvailable maps both its header and its cell text colour to the field named Color.
        _columnsCreator.addTextColumn("StockAvailable", res.getString(R.string.ColumnStockAvailableName), 5, FieldType.String, -2, "Name", false, false, null, 8.6f, null, false, false, null).also {
            it.columnAttributes.add(ColumnAttribute(ColumnAttributeType.ColumnHeaderTextColorMapping.value, "Color"))
            it.columnAttributes.add(ColumnAttribute(ColumnAttributeType.TextColorValueMapping.value, "Color"))
        }

        return _columnsCreator.columnsData
    }

    /**
     * Contact rows show Name, then Position, PhoneNo, CellPhoneNo, Email and Remarks, each hidden
     * when empty, plus an IsDefault checkbox column.
     */
    private fun getCustomerContactListColumnsData(): ColumnsData {
        _columnsCreator.addTextColumn("Name", res.getString(R.string.ColumnContactNameName), 1, FieldType.String,
                -1, null, false, false, null, 9.8f, 1, false)

        _columnsCreator.addTextColumn("Position", res.getString(R.string.ColumnContactPositionName), 2, FieldType.String,
                -2, "Name", true, false, null, null, null, false, true, null, ColumnType.Text).apply {
            hiddenIfEmpty = true
        }
        _columnsCreator.addTextColumn("PhoneNo", res.getString(R.string.ColumnContactPhoneNoName), 3, FieldType.String,
                -2, "Name", true, false, null, null, null, false, true, null, ColumnType.Text).apply {
            hiddenIfEmpty = true
        }
        _columnsCreator.addTextColumn("CellPhoneNo", res.getString(R.string.ColumnContactCellPhoneNoName), 3, FieldType.String,
                -2, "Name", true, true, null, null, null, false, true, null, ColumnType.Text).apply {
            hiddenIfEmpty = true
        }
        // Email takes its header from the literal ColumnContactEmailName instead of a resource
        // string.
        _columnsCreator.addTextColumn("Email", ColumnContactEmailName, 4, FieldType.String,
                -2, "Name", true, true, null, null, null, false, true, null, ColumnType.Text).apply {
            hiddenIfEmpty = true
        }
        _columnsCreator.addTextColumn("Remarks", res.getString(R.string.ColumnRemarksName2), 5, FieldType.String,
                -2, "Name", true, true, null, null, null, false, true, null, ColumnType.Text).apply {
            hiddenIfEmpty = true
        }
        // IsDefault is a Bool field shown with ColumnType.CheckBox through addTextColumn, not
        // addCheckColumn as in the document lists. It passes null in the position where the other
        // columns pass "Name".
        _columnsCreator.addTextColumn("IsDefault", res.getString(R.string.ColumnContactIsDefaultName), 4, FieldType.Bool,
                -2, null, false, false, null, null, null, true, true, null, ColumnType.CheckBox)

        return _columnsCreator.columnsData
    }

    /**
     * Delivery address rows show Name, then FirmName, PhoneNo, FullName, Remarks and IsDefault,
     * all hidden when empty.
     */
    private fun getDeliveryAddressListColumnsData(): ColumnsData {
        _columnsCreator.addTextColumn("Name", res.getString(R.string.ColumnContactNameName), 1, FieldType.String,
                -1, null, false, false, null, 9.8f, 1, false)
        // FirmName and PhoneNo set hiddenIfEmpty through also and it, while the later columns use
        // apply; the resulting flag is the same.
        _columnsCreator.addTextColumn("FirmName",res.getString(R.string.FirmName),2,FieldType.String,-2,"Name",true,true,null,null,null,false,true,null,ColumnType.Text).also {
            it.hiddenIfEmpty = true
        }
        _columnsCreator.addTextColumn("PhoneNo",res.getString(R.string.tel),3,FieldType.String,-2,"Name",true,true,null,null,null,false,true,null,ColumnType.Text).also {
            it.hiddenIfEmpty = true
        }
        _columnsCreator.addTextColumn("FullName", res.getString(R.string.ColumnContactFullNameName), 4, FieldType.String,
                -2, "Name", false, true, null, null, null, false, true, null, ColumnType.Text).apply {
            hiddenIfEmpty = true
        }

        _columnsCreator.addTextColumn("Remarks", res.getString(R.string.ColumnRemarksName2), 5, FieldType.String,
                -2, "Name", false, true, null, null, null, false, true, null, ColumnType.Text).apply {
                    hiddenIfEmpty = true
        }

        // Unlike the contact and bank account lists, IsDefault here is a String field with
        // ColumnType.Text, not a Bool checkbox.
        _columnsCreator.addTextColumn("IsDefault", res.getString(R.string.ColumnContactIsDefaultName), 6, FieldType.String,
                -2, "Name", false, true, null, null, null, false, true, null, ColumnType.Text).apply {
                    hiddenIfEmpty = true
        }
        return _columnsCreator.columnsData
    }

    /**
     * Delivery form list: one Name column with the FieldFullNameLabel header.
     */
    private fun getDeliveryFormColumnsData(): ColumnsData {
        _columnsCreator.addTextColumn("Name", res.getString(R.string.FieldFullNameLabel), 1, FieldType.String,
            -1, null, false, false, null, 9.8f, 1, false)
        return _columnsCreator.columnsData
    }

    /**
     * Bank account rows start with BankName, so AccountNumber and Description pass "BankName" in
     * the sixth position where other lists pass "Name". IsDefault is a Bool checkbox column that
     * passes null there instead.
     */
    private fun getCustomerBankAccountListColumnsData(): ColumnsData {
        _columnsCreator.addTextColumn("BankName", res.getString(R.string.ColumnAccountBankName), 1, FieldType.String,
                -1, null, false, false, null, 9.8f, 1, false)

        _columnsCreator.addTextColumn("AccountNumber", res.getString(R.string.ColumnAccountNumberName), 2, FieldType.String,
                -2, "BankName", true, false, null, null, null, false, true, null, ColumnType.Text)

        _columnsCreator.addTextColumn("Description", res.getString(R.string.ColumnAccountDescriptionName), 3, FieldType.String,
                -2, "BankName", true, false, null, null, null, false, true, null, ColumnType.Text)

        _columnsCreator.addTextColumn("IsDefault", res.getString(R.string.ColumnContactIsDefaultName), 4, FieldType.Bool,
                -2, null, false, false, null, null, null, true, true, null, ColumnType.CheckBox)

        return _columnsCreator.columnsData
    }

    /**
     * VAT group card rows show GroupName, then DateFrom, DateTo and Role, each hidden when empty.
     * The two dates are String fields with ColumnType.Text and a null format, not Datetime columns
     * with "DS".
     */
    private fun getCustomerVatGroupCardListColumnsData(): ColumnsData {
        _columnsCreator.addTextColumn("GroupName", res.getString(R.string.menuVatGroupAddLabel), 1, FieldType.String,
                -1, null, false, false, null, 9.8f, 1, false)

        _columnsCreator.addTextColumn("DateFrom", res.getString(R.string.ColumnVatGroupDateFrom), 2, FieldType.String,
                -2, "GroupName", true, false, null, null, null, false, true, null, ColumnType.Text).apply { hiddenIfEmpty = true }

        _columnsCreator.addTextColumn("DateTo", res.getString(R.string.ColumnVatGroupDateTo), 3, FieldType.String,
                -2, "GroupName", true, false, null, null, null, false, true, null, ColumnType.Text).apply { hiddenIfEmpty = true }

        _columnsCreator.addTextColumn("Role", res.getString(R.string.ColumnVatGroupRole), 4, FieldType.String,
                -2, "GroupName", true, false, null, null, null, false, true, null, ColumnType.Text).apply { hiddenIfEmpty = true }

        return _columnsCreator.columnsData
    }

    /**
     * Stock per warehouse. Available and LocalStock are Decimal with the "UA" format, and each is
     * followed by its own UnitName column, so the layout contains two columns with the field name
     * UnitName.
     */
    private fun getProductStockListColumnsData(): ColumnsData {
        _columnsCreator.addTextColumn("WarehouseName", res.getString(R.string.ColumnWarehouseName), 1, FieldType.String,
                -1, null, false, false, null, 9.8f, 1, false)

        _columnsCreator.addTextColumn("Available", res.getString(R.string.ColumnAvailableName), 2, FieldType.Decimal,
                -2, "WarehouseName", true, false, null, 8.6f, null, false, false, "UA")
        _columnsCreator.addTextColumn("UnitName", res.getString(R.string.ColumnUnitName), 2, FieldType.String,
                -2, "WarehouseName", false, false, null, 8.6f, null, false, false, null)

        _columnsCreator.addTextColumn("LocalStock", res.getString(R.string.ColumnStockName), 3, FieldType.Decimal,
                -2, "WarehouseName", true, false, null, 8.6f, null, false, false, "UA")
        // This second UnitName passes 3 where the first passes 2, matching LocalStock just as the
        // first matches Available.
        _columnsCreator.addTextColumn("UnitName", res.getString(R.string.ColumnUnitName), 3, FieldType.String,
                -2, "WarehouseName", false, false, null, 8.6f, null, false, false, null)

        return _columnsCreator.columnsData
    }

    /**
     * Price rows show PriceName, optional NetPrice and GrossPrice, Discount and Description.
     * ShowPriceViewOnDocumentDetail picks the price columns: 2 gives net only, 3 gives gross only
     * and 4 gives neither. Any other value, including the 1 passed as second argument, gives both,
     * and a read that throws leaves priceViewInfo null, which also gives neither. Discount and
     * Description are added in every case.
     */
    private fun getProductPriceListColumnsData(): ColumnsData {
        var priceViewInfo: Int? = null

        // priceViewInfo ends up null only if getInteger throws; otherwise it holds the returned
        // value.
        try {
            priceViewInfo = ParameterManager.getInteger(ParameterType.ShowPriceViewOnDocumentDetail, 1)
        }
        catch (e: Exception) {
            // without the parameter no price columns are added
        }

        // PriceName passes true and null after its twelfth argument, where most other first
        // columns stop at the twelfth.
        _columnsCreator.addTextColumn("PriceName", res.getString(R.string.ColumnProductPriceName), 1, FieldType.String,
                -1, null, false, false, null, 9.8f, 1, false, true, null)

        // Net price is skipped for 3 and 4. Example: priceViewInfo = 2 passes this test and fails
        // the next one, so only NetPrice is added.
        if(priceViewInfo != null && priceViewInfo != 4 && priceViewInfo != 3) {
            _columnsCreator.addTextColumn("NetPrice", res.getString(R.string.ColumnProductPriceNetPriceName), 2, FieldType.String,
                    -2, "PriceName", true, false, null, 8.0f, null, false, false, null).apply {
                canUserSort = true
                columnAttributes.add(ColumnAttribute(ColumnAttributeType.TextColorValueMapping.value, "Color"))
            }
        }
        // Gross price is skipped for 2 and 4. Example: priceViewInfo = 3 failed the net test above
        // and passes here, giving GrossPrice alone.
        if(priceViewInfo != null && priceViewInfo != 4 && priceViewInfo != 2) {
            _columnsCreator.addTextColumn("GrossPrice", res.getString(R.string.ColumnProductPriceGrossPriceName), 2, FieldType.String,
                    -2, "PriceName", true, true, null, 8.0f, null, false, false, null).apply {
                canUserSort = true
                columnAttributes.add(ColumnAttribute(ColumnAttributeType.TextColorValueMapping.value, "Color"))
            }
        }

        // Discount is Decimal with the "P" format, the same format the target list's
        // CurrentValueInPercent column uses. Its canUserSort is set directly on the returned
        // column.
        _columnsCreator.addTextColumn("Discount", res.getString(R.string.ColumnProductPriceDiscountName), 2, FieldType.Decimal,
                -2, "PriceName", true, true, null, 8.0f, null, false, false, "P").canUserSort = true

        _columnsCreator.addTextColumn("Description", res.getString(R.string.ColumnProductPriceDescName), 3, FieldType.String,
                -2, "PriceName", true, false, null, 8.0f, null, false, true, null)

        return _columnsCreator.columnsData
    }

    /**
     * Unit rows show UnitName, then ConversionRate (Decimal, format "C") and DivisibleText, both
     * referencing UnitName.
     */
    private fun getProductUnitListColumnsData(): ColumnsData {
        _columnsCreator.addTextColumn("UnitName", res.getString(R.string.ColumnProductUnitName), 1, FieldType.String,
                -1, null, false, false, null, 9.8f, 1, false)

        _columnsCreator.addTextColumn("ConversionRate", res.getString(R.string.ColumnProductUnitConversionRateName), 2, FieldType.Decimal,
                -1, "UnitName", true, false, null, 8.0f, null, false, false, "C")

        _columnsCreator.addTextColumn("DivisibleText", res.getString(R.string.ColumnProductUnitDivisibleName), 3, FieldType.String,
                -2, "UnitName", true, false, null, null, null, false, true, null, ColumnType.Text)

        return _columnsCreator.columnsData
    }

    /**
     * Messages show the date column first (Datetime, format "DS", Date type), with MessageShort
     * referencing MessageDate.
     */
    private fun getUserMessageListColumnsData(): ColumnsData {
        _columnsCreator.addTextColumn("MessageDate", res.getString(R.string.ColumnMessageDateName), 1, FieldType.Datetime,
                -1, null, true, false, null, 9.8f, 1, false, true, "DS", ColumnType.Date)

        _columnsCreator.addTextColumn("MessageShort", res.getString(R.string.ColumnMessageShortName), 2, FieldType.String,
                -1, "MessageDate", false, false, null, 8.0f, null, false, true, null)

        return _columnsCreator.columnsData
    }

    /**
     * Document detail rows show Name, three index columns, an editable UserQuantity, a type icon,
     * optional category and warehouse, unit, prices and stock, then three-state check columns.
     * filterSelectedPositions feeds the SelectedPosition column together with FilterSelectedOff.
     * showFavouriteFilter and hideStocktakingBestExcessFilters decide which check columns exist.
     */
    private fun getDocumentDetailListColumnsData(filterSelectedPositions: Boolean): ColumnsData {
        _columnsCreator.addTextColumn("Name", res.getString(R.string.ColumnProductNameName), 1, FieldType.String,
                -1, null, false, false, null, 9.8f, 1, false)

        // CatalogIndex, TradeIndex and IndexProducer turn sorting off and filtering on after
        // creation, which replaces whatever the creator set for those two properties.
        _columnsCreator.addTextColumn("CatalogIndex", res.getString(R.string.ColumnDetailCatalogIndexName), 5, FieldType.String,
                -2, "Name", true, false, null, 8.0f, null, true, true, null).apply {
            canUserSort = false
            canUserFilter = true
        }
        _columnsCreator.addTextColumn("TradeIndex", res.getString(R.string.ColumnDetailTradeIndexName), 5, FieldType.String,
                -2, "Name", true, false, null, 8.0f, null, true, true, null).apply {
            canUserSort = false
            canUserFilter = true
        }

        if (!hideStocktakingBestExcessFilters) {
            _columnsCreator.addTextColumn("IndexProducer", res.getString(R.string.txtIdProducer), 5, FieldType.String,
                    -2, "Name", true, false, null, 8.0f, null, true, true, null).apply {
                        canUserSort = false
                        canUserFilter = true
            }
        }

        // UserQuantity is the only column made editable and not read-only here. It is sortable and
        // right-aligned, and RightPadding is applied both as the rightPadding field and as a
        // RightColumnPadding attribute, so both carry the same scaled value.
        _columnsCreator.addTextColumn("UserQuantity", res.getString(R.string.ColumnDetailQuantity), 1, FieldType.String,
                72, "Name", false, false, null, null, null, false, false, null).apply {
            setIsEditable(true)
            setIsReadOnly(false)
            canUserSort = true
            rightPadding = RightPadding
        }.columnAttributes.also {
            // Gravity.END and RightPadding are stored as decimal text because the attribute values
            // are strings.
            it.add(ColumnAttribute(ColumnAttributeType.HorizontalGravity.value, Gravity.END.toString()))
            it.add(ColumnAttribute(ColumnAttributeType.RightColumnPadding.value, RightPadding.toString()))
        }

        // The icon gets leftPadding 3, as it does in the summary list builder.
        _columnsCreator.addImageColumn("ProductTypeIcon", res.getString(R.string.ColumnProductTypeIconName), 2, FieldType.Int,
                -2, "Name", false, false, false, Gravity.START, 48)
                .leftPadding = 3

        // Read with false as its second argument; a false value keeps the flat ProductCategoryName
        // column.
        if (!ParameterManager.getBoolean(ParameterType.MultiLevelProductCategories, false)) {
            _columnsCreator.addTextColumn("ProductCategoryName", res.getString(R.string.ColumnCategoryName), 2, FieldType.String,
                    -1, "Name", false, false, null, 8.6f, 1, true, true, null, ColumnType.ChooseFromTheList)
        }

        if (!hideStocktakingBestExcessFilters) {
            _columnsCreator.addTextColumn("WarehouseName", res.getString(R.string.ColumnWarehouseName), 2, FieldType.String,
                    -1, "Name", false, false, null, 8.6f, 1, false, true, null, ColumnType.ChooseFromTheList)
        }

        _columnsCreator.addTextColumn("UnitName", res.getString(R.string.ColumnUnitName), 2, FieldType.String, -2, "Name", false, false, null, 8.6f, null, false, false, null)
        _columnsCreator.addTextColumn("NetPrice", res.getString(R.string.ColumnDetailNetPriceName), 3, FieldType.Decimal, -2, "Name", true, false, null, 8.0f, null, false, false, "C")
        _columnsCreator.addTextColumn("GrossPrice", res.getString(R.string.ColumnDetailGrossPriceName), 4, FieldType.Decimal, -1, "Name", true, false, null, 8.0f, null, false, false, "C")
        // StockAvailable turns sorting off after creation, while NetPrice and GrossPrice keep
        // whatever the creator set.
        _columnsCreator.addTextColumn("StockAvailable", res.getString(R.string.ColumnAvailableName), 4, FieldType.String, -2, "Name", false, false, null, 8.6f, null, false, false, null).apply { canUserSort = false }

        // InStock and ActivePromotion share the hideStocktakingBestExcessFilters guard with
        // IndexProducer and WarehouseName.
        if (!hideStocktakingBestExcessFilters) {
            // Every check column in this builder is made three-state and uses "0" as its empty
            // value text.
            _columnsCreator.addCheckColumn("InStock", res.getString(R.string.ColumnDetailInStockName), 5, FieldType.Bool, -1, "Name", true, false, null, null, null, true, true, null).apply {
                setEmptyValueText("0")
                setIsThreeState(true)
            }
            _columnsCreator.addCheckColumn("ActivePromotion", res.getString(R.string.ColumnDetailActivePromotionName), 5, FieldType.Bool, -1, "Name", true, false, null, null, null, true, true, null).apply {
                setEmptyValueText("0")
                setIsThreeState(true)
            }
        }

        // The thirteenth argument is true for DocumentDetailList. For DocumentDetailListWerify it
        // equals the FilterSelectedOff parameter, read with false as its second argument. Example:
        // Werify with that parameter reading false gives false || false = false, while
        // DocumentDetailList gives true.
        _columnsCreator.addCheckColumn("SelectedPosition", res.getString(R.string.ColumnDetailSelectedPositionsName), 5, FieldType.Bool, -2, "Name", true, false, null, null, null, true, (ParameterManager.getBoolean(ParameterType.FilterSelectedOff, false) || filterSelectedPositions), null).apply {
            setEmptyValueText("0")
            setIsThreeState(true)
        }
        _columnsCreator.addCheckColumn("Flag", res.getString(R.string.ColumnDetailFlagName), 5, FieldType.Bool, -2, "Name", true, false, null, null, null, true, true, null).apply {
            setEmptyValueText("0")
            setIsThreeState(true)
        }

        // This is the only place showFavouriteFilter is read; false leaves out the Favourite check
        // column.
        if (showFavouriteFilter)
            _columnsCreator.addCheckColumn("Favourite", res.getString(R.string.FavouriteFilterLabel), 5, FieldType.Bool, -1, "Name", true, false, null, null, null, true, true, null).apply {
                setEmptyValueText("0")
                setIsThreeState(true)
            }

        // CanModify has an empty header and true in the twelfth position, like HighlightColor,
        // BarcodeId and StatusType.
        _columnsCreator.addTextColumn("CanModify", "", 5, FieldType.Bool,
                -2, "Name", false, false, null, null, null, true, false, null)

        return _columnsCreator.columnsData
    }

    /**
     * Summary rows for a document's positions show FullName, WorthNet, a type icon, UserQuantity,
     * UnitName, WorthGross, TradeIndex, optional Discount, CatalogIndex, Remarks and
     * AttributeValue. hidePrices removes WorthNet, WorthGross and Discount, and Discount also
     * needs ShowDiscountViewOnDocumentDetail. Example: hidePrices false with that parameter false
     * gives both worth columns but no Discount.
     */
    private fun getDocumentSummaryDetailListColumnsData(hidePrices: Boolean): ColumnsData {
        _columnsCreator.addTextColumn("FullName", res.getString(R.string.fullName), 1, FieldType.String,
                -1, null, false, false, null, 8.8f, 1, false)
                .columnAttributes.also {
                    // ProductNameLength is read with 80 as its second argument and stored as text
                    // in MaxTextLength; a value of 120 becomes the attribute value "120".
                    val productNameLength = ParameterManager.getInteger(ParameterType.ProductNameLength, 80)
                    it.add(ColumnAttribute(ColumnAttributeType.MaxTextLength.value, productNameLength.toString()))
                    it.add(ColumnAttribute(ColumnAttributeType.LineCount.value, "2"))
        }

        if (!hidePrices) {
            // WorthNet sets height to MATCH_PARENT and adds end horizontal gravity and bottom
            // vertical gravity.
            _columnsCreator.addTextColumn("WorthNet", res.getString(R.string.ColumnWorthNetName), 1, FieldType.String,
                    -2, "FullName", true, false, null, 8.6f, 1, false, false, null).apply {
                        height = ViewGroup.LayoutParams.MATCH_PARENT
            }.columnAttributes.also {
                        it.add(ColumnAttribute(ColumnAttributeType.HorizontalGravity.value, Gravity.END.toString()))
                        it.add(ColumnAttribute(ColumnAttributeType.VerticalGravity.value, Gravity.BOTTOM.toString()))
            }
        }

        _columnsCreator.addImageColumn("ProductTypeIcon", res.getString(R.string.ColumnProductTypeIconName), 2, FieldType.Int,
                -2, "FullName", false, false, false, Gravity.START,
                48).leftPadding = 3

        // UserQuantity here uses the ColumnAvailableName header and sets no editing flags, unlike
        // the document detail list.
        _columnsCreator.addTextColumn("UserQuantity", res.getString(R.string.ColumnAvailableName), 2, FieldType.String,
                -2, "FullName", false, false, null, null, null, false, false, null)
        _columnsCreator.addTextColumn("UnitName", res.getString(R.string.ColumnUnitName), 2, FieldType.String,
                -1, "FullName", false, false, null, 8.6f, null, false, false, null)

        if (!hidePrices) {
            _columnsCreator.addTextColumn("WorthGross", res.getString(R.string.ColumnWorthGrossName), 2, FieldType.String,
                    -2, "FullName", true, false, null, 8.6f, 1, false, false, null).columnAttributes.also {
                        it.add(ColumnAttribute(ColumnAttributeType.HorizontalGravity.value, Gravity.END.toString()))
            }
        }

        _columnsCreator.addTextColumn("TradeIndex", res.getString(R.string.ColumnDetailTradeIndexName), 3, FieldType.String,
                -1, "FullName", true, false, null, 8.6f, null, false, false, null)

        // Both the parameter and !hidePrices must hold, so WithNoPrices never shows Discount.
        if (ParameterManager.getBoolean(ParameterType.ShowDiscountViewOnDocumentDetail, false) && !hidePrices) {
            _columnsCreator.addTextColumn("Discount", res.getString(R.string.ColumnDiscountName), 3, FieldType.String,
                    -2, "FullName", true, false, null, 8.6f, 1, false, false, null).columnAttributes.also {
                        it.add(ColumnAttribute(ColumnAttributeType.HorizontalGravity.value, Gravity.END.toString()))
            }
        }

        _columnsCreator.addTextColumn("CatalogIndex", res.getString(R.string.ColumnDetailCatalogIndexName), 4, FieldType.String,
                -1, "FullName", true, false, null, 8.6f, null, false, false, null)

        // Remarks is hidden when empty and gets a LineCount of "2".
        _columnsCreator.addTextColumn("Remarks", res.getString(R.string.ColumnDetailRemarksName), 5, FieldType.String,
                -1, "FullName", true, false, null, 8.6f, null, false, false, null).apply {
                    hiddenIfEmpty = true
            }.columnAttributes.also {
                 it.add(ColumnAttribute(ColumnAttributeType.LineCount.value, "2"))
         }

        // AttributeValue passes a fixed int in the ninth position, where Remarks passes null, and
        // is hidden when empty.
        _columnsCreator.addTextColumn("AttributeValue", res.getString(R.string.ColumnDetailAttributeValue), 6, FieldType.String,
                -1, "FullName", false, false, -16777216, 8.6f, null, false, false, null).apply {
                    hiddenIfEmpty = true
        }

        return _columnsCreator.columnsData
    }

    /**
     * REM summary layout: name over two lines, UserQuantity, UnitName and CatalogIndex, with no
     * price, icon, remarks or attribute columns.
     */
    private fun getDocumentSummaryDetailListREMColumnsData(): ColumnsData {
        _columnsCreator.addTextColumn("FullName", res.getString(R.string.ColumnProductNameName), 1, FieldType.String,
                -1, null, false, false, null, 8.8f, 1, false)
        .columnAttributes.also {
            it.add(ColumnAttribute(ColumnAttributeType.LineCount.value, "2"))
        }

        _columnsCreator.addTextColumn("UserQuantity", res.getString(R.string.ColumnAvailableName), 2, FieldType.String,
                -2, "FullName", false, false, null, null, null, false, false, null)

        _columnsCreator.addTextColumn("UnitName", res.getString(R.string.ColumnUnitName), 2, FieldType.String,
                -1, "FullName", false, false, null, 8.6f, null, false, false, null)

        _columnsCreator.addTextColumn("CatalogIndex", res.getString(R.string.ColumnDetailCatalogIndexName), 3, FieldType.String,
                -1, "FullName", true, false, null, 8.6f, null, false, false, null)

        return _columnsCreator.columnsData
    }

    /**
     * Financial document summary: Title, CurrencySymbol and AmountInformation, each with Weight
     * 1.0 and with header and text colour mapped to Color. Title and CurrencySymbol both pass null
     * in the sixth position, while AmountInformation passes "CurrencySymbol".
     */
    private fun getFinancialDocSummaryDetailListColumnsData(): ColumnsData {
        _columnsCreator.addTextColumn("Title", res.getString(R.string.ColumnFindDocTitleName), 1, FieldType.String,
                -1, null, false, false, null, 8.8f, 1, false).columnAttributes.also {
                    it.add(ColumnAttribute(ColumnAttributeType.Weight.value, "1.0"))
                    it.add(ColumnAttribute(ColumnAttributeType.ColumnHeaderTextColorMapping.value, "Color"))
                    it.add(ColumnAttribute(ColumnAttributeType.TextColorValueMapping.value, "Color"))
                    it.add(ColumnAttribute(ColumnAttributeType.LineCount.value, "2"))
        }

        // CurrencySymbol is aligned to the end and the bottom, and Title gets a LineCount of "2".
        _columnsCreator.addTextColumn("CurrencySymbol", res.getString(R.string.ColumnFindDocCurrencySymbol), 1, FieldType.String,
                -1, null, true, false, null, 8.6f, 1, false).columnAttributes.also {
                    it.add(ColumnAttribute(ColumnAttributeType.Weight.value, "1.0"))
                    it.add(ColumnAttribute(ColumnAttributeType.HorizontalGravity.value, Gravity.END.toString()))
                    it.add(ColumnAttribute(ColumnAttributeType.VerticalGravity.value, Gravity.BOTTOM.toString()))
                    it.add(ColumnAttribute(ColumnAttributeType.ColumnHeaderTextColorMapping.value, "Color"))
                    it.add(ColumnAttribute(ColumnAttributeType.TextColorValueMapping.value, "Color"))
        }

        _columnsCreator.addTextColumn("AmountInformation", res.getString(R.string.amount), 2, FieldType.String,
                -1, "CurrencySymbol", false, false, null, 8.6f, 1, false).columnAttributes.also {
                    it.add(ColumnAttribute(ColumnAttributeType.HorizontalGravity.value, Gravity.END.toString()))
                    // Typeface.NORMAL.toString() stores the header style constant as text, "0".
                    it.add(ColumnAttribute(ColumnAttributeType.ColumnHeaderTextStyle.value, Typeface.NORMAL.toString()))
                    it.add(ColumnAttribute(ColumnAttributeType.Weight.value, "1.0"))
                    it.add(ColumnAttribute(ColumnAttributeType.ColumnHeaderTextColorMapping.value, "Color"))
                    it.add(ColumnAttribute(ColumnAttributeType.TextColorValueMapping.value, "Color"))
        }

        return _columnsCreator.columnsData
    }

    /**
     * Bill rows show Number, then IssueDate (Datetime, Date type, right-aligned), PaymentDate,
     * Overdue, WorthGross and WorthToPay (Decimal, "C"), and a three-state Paid check column.
     */
    private fun getBillsListColumnsData(): ColumnsData {
        _columnsCreator.addTextColumn("Number", res.getString(R.string.ColumnBillNumberName), 1, FieldType.String,
                -1, null, false, false, null, 9.8f, 1, false, true, null, ColumnType.Text)

        _columnsCreator.addTextColumn("IssueDate", res.getString(R.string.ColumnBillIssueDateName), 1, FieldType.Datetime,
                -2, "Number", false, false, null, 9.0f, null, false, true, null, ColumnType.Date)
                .columnAttributes.also {
                    it.add(ColumnAttribute(ColumnAttributeType.HorizontalGravity.value, Gravity.END.toString()))
        }

        // PaymentDate is a String field shown with ColumnType.Date, unlike IssueDate, which is a
        // Datetime field.
        _columnsCreator.addTextColumn("PaymentDate", res.getString(R.string.ColumnBillPaymentDateName), 2, FieldType.String,
                -1, "Number", true, false, null, 8.0f, null, false, true, null, ColumnType.Date)

        _columnsCreator.addTextColumn("Overdue", res.getString(R.string.ColumnBillOverdueName), 3, FieldType.String,
                -1, "Number", true, true, null, null, 1, false, true, null, ColumnType.Text)

        _columnsCreator.addTextColumn("WorthGross", res.getString(R.string.ColumnBillWorthGrossName), 4, FieldType.Decimal,
                -1, "Number", true, true, null, 8.0f, null, false, false, "C")

        _columnsCreator.addTextColumn("WorthToPay", res.getString(R.string.ColumnBillWorthToPayName), 5, FieldType.Decimal,
                -1, "Number", true, false, null, 8.0f, null, false, false, "C")

        // Paid is made three-state with "0" as its empty value text, like the check columns in the
        // document detail list.
        _columnsCreator.addCheckColumn("Paid", res.getString(R.string.ColumnBillPaidName), 5, FieldType.Bool,
                -2, "Name", true, false, null, null, null, true, true, null).apply {
            setEmptyValueText("0")
            setIsThreeState(true)
        }

        return _columnsCreator.columnsData
    }

    /**
     * Error rows show PositionName, then Name and Description, both referencing PositionName.
     */
    private fun getDocumentErrorListColumnsData(): ColumnsData {
        _columnsCreator.addTextColumn("PositionName", res.getString(R.string.ColumnDocumentErrorTitle), 1, FieldType.String,
                -1, null, false, false, null, 9.8f, 1, false, true, null, ColumnType.Text)

        _columnsCreator.addTextColumn("Name", res.getString(R.string.ColumnDocumentErrorName), 2, FieldType.String,
                -2, "PositionName", true, false, null, 8.0f, 0, false, true, null, ColumnType.Text)

        _columnsCreator.addTextColumn("Description", res.getString(R.string.ColumnDocumentErrorDescription), 3, FieldType.String,
                -2, "PositionName", true, true, null, null, 0, false, true, null, ColumnType.Text)

        return _columnsCreator.columnsData
    }

    /**
     * Producer order rows show the order number and an order date aligned to the end.
     */
    private fun getOrderProducerListColumnsData(): ColumnsData {
        _columnsCreator.addTextColumn("NumOrderProd", res.getString(R.string.ColumnOrderProducerNumOrderProd),
                1, FieldType.String, -1, null, false, false, null, 9.8f, 1, false, true, null, ColumnType.Text)
        _columnsCreator.addTextColumn("OrderDate", res.getString(R.string.ColumnOrderProducerOrderDate),
                1, FieldType.Datetime, -2, "NumOrderProd", false, false, null, 9.0f, 1, false, true, null, ColumnType.Date)
                .columnAttributes.also {
                    it.add(ColumnAttribute(ColumnAttributeType.HorizontalGravity.value, Gravity.END.toString()))
        }

        return _columnsCreator.columnsData
    }

    /**
     * Report rows show Name, a Status column colour-mapped to Color, DateFrom and DateTo with the
     * "DS" format, and an Int StatusType column with an empty header.
     */
    private fun getReportListColumnsData(): ColumnsData {
        _columnsCreator.addTextColumn("Name", res.getString(R.string.ColumnReportListName), 1, FieldType.String, -1,
                null, false, false, null, 9.8f, 1, false, true, null, ColumnType.Text)
        _columnsCreator.addTextColumn("Status", res.getString(R.string.ColumnReportListStatus), 2, FieldType.String, -1,
                "Name", false, false, null, 8.0f, 1, false, true, null, ColumnType.ChooseFromTheList).columnAttributes.also {
                    it.add(ColumnAttribute(ColumnAttributeType.ColumnHeaderTextColorMapping.value, "Color"))
                    it.add(ColumnAttribute(ColumnAttributeType.TextColorValueMapping.value, "Color"))
        }
        _columnsCreator.addTextColumn("DateFrom", res.getString(R.string.ColumnReportListDateFrom),
                1, FieldType.Datetime, -2, "Name", true, false, null, 9.0f, 0, false, true, "DS", ColumnType.Date)
                .columnAttributes.also {
                    it.add(ColumnAttribute(ColumnAttributeType.HorizontalGravity.value, Gravity.END.toString()))
        }
        _columnsCreator.addTextColumn("DateTo", res.getString(R.string.ColumnReportListDateTo), 2, FieldType.Datetime, -2, "Name",
                true, false, null, 8.6f, 0, false, true, "DS", ColumnType.Date).columnAttributes.also {
                    it.add(ColumnAttribute(ColumnAttributeType.HorizontalGravity.value, Gravity.END.toString()))
        }
        // StatusType passes null as its column type and true in the twelfth position, like
        // CanModify and HighlightColor.
        _columnsCreator.addTextColumn("StatusType", "", 2, FieldType.Int, -1, "Name",
                false, false, null, 8.6f, 3, true, false, null, null)

        return _columnsCreator.columnsData
    }

    /**
     * Target rows show a progress column bound to CurrentTimeInPercentNormal (Datetime, header
     * "p"), Name over two lines, TargetValueAndCurrentValueString colour-mapped to Color,
     * CurrentValueInPercent with the "P" format, a date range and a three-state IsArchived check
     * column. This is the only builder that uses addProgressColumn.
     */
    private fun getTargetListColumnsData(): ColumnsData {
        _columnsCreator.addProgressColumn("CurrentTimeInPercentNormal", "p", 1, FieldType.Datetime,
                -2, null, false, false, null, 8.2f, 0, false, false, "DS").columnAttributes.also {
                    it.add(ColumnAttribute(ColumnAttributeType.TopColumnPadding.value, "25"))
                    it.add(ColumnAttribute(ColumnAttributeType.BottomColumnPadding.value, "250"))
                    it.add(ColumnAttribute(ColumnAttributeType.MinLineCount.value, "250"))
        }
        _columnsCreator.addTextColumn("Name", res.getString(R.string.ColumnTargetListName), 1, FieldType.String, -1,
                null, false, false, null, 9.8f, 1, false, true, null, ColumnType.Text).columnAttributes.also {
                    it.add(ColumnAttribute(ColumnAttributeType.BottomColumnPadding.value, "25"))
                    it.add(ColumnAttribute(ColumnAttributeType.LineCount.value, "2"))
        }
        _columnsCreator.addTextColumn("TargetValueAndCurrentValueString", res.getString(R.string.ColumnTargetListDescription), 2, FieldType.String,
                -1, "Name", false, false, null, 9.0f, 1, false).columnAttributes.also {
                    it.add(ColumnAttribute(ColumnAttributeType.Weight.value, "1.0"))
                    it.add(ColumnAttribute(ColumnAttributeType.ColumnHeaderTextColorMapping.value, "Color"))
                    it.add(ColumnAttribute(ColumnAttributeType.TextColorValueMapping.value, "Color"))
        }
        _columnsCreator.addTextColumn("CurrentValueInPercent", res.getString(R.string.ColumnTargetListCurrentValueInPercent),
                3, FieldType.Decimal, -2, "Name", true, false, null, 8.0f,null, false, false, "P")
        // DateFrom and DateTo use literal headers instead of resource strings, so they stay the
        // same whatever resources are loaded.
        _columnsCreator.addTextColumn("DateFrom", "Od: ", 4, FieldType.Datetime, -2, "Name",
                true, false, null, 8.2f, 0, false, true, "DS", ColumnType.Date)
        // showSeparator is set only on DateTo, the second date column.
        _columnsCreator.addTextColumn("DateTo", "Do: ", 4, FieldType.Datetime, -2, "Name",
                true, false, null, 8.2f, 0, false, false, "DS", ColumnType.Date).showSeparator = true
        // IsArchived is three-state with "0" as its empty value text; both target repository types
        // get it.
        _columnsCreator.addCheckColumn("IsArchived", res.getString(R.string.archiwalny), 5, FieldType.Bool,
                -2, "Name", false, false, null, null, null, true, true, null).apply {
            setEmptyValueText("0")
            setIsThreeState(true)
        }

        return _columnsCreator.columnsData
    }

    /**
     * Survey rows show Name, a Status column colour-mapped to Color, ValidFrom and ValidTo with
     * the "DS" format, and SurveyDate with "DT".
     */
    private fun getSurveyListColumnsData(): ColumnsData {
        _columnsCreator.addTextColumn("Name", res.getString(R.string.ColumnSurveyListName), 1, FieldType.String,
                -1, null, false, false, null, 9.8f, 1, false, true, null, ColumnType.Text)
        _columnsCreator.addTextColumn("Status", res.getString(R.string.ColumnSurveyListStatus), 2, FieldType.String,
                -1, "Name", false, false, null, 8.0f, 1, false, true, null, ColumnType.ChooseFromTheList).columnAttributes.also {
                    it.add(ColumnAttribute(ColumnAttributeType.ColumnHeaderTextColorMapping.value, "Color"))
                    it.add(ColumnAttribute(ColumnAttributeType.TextColorValueMapping.value, "Color"))
        }
        // The three survey date columns pass a sixteenth argument, true, which no other column in
        // this class passes.
        _columnsCreator.addTextColumn("ValidFrom", res.getString(R.string.ColumnSurveyListValidFrom),
                1, FieldType.Datetime, -2, "Name", true, false, null, 8.6f, 0, false, true, "DS", ColumnType.Date, true)
                .columnAttributes.also {
                    it.add(ColumnAttribute(ColumnAttributeType.HorizontalGravity.value, Gravity.END.toString()))
        }
        _columnsCreator.addTextColumn("ValidTo", res.getString(R.string.ColumnSurveyListValidTo),
                2, FieldType.Datetime, -2, "Name", true, false, null, 8.6f, 0, false, true, "DS", ColumnType.Date, true)
                .columnAttributes.also {
                    it.add(ColumnAttribute(ColumnAttributeType.HorizontalGravity.value, Gravity.END.toString()))
        }
        _columnsCreator.addTextColumn("SurveyDate", res.getString(R.string.ColumnSurveyListSurveyDate), 3, FieldType.Datetime,
                -2, "Name", true, false, null, 8.6f, 0, false, false, "DT", ColumnType.Date, true)
                .columnAttributes.also {
                    // SurveyDate uses the HideIfEmpty attribute with "1", where other builders set
                    // the hiddenIfEmpty property.
                    it.add(ColumnAttribute(ColumnAttributeType.HideIfEmpty.value, "1"))
        }

        return _columnsCreator.columnsData
    }

    /**
     * Values shared by every factory instance.
     */
    companion object {
        /**
         * Literal PESEL header. It lives here while the NIP literal is an instance field, but both
         * are used the same way as column headers.
         */
        private const val ColumnPESELName = "PESEL"

        /**
         * Computed once, when the companion is first initialized, from DisplayMeasure's
         * scalePixelLength(10). Every factory reuses it for the UserQuantity padding field and its
         * RightColumnPadding attribute.
         */
        private val RightPadding = DisplayMeasure.getInstance().scalePixelLength(10)
    }
}
