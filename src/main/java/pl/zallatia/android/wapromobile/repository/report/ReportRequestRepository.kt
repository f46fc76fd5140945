/*
 * Reads and writes rows of the dbo_ReportRequest table, where each row is addressed by a UserId
 * and ReportId pair. All work goes through one database connector taken from DataBaseManager for
 * the configured database. find(reportId) loads a single row for the current application user and
 * maps it with createEntity. modify dispatches on the entity state to an insert, update or delete
 * helper. Each helper binds named parameters and opens, commits or rolls back its own transaction
 * inside the one modify has already opened.
 */
package pl.zallatia.android.wapromobile.repository.report

import ZallaTia.Common.ApplicationContext
import ZallaTia.Common.Dictionary.ContextType
import ZallaTia.Common.Dictionary.Dictionary
import ZallaTia.Common.Entity.EntityElement
import ZallaTia.Common.Entity.EntityIdentity
import ZallaTia.Common.Entity.EntityState
import ZallaTia.Common.Exception.LibraryException
import ZallaTia.Common.Repository.RepositoryIdentity
import ZallaTia.Data.DbType
import ZallaTia.Data.IDataReader
import ZallaTia.Data.SqlClient.DataBaseManager
import ZallaTia.Data.SqlClient.DbExecuteSingleQuery
import ZallaTia.Data.SqlClient.DbParameter
import ZallaTia.Data.SqlClient.IDbConnector
import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.Configuration
import pl.zallatia.android.wapromobile.SysUtils
import pl.zallatia.android.wapromobile.entity.report.ReportRequest
import pl.zallatia.android.wapromobile.repository.datarepository.BaseDbEntityRepository

