/*
 * Reads the rows of dbo_ReportValues for one report and maps each one to a ReportValues entity.
 * getReportValues runs the query and hands each row to createEntity. Nothing is written: find and
 * modify return null without touching the database.
 */
package pl.zallatia.android.wapromobile.repository.report

import ZallaTia.Common.Entity.EntityElement
import ZallaTia.Common.Entity.EntityIdentity
import ZallaTia.Common.Entity.EntityState
import ZallaTia.Common.Repository.RepositoryIdentity
import ZallaTia.Data.DbType
import ZallaTia.Data.IDataReader
import ZallaTia.Data.SqlClient.DataBaseManager
import ZallaTia.Data.SqlClient.DbExecuteSingleQuery
import ZallaTia.Data.SqlClient.DbParameter
import ZallaTia.Data.SqlClient.IDbConnector
import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.Configuration
import pl.zallatia.android.wapromobile.entity.report.ReportValues
import pl.zallatia.android.wapromobile.repository.datarepository.BaseDbEntityRepository

@Suppress("PropertyName")
class ReportValuesRepository(identity: RepositoryIdentity?) :
    BaseDbEntityRepository<EntityElement>(identity) {

    private val _connector: IDbConnector = DataBaseManager
        .getInstance(Application.getInstance().application.applicationContext)
        .getDbManager(Configuration.getDatabaseName()).dbConnector

    /**
     * Returns every value row for reportId, not filtered by user, or an empty list when none
     * match. The reader is closed in finally, even when mapping a row throws.
     */
    fun getReportValues(reportId: Int?): MutableList<ReportValues> {
        val query = DbExecuteSingleQuery()
        val paramsList = arrayListOf<DbParameter>(
            createParameter("@ReportId", DbType.Integer, reportId)
        )
        query.setQueryTemplate(SelectQuery)
        query.setParameterList(paramsList)
        val reader = _connector.executeReader(query)
        val resultList = arrayListOf<ReportValues>()
        try {
            while (reader.nextResult()) {
                resultList.add(createEntity(reader))
            }
        } finally {
            reader.close()
        }
        return resultList
    }

    /**
     * Value1 and Value2 are checked for database NULL and become Kotlin null. ReportId, ResourceId
     * and Name are read with no such check. Each entity starts as Unchanged.
     */
    private fun createEntity(reader: IDataReader): ReportValues {
        val reportIdOrdinal = reader.getOrdinal("ReportId")
        val resourceIdOrdinal = reader.getOrdinal("ResourceId")
        val nameOrdinal = reader.getOrdinal("Name")
        val value1Ordinal = reader.getOrdinal("Value1")
        val value2Ordinal = reader.getOrdinal("Value2")

        val reportId = reader.getInt32(reportIdOrdinal)
        val resourceId = reader.getInt32(resourceIdOrdinal)
        val name = reader.getString(nameOrdinal)
        val value1 = if (reader.isDBNull(value1Ordinal)) null else reader.getReal(value1Ordinal)
        val value2 = if (reader.isDBNull(value2Ordinal)) null else reader.getReal(value2Ordinal)

        val resultObj = ReportValues(reportId, resourceId, name, value1, value2)
        resultObj.state = EntityState.Unchanged

        return resultObj
    }

    override fun find(entityIdentity: EntityIdentity): EntityElement? {
        return null
    }

    /**
     * Returns null for any item and runs no statement, so changes to ReportValues are not saved
     * through this class.
     */
    override fun modify(item: EntityElement): EntityElement? {
        return null
    }

    companion object {
        private const val SelectQuery =
            "SELECT ReportId, ResourceId, Name, Value1, Value2 FROM dbo_ReportValues WHERE ReportId=@ReportId"
    }
}
