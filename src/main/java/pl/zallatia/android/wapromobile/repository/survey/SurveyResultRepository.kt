/*
 * Stores survey results in the dbo_SurveyResult table through a database connector obtained at
 * construction. Reads go through find, which binds an entity identity onto SelectResultQuery, or
 * through getSurveyResult, which filters by survey id. Both map the first returned row with
 * createEntity. Writes go through modify, which opens a transaction, gives a result without an id
 * one from the user pool, and then dispatches on the entity state to insert, update or delete.
 * Each of those three writes also calls persist on every attached detail.
 */
package pl.zallatia.android.wapromobile.repository.survey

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
import pl.zallatia.android.wapromobile.entity.survey.SurveyResult
import pl.zallatia.android.wapromobile.repository.datarepository.BaseDbEntityRepository
import pl.zallatia.android.wapromobile.repository.userpool.UserPoolRepository
import pl.zallatia.android.wapromobile.repository.userpool.UserPoolType

class SurveyResultRepository(identity: RepositoryIdentity?) : BaseDbEntityRepository<EntityElement>(identity) {
    /**
     * Connector for the configured database, fetched once per repository instance; the !! throws
     * during construction if no manager is registered under that database name.
     */
    private var _connector: IDbConnector
    private val _surveyResultDetailRepository: SurveyResultDetailRepository

    init {
        _connector = DataBaseManager.getInstance(Application.instance.application.applicationContext).getDbManager(Configuration.getDatabaseName())!!.dbConnector
        _surveyResultDetailRepository = SurveyResultDetailRepository(null)
    }

    /**
     * Repository-contract lookup; it never loads the detail rows.
     */
    override fun find(entityIdentity: EntityIdentity): EntityElement? {
        return find(entityIdentity, false)
    }

    /**
     * Uses only the first row the reader returns. Details are fetched by surveyResultId only when
     * a row was found and loadDetails is true.
     */
    fun find(entityIdentity: EntityIdentity, loadDetails: Boolean): EntityElement? {
        var item: SurveyResult? = null
        val query = DbExecuteSingleQuery()
        val parameters = ArrayList<DbParameter>()
        // bindParameters receives the unfiltered select and an empty list; the template it returns
        // and the list it fills are both handed to the query.
        query.setQueryTemplate(bindParameters(SelectResultQuery, entityIdentity, parameters))
        query.parameterList = parameters
        val reader = _connector.executeReader(query)

        if (reader.nextResult()) {
            item = createEntity(reader)
        }

        if (item != null && loadDetails) {
            item.addAllDetails(_surveyResultDetailRepository.getSurveyResultDetailList(item.surveyResultId))
        }

        reader.close()
        return item
    }

    @Throws(Exception::class)
    override fun modify(item: EntityElement): EntityElement? {
        var result: EntityElement?
        try {
            _connector.beginTransaction("SurveyResultRepository/modify")
            val entity = item as SurveyResult

            // A new result gets its id from the user pool
            if (entity.surveyResultId == null) {
                val userPoolRepository = UserPoolRepository(null)
                val id = userPoolRepository.getNextId(UserPoolType.SurveyResult)
                // Reserves the id by storing the successor back in the pool, so with a pool value
                // of 40 this entity gets 40 and the pool becomes 41. A null pool value makes the
                // !! throw, which the catch below turns into a rollback.
                val nextId = id!! + 1
                userPoolRepository.setNextId(UserPoolType.SurveyResult, nextId)
                entity.surveyResultId = id
            }

            // Unchanged returns the item without touching the database; any other unlisted state
            // throws a translated LibraryException, which is rolled back below like any other
            // failure.
            when (item.state) {
                EntityState.New -> result = insertEntity(item)
                EntityState.Changed -> result = updateEntity(item)
                EntityState.Deleted -> result = deleteEntity(item)
                EntityState.Unchanged -> result = item
                else -> {
                    throw LibraryException(Dictionary.getInstance().translate("dc955ec5-c701-496c-83c2-6c669dd84658", "Nieobsługiwany stan encji.", ContextType.Error))
                }
            }
            _connector.commitTransaction()
        } catch (e: Exception) {
            _connector.rollbackTransaction()
            throw e
        }

        return result
    }

    @Throws(Exception::class)
    private fun insertEntity(item: SurveyResult): EntityElement? {
        val query = DbExecuteSingleQuery()
        query.setQueryTemplate(InsertQuery)
        query.parameterList = createParams(item)
        _connector.executeNonQuery(query)
        modifySurveyResultDetail(item)
        item.state = EntityState.Unchanged
        return item
    }

    @Throws(Exception::class)
    private fun updateEntity(item: SurveyResult): EntityElement? {
        val query = DbExecuteSingleQuery()
        query.setQueryTemplate(UpdateQuery)
        query.parameterList = createParams(item)
        _connector.executeNonQuery(query)
        modifySurveyResultDetail(item)
        item.state = EntityState.Unchanged
        return item
    }

    @Throws(Exception::class)
    private fun deleteEntity(item: SurveyResult): EntityElement? {
        modifySurveyResultDetail(item)
        val query = DbExecuteSingleQuery()
        val parameters = ArrayList<DbParameter>()

        val idParameter = createParameter("@SurveyResultId", DbType.Integer, item.surveyResultId)
        parameters.add(idParameter)

        query.parameterList = parameters
        query.setQueryTemplate(DeleteQuery)
        _connector.executeNonQuery(query)
        return null
    }

