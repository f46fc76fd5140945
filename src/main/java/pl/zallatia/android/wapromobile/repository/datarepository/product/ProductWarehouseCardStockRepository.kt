/*
 * Builds a two-rows-per-warehouse stock summary for every ProductWarehouse element in the request,
 * giving available and on-hand quantities converted to the element's unit. Quantity precision
 * comes from the QuantityDecPlaces parameter, defaulting to 2. The warehouse name comes from the
 * cached dictionary, and the unit name and conversion rate come from MeasureUnit and ProductUnit
 * lookups. All rows go into one table, which is wrapped as Data and returned. The result is null
 * when there are no elements.
 */
package pl.zallatia.android.wapromobile.repository.datarepository.product

import ZallaTia.Common.Dictionary.ContextType
import ZallaTia.Common.Dictionary.Dictionary
import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityData
import ZallaTia.Common.Exception.LibraryException
import ZallaTia.Common.FilterManager
import ZallaTia.Common.Repository.ClientRequestInfo
import ZallaTia.Common.Repository.RepositoryIdentity
import ZallaTia.Common.SortManager
import ZallaTia.Data.Data
import ZallaTia.Data.DataSpecification
import ZallaTia.Data.DataTable
import ZallaTia.Data.IData

import java.math.BigDecimal
import java.math.RoundingMode

import pl.zallatia.android.wapromobile.cacheddictionary.CachedDictionaryManager
import pl.zallatia.android.wapromobile.cacheddictionary.ParameterManager
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.entity.dictionary.MeasureUnit
import pl.zallatia.android.wapromobile.entity.dictionary.Warehouse
import pl.zallatia.android.wapromobile.entity.document.DocumentMath
import pl.zallatia.android.wapromobile.entity.parameter.ParameterType
import pl.zallatia.android.wapromobile.entity.product.ProductUnit
import pl.zallatia.android.wapromobile.entity.product.ProductWarehouse
import pl.zallatia.android.wapromobile.repository.datarepository.BaseListDbDataRepository

class ProductWarehouseCardStockRepository(repositoryIdentity: RepositoryIdentity) : BaseListDbDataRepository() {
    /**
     * These row labels pair with each warehouse's two quantity texts.
     */
    private val ColumnAvailableName = "Dostępne"
    private val ColumnStockName = "Stan"

    init {
        setIdentity(repositoryIdentity)
    }

    override fun getData(
        clientInformation: ClientRequestInfo,
        entityData: EntityData?,
        dataSpecification: DataSpecification
    ): IData? {
        return getData(clientInformation, entityData, dataSpecification, null, null)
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

        var quantityDecimalPlaces = 2
        // Any failure reading the parameter, or a null value, leaves the default of 2 places.
        try {
            val value: Int? = ParameterManager.getInteger(ParameterType.QuantityDecPlaces)
            if (value != null) {
                quantityDecimalPlaces = value
            }
        } catch (ex: Exception) {
            // keep the default number of decimal places
        }

        val productWarehouseEntity = Entity(EntityType.ProductWarehouse.value)
        val productWarehouseElements = entityData?.getEntityElementList(productWarehouseEntity)

        var data: Data? = null
        productWarehouseElements?.forEach {
            // A null entry in the element list aborts the whole request with a translated error.
            val productWarehouseElement = (it as ProductWarehouse?) ?:
                    throw LibraryException(
                            Dictionary.getInstance().translate(
                                    "c3bd0b33-3909-4d4c-bea6-862934925aff",
                                    "Nie odnaleziono encji Product w żądanych danych",
                                    ContextType.Error
                            )
                    )

            // A rate of 1 means quantities are shown unconverted when no ProductUnit matches the
            // product and unit.
            var conversionRate = BigDecimal(1)

            val warehouseId = productWarehouseElement.warehouseId
            // With no warehouse id the name is left empty, and the row is keyed by id 0.
            val warehouseElement = (if (warehouseId != null) {
                CachedDictionaryManager.getInstance().getDictionaryElement(EntityType.Warehouse, warehouseId)
            }
            else null) as Warehouse?

            val warehouseName = warehouseElement?.name
            val unitId = productWarehouseElement.unitId
            val saleUnitElement =  if (unitId != null) MeasureUnit.find(unitId) else null
            val unitName = saleUnitElement?.name ?: ""

            // Missing product or unit ids are looked up as 0.
            val productUnitElement: ProductUnit? =
                    ProductUnit.find(productWarehouseElement.productUniqueId ?: 0, unitId ?: 0)

            if (productUnitElement != null) {
                conversionRate = productUnitElement.conversionRate ?: BigDecimal(1)
            }

            val localStock = productWarehouseElement.localStock ?: BigDecimal.ZERO
            val localReserved = productWarehouseElement.localReserved ?: BigDecimal.ZERO
            // Division keeps the stock's scale. For example, stock 10.0000 and reserved 2.0000
            // with rate 4 give 2.5000 on hand and 2.5000 minus 0.5000, which is 2.0000, available.
            val localStockInSaleUnit = localStock.divide(conversionRate, RoundingMode.HALF_UP)
            val availableAmount =
                    localStockInSaleUnit.subtract(localReserved.divide(conversionRate, RoundingMode.HALF_UP))

            // A value equal to its integral part is printed with no decimals, so 2.0000 becomes
            // "2". Otherwise the configured places are used, for example "2.50" with 2 places.
            val decimalFractionRemovedAvailableAmount =
                    if (availableAmount.compareTo(availableAmount.divideToIntegralValue(BigDecimal.ONE)) == 0) {
                DocumentMath.roundToText(availableAmount, 0) + " " + unitName
            } else {
                DocumentMath.roundToText(availableAmount, quantityDecimalPlaces) + " " + unitName
            }
            val decimalFractionRemovedLocalStockInSaleUnit =
                    if (localStockInSaleUnit.compareTo(localStockInSaleUnit.divideToIntegralValue(BigDecimal.ONE)) == 0) {
                DocumentMath.roundToText(localStockInSaleUnit, 0) + " " + unitName
            } else {
                DocumentMath.roundToText(localStockInSaleUnit, quantityDecimalPlaces) + " " + unitName
            }

            // Each warehouse adds an available row followed by a stock row, both keyed by
            // warehouse id and name.
            createRow(dataTable, ColumnAvailableName, decimalFractionRemovedAvailableAmount, warehouseId ?: 0, warehouseName ?: "")
            createRow(dataTable, ColumnStockName, decimalFractionRemovedLocalStockInSaleUnit, warehouseId ?: 0, warehouseName ?: "")

            // The wrapper is rebuilt over the same table on each element, so the last one holds
            // every row. With no elements or null entityData, data stays null.
            data = Data(dataTable)
            data!!.setSpecification(dataSpecification)
        }

        return data
    }
}
