/*
 * Lists the reports joined with their request rows, for display with a status text and a colour.
 * The constructor gets the database connector and picks one of two SQL texts, depending on read
 * access to KRozrachunki, storing it in a companion field shared by all instances. getData calls
 * getReportList, which runs that text and turns each row into a Report through createEntity.
 * getData then writes each Report into an eleven-column row, skipping reports 3 and 4 when the
 * ViewPurchasePrices parameter is off. Row positions come from companion constants that must
 * follow the order of createColumns.
 */
package pl.zallatia.android.wapromobile.repository.report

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
import java.util.ArrayList
import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.Configuration
import pl.zallatia.android.wapromobile.cacheddictionary.ParameterManager
import pl.zallatia.android.wapromobile.entity.parameter.ParameterType
import pl.zallatia.android.wapromobile.entity.report.Report
import pl.zallatia.android.wapromobile.entity.report.ReportRequest
import pl.zallatia.android.wapromobile.repository.accessDefinition.AccessCode
import pl.zallatia.android.wapromobile.repository.accessDefinition.AccessDefinitionRepository
import pl.zallatia.android.wapromobile.repository.accessDefinition.AccessRange
import pl.zallatia.android.wapromobile.repository.datarepository.BaseListDbDataRepository

class ReportListRepository constructor(repositoryIdentity: RepositoryIdentity) : BaseListDbDataRepository() {
    /**
     * Set once in init and used by every query of this instance.
     */
    private lateinit var _connector: IDbConnector

    init {
        setIdentity(repositoryIdentity)

        // The `!!` throws NullPointerException if the application object has not been set yet.
        _connector = DataBaseManager.getInstance(Application.instance.application!!.applicationContext)
                .getDbManager(Configuration.getDatabaseName()).dbConnector

        // The StringBuffer is passed to the access check, but its contents are not read here.
        var cc = AccessDefinitionRepository(null)
        var al : StringBuffer = StringBuffer()
        // Without read access, the query excluding ReportId 6 is used. Because
        // SelectQueryRaportList lives in the companion, the most recently constructed instance
        // decides the query for all instances.
        if(!cc.CheckAccessDefinition(AccessCode.KRozrachunki, AccessRange.KOdczyt, null, al)){
            SelectQueryRaportList = SelectQueryRaportListWithoutBills
        }else{
            SelectQueryRaportList = SelectQueryRaportListWithBills
        }
    }

    /**
     * Delegates to the full overload with no sorting or filtering.
     */
    override fun getData(clientInformation: ClientRequestInfo, entityData: EntityData?, dataSpecification: DataSpecification): IData {
        return getData(clientInformation, entityData, dataSpecification, null, null)
    }

    override fun createColumns(): DataColumnCollection {
        val dataColumnCollection = DataColumnCollection()
        dataColumnCollection.add(DataColumn("ReportId"))
        dataColumnCollection.add(DataColumn("Name"))
        dataColumnCollection.add(DataColumn("NameValue1"))
        dataColumnCollection.add(DataColumn("NameValue2"))
        dataColumnCollection.add(DataColumn("TypeValue1"))
        dataColumnCollection.add(DataColumn("TypeValue2"))
        dataColumnCollection.add(DataColumn("DateFrom"))
        dataColumnCollection.add(DataColumn("DateTo"))
        dataColumnCollection.add(DataColumn("Status"))
        dataColumnCollection.add(DataColumn("StatusType"))
        dataColumnCollection.add(DataColumn("Color"))
        return dataColumnCollection
    }

    override fun getData(clientInformation: ClientRequestInfo, entityData: EntityData?, dataSpecification: DataSpecification, orders: SortManager?, filterManager: FilterManager?): IData {
        val dataTable = DataTable()
        val dataColumns = createColumns()
        dataTable.loadColumns(dataColumns)
        // Read once per call, so a parameter change takes effect on the next getData.
        val viewPurchasePrices = ParameterManager.getBoolean(ParameterType.ViewPurchasePrices)
        val reportList = getReportList()
        for (i in reportList.indices) {
            val report: Report = reportList.elementAt(i)
            val reportId = report.reportId
            // Reports 3 and 4 are left out entirely when ViewPurchasePrices is false.
            if (!viewPurchasePrices && reportId in 3..4) {
                continue
            }
            val values: Array<Any?>?
            values = arrayOfNulls(dataColumns.size)
            values[ReportIdIndex] = report.reportId
            values[NameIndex] = report.name
            values[NameValue1Index] = report.nameValue1
            values[NameValue2Index] = report.nameValue2
            values[TypeValue1Index] = report.typeValue1
            values[TypeValue2Index] = report.typeValue2
            // Null dates stay null; others are formatted as text by SqlDateFormatter.
            values[DateFromIndex] = if (report.dateFrom == null) null else SqlDateFormatter.format(report.dateFrom)
            values[DateToIndex] = if (report.dateTo == null) null else SqlDateFormatter.format(report.dateTo)
            // A report with no request row has a null status, which is passed to StatusDescription
            // as 0 while StatusType keeps the null.
            values[StatusIndex] = ReportRequest.StatusDescription(report.status ?: 0)
            values[StatusTypeIndex] = report.status
            // Codes are compared with RepRequestStatus values 0 to 3; for example status 2 gets
            // MAGENTA. A null status or any other code matches no branch, leaving Color null.
            when (report.status) {
                RepRequestStatus.KNotRequested.value -> {
                    values[ColorIndex] = Color.GRAY
                }
                RepRequestStatus.KRequested.value -> {
                    values[ColorIndex] = Color.rgb(0, 128, 0)
                }
                RepRequestStatus.KWaiting.value -> {
                    values[ColorIndex] = Color.MAGENTA
                }
                RepRequestStatus.KReady.value -> {
                    values[ColorIndex] = Color.BLUE
                }
            }
            dataTable.loadDataRow(values)
        }
        val data = Data(dataTable)
        data.specification = dataSpecification
        return data
    }

