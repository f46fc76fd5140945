/*
 * Loads the targets whose status is 2 from the local database and returns them to the list
 * framework as a table. getData calls getArchivedTargetList, which runs one fixed SQL query
 * through the connector obtained at construction. That method turns each reader row into a Target
 * through createEntity and then closes the reader. getData copies each Target into a row laid out
 * by createColumns, adding derived and fixed display values. Rows are filled by position, so the
 * companion's index constants must stay in step with the column order in createColumns.
 */
package pl.zallatia.android.wapromobile.repository.target

import ZallaTia.Common.Entity.EntityData
import ZallaTia.Common.Entity.EntityState
import ZallaTia.Common.Exception.LibraryException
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

class ArchivedTargetListRepository(repositoryIdentity: RepositoryIdentity) : BaseListDbDataRepository() {
    /**
     * Each index equals the position of the same-named column added in createColumns. Inserting or
     * reordering a column there means renumbering here, or values land under the wrong column.
     */
    companion object {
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
        private const val CurrentTimeInPercentNormalIndex = 10
        private const val TimeInPercentIndex = 11
        private const val CurrentTimeInPercentIndex = 12
        private const val TargetValueAndCurrentValueStringIndex = 13
        private const val ColorIndex = 14
        private const val CurrentValueInPercentFakeFirstRowIndex= 15


        /**
         * The three percent columns are divided by 100.0 in SQL, so a stored 75 reaches the Target
         * as 0.75. The aliases keep the original names because createEntity finds columns by name.
         * The LEFT OUTER JOIN keeps a target with no matching template, and TargetTemplateName is
         * then NULL.
         */
        private const val SelectQueryArchivedTargetList =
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
                        "LEFT OUTER JOIN dbo_TargetTemplate TT ON TT.TargetTemplateId=T.TargetTemplateId " +
                        "WHERE T.TargetStatus = 2"
    }

    /**
     * Connector to the database named by Configuration.databaseName. It is fetched once in init
     * and used by every query this instance runs.
     */
    private val _connector: IDbConnector?

    init {
        // identity is inherited from the base repository and is set from the constructor argument
        // before any data is requested.
        identity = repositoryIdentity
        _connector = DataBaseManager.getInstance(Application.instance.application.applicationContext).getDbManager(Configuration.databaseName).dbConnector
    }

    /**
     * Delegates to the five-argument overload, passing no sort and no filter manager.
     */
    override fun getData(clientInformation: ClientRequestInfo, entityData: EntityData?, dataSpecification: DataSpecification): IData {
        return getData(clientInformation, entityData, dataSpecification, null, null)
    }

    /**
     * Defines the 16 output columns in the order the index constants assume. getData sizes each
     * row array from this collection, so an added column gets a null slot unless a matching index
     * is filled.
     */
    override fun createColumns(): DataColumnCollection {
        val dataColumnCollection = DataColumnCollection()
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
                }

        return dataColumnCollection
    }

    /**
     * Columns are loaded first so that each array passed to loadDataRow matches their count. Then
     * one row is added per archived Target, in the order the query returned them. An empty query
     * result gives a table with columns but no rows. The returned Data carries the caller's
     * dataSpecification.
     */
    @Throws(LibraryException::class)
    override fun getData(clientInformation: ClientRequestInfo, entityData: EntityData?, dataSpecification: DataSpecification, orders: SortManager?, filterManager: FilterManager?): IData {
        val dataTable = DataTable()
        val dataColumnCollection = createColumns()
        dataTable.loadColumns(dataColumnCollection)
        for (target in getArchivedTargetList()) {
            val rowData = arrayOfNulls<Any>(dataColumnCollection.size)
            rowData[TargetIdIndex] = target.targetId
            rowData[NameIndex] = target.name
            rowData[DescriptionIndex] = target.description
            rowData[TargetTemplateIdIndex] = target.targetTemplateId
            rowData[TargetTemplateNameIndex] = target.targetTemplateName
            // Dates become strings through SqlDateFormatter; a null date stays null rather than
            // being formatted.
            rowData[DateFromIndex] = if (target.dateFrom == null) null else SqlDateFormatter.format(target.dateFrom)
            rowData[DateToIndex] = if (target.dateTo == null) null else SqlDateFormatter.format(target.dateTo)
            rowData[TargetValueIndex] = target.targetValue
            rowData[CurrentValueIndex] = target.currentValue
            rowData[CurrentValueInPercentIndex] = target.currentValueInPercent
            // This column holds an empty string for every target.
            rowData[CurrentValueInPercentFakeFirstRowIndex] = ""
            rowData[TimeInPercentIndex] = target.timeInPercent
            rowData[CurrentTimeInPercentIndex] = target.currentTimeInPercent
            // Reverses the query's division by 100. A stored 75, read as 0.75, shows here as 75,
            // while CurrentTimeInPercent keeps 0.75. A null value stays null through the safe
            // call.
            rowData[CurrentTimeInPercentNormalIndex] = target.currentTimeInPercent?.multiply(BigDecimal(100))
            rowData[TargetValueAndCurrentValueStringIndex] = target.targetValueAndCurrentValueString
            // Every row gets the same colour int; Color.rgb packs the three components with full
            // opacity.
            rowData[ColorIndex] = Color.rgb(0x13, 0x4B, 0x89)
            dataTable.loadDataRow(rowData)
        }

        return Data(dataTable).apply { specification = dataSpecification }
    }

    /**
     * Returns one Target per row of the archived-target query; the list is empty when no target
     * has status 2.
     */
    fun getArchivedTargetList(): List<Target> {
        val query = DbExecuteSingleQuery().apply {
            queryTemplate = SelectQueryArchivedTargetList
        }
        val dataReader = _connector!!.executeReader(query)
        val targets = mutableListOf<Target>()
        try {
            // Each true return from nextResult leads to one createEntity call on the reader's
            // current row. The loop ends at the first false.
            while (dataReader.nextResult()) {
                targets.add(createEntity(dataReader))
            }
        } finally {
            // The reader is closed after the rows have been read, or when reading one fails,
            // because createEntity reads from the current row.
            dataReader.close()
        }
        return targets
    }

    /**
     * Column ordinals are looked up by name on every call, so the names here must match the SELECT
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
        // A database NULL in DateFrom or DateTo becomes a null date; otherwise getDateTime reads
        // the value.
        val valueDateFrom = if (dataReader.isDBNull(clmnIndexDateFrom)) null else dataReader.getDateTime(clmnIndexDateFrom)
        val valueDateTo = if (dataReader.isDBNull(clmnIndexDateTo)) null else dataReader.getDateTime(clmnIndexDateTo)
        val valueTargetValue = dataReader.getReal(clmnIndexTargetValue)
        val valueCurrentValue = dataReader.getReal(clmnIndexCurrentValue)
        // These three values arrive already scaled down by 100 in the query, for example 0.5 for a
        // stored 50.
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
            // Marks the entity as just loaded, with no pending change.
            state = EntityState.Unchanged
        }
    }
}
