/*
 * Turns one target taken from the caller's entity data into a grouped detail list for display.
 * getData takes the first Target element and fails with a localized error when there is none.
 * Otherwise it adds one labelled row per field to a DataTable whose columns come from the base
 * class's createColumns. Dates and names go in as given, fractional progress values are shown as
 * percentages, and the table is wrapped in Data carrying the caller's specification.
 */
package pl.zallatia.android.wapromobile.repository.datarepository.target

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

import java.math.BigDecimal
import java.text.DecimalFormat

import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.entity.target.Target
import pl.zallatia.android.wapromobile.repository.datarepository.BaseListDbDataRepository

class TargetCardDetailsListRepository (repositoryIdentity: RepositoryIdentity?) : BaseListDbDataRepository() {
    companion object {
        /**
         * Group ids passed to createRow: 1 holds the start and end dates, 2 holds every other row,
         * and each row also carries its group's localized name.
         */
        private const val _basicGroupId = 1
        private const val _remarksGroupId = 2
    }
    /**
     * Localized strings for row labels, group names and the error message, taken once from the
     * application instance.
     */
    private val res: Resources

    init {
        identity = repositoryIdentity
        res = Application.getInstance().getApplication().getResources()
    }

    @Throws(Exception::class)
    override fun getData(clientInformation: ClientRequestInfo, entityData: EntityData?, dataSpecification: DataSpecification): IData {
        // Delegates with no sort order and no filter.
        return getData(clientInformation, entityData, dataSpecification, null, null)
    }

    @Throws(Exception::class)
    override fun getData(clientInformation: ClientRequestInfo, entityData: EntityData?, dataSpecification: DataSpecification, orders: SortManager?, filterManager: FilterManager?): IData {
        val entity = Entity(EntityType.Target.getValue())
        // A null entityData and one without a Target element both give null here, which leads to
        // the exception below.
        val target = entityData?.getFirstElement(entity) as Target?
        val data: IData
        if (target == null) {
            throw LibraryException(res.getString(R.string.targetNoFountErrMas))
        } else {
            val dataTable = DataTable()
            // Columns are loaded before any createRow call adds rows to the table.
            dataTable.loadColumns(createColumns())

            createRow(dataTable, res.getString(R.string.ColumnStartName), ValueFormatter.getStringValue(target.dateFrom, "DS"), _basicGroupId, res.getString(R.string.t_basicGroupName))
            createRow(dataTable, res.getString(R.string.ColumnEndName), ValueFormatter.getStringValue(target.dateTo, "DS"), _basicGroupId, res.getString(R.string.t_basicGroupName))

            // The percent fields hold fractions, so multiplying by 100 gives the shown percentage.
            val hundred = BigDecimal(100)
            createRow(dataTable, res.getString(R.string.ColumnProfileName), target.profileName, _remarksGroupId, res.getString(R.string.t_remarksGroupName))
            createRow(dataTable, res.getString(R.string.ColumnAlgorithmName), target.algorithmName, _remarksGroupId, res.getString(R.string.t_remarksGroupName))
            createRow(dataTable, res.getString(R.string.ColumnTargetValueName), target.targetValue, _remarksGroupId, res.getString(R.string.t_remarksGroupName))
            createRow(dataTable, res.getString(R.string.ColumnCurrentValueName), target.currentValue, _remarksGroupId, res.getString(R.string.t_remarksGroupName))
            val format = DecimalFormat("#.00")
            // A fraction of 0.4567 becomes "45.67 %" and a null field becomes an empty string.
            // With the "#.00" pattern no integer digit is forced, so a fraction of 0.004 formats
            // as ".40 %".
            createRow(dataTable, res.getString(R.string.ColumnCurrentValueInPercentName), if (target.currentValueInPercent != null) StringBuilder().append(format.format(target.currentValueInPercent!!.multiply(hundred))).append(" %").toString() else "", _remarksGroupId, res.getString(R.string.t_remarksGroupName))
            createRow(dataTable, res.getString(R.string.ColumnTimeInPercentName), if (target.timeInPercent != null) StringBuilder().append(format.format(target.timeInPercent!!.multiply(hundred))).append(" %").toString() else "", _remarksGroupId, res.getString(R.string.t_remarksGroupName))
            createRow(dataTable, res.getString(R.string.ColumnCurrentTimeInPercentName), if (target.currentTimeInPercent != null) StringBuilder().append(format.format(target.currentTimeInPercent!!.multiply(hundred))).append(" %").toString() else "", _remarksGroupId, res.getString(R.string.t_remarksGroupName))
            createRow(dataTable, res.getString(R.string.ColumnDescriptionName), target.description, _remarksGroupId, res.getString(R.string.t_remarksGroupName))
            data = Data(dataTable)
            // The result carries the caller's DataSpecification unchanged.
            data.setSpecification(dataSpecification)
            return data
        }
    }
}
