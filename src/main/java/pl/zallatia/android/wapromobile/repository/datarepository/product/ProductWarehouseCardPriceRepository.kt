/*
 * Builds a single-table price list for one product-warehouse record, one row per entry returned by
 * CalculatedPrice.getPriceList. The five-argument getData reads the ProductWarehouse element and,
 * when present, a DocumentDetail whose customer, trade operation, price form, date and unit
 * replace the sale defaults. It also reads optional currency values and a WithPurchase flag. Each
 * price entry goes through createRow, which formats prices as text, optionally converted to a
 * foreign currency, and appends the row in the column order set by createColumns.
 */
package pl.zallatia.android.wapromobile.repository.datarepository.product

import ZallaTia.Common.Dictionary.ContextType
import ZallaTia.Common.Dictionary.Dictionary
import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityData
import ZallaTia.Common.FilterManager
import ZallaTia.Common.Repository.ClientRequestInfo
import ZallaTia.Common.Repository.RepositoryIdentity
import ZallaTia.Common.SortManager
import ZallaTia.Data.Data
import ZallaTia.Data.DataColumn
import ZallaTia.Data.DataColumnCollection
import ZallaTia.Data.DataSpecification
import ZallaTia.Data.DataTable
import ZallaTia.Data.IData

import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Date

import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.entity.customer.Customer
import pl.zallatia.android.wapromobile.entity.document.DocumentDetail
import pl.zallatia.android.wapromobile.entity.product.ProductWarehouse
import pl.zallatia.android.wapromobile.entity.sku.CalculatedPrice
import pl.zallatia.android.wapromobile.entity.sku.CalculatedPriceType
import pl.zallatia.android.wapromobile.entity.sku.PriceForm
import pl.zallatia.android.wapromobile.entity.sku.TradeOperationType
import pl.zallatia.android.wapromobile.repository.datarepository.BaseListDbDataRepository
import pl.zallatia.android.wapromobile.utils.Validate

class ProductWarehouseCardPriceRepository(repositoryIdentity: RepositoryIdentity) : BaseListDbDataRepository() {
    init {
        setIdentity(repositoryIdentity)
    }

    /**
     * The shorter overload delegates with no sort or filter managers, so both overloads produce
     * the same table.
     */
    override fun getData(
        clientInformation: ClientRequestInfo,
        entityData: EntityData?,
        dataSpecification: DataSpecification
    ): IData? {
        return getData(clientInformation, entityData, dataSpecification, null, null)
    }

    /**
     * The order here must match the order in which createRow appends values, because rows are
     * loaded positionally.
     */
    override fun createColumns(): DataColumnCollection {
        val columns = DataColumnCollection()
        columns.add(DataColumn("PriceName"))
        columns.add(DataColumn("NetPrice"))
        columns.add(DataColumn("GrossPrice"))
        columns.add(DataColumn("Discount"))
        columns.add(DataColumn("Description"))
        columns.add(DataColumn("PriceType"))
        columns.add(DataColumn("PriceIndex"))
        columns.add(DataColumn("PriceFakeName"))
        columns.add(DataColumn("Color"))

        return columns
    }

    /**
     * Appends one positional row. Prices become text rather than numbers so a currency symbol can
     * be attached. Discount is stored as a fraction, and Color is set only for promotional prices.
     */
    private fun createRow(
            dataTable: DataTable,
            priceName: String?,
            priceDescription: String?,
            netPrice: BigDecimal,
            grossPrice: BigDecimal,
            discount: BigDecimal?,
            priceType: Int?,
            priceIndex: Int?,
            currSymbol: String?,
            currConv: BigDecimal?) {
        var columnDiscount = discount
        val row = ArrayList<Any?>()
        // A missing discount is written as zero, which also lets the later non-null assertion
        // pass.
        if (discount == null) {
            columnDiscount = BigDecimal.ZERO
        }

        row.add(priceName)
        // Conversion applies only for a non-empty symbol other than PLN. BigDecimal.divide with a
        // rounding mode keeps the dividend's scale, so net 10.00 with rate 4.30 gives 2.33, shown
        // as "2.33 EUR". The rate is expected to be present whenever a symbol is.
        if (currSymbol != null && currSymbol != "PLN" && currSymbol.length != 0) {
            val foreignCurrencyNetPrice = netPrice.divide(currConv, RoundingMode.HALF_UP).toFloat()
            val foreignCurrencyGrossPrice = grossPrice.divide(currConv, RoundingMode.HALF_UP).toFloat()
            row.add(foreignCurrencyNetPrice.toString() + " " + currSymbol)
            row.add(foreignCurrencyGrossPrice.toString() + " " + currSymbol)
        }
        else {
            val dNetPrice = netPrice.toFloat()
            val dGrossPrice = grossPrice.toFloat()
            row.add(dNetPrice.toString())
            row.add(dGrossPrice.toString())
        }

        // The stored discount is a percentage turned into a fraction, for example 15 becomes 0.15.
        row.add(columnDiscount!!.divide(BigDecimal(100)).toFloat())
        row.add(priceDescription)
        row.add(priceType)
        row.add(priceIndex)
        // Every row gets the same constant text in this column.
        row.add(PriceFakeName)
        // Promotional prices are highlighted in magenta (ARGB 0xFFFF00FF)
        row.add(if (priceType != null && priceType == CalculatedPriceType.PricePromotional.value) -65281 else null)

        dataTable.loadDataRow(row.toTypedArray())
    }

