/*
 * Turns the DocumentDetail elements of an entity data set into a DataTable of display rows, one
 * row for each detail that passes a visibility filter. createColumns fixes the column order, and
 * the index constants in the companion object must match that order, because getData fills a plain
 * array by those indices before loading it as a row. getData also refreshes the two flag fields
 * that getAttributes reads, so getAttributes only reflects the current request when it is called
 * from getData. Quantities, worths, prices and discounts are converted or formatted for display
 * before being stored.
 */
package pl.zallatia.android.wapromobile.repository.datarepository.document

import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityData
import ZallaTia.Common.Entity.IEntityElement
import ZallaTia.Common.Repository.ClientRequestInfo
import ZallaTia.Common.Repository.RepositoryIdentity
import ZallaTia.Common.ValueFormatter
import ZallaTia.Data.Data
import ZallaTia.Data.DataColumn
import ZallaTia.Data.DataColumnCollection
import ZallaTia.Data.DataSpecification
import ZallaTia.Data.DataTable
import ZallaTia.Data.IData

import java.math.BigDecimal
import java.math.MathContext
import java.text.DecimalFormatSymbols

import pl.zallatia.android.wapromobile.ApplicationVariant
import pl.zallatia.android.wapromobile.Variant
import pl.zallatia.android.wapromobile.cacheddictionary.ParameterManager
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.entity.dictionary.MeasureUnit
import pl.zallatia.android.wapromobile.entity.document.DocumentDetail
import pl.zallatia.android.wapromobile.entity.document.DocumentMath
import pl.zallatia.android.wapromobile.entity.document.DocumentType
import pl.zallatia.android.wapromobile.entity.parameter.ParameterType
import pl.zallatia.android.wapromobile.entity.product.Product
import pl.zallatia.android.wapromobile.repository.datarepository.BaseListDbDataRepository
import pl.zallatia.android.wapromobile.utils.Conversion

