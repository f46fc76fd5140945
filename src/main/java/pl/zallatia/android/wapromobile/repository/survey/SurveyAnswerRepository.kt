/*
 * Reads survey answers from the local database and turns each row into a SurveyAnswer marked
 * Unchanged. Two list queries and a single-row lookup each build a DbExecuteSingleQuery, run it
 * through the shared connector, walk the reader row by row, close it, and pass each row to
 * createEntity. The selectValue argument tells createEntity whether the row also carries a result
 * value from the survey-result join. For photo answers, that value is then used to load the stored
 * binary attribute.
 */
package pl.zallatia.android.wapromobile.repository.survey

import ZallaTia.Common.Entity.EntityElement
import ZallaTia.Common.Entity.EntityIdentity
import ZallaTia.Common.Entity.EntityState
import ZallaTia.Common.Exception.ExceptionHandler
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
import pl.zallatia.android.wapromobile.entity.attributes.AttributeBinaryValue
import pl.zallatia.android.wapromobile.entity.document.AppCardIdentifier
import pl.zallatia.android.wapromobile.entity.survey.SurveyAnswer
import pl.zallatia.android.wapromobile.entity.survey.SurveyAnswerType
import pl.zallatia.android.wapromobile.repository.attributes.AttributeBinaryValueRepository
import pl.zallatia.android.wapromobile.repository.datarepository.BaseDbEntityRepository

class SurveyAnswerRepository(identity: RepositoryIdentity?) : BaseDbEntityRepository<EntityElement>(identity) {
    /**
     * Connector for the configured database; it is looked up once when the repository is built and
     * reused by every query here.
     */
    private val _connector: IDbConnector = DataBaseManager.getInstance(Application.instance.application.applicationContext).getDbManager(Configuration.getDatabaseName()).dbConnector

    companion object {
        
        /**
         * Answers of one question; these rows are read with selectValue 1, so no result column is
         * expected.
         */
        private const val SelectListQuery = "SELECT sa.SurveyAnswerId, sa.SurveyQuestionId, sa.SurveyAnswerTypeId, sa.Name, sa.DefaultValue, sa.QuestionYesId, sa.QuestionNoId, sa.Ordinal FROM dbo_SurveyAnswer sa WHERE sa.SurveyQuestionId = @SurveyQuestionId"
        /**
         * Has no WHERE clause; find passes it to bindParameters with the identity and runs the
         * template that comes back.
         */
        private const val SelectAnswerQuery = "SELECT sa.SurveyAnswerId, sa.SurveyQuestionId, sa.SurveyAnswerTypeId, sa.Name, sa.DefaultValue, sa.QuestionYesId, sa.QuestionNoId, sa.Ordinal FROM dbo_SurveyAnswer sa"
        /**
         * Every answer of every question in a survey, with the value saved for it in the result
         * matching route, card and source. Both result tables are LEFT JOINed, so an answer with
         * no saved result still yields a row, with DetailValue null.
         */
        private const val SelectListAnswer = "SELECT sa.SurveyAnswerId, sa.SurveyQuestionId, sa.SurveyAnswerTypeId, sa.Name, sa.DefaultValue, sa.QuestionYesId, sa.QuestionNoId, sa.Ordinal, srd.Value as DetailValue FROM dbo_SurveyAnswer sa JOIN dbo_SurveyQuestion sq ON (sa.SurveyQuestionId = sq.SurveyQuestionId) LEFT JOIN dbo_SurveyResult sr ON (sr.SurveyId = sq.SurveyId AND sr.RouteId = @RouteId AND sr.AppCardId = @AppCardId AND sr.SourceId = @SourceId) LEFT JOIN dbo_SurveyResultDetail srd ON (srd.SurveyResultId = sr.SurveyResultId AND srd.SurveyAnswerId = sa.SurveyAnswerId ) WHERE sq.SurveyId = @SurveyId"

    }

    /**
     * Returns one SurveyAnswer per row of SelectListAnswer, each carrying its saved value and, for
     * photo answers, the photo attribute. When appCardId is null, appCardId?.value gives null as
     * the parameter value.
     */
    fun getSurveyAnswerList(surveyId: Int?, routeId: Int?, appCardId: AppCardIdentifier?, sourceId: Int?): List<SurveyAnswer> {
        val answers = mutableListOf<SurveyAnswer>()
        val queryDb = DbExecuteSingleQuery()

        val parameters = mutableListOf<DbParameter>()
        parameters.add(createParameter("@SurveyId", DbType.Integer, surveyId))
        parameters.add(createParameter("@RouteId", DbType.Integer, routeId))
        parameters.add(createParameter("@AppCardId", DbType.Integer, appCardId?.value))
        parameters.add(createParameter("@SourceId", DbType.Integer, sourceId))
     
        queryDb.queryTemplate = SelectListAnswer
        queryDb.parameterList = parameters

        val selectCommand = this._connector.executeReader(queryDb)
        // nextResult moves to the next row, and the loop stops when it returns false; an empty
        // result gives an empty list.
        while(selectCommand.nextResult())
            // selectValue 2 makes createEntity also read DetailValue and, for photo answers, the
            // attribute.
            answers.add(createEntity(selectCommand, 2))

        selectCommand.close()
        return answers
    }

