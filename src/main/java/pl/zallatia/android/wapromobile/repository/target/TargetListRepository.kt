/*
 * Loads every target from the local database, whatever its status, and returns them to the list
 * framework as a table. getData calls getTargetList, which runs one fixed SQL query on the
 * connector fetched in init. That method builds a Target per reader row in createEntity and closes
 * the reader. getData then writes each Target into a 17-column row laid out by createColumns. The
 * last column is an IsArchived flag derived from the status, which lets archived and active
 * targets share one list.
 */
package pl.zallatia.android.wapromobile.repository.target

import ZallaTia.Common.Entity.EntityData
import ZallaTia.Common.Entity.EntityState
import ZallaTia.Common.FilterManager
import ZallaTia.Common.Repository.ClientRequestInfo
import ZallaTia.Common.Repository.RepositoryIdentity
import ZallaTia.Common.SortManager
import ZallaTia.Common.SqlDateFormatter
import ZallaTia.Data.Data
import ZallaTia.Data.DataColumn
import ZallaTia.Data.DataColumnCollection
import ZallaTia.Data.DataSpecification
import ZallaTia.Data.DataTable
import ZallaTia.Data.IData
import ZallaTia.Data.IDataReader
import ZallaTia.Data.SqlClient.DataBaseManager
import ZallaTia.Data.SqlClient.DbExecuteSingleQuery
import ZallaTia.Data.SqlClient.IDbConnector

import android.graphics.Color

import java.math.BigDecimal

import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.Configuration
import pl.zallatia.android.wapromobile.entity.target.Target
import pl.zallatia.android.wapromobile.repository.datarepository.BaseListDbDataRepository

class TargetListRepository(repositoryIdentity: RepositoryIdentity) : BaseListDbDataRepository() {
    companion object {
        /**
         * The constants are not declared in numeric order (11 before 10), but each value equals
         * the position of its column in createColumns. Only the values matter, because rows are
         * filled by index.
         */
        private const val TargetIdIndex = 0
        private const val NameIndex = 1
        private const val DescriptionIndex = 2
        private const val TargetTemplateIdIndex = 3
        private const val TargetTemplateNameIndex = 4
        private const val DateFromIndex = 5
        private const val DateToIndex = 6
        private const val TargetValueIndex = 7
        private const val CurrentValueIndex = 8
        private const val CurrentValueInPercentIndex = 9
        private const val TimeInPercentIndex = 11
        private const val CurrentTimeInPercentNormalIndex = 10
        private const val CurrentTimeInPercentIndex = 12
        private const val TargetValueAndCurrentValueStringIndex = 13
        private const val ColorIndex = 14
        private const val CurrentValueInPercentFakeFirstRowIndex= 15
        private const val IsArchivedIndex= 16

        /**
         * There is no WHERE clause, so all statuses are returned and archived ones are told apart
         * later through IsArchived. The percent columns are divided by 100.0 and keep their names
         * as aliases for createEntity's lookups by name. The left join leaves TargetTemplateName
         * NULL when no template matches.
         */
        private const val SelectQueryTargetList =
                "SELECT " +
                        "T.TargetId, " +
                        "T.Name, " +
                        "T.Description, " +
                        "T.TargetTemplateId, " +
                        "TT.Name as TargetTemplateName, " +
                        "T.DateFrom, " +
                        "T.DateTo, " +
                        "T.TargetValue, " +
                        "T.CurrentValue, " +
                        "T.CurrentValueInPercent / 100.0 as CurrentValueInPercent, " +
                        "T.TimeInPercent / 100.0 as TimeInPercent, " +
                        "T.CurrentTimeInPercent / 100.0 as CurrentTimeInPercent, " +
                        "T.TargetStatus " +
                        "FROM dbo_Target T " +
                        "LEFT OUTER JOIN dbo_TargetTemplate TT ON TT.TargetTemplateId=T.TargetTemplateId"
    }

    /**
     * Database connector fetched once for Configuration.databaseName and reused by every query of
     * this instance.
     */
    private val _connector: IDbConnector