@Suppress("PropertyName")
class ReportRequestRepository(identity: RepositoryIdentity?) :
    BaseDbEntityRepository<EntityElement>(identity) {

    /**
     * Resolved once, when the repository is constructed. Every query and every transaction call of
     * this instance goes through this same connector, so begin, commit and rollback in the methods
     * below all act on it.
     */
    private val _connector: IDbConnector = DataBaseManager
        .getInstance(Application.getInstance().application.applicationContext)
        .getDbManager(Configuration.getDatabaseName()).dbConnector

    /**
     * Returns the request for reportId that belongs to the user in ApplicationContext, or null
     * when no row matches. A null reportId is passed on as the parameter value.
     */
    fun find(reportId: Int?): ReportRequest? {
        var resultObj: ReportRequest? = null
        val query = DbExecuteSingleQuery()
        val paramsList = arrayListOf<DbParameter>(
            createParameter("@ReportId", DbType.Integer, reportId)
        )
        paramsList.add(
            createParameter(
                "@UserId",
                DbType.Integer,
                ApplicationContext.getInstance().applicationInfo.userId
            )
        )
        query.setQueryTemplate(SelectQuery)
        query.setParameterList(paramsList)
        val reader = _connector.executeReader(query)
        // Only the first row is used, since the WHERE clause filters on both UserId and ReportId.
        if (reader.nextResult()) {
            resultObj = createEntity(reader)
        }
        reader.close()
        return resultObj
    }

    /**
     * Persists item according to its state and returns the saved entity. Unchanged items come back
     * as they are, and a delete yields null. An item that is not a ReportRequest fails the cast,
     * and an unsupported state throws a translated LibraryException. Either exception, like any
     * exception from a helper, rolls back the transaction opened here and is rethrown.
     */
    override fun modify(item: EntityElement): EntityElement? {
        var resultObject: EntityElement? = null
        try {
            _connector.beginTransaction("ReportRequestRepository/modify")
            val state = item.state
            resultObject = when (state) {
                EntityState.New -> insertEntity(item as ReportRequest)
                EntityState.Changed -> updateEntity(item as ReportRequest)
                EntityState.Deleted -> deleteEntity(item as ReportRequest)
                // No statement runs for Unchanged items, but the transaction is still opened and
                // committed.
                EntityState.Unchanged -> item
                else -> throw LibraryException(
                    Dictionary.getInstance().translate(
                        "dc955ec5-c701-496c-83c2-6c669dd84658",
                        "Nieobsługiwany stan encji.",
                        ContextType.Error
                    )
                )
            }
            _connector.commitTransaction()
        } catch (e: Exception) {
            _connector.rollbackTransaction()
            throw e
        }
        return resultObject
    }


    /**
     * Removes the row matching the item's ReportId and UserId; returning null makes modify report
     * the deleted entity as null. The affected-row result is ignored, so a missing row does not
     * raise an error.
     */
    private fun deleteEntity(item: ReportRequest): EntityElement? {
        try {
            _connector.beginTransaction("ReportRequestRepository/deleteEntity")
            val query = DbExecuteSingleQuery()
            query.setQueryTemplate(DeleteQuery)
            val parameterList = arrayListOf<DbParameter>(
                createParameter(
                    "@ReportId",
                    DbType.Integer,
                    item.reportId
                )
            )
            parameterList.add(
                createParameter(
                    "@UserId",
                    DbType.Integer,
                    item.userId
                )
            )
            query.setParameterList(parameterList)
            _connector.executeNonQuery(query)
            _connector.commitTransaction()
        } catch (e: Exception) {
            _connector.rollbackTransaction()
            throw e
        }
        return null
    }

    /**
     * Rewrites DateFrom, DateTo and Status of the row keyed by the item's UserId and ReportId; the
     * key columns are never changed. Afterwards the item is marked Unchanged, so a repeated modify
     * call runs no statement.
     */
    private fun updateEntity(item: ReportRequest): EntityElement {
        try {
            _connector.beginTransaction("ReportRequestRepository/updateEntity")
            val query = DbExecuteSingleQuery()
            query.setQueryTemplate(UpdateQuery)
            val paramsList = arrayListOf<DbParameter?>()
            paramsList.addAll(createParams(item))
            query.setParameterList(paramsList)
            _connector.executeNonQuery(query)
            item.state = EntityState.Unchanged
            _connector.commitTransaction()
        } catch (e: Exception) {
            _connector.rollbackTransaction()
            throw e
        }
        return item
    }

    /**
     * Adds a row from all five fields, then marks the item Unchanged so a second modify call does
     * not insert it again.
     */
    private fun insertEntity(item: ReportRequest): EntityElement {
        try {
            _connector.beginTransaction("ReportRequestRepository/inserEntity")
            val query = DbExecuteSingleQuery()
            query.setQueryTemplate(InsertQuery)
            val paramsList = arrayListOf<DbParameter?>()
            paramsList.addAll(createParams(item))
            query.setParameterList(paramsList)
            _connector.executeNonQuery(query)
            item.state = EntityState.Unchanged
            _connector.commitTransaction()
        }catch (e: Exception) {
            _connector.rollbackTransaction()
            throw e
        }
        return item
    }

    /**
     * Maps the reader's current row to a ReportRequest. Columns are looked up by name, so their
     * order in SelectQuery does not matter, but each name must be selected there. The entity
     * starts as Unchanged because it mirrors what is stored.
     */
    private fun createEntity(reader: IDataReader): ReportRequest {
        val userIdOrdinal = reader.getOrdinal("UserId")
        val reportIdOrdinal = reader.getOrdinal("ReportId")
        val dateFromOrdinal = reader.getOrdinal("DateFrom")
        val dateToOrdinal = reader.getOrdinal("DateTo")
        val statusOrdinal = reader.getOrdinal("Status")

        val userId = reader.getInt32(userIdOrdinal)
        val reportId = reader.getInt32(reportIdOrdinal)
        val dateFrom = reader.getDateTime(dateFromOrdinal)
        val dateTo = reader.getDateTime(dateToOrdinal)
        val status = reader.getInt32(statusOrdinal)

        val resultObj = ReportRequest(userId,reportId,dateFrom,dateTo,status)
        resultObj.state = EntityState.Unchanged
        return resultObj
    }

    /**
     * Builds the five named parameters used by both InsertQuery and UpdateQuery. Both dates pass
     * through SysUtils.getDateWithoutTime before binding.
     */
    private fun createParams(item: ReportRequest): List<DbParameter?> {
        val paramsList = arrayListOf(
            createParameter(
                "@UserId",
                DbType.Integer,
                item.userId
            )
        )
        paramsList.add(
            createParameter(
                "@ReportId",
                DbType.Integer,
                item.reportId
            )
        )
        paramsList.add(
            createParameter("@DateFrom", DbType.DateTime, SysUtils.getDateWithoutTime(item.dateFrom))
        )
        paramsList.add(
            createParameter("@DateTo", DbType.DateTime, SysUtils.getDateWithoutTime(item.dateTo))
        )
        paramsList.add(
            createParameter("@Status", DbType.Integer, item.status)
        )
        return paramsList
    }

    /**
     * Returns null for every identity; lookups in this class go through find(reportId).
     */
    override fun find(entityIdentity: EntityIdentity): EntityElement? {
        return null
    }

    /**
     * The parameter names in these statements must match the names passed to createParameter
     * above.
     */
    companion object {
        private const val SelectQuery =
            "SELECT UserId, ReportId, DateFrom ,DateTo, Status FROM dbo_ReportRequest WHERE UserId=@UserId AND ReportId=@ReportId"
        private const val InsertQuery ="INSERT INTO dbo_ReportRequest(UserId,ReportId,DateFrom,DateTo,Status) VALUES(@UserId,@ReportId,@DateFrom,@DateTo,@Status)"
        private const val UpdateQuery =
            "UPDATE dbo_ReportRequest SET DateFrom=@DateFrom,DateTo=@DateTo,Status=@Status WHERE UserId=@UserId AND ReportId=@ReportId"
        private const val DeleteQuery =
            "DELETE FROM dbo_ReportRequest WHERE UserId=@UserId AND ReportId=@ReportId"
    }
}