class DocumentDetailDataListRepository(repositoryIdentity: RepositoryIdentity) :
    BaseListDbDataRepository() {
    /**
     * Set by getData on every call and read by getAttributes. It is false unless the document is
     * an order document and the parameter enables it.
     */
    private var _showAttributeValue = false
    /**
     * When true, details that carry attribute values pass the filter even when their quantity is
     * zero.
     */
    private var _withoutDetails = false


    /**
     * The position of each add sets its column index. Inserting or reordering a column shifts
     * every later index and means the constants in the companion object must change too.
     */
    protected override fun createColumns(): DataColumnCollection {
        val columns = DataColumnCollection()
        columns.add(
            DataColumn(
                "ProductUniqueId"
            )
        )
        columns.add(
            DataColumn(
                "ProductType"
            )
        )
        columns.add(
            DataColumn(
                "CategoryId"
            )
        )
        columns.add(
            DataColumn(
                "Name"
            )
        )
        columns.add(
            DataColumn(
                "CatalogIndex"
            )
        )
        columns.add(
            DataColumn(
                "TradeIndex"
            )
        )
        columns.add(
            DataColumn(
                "WarehouseName"
            )
        )
        columns.add(
            DataColumn(
                "UnitName"
            )
        )
        // This is the ninth column added, so its index is 8, which matches WarehouseIdIndex
        // computed as ProductTypeIconIndex 9 minus 1.
        columns.add(
            DataColumn(
                "WarehouseId"
            )
        )
        columns.add(
            DataColumn(
                "ProductTypeIcon"
            )
        )
        columns.add(
            DataColumn(
                "NetPrice"
            )
        )
        columns.add(
            DataColumn(
                "GrossPrice"
            )
        )
        columns.add(
            DataColumn(
                "DocumentDetailId"
            )
        )
        columns.add(
            DataColumn(
                "TradeDocumentId"
            )
        )
        columns.add(
            DataColumn(
                "WarehouseDocumentId"
            )
        )
        columns.add(
            DataColumn(
                "DocumentPos"
            )
        )
        columns.add(
            DataColumn(
                "UserQuantity"
            )
        )
        columns.add(
            DataColumn(
                "WorthNet"
            )
        )
        columns.add(
            DataColumn(
                "WorthGross"
            )
        )
        columns.add(
            DataColumn(
                "Remarks"
            )
        )
        columns.add(
            DataColumn(
                "AttributeValue"
            )
        )
        columns.add(
            DataColumn(
                "Discount"
            )
        )
        // Added last, at index 22, to match FullNameIndex, even though getData fills it next to
        // Name.
        columns.add(
            DataColumn(
                "FullName"
            )
        )
        return columns
    }

    override fun getData(
        clientInformation: ClientRequestInfo, entityData: EntityData?,
        dataSpecification: DataSpecification
    ): IData {
        val entity = Entity(EntityType.DocumentDetail.value)
        var entityValue: Any? = entityData?.getValue(entity, "WithoutDetails")
        // _withoutDetails is a field that is only overwritten when a value applies. Otherwise it
        // keeps whatever an earlier call set.
        if (entityValue != null) _withoutDetails = entityValue as Boolean
        // Missing entityData or a null flag leaves isOrderDocument false.
        entityValue = entityData?.getValue(entity, "IsOrderDocument")
        var isOrderDocument = false
        if (entityValue != null) {
            isOrderDocument = entityValue as Boolean
        }
        // Reset on every call so that an earlier order document does not leave attribute display
        // on for the next call.
        _showAttributeValue = false
        var quantityPlaces = 2
        // If the boolean read throws, the quantity read is skipped as well, and both values keep
        // their defaults.
        try {
            if (isOrderDocument) _showAttributeValue =
                ParameterManager.getBoolean(ParameterType.ShowAttributeValueInOrderSumaryDocument, false)
            quantityPlaces =
                ParameterManager.getInteger(ParameterType.QuantityDecPlaces) ?: quantityPlaces
        } catch (e: Exception) {
            // parameters unavailable: keep the default number of decimal places
        }
        val documentDetailData = DataTable()
        val columns = createColumns()
        documentDetailData.loadColumns(columns)
        val columnCount = columns.size
        // Null entityData gives an empty table that still has all columns.
        val entities: List<IEntityElement> = entityData?.getEntityElementList(entity) ?: emptyList()
        for (element in entities) {
            // Elements that are not DocumentDetail are skipped.
            val detail = element as? DocumentDetail ?: continue
            // order documents in the storekeeper variant show every detail
            val mobileStorekeeper =
                (if (isOrderDocument) true else false) && Variant.getVariant() == ApplicationVariant.MobileStorekeeper
            val userQuantity = detail.getUserQuantity()
            // A detail is shown in three cases: attribute-only mode is on and it has attribute
            // values, or it has a quantity that is non-zero or belongs to a REM document, or the
            // storekeeper order case applies. A detail with quantity 0 on another document type
            // and no attributes is left out.
            if (_withoutDetails && detail.hasAttributeValue() || (userQuantity != null && (userQuantity!!.compareTo(
                    BigDecimal.ZERO
                ) != 0 || detail.getDocumentType() == DocumentType.REM.value)) || mobileStorekeeper) {
                val productWarehouse = detail.getProductWarehouse()
                val product: Product? = productWarehouse?.getProduct()
                // The unit is looked up only when the detail has a unit id; otherwise UnitName
                // stays null.
                val measureUnit: MeasureUnit? = detail.getUnitId()?.let { MeasureUnit.find(it) }
                val data = arrayOfNulls<Any>(columnCount)
                data[ProductUniqueIdIndex] = detail.getProductUniqueId()
                data[ProductTypeIndex] = detail.getProductType()
                data[CategoryIdIndex] = product?.getCategoryId()
                data[NameIndex] = product?.getName()
                data[FullNameIndex] = product?.getFullName()
                data[CatalogIndexIndex] = product?.getCatalogIndex()
                data[TradeIndexIndex] = product?.getTradeIndex()
                data[WarehouseNameIndex] = detail.getWarehouseName()
                data[UnitNameIndex] = measureUnit?.name
                data[WarehouseIdIndex] = detail.getWarehouseId()
                data[ProductTypeIconIndex] = detail.getProductType()
                // Prices are stored as Float, so BigDecimal digits beyond float precision are not
                // kept in the table.
                data[NetPriceIndex] = detail.getNetPrice()?.toFloat()
                data[GrossPriceIndex] = detail.getGrossPrice()?.toFloat()
                data[DocumentDetailIdIndex] = detail.getDocumentDetailId()
                data[TradeDocumentIdIndex] = detail.getTradeDocumentId()
                data[WarehouseDocumentIdIndex] = detail.getWarehouseDocumentId()
                data[DocumentPosIndex] = detail.getDocumentPos()
                // The quantity is rounded to quantityPlaces as text, then any '.' is replaced by
                // the default locale's decimal separator, and the result goes to
                // trimTrailingZeros. A null rounding result becomes the empty string before
                // trimming.
                data[UserQuantityIndex] = detail.getUserQuantity()?.let {
                    Conversion.trimTrailingZeros(
                        DocumentMath.roundToText(it, quantityPlaces)?.replace(
                            '.',
                            DecimalSymbols.decimalSeparator
                        ) ?: ""
                    )
                }
                // Missing worths show as zero, formatted with the "C" code after conversion to
                // double.
                val worthNet = detail.getWorthNetAllDiscounts() ?: BigDecimal.ZERO
                data[WorthNetIndex] =
                    ValueFormatter.formatDoubleValue(worthNet.toDouble(), "C")
                val worthGross = detail.getWorthGrossAllDiscounts() ?: BigDecimal.ZERO
                data[WorthGrossIndex] =
                    ValueFormatter.formatDoubleValue(worthGross.toDouble(), "C")
                data[RemarksIndex] = detail.getRemarks()
                // Null unless attribute display was enabled for this call and at least one
                // non-blank value exists.
                data[AttributeValueIndex] = getAttributes(detail)
                // The discount is treated as a percent number, so 15 becomes 0.15 at 128-bit
                // decimal precision before being formatted with the "P" code. A missing discount
                // shows as zero.
                val discount = detail.getDiscount() ?: BigDecimal.ZERO
                data[DiscountIndex] = ValueFormatter.getStringValue(
                    discount.divide(BigDecimal(100), MathContext.DECIMAL128),
                    "P"
                )
                documentDetailData.loadDataRow(data)
            }
        }
        // The table is wrapped with the caller's specification unchanged.
        val data = Data(documentDetailData)
        data.setSpecification(dataSpecification)
        return data
    }

    /**
     * Joins the non-blank attribute values in list order with ", ", skipping null values and
     * dropping blank ones. For example, ["red", " ", "XL"] gives "red, XL", and no usable value
     * gives null.
     */
    private fun getAttributes(documentDetail: DocumentDetail): String? {
        var result: StringBuilder? = null
        val attributes =
            if (_showAttributeValue) documentDetail.getDocAttributeValueList() else null
        if (attributes != null) {
            for (value in attributes) {
                val stringVal: String = value.value?:continue
                if (stringVal.trim().length > 0) {
                    if (result == null) {
                        result = StringBuilder().append(stringVal)
                    } else {
                        result.append(", ").append(stringVal)
                    }
                }
            }
        }
        return result?.toString()
    }

    companion object {
        private const val ProductUniqueIdIndex = 0
        private const val ProductTypeIndex = 1
        private const val CategoryIdIndex = 2
        private const val NameIndex = 3
        private const val CatalogIndexIndex = 4
        private const val TradeIndexIndex = 5
        private const val WarehouseNameIndex = 6
        private const val UnitNameIndex = 7
        /**
         * Derived from ProductTypeIconIndex, giving 8, which keeps it just before the icon column.
         */
        private const val WarehouseIdIndex = DocumentDetailDataListRepository.ProductTypeIconIndex - 1
        private const val ProductTypeIconIndex = 9
        private const val NetPriceIndex = 10
        private const val GrossPriceIndex = 11
        private const val DocumentDetailIdIndex = 12
        private const val TradeDocumentIdIndex = 13
        private const val WarehouseDocumentIdIndex = 14
        private const val DocumentPosIndex = 15
        private const val UserQuantityIndex = 16
        private const val WorthNetIndex = 17
        private const val WorthGrossIndex = 18
        private const val RemarksIndex = 19
        private const val AttributeValueIndex = 20
        private const val DiscountIndex = 21
        private const val FullNameIndex = 22

        /**
         * Created for the default format locale, so the decimal separator used in quantities
         * follows that locale.
         */
        private val DecimalSymbols = DecimalFormatSymbols()
    }

    /**
     * Stores the identity passed to the constructor through setIdentity.
     */
    init {
        setIdentity(repositoryIdentity)
    }
}
