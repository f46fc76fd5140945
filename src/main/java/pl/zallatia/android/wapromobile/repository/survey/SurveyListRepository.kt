/*
 * Supplies the survey list for one app card and source as a seven-column DataTable wrapped in
 * Data. getData pulls AppCardId and SourceId out of the EntityData. getSurveyList runs one query
 * bound to the application's current date and those two ids, and createEntity turns each row into
 * a Survey. getData then copies Survey properties into rows laid out by createColumns. The index
 * constants must stay in step with the order in which createColumns adds the columns.
 */
package pl.zallatia.android.wapromobile.repository.survey

import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityData
import ZallaTia.Common.Entity.EntityState
import ZallaTia.Common.FilterManager
import ZallaTia.Common.Repository.ClientRequestInfo
import ZallaTia.Common.Repository.RepositoryIdentity
import ZallaTia.Common.SortManager
import ZallaTia.Data.Data
import ZallaTia.Data.DataColumn
import ZallaTia.Data.DataColumnCollection
import ZallaTia.Data.DataSpecification
import ZallaTia.Data.DataTable
import ZallaTia.Data.DbType
import ZallaTia.Data.IData
import ZallaTia.Data.IDataReader
import ZallaTia.Data.SqlClient.DataBaseManager
import ZallaTia.Data.SqlClient.DbExecuteSingleQuery
import ZallaTia.Data.SqlClient.DbParameter
import ZallaTia.Data.SqlClient.DbParameterSingleValue
import ZallaTia.Data.SqlClient.IDbConnector

import java.text.Format
import java.text.SimpleDateFormat

import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.Configuration
import pl.zallatia.android.wapromobile.WaproMobileApplication
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.entity.survey.Survey
import pl.zallatia.android.wapromobile.repository.datarepository.BaseListDbDataRepository

class SurveyListRepository(repositoryIdentity: RepositoryIdentity?) : BaseListDbDataRepository() {
   
    /**
     * Resolved once per instance from the database manager for the configured database name, and
     * shared by every query here.
     */
    private val _connector: IDbConnector = DataBaseManager.getInstance(Application.instance.application.applicationContext).getDbManager(Configuration.getDatabaseName()).dbConnector

    companion object {

        /**
         * Positions in each row array, following the order of createColumns; adding or moving a
         * column there means changing these as well.
         */
        private const val SurveyIdIndex = 0
        private const val NameIndex = 1
        private const val StatusIndex = 2
        private const val ValidFromIndex = 3
        private const val ValidToIndex = 4
        private const val ColorIndex = 5
        /**
         * Fills the SurveyDate column, the seventh one added by createColumns.
         */
        private const val SurveyDataIndex = 6

        /**
         * A survey is listed only if it is assigned to the given card and source, has at least one
         * question, and the route date lies inside ValidFrom..ValidTo when compared by calendar
         * day, with a null bound left open. The question join repeats rows per question, and GROUP
         * BY folds them back. Because ReadyToSendStatus is a grouping column, a survey with
         * results in two statuses gives two rows, each with its own latest SurveyDate.
         */
        private const val SelectSurveyListQuery =
            "SELECT " +
                    "s.SurveyId, s.Name, s.ValidFrom, s.ValidTo, s.SurveyTypeId, s.RequiredAfterVisit, " +
                    "sr.ReadyToSendStatus, max(sr.SurveyDate) as SurveyDate " +
                    "FROM dbo_Survey s " +
                    "LEFT JOIN dbo_SurveyAssignment sa ON s.SurveyId = sa.SurveyId " +
                    "JOIN dbo_SurveyQuestion sq ON s.SurveyId = sq.SurveyId " +
                    "LEFT OUTER JOIN dbo_SurveyResult sr ON sr.SurveyId = s.SurveyId AND sr.AppCardId = sa.AppCardId AND sr.SourceId = sa.SourceId " +
                    "WHERE (s.ValidFrom IS NULL OR s.ValidFrom IS NOT NULL AND date(s.ValidFrom) <= date(@RouteDate)) " +
                    "AND (s.ValidTo IS NULL OR s.ValidTo IS NOT NULL AND date(s.ValidTo) >= date(@RouteDate)) " +
                    "AND (sa.AppCardId = @AppCardId AND sa.SourceId = @SourceId ) " +
                    "group by s.SurveyId, s.Name, s.ValidFrom, s.ValidTo, s.SurveyTypeId, s.RequiredAfterVisit, sr.ReadyToSendStatus"
    }

    init {
        // The base class is constructed without arguments, so the identity is assigned here.
        this.identity = repositoryIdentity
    }

    override fun getData(clientInformation: ClientRequestInfo, entityData: EntityData?, dataSpecification: DataSpecification): IData {
        // Delegates to the full overload with no sort and no filter.
        return getData(clientInformation, entityData, dataSpecification, null, null)
    }

