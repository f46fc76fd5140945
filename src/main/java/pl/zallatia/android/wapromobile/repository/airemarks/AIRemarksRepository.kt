/*
 * Stores and reads AI-processed remark texts in dbo_AIRemarks. insertEntity saves a remark under
 * an id the caller supplies, such as one from newId. Rows whose SourceId is -1 are treated as
 * unattached by two statements: addSourceId stamps them with a real source id, while
 * deleteRubbishEntity drops any that are still -1 on the database write executor.
 * getAIRemarksBySourceId reads a remark back for a source through createEntity. All statements use
 * the connector resolved once at construction, and only insertEntity and deleteRubbishEntity wrap
 * their work in a transaction.
 */
package pl.zallatia.android.wapromobile.repository.airemarks

import ZallaTia.Common.Entity.EntityElement
import ZallaTia.Common.Entity.EntityIdentity
import ZallaTia.Common.Entity.EntityState
import ZallaTia.Common.Repository.RepositoryIdentity
import ZallaTia.Data.DbType
import ZallaTia.Data.IDataReader
import ZallaTia.Data.SqlClient.DataBaseManager
import ZallaTia.Data.SqlClient.DbExecuteSingleQuery
import ZallaTia.Data.SqlClient.DbParameter
import ZallaTia.Data.SqlClient.DbParameterSingleValue
import ZallaTia.Data.SqlClient.IDbConnector
import ZallaTia.Replication.DBExecutor
import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.Configuration
import pl.zallatia.android.wapromobile.entity.airemarks.AIRemarks
import pl.zallatia.android.wapromobile.repository.datarepository.BaseDbEntityRepository

class AIRemarksRepository(identity: RepositoryIdentity?) : BaseDbEntityRepository<EntityElement?>(identity) {

    private val _connector: IDbConnector = DataBaseManager.getInstance(Application.getInstance().application.applicationContext).getDbManager(Configuration.databaseName).dbConnector

    // Binds all remarks still marked with SourceId = -1 to the given source.
    fun addSourceId(id: Int) {
        val executeSingleQuery = DbExecuteSingleQuery()
        val parameterList: ArrayList<DbParameter?> = ArrayList<DbParameter?>()
        // Every row still at -1 is updated at once, so a second call with another id only affects
        // rows stored since the first call; with no pending rows the update changes nothing.
        parameterList.add(DbParameterSingleValue("@SourceId", DbType.Integer, id))
        executeSingleQuery.setQueryTemplate(addSourceIdQuery)
        executeSingleQuery.setParameterList(parameterList)
        _connector.executeNonQuery(executeSingleQuery)
    }

    /**
     * Parameter names must match the placeholders in InsertQuery, and the key comes from
     * aIRemarksId rather than from item, so the caller chooses it; the nullable return is never
     * null, since the list is created just below.
     */
    private fun createParams(item: AIRemarks, aIRemarksId: Int): MutableList<DbParameter?>? {
        val parametersList: MutableList<DbParameter?>? = ArrayList()

        parametersList!!.add(createParameter("@AIRemarksId", DbType.Integer, aIRemarksId))
        parametersList.add(createParameter("@RemarksOriginal", DbType.Text, item.remarksOriginal))
        parametersList.add(createParameter("@RemarksChanged", DbType.Text, item.remarksChanged))
        parametersList.add(createParameter("@SourceId", DbType.Integer, item.sourceId))
        parametersList.add(createParameter("@LangCode", DbType.Text, item.langCode))
        parametersList.add(createParameter("@IsTranslated", DbType.Integer, item.isTranslated))
        parametersList.add(createParameter("@AIEntityTypeId", DbType.Integer, item.aIEntityTypeId))
        parametersList.add(createParameter("@TokenUsed", DbType.Integer, item.tokenUsed))

        return parametersList
    }

    fun getAIRemarksBySourceId(sourceId: Int?): AIRemarks? {
        val executeSingleQuery = DbExecuteSingleQuery()
        val paramList: ArrayList<DbParameter?> = ArrayList<DbParameter?>()
        paramList.add(DbParameterSingleValue("@SourceId", DbType.Integer, sourceId))
        executeSingleQuery.setQueryTemplate(Select)
        executeSingleQuery.setParameterList(paramList)
        val reader = _connector.executeReader(executeSingleQuery)
        var entity: AIRemarks? = null
        // All matching rows are read and each replaces entity, so with several remarks for one
        // source the last row read is returned, and with none the result is null.
        while (reader.nextResult()) {
            entity = createEntity(reader)
        }
        reader.close()
        return entity
    }