    @Throws(Exception::class)
    private fun modifySurveyResultDetail(item: SurveyResult) {
        for (detail in item.details) {
            if (item.state == EntityState.New) {
                detail.surveyResultId = item.surveyResultId
            } else if (item.state == EntityState.Deleted) {
                detail.state = EntityState.Deleted
            }

            detail.persist()
        }
    }

    /**
     * The parameter names must match the placeholders in InsertQuery and UpdateQuery, since one
     * list serves both statements.
     */
    private fun createParams(item: SurveyResult): ArrayList<DbParameter> {
        val parameters = ArrayList<DbParameter>()
        val surveyResultIdParam = createParameter("@SurveyResultId", DbType.Integer, item.surveyResultId)
        parameters.add(surveyResultIdParam)

        val surveyIdParam = createParameter("@SurveyId", DbType.Integer, item.surveyId)
        parameters.add(surveyIdParam)

        val routeIdParam = createParameter("@RouteId", DbType.Integer, item.routeId)
        parameters.add(routeIdParam)

        val appCardIdParam = createParameter("@AppCardId", DbType.Integer, item.appCardId)
        parameters.add(appCardIdParam)

        val sourceIdParam = createParameter("@SourceId", DbType.Integer, item.sourceId)
        parameters.add(sourceIdParam)

        val dateParam = createParameter("@SurveyDate", DbType.DateTime, item.surveyDate)
        parameters.add(dateParam)

        val userIdParam = createParameter("@UserId", DbType.Integer, item.userId)
        parameters.add(userIdParam)

        val readyToSendStatusParam = createParameter("@ReadyToSendStatus", DbType.Integer, item.readyToSendStatus)
        parameters.add(readyToSendStatusParam)

        return parameters
    }

    /**
     * Returns at most one result for the survey even if several rows match, and it loads no
     * details; a null surveyId is bound as given.
     */
    fun getSurveyResult(surveyId: Int?): SurveyResult? {
        val query = DbExecuteSingleQuery()
        val parameters = ArrayList<DbParameter>()

        val idParam = createParameter("@SurveyId", DbType.Integer, surveyId)
        parameters.add(idParam)

        query.setQueryTemplate(SelectQuery)
        query.parameterList = parameters
        val reader = _connector.executeReader(query)
        val item = if (reader.nextResult()) createEntity(reader) else null
        reader.close()
        return item
    }

    /**
     * Columns are located by name, so their order in the select does not matter. Every column
     * except ReadyToSendStatus is read as non-null, and a database null there becomes null. The
     * Unchanged state makes a later modify a no-op until the entity is edited.
     */
    private fun createEntity(reader: IDataReader): SurveyResult {
        val surveyResultIdOrdinal = reader.getOrdinal("SurveyResultId")
        val surveyIdOrdinal = reader.getOrdinal("SurveyId")
        val routeIdOrdinal = reader.getOrdinal("RouteId")
        val appCardIdOrdinal = reader.getOrdinal("AppCardId")
        val sourceIdOrdinal = reader.getOrdinal("SourceId")
        val surveyDateOrdinal = reader.getOrdinal("SurveyDate")
        val userIdOrdinal = reader.getOrdinal("UserId")
        val readyToSendStatusOrdinal = reader.getOrdinal("ReadyToSendStatus")
        val surveyResultId = reader.getInt32(surveyResultIdOrdinal)
        val surveyId = reader.getInt32(surveyIdOrdinal)
        val routeId = reader.getInt32(routeIdOrdinal)
        val appCardId = reader.getInt32(appCardIdOrdinal)
        val sourceId = reader.getInt32(sourceIdOrdinal)
        val surveyDate = reader.getDateTime(surveyDateOrdinal)
        val userId = reader.getInt32(userIdOrdinal)
        val readyToSendStatus = if (reader.isDBNull(readyToSendStatusOrdinal)) null else reader.getInt32(readyToSendStatusOrdinal)
        val item = SurveyResult(surveyResultId, surveyId, routeId, appCardId, sourceId, surveyDate, userId, readyToSendStatus)
        item.state = EntityState.Unchanged
        return item
    }

    /**
     * Both select statements list exactly the columns that createEntity reads; SelectResultQuery
     * has no WHERE clause of its own and depends on bindParameters for its filtering.
     */
    companion object {
        private const val DeleteQuery = "DELETE FROM dbo_SurveyResult WHERE SurveyResultId=@SurveyResultId"
        private const val InsertQuery = "INSERT INTO dbo_SurveyResult( SurveyResultId, SurveyId, RouteId, AppCardId, SourceId, SurveyDate, UserId, ReadyToSendStatus) VALUES(@SurveyResultId, @SurveyId, @RouteId, @AppCardId, @SourceId, @SurveyDate, @UserId, @ReadyToSendStatus)"
        private const val SelectQuery = "SELECT SurveyResultId, SurveyId, RouteId, AppCardId, SourceId, SurveyDate, UserId, ReadyToSendStatus FROM dbo_SurveyResult WHERE SurveyId = @SurveyId"
        private const val SelectResultQuery = "SELECT SurveyResultId, SurveyId, RouteId, AppCardId, SourceId, SurveyDate, UserId, ReadyToSendStatus FROM dbo_SurveyResult"
        private const val UpdateQuery = "UPDATE dbo_SurveyResult SET SurveyId=@SurveyId, RouteId=@RouteId, AppCardId=@AppCardId, SourceId=@SourceId, SurveyDate=@SurveyDate, UserId=@UserId, ReadyToSendStatus=@ReadyToSendStatus WHERE SurveyResultId=@SurveyResultId"
    }
}
