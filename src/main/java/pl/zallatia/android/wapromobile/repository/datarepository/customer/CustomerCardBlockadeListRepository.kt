/*
 * Builds a DataTable of four blocking-related rows for the first Customer in the given EntityData.
 * The rows are warehouse lock as Yes/No, trade limit formatted with the C pattern, days of delay
 * as the raw value, and the sale-lock setting as text. All four use group id 1 and the block group
 * name. The resources and the sale-lock texts are read once at construction and reused by each
 * getData call.
 */
package pl.zallatia.android.wapromobile.repository.datarepository.customer

import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityData
import ZallaTia.Common.Exception.LibraryException
import ZallaTia.Common.FilterManager
import ZallaTia.Common.Repository.ClientRequestInfo
import ZallaTia.Common.Repository.RepositoryIdentity
import ZallaTia.Common.SortManager
import ZallaTia.Common.ValueFormatter
import ZallaTia.Data.Data
import ZallaTia.Data.DataSpecification
import ZallaTia.Data.DataTable
import ZallaTia.Data.IData
import android.content.res.Resources
import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.WaproDictionary
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.entity.customer.Customer
import pl.zallatia.android.wapromobile.repository.datarepository.BaseListDbDataRepository

class CustomerCardBlockadeListRepository internal constructor(repositoryIdentity: RepositoryIdentity) : BaseListDbDataRepository() {
    private val _groupId = 1

    private val res: Resources
    /**
     * The array index is the customer's saleLock code: 0 maps to DontBlockText, 1 to
     * BlockAlwaysText, and so on up to 5 for BlockAllOverLimitOrOverdueText. Reordering the
     * arrayOf arguments changes which text each code shows.
     */
    private val saleLockTextList: Array<String>

    init {
        setIdentity(repositoryIdentity)
        res = Application.instance.application.resources
        saleLockTextList = arrayOf(res.getString(R.string.DontBlockText),
                res.getString(R.string.BlockAlwaysText),
                res.getString(R.string.BlockOverdueText),
                res.getString(R.string.BlockOverdueLimitText),
                res.getString(R.string.BlockAllOverLimitText),
                res.getString(R.string.BlockAllOverLimitOrOverdueText))
    }

    override fun getData(clientInformation: ClientRequestInfo, entityData: EntityData?, dataSpecification: DataSpecification): IData {
        return getData(clientInformation, entityData, dataSpecification, null, null)
    }

    override fun getData(clientInformation: ClientRequestInfo, entityData: EntityData?, dataSpecification: DataSpecification, orders: SortManager?, filterManager: FilterManager?): IData {
        val dataTable = DataTable()
        dataTable.loadColumns(createColumns())

        val entity = Entity(EntityType.Customer.value)
        // A missing entityData or Customer throws LibraryException with customerNoData before any
        // row is added.
        val customer = entityData?.getFirstElement(entity) as Customer?
        if(customer == null)
            throw LibraryException(res.getString(R.string.customerNoData))

        // customer exists
        var stringValue = if(customer.isWarehouseLock == true) WaproDictionary.YesButtonText else WaproDictionary.NoButtonText
        // Only an explicit true shows Yes; null or false show No.
        var name = res.getString(R.string.ColumnWarehouseLockName)
        var group = res.getString(R.string._groupNameBlock)
        createRow(dataTable, name, stringValue, _groupId, group)

        // A null tradeCredit is shown as 0.0 formatted with the C pattern rather than left empty.
        val currencyValue = if(customer.tradeCredit == null) 0.0 else customer.tradeCredit!!.toDouble()
        stringValue = ValueFormatter.formatDoubleValue(currencyValue, "C")
        name = res.getString(R.string.ColumnTradeLimitName)
        group = res.getString(R.string._groupNameBlock)
        createRow(dataTable, name, stringValue, _groupId, group)

        name = res.getString(R.string.ColumnDaysDelayName)
        val intValue = customer.daysDelay
        group = res.getString(R.string._groupNameBlock)
        // daysDelay is passed unformatted, so a null value reaches createRow as null.
        createRow(dataTable, name, intValue, _groupId, group)

        // A null saleLock falls back to index 0, the DontBlockText entry; a code outside 0 to 5
        // makes the array access throw ArrayIndexOutOfBoundsException.
        val saleLockIndex = if(customer.saleLock != null) customer.saleLock!!.toInt() else 0
        name = res.getString(R.string.ColumnBlockadeName)
        val stringValue2 = saleLockTextList[saleLockIndex]
        group = res.getString(R.string._groupNameBlock)
        createRow(dataTable, name, stringValue2, _groupId, group)

        val data = Data(dataTable)
        data.setSpecification(dataSpecification)

        return data
    }
}
