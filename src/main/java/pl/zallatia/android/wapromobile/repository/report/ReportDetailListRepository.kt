/*
 * Builds a six-column table listing one report's value rows, each with its share of the report's
 * total. getData reads ReportId from the entity data and loads that report's values through
 * ReportValuesRepository. countTotal then sums their absolute value1 amounts, and each value
 * becomes a row filled by the companion indexes, which must follow the column order of
 * createColumns. The table is wrapped in Data carrying the given specification; without a ReportId
 * it has columns but no rows.
 */
package pl.zallatia.android.wapromobile.repository.report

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
import java.math.MathContext
import pl.zallatia.android.wapromobile.SysUtils
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.entity.report.ReportValues
import pl.zallatia.android.wapromobile.repository.datarepository.BaseListDbDataRepository

class ReportDetailListRepository constructor(repositoryIdentity: RepositoryIdentity) : BaseListDbDataRepository() {
    init {
        setIdentity(repositoryIdentity)
    }

    /**
     * Delegates to the full overload with no sorting or filtering.
     */
    override fun getData(clientInformation: ClientRequestInfo, entityData: EntityData?, dataSpecification: DataSpecification): IData {
        return getData(clientInformation, entityData, dataSpecification, null, null)
    }

    override fun createColumns(): DataColumnCollection {
        var dataColumnCollection = DataColumnCollection()
        dataColumnCollection.add(DataColumn("ReportId"))
        dataColumnCollection.add(DataColumn("Name"))
        dataColumnCollection.add(DataColumn("Value1"))
        dataColumnCollection.add(DataColumn("Value2"))
        dataColumnCollection.add(DataColumn("Percent"))
        dataColumnCollection.add(DataColumn("Percent2"))
        return dataColumnCollection
    }

    override fun getData(clientInformation: ClientRequestInfo, entityData: EntityData?, dataSpecification: DataSpecification, orders: SortManager?, filterManager: FilterManager?): IData {
        val dataTable = DataTable()
        val dataColumns = createColumns()
        dataTable.loadColumns(dataColumns)

        val reportIdentity = Entity(EntityType.ReportValues.value)
        // A null entityData or an absent value gives a null reportId and so an empty table; a
        // non-null value that is not an Int makes the cast throw ClassCastException.
        val reportId = entityData?.getValue(reportIdentity, "ReportId") as Int?
        if (reportId != null) {
            val reportRepository = ReportValuesRepository(null)
            val reportValues = reportRepository.getReportValues(reportId)
            // The total is computed once before the loop because every row's percentages divide by
            // it.
            val total = countTotal(reportValues)
            for (reportValue in reportValues) {
                val values = arrayOfNulls<Any?>(dataColumns.size)
                values[ReportIdIndex] = reportValue.reportId
                values[NameIndex] = reportValue.name
                val v1 = reportValue.value1
                values[Value1Index] = v1?.toDouble()
                val v2 = reportValue.value2
                values[Value2Index] = v2?.toDouble()
                // A zero total occurs when every value1 is null or zero, including an empty list;
                // both percent cells then get the Int 0 instead of dividing by zero.
                if (total.signum() == 0) {
                    values[PercentIndex] = 0
                    values[Percent2Index] = 0
                } else {
                    var percent = BigDecimal(0.0)
                    // When value1 is null both percent cells stay null. Example: values 30 and -10
                    // give a total of 40, so the rows get Percent2 0.75 and -0.25 and Percent 75.0
                    // and -25.0, because each signed value is divided by a sum of absolute values.
                    if (v1 != null) {
                        percent = v1.divide(total, MathContext.DECIMAL64)
                        values[Percent2Index] = percent.toDouble()
                        //percent = (v1 / total) * 100
                        percent = percent.multiply(BigDecimal(100.0), MathContext.DECIMAL64)
                        // Percent is the fraction times 100, passed to SysUtils.zaokr with 2,
                        // while Percent2 keeps the unscaled fraction.
                        values[PercentIndex] = SysUtils.zaokr(percent.toDouble(), 2)
                    }
                }
                dataTable.loadDataRow(values)
            }
        }

        val data = Data(dataTable)
        data.specification = dataSpecification
        return data
    }

    /**
     * Adds the absolute value of each non-null value1 at DECIMAL64 precision, so negative entries
     * raise the total; an empty list or all-null values give 0.
     */
    private fun countTotal(reportValues: List<ReportValues>): BigDecimal {
        //suma = (|reportValues.Value1| ?? 0 +...+|reportValues.ValueN| ?? 0)
        var sum = BigDecimal(0.0)
        for (reportValue in reportValues) {
            val v1 = reportValue.value1
            if (v1 != null) {
                sum = sum.add(v1.abs(MathContext.DECIMAL64), MathContext.DECIMAL64)
            }
        }
        return sum
    }

    companion object {
        /**
         * Positions in each row array; they must match the order in which createColumns adds the
         * columns.
         */
        private const val ReportIdIndex: Int = 0
        private const val NameIndex: Int = 1
        private const val Value1Index: Int = 2
        private const val Value2Index: Int = 3
        private const val PercentIndex: Int = 4
        private const val Percent2Index: Int = 5
    }
}
