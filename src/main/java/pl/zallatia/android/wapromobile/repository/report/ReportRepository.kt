/*
 * Loads one report by identity together with its value rows. The constructor gets the database
 * connector and resets the shared SelectQuery to the base text, adding a filter that excludes
 * ReportId 6 when read access to KRozrachunki is missing. find binds the identity into that text
 * and reads at most the first row into a Report through createEntity. It closes the reader and
 * then attaches the report's values from ReportValuesRepository; modify returns null for any item.
 */
package pl.zallatia.android.wapromobile.repository.report

import ZallaTia.Common.Entity.EntityElement
import ZallaTia.Common.Entity.EntityIdentity
import ZallaTia.Common.Entity.EntityState
import ZallaTia.Common.Repository.RepositoryIdentity
import ZallaTia.Data.IDataReader
import ZallaTia.Data.SqlClient.DataBaseManager
import ZallaTia.Data.SqlClient.DbExecuteSingleQuery
import ZallaTia.Data.SqlClient.DbParameter
import ZallaTia.Data.SqlClient.IDbConnector
import java.util.ArrayList
import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.Configuration
import pl.zallatia.android.wapromobile.entity.report.Report
import pl.zallatia.android.wapromobile.repository.accessDefinition.AccessCode
import pl.zallatia.android.wapromobile.repository.accessDefinition.AccessDefinitionRepository
import pl.zallatia.android.wapromobile.repository.accessDefinition.AccessRange
import pl.zallatia.android.wapromobile.repository.datarepository.BaseDbEntityRepository

class ReportRepository constructor(identity: RepositoryIdentity?) : BaseDbEntityRepository<EntityElement>(identity) {
    private lateinit var _connector: IDbConnector

    init {
        _connector = DataBaseManager.getInstance(Application.instance.application!!.applicationContext)
                .getDbManager(Configuration.getDatabaseName()).dbConnector

        var cc = AccessDefinitionRepository(null)
        var al : StringBuffer = StringBuffer()
        // start from the base query so the filter is not appended again for every new instance
        SelectQuery = SelectQueryBase
        if(!cc.CheckAccessDefinition(AccessCode.KRozrachunki, AccessRange.KOdczyt, null, al)){
            // SelectQuery is a companion field, so the most recently constructed instance sets the
            // filter for every instance.
            SelectQuery = SelectQuery + " where ReportId != 6"
        }

    }

    override fun find(entityIdentity: EntityIdentity): EntityElement? {
        val dbQuery = DbExecuteSingleQuery()

        val parameters = ArrayList<DbParameter>()
        // The text returned by bindParameters for SelectQuery and the identity becomes the
        // template, and the list passed to it is attached as the query's parameters.
        dbQuery.setQueryTemplate(bindParameters(SelectQuery, entityIdentity, parameters))
        dbQuery.setParameterList(parameters)

        val dataReader = _connector.executeReader(dbQuery)
        var result: Report? = null
        // Only the first row is used; with no row, find returns null and no values are loaded.
        if (dataReader.nextResult())
            result = createEntity(dataReader)

        dataReader.close()
        // Values are loaded only after the reader is closed, through a separate repository.
        if (result != null) {
            loadReportValues(result)
        }
        return result
    }

    /**
     * Fetches the value rows for the report's id and adds them all to the report as details.
     */
    private fun loadReportValues(report: Report) {
        val repository = ReportValuesRepository(null)
        val values = repository.getReportValues(report.reportId)
        report.addAllDetails(values)
    }

    private fun createEntity(dataReader: IDataReader): Report {
        val reportIdOrdinal = dataReader.getOrdinal(ReportIdDbColumnName)
        // WarehouseTypeDbColumnName holds "Name", so this reads the report name.
        val nameOrdinal = dataReader.getOrdinal(WarehouseTypeDbColumnName)
        val valueName1Ordinal = dataReader.getOrdinal(ValueName1Name)
        val valueName2Ordinal = dataReader.getOrdinal(ValueName2Name)
        val valueType1Ordinal = dataReader.getOrdinal(ValueType1Name)
        val valueType2Ordinal = dataReader.getOrdinal(ValueType2Name)

        val reportId = dataReader.getInt32(reportIdOrdinal)
        val name = dataReader.getString(nameOrdinal)
        val valueName1 = if (dataReader.isDBNull(valueName1Ordinal)) null else dataReader.getString(valueName1Ordinal)
        val valueName2 = if (dataReader.isDBNull(valueName2Ordinal)) null else dataReader.getString(valueName2Ordinal)
        val valueType1 = if (dataReader.isDBNull(valueType1Ordinal)) null else dataReader.getInt32(valueType1Ordinal)
        val valueType2 = if (dataReader.isDBNull(valueType2Ordinal)) null else dataReader.getInt32(valueType2Ordinal)

        // Uses the six-argument Report constructor; dates and status are not part of this query.
        val result = Report(reportId, name, valueName1, valueName2, valueType1, valueType2)
        result.setState(EntityState.Unchanged)

        return result
    }

    override fun modify(item: EntityElement): EntityElement? {
        return null
    }

    companion object {
        //todo zmienic delakracyjni!!!!!!
        private const val SelectQueryBase = "SELECT ReportId, Name, NameValue1, NameValue2, TypeValue1, TypeValue2 FROM dbo_Report"
        /**
         * Shared across instances and reassigned in every constructor, starting from
         * SelectQueryBase.
         */
        private var SelectQuery = SelectQueryBase
        private const val ReportIdDbColumnName = "ReportId"
        private const val WarehouseTypeDbColumnName = "Name"
        private const val ValueName1Name = "NameValue1"
        private const val ValueName2Name = "NameValue2"
        private const val ValueType1Name = "TypeValue1"
        private const val ValueType2Name = "TypeValue2"
    }
}