    override fun createColumns(): DataColumnCollection {
        val columns = DataColumnCollection()

        columns.add(DataColumn("SurveyId"))
        columns.add(DataColumn("Name"))
        columns.add(DataColumn("Status"))
        columns.add(DataColumn("ValidFrom"))
        columns.add(DataColumn("ValidTo"))
        columns.add(DataColumn("Color"))
        columns.add(DataColumn("SurveyDate"))

        return columns
    }

    override fun getData(clientInformation: ClientRequestInfo, entityData: EntityData?, dataSpecification: DataSpecification, orders: SortManager?, filterManager: FilterManager?): IData {
        val data = DataTable()
        val columns = createColumns()

        data.loadColumns(columns)

        val entity = Entity(EntityType.Survey.value)

        // Each id is taken only when EntityData holds it for the Survey entity; otherwise it stays
        // null.
        val appCardId = if(entityData != null && entityData.isEntityValueFromDataCollection("AppCardId", entity)) entityData.getValue(entity, "AppCardId") as Int? else null
        val sourceId = if(entityData != null && entityData.isEntityValueFromDataCollection("SourceId", entity)) entityData.getValue(entity, "SourceId") as Int? else null

        // A missing card id is passed as 0, while a missing source id is passed on as null.
        val surveyList = this.getSurveyList(appCardId ?: 0, sourceId)

        for (survey in surveyList) {
            // One slot per column, seven in all, each filled through the index constants.
            val row = arrayOfNulls<Any>(columns.size)

            row[SurveyIdIndex] = survey.surveyId
            row[NameIndex] = survey.name
            row[StatusIndex] = survey.statusDescription
            row[ValidFromIndex] = survey.validFrom
            row[ValidToIndex] = survey.validTo
            row[ColorIndex] = survey.statusColor
            row[SurveyDataIndex] = survey.surveyModificationDate

            data.loadDataRow(row)
        }

        // The table is wrapped, and the caller's specification is attached to the result.
        val result = Data(data)
        result.specification = dataSpecification
        return result
    }
    
    fun getSurveyList(appCardId: Int, sourceId: Int?): List<Survey> {
        val queryDb = DbExecuteSingleQuery()
        val parameters = mutableListOf<DbParameter>()

        // The current date goes in as yyyy-MM-dd text, so the query's date() calls compare it by
        // day with ValidFrom and ValidTo.
        val dateFormat : Format = SimpleDateFormat("yyyy-MM-dd")
        val appApplication: WaproMobileApplication = Application.instance.application
        parameters.add(DbParameterSingleValue("@RouteDate", DbType.Text, dateFormat.format(appApplication.currentDate)))
        parameters.add(DbParameterSingleValue("@AppCardId", DbType.Integer, appCardId))
        parameters.add(DbParameterSingleValue("@SourceId", DbType.Integer, sourceId))

        queryDb.queryTemplate = SelectSurveyListQuery
        queryDb.parameterList = parameters

        val surveyList = mutableListOf<Survey>()
        val selectCommand = _connector.executeReader(queryDb)
        
        // Reads every returned row; an empty result gives an empty list.
        while(selectCommand.nextResult())
            surveyList.add(createEntity(selectCommand))

        selectCommand.close()
        return surveyList
    }
    
    private fun createEntity(reader: IDataReader): Survey {

        val surveyIdIndex = reader.getOrdinal("SurveyId")
        val nameIndex = reader.getOrdinal("Name")
        val surveyTypeIdIndex = reader.getOrdinal("SurveyTypeId")
        val requiredAfterVisitIndex = reader.getOrdinal("RequiredAfterVisit")
        val validFromIndex = reader.getOrdinal("ValidFrom")
        val validToIndex = reader.getOrdinal("ValidTo")
        val statusIndex = reader.getOrdinal("ReadyToSendStatus")
        val surveyDateIndex = reader.getOrdinal("SurveyDate")

        val surveyId = reader.getInt32(surveyIdIndex)
        // Name, survey type and RequiredAfterVisit are read without null checks, so the query must
        // return values for them; the other columns may be null.
        val name = reader.getString(nameIndex)
        val surveyTypeId = reader.getInt32(surveyTypeIdIndex)
        val requiredAfterVisit = reader.getInt32(requiredAfterVisitIndex)
        val validFrom = if (reader.isDBNull(validFromIndex)) null else reader.getDateTime(validFromIndex)
        val validTo = if (reader.isDBNull(validToIndex)) null else reader.getDateTime(validToIndex)
        // Status and SurveyDate come from the outer-joined results, so both are null for a survey
        // that has no result for this card and source.
        val status = if (reader.isDBNull(statusIndex)) null else reader.getInt32(statusIndex)
        val surveyDate = if (reader.isDBNull(surveyDateIndex)) null else reader.getDateTime(surveyDateIndex)

        val item = Survey(
            null,
            surveyId, 
            name, 
            validFrom, 
            validTo,
            surveyTypeId,
            requiredAfterVisit,
            status
        )

        // SurveyDate is not a constructor argument, so it is set afterwards; getData puts it in
        // the SurveyDate column.
        item.surveyModificationDate = surveyDate
        item.state = EntityState.Unchanged
        
        return item
    }
    
}
