/*
 * Lists, for every ProductUnit element in the request, two rows describing that unit: its
 * conversion rate as text and whether it is divisible. Unit names come from MeasureUnit lookups.
 * The rows share one table, which is wrapped as Data, and the result is null when there are no
 * elements.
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
import java.text.DecimalFormat

import pl.zallatia.android.wapromobile.WaproDictionary
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.entity.dictionary.MeasureUnit
import pl.zallatia.android.wapromobile.entity.product.ProductUnit
import pl.zallatia.android.wapromobile.repository.datarepository.BaseListDbDataRepository

class ProductWarehouseCardUnitRepository(repositoryIdentity: RepositoryIdentity) : BaseListDbDataRepository() {
    private val ColumnConversionRateName = "Przelicznik"
    private val ColumnDivisibleName = "Podzielna"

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

        // Non-integral rates are shown with exactly three decimals, for example 1.5 as "1.500".
        val conversionRateFormat = DecimalFormat("#0.000")

        val productUnitEntity = Entity(EntityType.ProductUnit.value)
        val productUnitElements = entityData?.getEntityElementList(productUnitEntity)

        var data: Data? = null
        productUnitElements?.forEach {
            // A null entry in the list aborts the request with a translated error.
            val productUnitElement = (it as ProductUnit?) ?:
            throw LibraryException(
                    Dictionary.getInstance().translate(
                            "c3bd0b33-3909-4d4c-bea6-862934925aff",
                            "Nie odnaleziono encji ProductUnit w żądanych danych",
                            ContextType.Error
                    )
            )

            val unitId = productUnitElement.unitId
            val unitName = if (unitId != null) MeasureUnit.find(unitId)?.name else null
            // A missing rate is shown as "0".
            val conversionRate = productUnitElement.conversionRate ?: BigDecimal.ZERO
            // An integral rate such as 4.000 prints as "4". Anything else goes through the
            // three-decimal format.
            val conversioRateText = if (conversionRate.compareTo(conversionRate.divideToIntegralValue(BigDecimal.ONE)) == 0) {
                DecimalFormat("#0").format(conversionRate.toInt())
            } else {
                conversionRateFormat.format(conversionRate.toDouble())
            }
            // Only an explicit true counts as divisible. Null or false shows the "no" text.
            val isDivisible = if (productUnitElement.divisible == true) WaproDictionary.YesButtonText else WaproDictionary.NoButtonText

            // Both rows are keyed by unit id and name, using 0 and empty text when they are
            // missing.
            createRow(dataTable, ColumnConversionRateName, conversioRateText, unitId ?: 0, unitName ?: "")
            createRow(dataTable, ColumnDivisibleName, isDivisible, unitId ?: 0, unitName ?: "")

            // Rebuilt per element over the shared table. It stays null if there are no ProductUnit
            // elements or entityData is null.
            data = Data(dataTable)
            data!!.setSpecification(dataSpecification)
        }

        return data
    }
}