    /**
     * Runs the query chosen at construction without parameters and reads every row in result
     * order; no rows give an empty list. The left join yields one row per request, so a report
     * with several requests appears several times.
     */
    fun getReportList(): List<Report> {
        val dbQuery = DbExecuteSingleQuery()
        dbQuery.setQueryTemplate(SelectQueryRaportList)

        val dataReader = _connector.executeReader(dbQuery)
        val resultList: MutableList<Report> = ArrayList()
        // nextResult is used here to advance row by row.
        while (dataReader.nextResult()) {
            val entity = createEntity(dataReader)
            resultList.add(entity)
        }
        dataReader.close()
        return resultList
    }

    /**
     * Ordinals are looked up by column name for every row. ReportId and Name are read without a
     * null check, and the other columns go through isDBNull because the left join leaves request
     * fields null when no request exists.
     */
    private fun createEntity(dataReader: IDataReader): Report {
        val reportIdOrdinal = dataReader.getOrdinal("ReportId")
        val nameOrdinal = dataReader.getOrdinal("Name")
        val nameValue1Ordinal = dataReader.getOrdinal("NameValue1")
        val nameValue2Ordinal = dataReader.getOrdinal("NameValue2")
        val typeValue1Ordinal = dataReader.getOrdinal("TypeValue1")
        val typeValue2Ordinal = dataReader.getOrdinal("TypeValue2")
        val dateFromOrdinal = dataReader.getOrdinal("DateFrom")
        val dateToOrdinal = dataReader.getOrdinal("DateTo")
        val statusOrdinal = dataReader.getOrdinal("Status")

        val reportId = dataReader.getInt32(reportIdOrdinal)
        val name = dataReader.getString(nameOrdinal)
        val nameValue1 = if (dataReader.isDBNull(nameValue1Ordinal)) null else dataReader.getString(nameValue1Ordinal)
        val nameValue2 = if (dataReader.isDBNull(nameValue2Ordinal)) null else dataReader.getString(nameValue2Ordinal)
        val typeValue1 = if (dataReader.isDBNull(typeValue1Ordinal)) null else dataReader.getInt32(typeValue1Ordinal)
        val typeValue2 = if (dataReader.isDBNull(typeValue2Ordinal)) null else dataReader.getInt32(typeValue2Ordinal)
        val dateFrom = if (dataReader.isDBNull(dateFromOrdinal)) null else dataReader.getDateTime(dateFromOrdinal)
        val dateTo = if (dataReader.isDBNull(dateToOrdinal)) null else dataReader.getDateTime(dateToOrdinal)
        val status = if (dataReader.isDBNull(statusOrdinal)) null else dataReader.getInt32(statusOrdinal)

        val result = Report(reportId, name, nameValue1, nameValue2, typeValue1, typeValue2, dateFrom, dateTo, status)
        result.setState(EntityState.Unchanged)

        return result
    }


    companion object {
        /**
         * Same as the query below but without report 6; it is used when the user lacks read access
         * to KRozrachunki.
         */
        private const val SelectQueryRaportListWithoutBills = "SELECT R.ReportId, R.Name, R.NameValue1, R.NameValue2, R.TypeValue1, R.TypeValue2, RR.DateFrom as DateFrom, RR.DateTo as DateTo, RR.Status FROM dbo_Report R LEFT OUTER JOIN dbo_ReportRequest RR ON RR.ReportId=R.ReportId where R.ReportId != 6"
        private const val SelectQueryRaportListWithBills = "SELECT R.ReportId, R.Name, R.NameValue1, R.NameValue2, R.TypeValue1, R.TypeValue2, RR.DateFrom as DateFrom, RR.DateTo as DateTo, RR.Status FROM dbo_Report R LEFT OUTER JOIN dbo_ReportRequest RR ON RR.ReportId=R.ReportId"
        /**
         * Shared by all instances; it holds the variant with bills until a constructor replaces
         * it.
         */
        private var SelectQueryRaportList = SelectQueryRaportListWithBills


        /**
         * Row positions matching the order of createColumns; getData writes each cell by these.
         */
        private const val ReportIdIndex: Int = 0
        private const val NameIndex: Int = 1
        private const val NameValue1Index: Int = 2
        private const val NameValue2Index: Int = 3
        private const val TypeValue1Index: Int = 4
        private const val TypeValue2Index: Int = 5
        private const val DateFromIndex: Int = 6
        private const val DateToIndex: Int = 7
        private const val StatusIndex: Int = 8
        private const val StatusTypeIndex: Int = 9
        private const val ColorIndex: Int = 10



    }
}