    init {
        // identity is inherited from the base repository and is set from the constructor argument.
        identity = repositoryIdentity
        _connector = DataBaseManager.getInstance(Application.instance.application.applicationContext).getDbManager(Configuration.databaseName).dbConnector
    }

    /**
     * Same as calling the full overload with null sort and filter managers.
     */
    override fun getData(clientInformation: ClientRequestInfo, entityData: EntityData?, dataSpecification: DataSpecification): IData {
        return getData(clientInformation, entityData, dataSpecification, null, null)
    }

    /**
     * The 17 columns, in the exact order the index constants expect. Each row array's length comes
     * from this collection's size.
     */
    override fun createColumns(): DataColumnCollection {
        return DataColumnCollection()
                .apply {
                    add(DataColumn("TargetId"))
                    add(DataColumn("Name"))
                    add(DataColumn("Description"))
                    add(DataColumn("TargetTemplateId"))
                    add(DataColumn("TargetTemplateName"))
                    add(DataColumn("DateFrom"))
                    add(DataColumn("DateTo"))
                    add(DataColumn("TargetValue"))
                    add(DataColumn("CurrentValue"))
                    add(DataColumn("CurrentValueInPercent"))
                    add(DataColumn("CurrentTimeInPercentNormal"))
                    add(DataColumn("TimeInPercent"))
                    add(DataColumn("CurrentTimeInPercent"))
                    add(DataColumn("TargetValueAndCurrentValueString"))
                    add(DataColumn("Color"))
                    add(DataColumn("CurrentValueInPercentFakeFirstRow"))
                    add(DataColumn("IsArchived"))
                }
    }

    /**
     * Loads the column layout, then adds one row per Target in query order. With no targets, the
     * table has columns but no rows. The caller's dataSpecification is attached to the returned
     * Data.
     */
    override fun getData(clientInformation: ClientRequestInfo, entityData: EntityData?, dataSpecification: DataSpecification, orders: SortManager?, filterManager: FilterManager?): IData {
        val dataTable = DataTable()
        val dataColumnCollection = createColumns()
        dataTable.loadColumns(dataColumnCollection)
        for (target in getTargetList()) {
            val rowData = arrayOfNulls<Any>(dataColumnCollection.size)
            rowData[TargetIdIndex] = target.targetId
            rowData[NameIndex] = target.name
            rowData[DescriptionIndex] = target.description
            rowData[TargetTemplateIdIndex] = target.targetTemplateId
            rowData[TargetTemplateNameIndex] = target.targetTemplateName
            // Non-null dates are turned into strings by SqlDateFormatter; null dates stay null.
            rowData[DateFromIndex] = if (target.dateFrom == null) null else SqlDateFormatter.format(target.dateFrom)
            rowData[DateToIndex] = if (target.dateTo == null) null else SqlDateFormatter.format(target.dateTo)
            rowData[TargetValueIndex] = target.targetValue
            rowData[CurrentValueIndex] = target.currentValue
            rowData[CurrentValueInPercentIndex] = target.currentValueInPercent
            rowData[TimeInPercentIndex] = target.timeInPercent
            // Always an empty string, for every row.
            rowData[CurrentValueInPercentFakeFirstRowIndex] = ""
            rowData[CurrentTimeInPercentIndex] = target.currentTimeInPercent
            // Multiplies back by 100 what the query divided: 0.4 becomes 40 here, while
            // CurrentTimeInPercent keeps 0.4. A null value stays null.
            rowData[CurrentTimeInPercentNormalIndex] = target.currentTimeInPercent?.multiply(BigDecimal(100))
            rowData[TargetValueAndCurrentValueStringIndex] = target.targetValueAndCurrentValueString
            // Same fixed colour int on every row, built by Color.rgb with full opacity.
            rowData[ColorIndex] = Color.rgb(0x13, 0x4B, 0x89)
            // Gives 1 only for status 2 and 0 for any other status or null. For example, status 1
            // gives 0. The null test runs first, so the non-null assertion is reached only when a
            // status exists.
            rowData[IsArchivedIndex] = if (target.targetStatus==null || target.targetStatus!!.toInt() != 2) 0 else 1
            dataTable.loadDataRow(rowData)
        }

        return Data(dataTable).apply { specification = dataSpecification }
    }

