/*
 * Stores the answers of a survey result in dbo_SurveyResultDetail, one row per pair of result and
 * answer. modify runs inside a single connector transaction. It first persists any binary
 * attachments, then dispatches on the entity state to insert, update or delete, and commits; on
 * any exception it rolls back and rethrows. getSurveyResultDetailList reads all rows of one
 * result, and createEntity marks each as Unchanged, so a later modify with no edits writes
 * nothing.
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
import ZallaTia.Data.SqlClient.DbParameterSingleValue
import ZallaTia.Data.SqlClient.IDbConnector
import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.Configuration
import pl.zallatia.android.wapromobile.entity.survey.SurveyResultDetail
import pl.zallatia.android.wapromobile.repository.datarepository.BaseDbEntityRepository

class SurveyResultDetailRepository(repositoryIdentity: RepositoryIdentity?) : BaseDbEntityRepository<EntityElement>(repositoryIdentity) {

    /**
     * The connector is resolved once per instance and is used both for the queries and for the
     * transaction in modify.
     */
    private val _connector: IDbConnector

    companion object {
        private val InsertQuery = "INSERT INTO dbo_SurveyResultDetail( SurveyResultId, SurveyAnswerId, Value) VALUES(@SurveyResultId, @SurveyAnswerId, @Value)"
        private val SelectListQuery = "SELECT SurveyResultId, SurveyAnswerId, Value FROM dbo_SurveyResultDetail WHERE SurveyResultId = @SurveyResultId"
        /**
         * Update and delete are keyed on the pair of SurveyResultId and SurveyAnswerId, so only
         * Value can change. Moving a detail to another answer takes a delete and an insert.
         */
        private val UpdateQuery = "UPDATE dbo_SurveyResultDetail SET Value=@Value WHERE SurveyResultId=@SurveyResultId AND SurveyAnswerId=@SurveyAnswerId"
        private val DeleteQuery = "DELETE FROM dbo_SurveyResultDetail WHERE SurveyResultId=@SurveyResultId AND SurveyAnswerId=@SurveyAnswerId"
    }

    init {
        _connector = DataBaseManager.getInstance(Application.instance.application.applicationContext)
            .getDbManager(Configuration.databaseName).dbConnector
    }

    override fun modify(item: EntityElement): EntityElement? {
        var result: EntityElement? = null

        try {

            // Any exception after this point is rolled back on this connector and rethrown,
            // including a failed cast or a throw from persistSync.
            _connector.beginTransaction("SurvetResultDetailRepository/modify")

            val surveyResultDetail = item as SurveyResultDetail

            // This must run before the dispatch so that the insert or update writes the binary
            // value id this call places into value.
            modifyAttributeBinaryValue(surveyResultDetail)

            val state = surveyResultDetail.getState()
            when (state) {
                EntityState.New -> result = insertEntity(surveyResultDetail)
                EntityState.Changed -> result = updateEntity(surveyResultDetail)
                EntityState.Deleted -> result = deleteEntity(surveyResultDetail)
                // Unchanged items are returned without any database write. Any other state throws
                // a LibraryException with a translated message, and the catch turns that into a
                // rollback.
                EntityState.Unchanged -> result = surveyResultDetail
                else -> throw LibraryException(
                        Dictionary.getInstance().translate(
                                "dc955ec5-c701-496c-83c2-6c669dd84658",
                                "Nieobsługiwany stan encji.",
                                ContextType.Error
                        )
                )
            }

            _connector.commitTransaction()
        }
        catch (e: Exception) {
            _connector.rollbackTransaction()
            throw e
        }

        return result
    }

    // Persists attached binary values first; the stored value id becomes the detail's value.
    private fun modifyAttributeBinaryValue(item: SurveyResultDetail) {
        // A detail being deleted forces every attached binary value to Deleted as well. For
        // attributes that are not deleted, value is overwritten on each pass, so with two
        // attributes persisted as ids 5 and 9, value ends as "9". With no attributes, value stays
        // as it was.
        if (item.binaryValue != null) {
            for (attribute in item.binaryValue!!) {
                if (item.getState() == EntityState.Deleted)
                    attribute.state = EntityState.Deleted

                attribute.persistSync()

                if (attribute.state != EntityState.Deleted)
                    item.value = attribute.attributeBinaryValueId.toString()
            }
        }
    }

    private fun insertEntity(item: SurveyResultDetail): EntityElement? {
        val dCmd = DbExecuteSingleQuery()

        dCmd.setQueryTemplate(InsertQuery)
        dCmd.setParameterList(createParams(item))

        _connector.executeNonQuery(dCmd)

        // The state is reset to Unchanged after the write, so the same object can be passed to
        // modify again without repeating the insert.
        item.setState(EntityState.Unchanged)

        return item
    }

    private fun updateEntity(item: SurveyResultDetail): EntityElement? {
        val dCmd = DbExecuteSingleQuery()

        dCmd.setQueryTemplate(UpdateQuery)
        dCmd.setParameterList(createParams(item))

        _connector.executeNonQuery(dCmd)

        // Resetting to Unchanged after the write keeps a second modify call from issuing the same
        // UPDATE again.
        item.setState(EntityState.Unchanged)

        return item
    }

    private fun deleteEntity(item: SurveyResultDetail): EntityElement? {
        val dCmd = DbExecuteSingleQuery()

        var params = ArrayList<DbParameter>()

        params.add(createParameter("@SurveyResultId", DbType.Integer, item.surveyResultId))
        params.add(createParameter("@SurveyAnswerId", DbType.Integer, item.surveyAnswerId))

        dCmd.setParameterList(params)
        dCmd.setQueryTemplate(DeleteQuery)

        _connector.executeNonQuery(dCmd)

        // The item's state is left as Deleted and null is returned, so modify returns null for
        // deleted details.
        return null
    }

    /**
     * Shared by insert and update: the same three names fill the VALUES list in one query and the
     * SET and WHERE clauses in the other.
     */
    private fun createParams(item: SurveyResultDetail): List<DbParameter> {
        val params = ArrayList<DbParameter>()

        params.add(createParameter("@SurveyResultId", DbType.Integer, item.surveyResultId))
        params.add(createParameter("@SurveyAnswerId", DbType.Integer, item.surveyAnswerId))
        params.add(createParameter("@Value", DbType.Text, item.value))

        return params
    }

    fun getSurveyResultDetailList(surveyResultId : Int?) :  MutableList<SurveyResultDetail> {

        val dCmd = DbExecuteSingleQuery()

        var params = ArrayList<DbParameter>()

        params.add(DbParameterSingleValue("@SurveyResultId", DbType.Integer, surveyResultId))

        dCmd.setQueryTemplate(SelectListQuery)
        dCmd.setParameterList(params)

        val dr = _connector.executeReader(dCmd)

        val list = ArrayList<SurveyResultDetail>()

        // Each row becomes a detail. With no rows the list is empty, and the reader is closed
        // afterwards.
        while (dr.nextResult()) {
            val entity = createEntity(dr)
            list.add(entity)
        }

        dr.close()

        return list
    }

    private fun createEntity(dr: IDataReader): SurveyResultDetail {
        val surveyResultIdOrd = dr.getOrdinal("SurveyResultId")
        val surveyAnswerIdOrd = dr.getOrdinal("SurveyAnswerId")
        val valueOrd = dr.getOrdinal("Value")

        val surveyResultId = dr.getInt32(surveyResultIdOrd)
        val surveyAnswerId = dr.getInt32(surveyAnswerIdOrd)
        // Value holds either the answer text or, for binary answers, the stored binary value id
        // written by modifyAttributeBinaryValue.
        val value = dr.getString(valueOrd)

        val entity = SurveyResultDetail(surveyResultId, surveyAnswerId, value)
        entity.setState(EntityState.Unchanged)

        return entity
    }

    override fun find(entityIdentity: EntityIdentity): EntityElement? {
        return null
    }
}
