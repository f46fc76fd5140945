/*
 * Reads survey questions from the local dbo_SurveyQuestion table and turns each row into a
 * SurveyQuestion. Both read paths follow the same steps: they build a DbExecuteSingleQuery with a
 * template and a parameter list, run it on the connector fetched in init, pass each row to
 * createEntity, and close the reader.
 */
package pl.zallatia.android.wapromobile.repository.survey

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
import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.Configuration
import pl.zallatia.android.wapromobile.entity.survey.SurveyQuestion
import pl.zallatia.android.wapromobile.repository.datarepository.BaseDbEntityRepository

class SurveyQuestionRepository(repositoryIdentity: RepositoryIdentity?) : BaseDbEntityRepository<EntityElement>(repositoryIdentity) {
    /**
     * The connector is resolved once per instance from the DataBaseManager for
     * Configuration.databaseName, and every query of this repository runs on it.
     */
    private val _connector: IDbConnector

    companion object {
        private val SelectListQuery =
            "SELECT sq.SurveyQuestionId, sq.SurveyId, sq.Name, sq.Ordinal FROM dbo_SurveyQuestion sq WHERE sq.SurveyId = @SurveyId order by sq.Ordinal"
        /**
         * This query has no WHERE clause, so find relies on bindParameters to turn it into the
         * template that actually runs.
         */
        private val SelectSurveyQuestionQuery =
            "SELECT sq.SurveyQuestionId, sq.SurveyId, sq.Name, sq.Ordinal FROM dbo_SurveyQuestion sq"
    }

    init {
        _connector = DataBaseManager.getInstance(Application.instance.application.applicationContext)
            .getDbManager(Configuration.databaseName).dbConnector
    }

    override fun modify(item: EntityElement): EntityElement? {
        return null
    }

    override fun find(entityIdentity: EntityIdentity): EntityElement? {
        val dCmd = DbExecuteSingleQuery()

        val params = ArrayList<DbParameter>()
        // bindParameters from the base class returns the template to run and fills params for the
        // given identity.
        val tempQuery = bindParameters(SelectSurveyQuestionQuery, entityIdentity, params)

        dCmd.setQueryTemplate(tempQuery)
        dCmd.setParameterList(params)

        val dr = _connector.executeReader(dCmd)

        // Only the first row is used, and with no rows find returns null. The reader is closed in
        // both cases.
        val entity = if (dr.nextResult()) createEntity(dr) else null
        dr.close()

        return entity
    }

    fun getSurveyQuestionList(surveyId : Int?) : List<SurveyQuestion> {
        val list = ArrayList<SurveyQuestion>()

        val dCmd = DbExecuteSingleQuery()

        var params = ArrayList<DbParameter>()

        params.add(DbParameterSingleValue("@SurveyId", DbType.Integer, surveyId))

        // Rows come back sorted by Ordinal, so the list keeps the question order. With no matching
        // rows the list is empty.
        dCmd.setQueryTemplate(SelectListQuery)
        dCmd.setParameterList(params)

        val dr = _connector.executeReader(dCmd)
        while (dr.nextResult()) {
            val entity = createEntity(dr)
            list.add(entity)
        }

        dr.close()

        return list
    }

    private fun createEntity(dr: IDataReader): SurveyQuestion {
        // Columns are located by name, so the column order in the SELECT does not matter, but each
        // name must appear in both query strings.
        val surveyQuestionIdOrd = dr.getOrdinal("SurveyQuestionId")
        val surveyIdOrd = dr.getOrdinal("SurveyId")
        val ordinalOrd = dr.getOrdinal("Ordinal")
        val nameOrd = dr.getOrdinal("Name")

        var surveyQuestionId = dr.getInt32(surveyQuestionIdOrd)
        var surveyId = dr.getInt32(surveyIdOrd)
        var name = dr.getString(nameOrd)
        var ordinal = dr.getInt32(ordinalOrd)


        val entity = SurveyQuestion(null, surveyQuestionId, surveyId, ordinal, name)
        // The entity is marked Unchanged because it mirrors the row just read.
        entity.setState(EntityState.Unchanged)

        return entity
    }
}