    /**
     * Returns a Target for every row of the unfiltered query, or an empty list when the table has
     * no rows.
     */
    fun getTargetList(): List<Target> {
        val query = DbExecuteSingleQuery().apply {
            queryTemplate = SelectQueryTargetList
        }
        val dataReader = _connector.executeReader(query)
        val targets = mutableListOf<Target>()
        try {
            // Each true nextResult makes one Target from the reader's current row; the first false
            // ends the loop.
            while (dataReader.nextResult()) {
                targets.add(createEntity(dataReader))
            }
        } finally {
            // The reader is closed after the rows have been converted, or when converting one fails,
            // because createEntity reads from the current row.
            dataReader.close()
        }
        return targets
    }

    /**
     * Ordinals are resolved by column name for each row, so these names must match the query's
     * aliases exactly.
     */
    private fun createEntity(dataReader: IDataReader): Target {
        val clmnIndexTargetId = dataReader.getOrdinal("TargetId")
        val clmnIndexName = dataReader.getOrdinal("Name")
        val clmnIndexDescription = dataReader.getOrdinal("Description")
        val clmnIndexTargetTemplateId = dataReader.getOrdinal("TargetTemplateId")
        val clmnIndexTargetTemplateName = dataReader.getOrdinal("TargetTemplateName")
        val clmnIndexDateFrom = dataReader.getOrdinal("DateFrom")
        val clmnIndexDateTo = dataReader.getOrdinal("DateTo")
        val clmnIndexTargetValue = dataReader.getOrdinal("TargetValue")
        val clmnIndexCurrentValue = dataReader.getOrdinal("CurrentValue")
        val clmnIndexCurrentValueInPercent = dataReader.getOrdinal("CurrentValueInPercent")
        val clmnIndexTimeInPercent = dataReader.getOrdinal("TimeInPercent")
        val clmnIndexCurrentTimeInPercent = dataReader.getOrdinal("CurrentTimeInPercent")
        val clmnIndexDTargetStatus = dataReader.getOrdinal("TargetStatus")

        val valueTargetId = dataReader.getInt32(clmnIndexTargetId)
        val valueName = dataReader.getString(clmnIndexName)
        val valueDescription = dataReader.getString(clmnIndexDescription)
        val valueTargetTemplateId = dataReader.getInt32(clmnIndexTargetTemplateId)
        val valueTargetTemplateName = dataReader.getString(clmnIndexTargetTemplateName)
        // isDBNull is checked first, so a database NULL date becomes null instead of being read by
        // getDateTime.
        val valueDateFrom = if (dataReader.isDBNull(clmnIndexDateFrom)) null else dataReader.getDateTime(clmnIndexDateFrom)
        val valueDateTo = if (dataReader.isDBNull(clmnIndexDateTo)) null else dataReader.getDateTime(clmnIndexDateTo)
        val valueTargetValue = dataReader.getReal(clmnIndexTargetValue)
        val valueCurrentValue = dataReader.getReal(clmnIndexCurrentValue)
        // Already divided by 100 in SQL, for example 0.25 for a stored 25.
        val valueCurrentValueInPercent = dataReader.getReal(clmnIndexCurrentValueInPercent)
        val valueTimeInPercent = dataReader.getReal(clmnIndexTimeInPercent)
        val valueCurrentTimeInPercent= dataReader.getReal(clmnIndexCurrentTimeInPercent)
        val valueTargetStatus= dataReader.getInt32(clmnIndexDTargetStatus)

        return Target(valueTargetId,
                valueName,
                valueDescription,
                valueTargetTemplateId,
                valueTargetTemplateName,
                valueDateFrom,
                valueDateTo,
                valueTargetValue,
                valueCurrentValue,
                valueCurrentValueInPercent,
                valueTimeInPercent,
                valueCurrentTimeInPercent,
                valueTargetStatus).apply {
            // The new entity starts as Unchanged, so it counts as loaded with nothing to save.
            state = EntityState.Unchanged
        }
    }
}