    fun getSurveyQuestionAnswers(surveyQuestionId: Int?): List<SurveyAnswer> {
        val answers = mutableListOf<SurveyAnswer>()
        val queryDb = DbExecuteSingleQuery()
        val parameters = mutableListOf<DbParameter>()

        // Only @SurveyQuestionId is bound, matching the single placeholder in SelectListQuery.
        parameters.add(DbParameterSingleValue("@SurveyQuestionId", DbType.Integer, surveyQuestionId))
        queryDb.queryTemplate = SelectListQuery
        queryDb.parameterList = parameters

        val selectCommand = _connector.executeReader(queryDb)
        while(selectCommand.nextResult())
            answers.add(createEntity(selectCommand, 1))

        selectCommand.close()
        return answers
    }

    override fun find(entityIdentity: EntityIdentity): EntityElement? {
        val queryDb = DbExecuteSingleQuery()
        val parameters = mutableListOf<DbParameter>()

        // The text returned by bindParameters is what runs, and the parameters list it was given
        // is attached to the same query.
        queryDb.queryTemplate = bindParameters(SelectAnswerQuery, entityIdentity, parameters)
        queryDb.parameterList = parameters

        val selectCommand = _connector.executeReader(queryDb)
        // Only the first row is read; when the reader has no row, the result is null.
        val surveyAnswer = if (selectCommand.nextResult()) createEntity(selectCommand, 1) else null
        
        selectCommand.close()
        return surveyAnswer
    }

    override fun modify(item: EntityElement): EntityElement? {
        return null
    }

    // selectValue 2: the row also carries the stored DetailValue of a survey result
    private fun createEntity(reader: IDataReader, selectValue: Int): SurveyAnswer {
        val surveyAnswerIdIndex = reader.getOrdinal("SurveyAnswerId")
        val surveyQuestionIdIndex = reader.getOrdinal("SurveyQuestionId")
        val surveyAnswerTypeIdIndex = reader.getOrdinal("SurveyAnswerTypeId")
        val ordinalIndex = reader.getOrdinal("Ordinal")
        val nameIndex = reader.getOrdinal("Name")
        val defaultValueIndex = reader.getOrdinal("DefaultValue")
        val questionYesIndex = reader.getOrdinal("QuestionYesId")
        val questionNoIndex = reader.getOrdinal("QuestionNoId")
        
        // These four columns are read without a null check, so every row must carry values for
        // them; the four below may be null.
        val surveyAnswerId = reader.getInt32(surveyAnswerIdIndex)
        val surveyQuestionId = reader.getInt32(surveyQuestionIdIndex)
        val surveyAnswerTypeId = reader.getInt32(surveyAnswerTypeIdIndex)
        val ordinal = reader.getInt32(ordinalIndex)
        val name = if (reader.isDBNull(nameIndex)) null else reader.getString(nameIndex)
        val defaultValue = if (reader.isDBNull(defaultValueIndex)) null else reader.getString(defaultValueIndex)
        val questionYesId = if (reader.isDBNull(questionYesIndex)) null else reader.getInt32(questionYesIndex)
        val questionNoId = if (reader.isDBNull(questionNoIndex)) null else reader.getInt32(questionNoIndex)

        val item = SurveyAnswer(
            null,
            surveyAnswerId, 
            surveyQuestionId,
            surveyAnswerTypeId, 
            ordinal, 
            name, 
            defaultValue,
            questionYesId,
            questionNoId
        )

        // Only SelectListAnswer selects DetailValue; asking for it with selectValue 1 would look
        // up a column those queries do not return.
        if(selectValue == 2){
            val detailValueIndex = reader.getOrdinal("DetailValue")
            val value = if (reader.isDBNull(detailValueIndex)) null else reader.getString(detailValueIndex)
            item.value = value

            // For a photo answer, the saved DetailValue is used as the AttributeValueBinaryId of
            // the stored picture and looked up through AttributeBinaryValueRepository.
            if (surveyAnswerTypeId == SurveyAnswerType.Photo.value){
                var attributeValue: AttributeBinaryValue? = null
                if(value != null) {
                    try {
                        val binaryAttributeValueRepository = AttributeBinaryValueRepository(null)

                        val attIdentity = EntityIdentity()
                        attIdentity.addValue("AttributeValueBinaryId", value)

                        attributeValue = binaryAttributeValueRepository.find(attIdentity) as AttributeBinaryValue?
                    } catch (e: Exception) {
                        // A failed lookup is reported through ExceptionHandler and not rethrown,
                        // so the list still loads and this answer gets the fallback below.
                        ExceptionHandler.handleException(e)
                    }
                }

                // When there is no saved value, the lookup finds nothing, or it fails, a new
                // AttributeBinaryValue built from fixed arguments is used. As a result, every
                // photo answer loaded with selectValue 2 has a non-null photoAttributeValue.
                item.photoAttributeValue = attributeValue ?: AttributeBinaryValue(0, null, null, null, null, null, false, null, 1)
            }

        }

        // Set after every field is filled in, so the returned entity reads as matching its stored
        // row.
        item.state = EntityState.Unchanged

        return item
    }
}
