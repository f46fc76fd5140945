/*
 * Loads survey headers and checks whether a customer still owes a survey that is required after a
 * visit, using the connector fetched in init. find binds a SurveyId, reads the first row of
 * SelectQuery and builds a Survey through createEntity, which also maps the nullable dates and the
 * result status. survayWithoutAnswer binds the customer and the application's current date to
 * SelectAnswerQuery and reduces the scalar result to a Boolean.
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
import pl.zallatia.android.wapromobile.entity.survey.Survey
import pl.zallatia.android.wapromobile.repository.datarepository.BaseDbEntityRepository
import java.text.SimpleDateFormat

class SurveyRepository(repositoryIdentity: RepositoryIdentity?) :
    BaseDbEntityRepository<EntityElement>(repositoryIdentity) {
    /**
     * The connector is resolved once per instance from the DataBaseManager for
     * Configuration.databaseName, and every query here runs on it.
     */
    private val _connector: IDbConnector

    companion object {
        /**
         * The LEFT JOIN with dbo_SurveyResult adds ReadyToSendStatus, which is NULL when the
         * survey has no result. If a survey has results with different statuses, DISTINCT still
         * leaves one row per status, and find reads only the first.
         */
        private val SelectQuery =
            "SELECT DISTINCT s.SurveyId, s.Name, s.ValidFrom, s.ValidTo, s.SurveyTypeId, s.RequiredAfterVisit, sr.ReadyToSendStatus FROM dbo_Survey s LEFT JOIN dbo_SurveyResult sr ON sr.SurveyId = s.SurveyId WHERE s.SurveyId = @SurveyId"

        /**
         * Returns at most one SurveyId. The inner JOIN on dbo_SurveyQuestion drops surveys without
         * questions. "sr.SurveyResultId IS NULL" after the outer join keeps only assignments with
         * no result for the same AppCardId and SourceId. Only surveys valid on the route date
         * count; a NULL ValidFrom or ValidTo leaves that side open.
         */
        private val SelectAnswerQuery =
            "SELECT s.SurveyId \n" +
            "FROM dbo_Survey s\n" +
            "LEFT JOIN dbo_SurveyAssignment sa ON s.SurveyId = sa.SurveyId\n" +
            "JOIN dbo_SurveyQuestion sq ON s.SurveyId = sq.SurveyId\n" +
            "LEFT OUTER JOIN dbo_SurveyResult sr ON sr.SurveyId = s.SurveyId \n" +
            "    AND sr.AppCardId = sa.AppCardId \n" +
            "    AND sr.SourceId = sa.SourceId\n" +
            "WHERE (s.ValidFrom IS NULL OR s.ValidFrom IS NOT NULL AND date(s.ValidFrom) <= date(@RouteDate))\n" +
            "AND (s.ValidTo IS NULL OR s.ValidTo IS NOT NULL AND date(s.ValidTo) >= date(@RouteDate))\n" +
            "AND (sa.AppCardId = 2 AND sa.SourceId = @CustomerId) \n" +
            "AND sr.SurveyResultId IS NULL \n" +
            "AND s.RequiredAfterVisit = 1\n" +
            "LIMIT 1;"
    }

    init {
        _connector = DataBaseManager.getInstance(Application.instance.application.applicationContext)
            .getDbManager(Configuration.databaseName).dbConnector
    }

    override fun modify(item: EntityElement): EntityElement? {
        return null
    }

    override fun find(entityIdentity: EntityIdentity): EntityElement? {
        return null
    }

    fun find(surveyId : Int?) : EntityElement? {
        val dCmd = DbExecuteSingleQuery()

        var params = ArrayList<DbParameter>()

        // The id is bound as an Integer parameter named @SurveyId to match the placeholder in
        // SelectQuery.
        params.add(DbParameterSingleValue("@SurveyId", DbType.Integer, surveyId))

        dCmd.setQueryTemplate(SelectQuery)
        dCmd.setParameterList(params)

        val dr = _connector.executeReader(dCmd)

        var entity : Survey? = null;

        // Only the first row becomes the Survey, and with no rows find returns null. The reader is
        // closed either way.
        if (dr.nextResult()) {
            entity = createEntity(dr)
        }

        dr.close()

        return entity
    }

    // True when the customer has a survey required after a visit that has not been answered yet.
    fun survayWithoutAnswer(customerId : Int) : Boolean {

        // executeScalar runs SelectAnswerQuery, which returns at most one SurveyId. Any non-null
        // value means an unanswered required survey exists, and no row gives false.
        val dCmd = DbExecuteSingleQuery()

        var params = ArrayList<DbParameter>()
        // The customer id is matched against sa.SourceId, together with a fixed AppCardId that is
        // written into the query.
        params.add(createParameter("@CustomerId", DbType.Integer, customerId))
        // currentDate is formatted as yyyy-MM-dd text so that the date() calls in the query can
        // compare it by day with ValidFrom and ValidTo.
        params.add(DbParameterSingleValue("@RouteDate", DbType.Text, SimpleDateFormat("yyyy-MM-dd").format(Application.instance.application.currentDate)))

        dCmd.setParameterList(params)
        dCmd.setQueryTemplate(SelectAnswerQuery)

        val dr = _connector.executeScalar(dCmd)


        return dr != null;
    }

    private fun createEntity(dr: IDataReader): Survey {
        val surveyIdOrd = dr.getOrdinal("SurveyId")
        val nameOrd = dr.getOrdinal("Name")
        val surveyTypeIdOrd = dr.getOrdinal("SurveyTypeId")
        val requiredAfterVisitOrd = dr.getOrdinal("RequiredAfterVisit")
        val validFromOrd = dr.getOrdinal("ValidFrom")
        val validToOrd = dr.getOrdinal("ValidTo")
        val readyToSendStatusOrd = dr.getOrdinal("ReadyToSendStatus")

        val surveyId = dr.getInt32(surveyIdOrd)
        val name = dr.getString(nameOrd)
        val surveyTypeId = dr.getInt32(surveyTypeIdOrd)
        val requiredAfterVisit = dr.getInt32(requiredAfterVisitOrd)
        // ValidFrom, ValidTo and ReadyToSendStatus can be NULL, the status because of the outer
        // join, so each is checked with isDBNull before it is read. The other columns are read
        // directly.
        val validFrom = if (dr.isDBNull(validFromOrd)) null else dr.getDateTime(validFromOrd)
        val validTo = if (dr.isDBNull(validToOrd)) null else dr.getDateTime(validToOrd)
        val readyToSendStatus = if (dr.isDBNull(readyToSendStatusOrd)) null else dr.getInt32(readyToSendStatusOrd)

        val entity = Survey(null, surveyId, name, validFrom, validTo, surveyTypeId, requiredAfterVisit, readyToSendStatus)
        // The entity is marked Unchanged because it mirrors the row just read.
        entity.setState(EntityState.Unchanged)

        return entity
    }
}