    /**
     * Columns are found by name, so the SELECT order does not matter; each column is read with the
     * same type that createParams binds it with, IsTranslated included as an integer.
     */
    private fun createEntity(reader: IDataReader): AIRemarks {
        val indexAIRemarksId = reader.getOrdinal("AIRemarksId")
        val indexRemarksOriginal = reader.getOrdinal("RemarksOriginal")
        val indexRemarksChanged = reader.getOrdinal("RemarksChanged")
        val indexSourceId = reader.getOrdinal("SourceId")
        val indexLangCode = reader.getOrdinal("LangCode")
        val indexIsTranslated = reader.getOrdinal("IsTranslated")
        val indexAIEntityTypeId = reader.getOrdinal("AIEntityTypeId")
        val indexTokenUsed = reader.getOrdinal("TokenUsed")

        val aIRemarksId = reader.getInt32(indexAIRemarksId)
        val remarksOriginal = reader.getString(indexRemarksOriginal)
        val remarksChanged = reader.getString(indexRemarksChanged)
        val sourceId = reader.getInt32(indexSourceId)
        val langCode = reader.getString(indexLangCode)
        val isTranslated = reader.getInt32(indexIsTranslated)
        val aIEntityTypeId = reader.getInt32(indexAIEntityTypeId)
        val tokenUsed = reader.getInt32(indexTokenUsed)
        return AIRemarks(
                aIRemarksId,
                remarksOriginal,
                remarksChanged,
                sourceId,
                langCode,
                isTranslated,
                aIEntityTypeId,
                tokenUsed)
    }

    fun insertEntity(item: AIRemarks, aIRemarksId: Int): AIRemarks {
        try {
            _connector.beginTransaction("AIREMARKSRepository/insertEntity")
            val insertObj = DbExecuteSingleQuery()
            insertObj.setQueryTemplate(InsertQuery)
            insertObj.setParameterList(createParams(item, aIRemarksId))

            _connector.executeNonQuery(insertObj);
            // The id is written onto item before the commit, so if the commit throws the caller
            // still holds item with the new id even though the row was rolled back; the state only
            // becomes Unchanged after a successful commit.
            item.aIRemarksId = aIRemarksId
            _connector.commitTransaction()
            item.state = EntityState.Unchanged
            return item
        } catch (e: Exception) {
            e.printStackTrace()
            // Failures are printed, rolled back and rethrown, so the caller must handle the
            // exception, and item keeps its earlier state.
            _connector.rollbackTransaction()
            throw e
        }
    }

    // Next id is the current maximum plus one; falls back to 1 + 1 when no row is returned.
    val newId: Int get() {
        val executeSingleQuery = DbExecuteSingleQuery()
        executeSingleQuery.setQueryTemplate(SelectMaxId)
        // Nothing reserves the returned value, so the id must be used by insertEntity before newId
        // is read again, or two inserts get the same id.
        val reader = _connector.executeReader(executeSingleQuery)
        var maxId = 1;
        if (reader.nextResult()) {
            // MAX is the only column and is read by position; for example, a largest id of 41
            // yields 42.
            maxId = reader.getInt32(0)
        }
        reader.close()
        return maxId + 1
    }

    // Removes remarks that were never bound to a source (SourceId = -1) on the database write executor.
    fun deleteRubbishEntity() {
        // The work is queued and this method returns at once; failures are rolled back and printed
        // on the executor thread and are never reported to the caller.
        DBExecutor.getDatabaseWriteExecutor().execute(Runnable {
            try {
                _connector.beginTransaction("DocumentRepository/deleteEntity")
                val deleteObj = DbExecuteSingleQuery()
                deleteObj.setQueryTemplate(DeleteRubbishQuery)
                _connector.executeNonQuery(deleteObj)
                _connector.commitTransaction()

            } catch (e: Exception) {
                _connector.rollbackTransaction()
                e.printStackTrace()
            }
        })
    }

    companion object {
        private val Select = ("select AIRemarksId, RemarksOriginal, RemarksChanged, SourceId, LangCode, IsTranslated, AIEntityTypeId, TokenUsed" +
                " from dbo_AIRemarks where SourceId = @SourceId ")

        /**
         * Placeholders are filled by name from createParams, one per column.
         */
        private val InsertQuery = ("insert into dbo_AIRemarks( AIRemarksId, RemarksOriginal, RemarksChanged, SourceId, LangCode, IsTranslated, AIEntityTypeId, TokenUsed)" +
                " values( @AIRemarksId, @RemarksOriginal, @RemarksChanged, @SourceId, @LangCode, @IsTranslated, @AIEntityTypeId, @TokenUsed)")

        private val SelectMaxId = "SELECT Max(AIRemarksId) FROM dbo_AIRemarks"

        /**
         * The -1 here is the same marker as in addSourceIdQuery, so a row leaves the unattached
         * state either through that update or through this delete.
         */
        private val DeleteRubbishQuery = "DELETE from dbo_AIRemarks where SourceId = -1"

        private val addSourceIdQuery = ("update dbo_AIRemarks set SourceId = @SourceId" +
                " where SourceId = -1")

    }

    override fun find(entityIdentity: EntityIdentity?): EntityElement? {
        return null
    }

    override fun modify(item: EntityElement?): EntityElement? {
        return null
    }

}