    override fun getData(
        clientInformation: ClientRequestInfo,
        entityData: EntityData?,
        dataSpecification: DataSpecification,
        orders: SortManager?,
        filterManager: FilterManager?
    ): IData? {

        val dataTable = DataTable()
        dataTable.loadColumns(createColumns())

        val productWarehouseEntity = Entity(EntityType.ProductWarehouse.value)
        // Only the first ProductWarehouse element is used, and a non-matching type yields null.
        val productWarehouseElement =
            entityData?.getFirstElement(productWarehouseEntity) as? ProductWarehouse

        Validate.notNull(
            productWarehouseElement,
            Dictionary.getInstance().translate(
                "c3bd0b33-3909-4d4c-bea6-862934925aff",
                "Nie odnaleziono encji ProductWarehouse w żądanych danych",
                ContextType.Error
            )
        )

        // These are the defaults when no document detail is supplied: a sale in net price form for
        // the current date, in the product's sale unit, with no customer. inSale stays true in
        // that case.
        var tradeOperationType = TradeOperationType.Sale
        var unitId: Int? = productWarehouseElement?.saleUnitId
        var priceForm = PriceForm.KNetto
        var forDate: Date = Date()
        val documentDetailEntity = Entity(EntityType.DocumentDetail.value)
        val documentDetail =
            if (entityData == null || !entityData.hasEntity()) null else entityData.getFirstElement(
                documentDetailEntity
            ) as? DocumentDetail

        var inSale = true
        // WithPurchase defaults to true when the document-detail data collection does not carry
        // it.
        val withPurchase = if (entityData != null && entityData.isEntityValueFromDataCollection(
                "WithPurchase",
                documentDetailEntity
            )
        ) entityData.getValue(
            documentDetailEntity,
            "WithPurchase"
        ) as Boolean else true

        // Currency rate and symbol are null when absent, which sends createRow down the
        // plain-price branch.
        val currConv = if (entityData != null && entityData.isEntityValueFromDataCollection(
                "CurrConv",
                documentDetailEntity
            )
        ) entityData.getValue(documentDetailEntity, "CurrConv") as? BigDecimal else null

        val currSymbol = if (entityData != null && entityData.isEntityValueFromDataCollection(
                "CurrSymbol",
                documentDetailEntity
            )
        ) entityData.getValue(documentDetailEntity, "CurrSymbol") as? String else null

        var customer: Customer? = null
        // A document detail overrides each default, falling back to sale, net form and now where
        // its own values are null. Its unit is taken as is, even when null, and inSale is cleared.
        if (documentDetail != null){
            customer = documentDetail.customer
            tradeOperationType = documentDetail.tradeOperationType ?: TradeOperationType.Sale
            priceForm = documentDetail.priceForm ?: PriceForm.KNetto
            forDate = documentDetail.forDate ?: Date()
            unitId = documentDetail.unitId
            inSale = false
        }

        // This also narrows the element to non-null for the price list call below.
        if (productWarehouseElement == null)
            return null

        val priceList = CalculatedPrice.getPriceList(
            customer,
            productWarehouseElement,
            tradeOperationType,
            unitId,
            priceForm,
            forDate,
            withPurchase,
            null,
            inSale
        )
        // The list position becomes PriceIndex, and null net or gross prices are shown as zero.
        priceList.forEachIndexed { index, it ->
            val priceType = (it.priceType)?.value
            val netPrice = it.netPrice ?: BigDecimal.ZERO
            val grossPrice = it.grossPrice ?: BigDecimal.ZERO
            val priceName = it.name
            val priceDescription = it.description
            createRow(
                dataTable,
                priceName,
                priceDescription,
                netPrice,
                grossPrice,
                it.discount,
                priceType,
                index,
                currSymbol,
                currConv
            )
        }

        val data = Data(dataTable)
        data.setSpecification(dataSpecification)

        return data
    }

    companion object {
        /**
         * This fixed text fills the PriceFakeName column of every row.
         */
        private val PriceFakeName = "Cennik"
    }

}
