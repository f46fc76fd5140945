/*
 * Loads one Target from the local database with a SELECT over dbo_Target joined to its template,
 * profile and algorithm, and maps the first result row to a Target entity. find turns the first
 * identity key into a literal WHERE filter and runs it through the connector set up in init.
 * createEntity then reads columns by their SQL aliases. Only reading is supported, since modify
 * stores nothing.
 */
package pl.zallatia.android.wapromobile.repository.target

import ZallaTia.Common.Entity.EntityElement
import ZallaTia.Common.Entity.EntityIdentity
import ZallaTia.Common.Entity.EntityState
import ZallaTia.Common.Repository.RepositoryIdentity
import ZallaTia.Data.IDataReader
import ZallaTia.Data.SqlClient.DataBaseManager
import ZallaTia.Data.SqlClient.DbExecuteSingleQuery
import ZallaTia.Data.SqlClient.DbParameter
import ZallaTia.Data.SqlClient.IDbConnector

import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.Configuration
import pl.zallatia.android.wapromobile.entity.target.Target
import pl.zallatia.android.wapromobile.repository.datarepository.BaseDbEntityRepository

class TargetRepository(pRepositoryIdentity: RepositoryIdentity?): BaseDbEntityRepository<EntityElement>(pRepositoryIdentity) {

    /**
     * Connector to the configured database, assigned once in init and used by find.
     */
    private val _connector: IDbConnector

    /**
     * Returns null when the identity has no keys or the query yields no row; otherwise only the
     * first row is mapped.
     */
    override fun find(entityIdentity: EntityIdentity): EntityElement? {
        val identityKeys = entityIdentity.keys

        if (identityKeys.size == 0)
        {
            return null
        }
        // The filter value is concatenated into the SQL text, so the parameter list below stays
        // empty; e.g. key TargetId with value 12 gives "... where TargetId=12". A value that is
        // not an Int makes the cast throw ClassCastException.
        var selectQuery = SelectQuery + " where "
        // Only the first key is used as the filter
        val single = identityKeys.entries.first()
        selectQuery += single.key + "=" + (single.value as Int)
        val dbExecuteSingleQuery = DbExecuteSingleQuery()
        val parameters: MutableList<DbParameter> = ArrayList()
        dbExecuteSingleQuery.queryTemplate = selectQuery
        dbExecuteSingleQuery.parameterList = parameters
        val reader = this._connector.executeReader(dbExecuteSingleQuery)
        var element: EntityElement? = null
        if (reader.nextResult()) {
            element = createEntity(reader)
        }
        reader.close()
        return element
    }

    /**
     * Column positions are looked up by the aliases in SelectQuery, so renaming an alias there
     * needs the same change here.
     */
    private fun createEntity(dataReader: IDataReader): Target{
        val ordinalTargetId = dataReader.getOrdinal("TargetId")
        val ordinalName = dataReader.getOrdinal("Name")
        val ordinalDescription = dataReader.getOrdinal("Description")
        val ordinalTargetTemplateId = dataReader.getOrdinal("TargetTemplateId")
        val ordinalTargetTemplateName = dataReader.getOrdinal("TargetTemplateName")
        val ordinalDateFrom = dataReader.getOrdinal("DateFrom")
        val ordinalDateTo = dataReader.getOrdinal("DateTo")
        val ordinalTargetValue = dataReader.getOrdinal("TargetValue")
        val ordinalCurrentValue = dataReader.getOrdinal("CurrentValue")
        val ordinalCurrentValueInPercent = dataReader.getOrdinal("CurrentValueInPercent")
        val ordinalTimeInPercent = dataReader.getOrdinal("TimeInPercent")
        val ordinalCurrentTimeInPercent = dataReader.getOrdinal("CurrentTimeInPercent")
        val ordinalStatus = dataReader.getOrdinal("TargetStatus")

        val id = dataReader.getInt32(ordinalTargetId)
        val name = dataReader.getString(ordinalName)
        val description = dataReader.getString(ordinalDescription)
        val templateId = dataReader.getInt32(ordinalTargetTemplateId)
        val templateName = dataReader.getString(ordinalTargetTemplateName)
        // DateFrom and DateTo may be NULL in the table and become null instead of being read as
        // dates.
        val dateFrom = if (dataReader.isDBNull(ordinalDateFrom)) null else dataReader.getDateTime(ordinalDateFrom)
        val dateTo = if (dataReader.isDBNull(ordinalDateTo)) null else dataReader.getDateTime(ordinalDateTo)
        val targetValue = dataReader.getReal(ordinalTargetValue)
        val currentValue = dataReader.getReal(ordinalCurrentValue)
        // The three percentage columns are divided by 100.0 in SQL, so a stored 75 is read here as
        // 0.75.
        val currentValueInPercent = dataReader.getReal(ordinalCurrentValueInPercent)
        val timeInPercent = dataReader.getReal(ordinalTimeInPercent)
        val currentTimeInPercent = dataReader.getReal(ordinalCurrentTimeInPercent)
        val status = dataReader.getInt32(ordinalStatus)

        val target  = Target(id,name,description,templateId,templateName,dateFrom,dateTo,targetValue,currentValue,currentValueInPercent,timeInPercent,currentTimeInPercent,status)

        // ProfileName and AlgorithmName are not constructor arguments, so they are assigned after
        // construction.
        val ordinalProfileName = dataReader.getOrdinal("ProfileName")
        target.profileName = dataReader.getString(ordinalProfileName)

        val ordinalAlgorithmName = dataReader.getOrdinal("AlgorithmName")
        target.algorithmName = dataReader.getString(ordinalAlgorithmName)

        // A freshly loaded row matches the database, so the entity starts Unchanged.
        target.setState(EntityState.Unchanged)
        return target
    }

    /**
     * Returns null for any item and writes nothing.
     */
    override fun modify(item: EntityElement): EntityElement? {
        return null
    }

    init {
        // The connector comes from the application-wide DataBaseManager for the database named in
        // Configuration, so the Application instance must exist before this repository is built.
        this._connector = DataBaseManager.getInstance(Application.getInstance().getApplication().getApplicationContext()).getDbManager(Configuration.getDatabaseName()).getDbConnector()
    }

    companion object {
        /**
         * Left outer joins keep targets that lack a template, profile or algorithm; those joined
         * names then come back NULL. Profile and algorithm are reached through the template's ids,
         * not through the target row.
         */
        private const val SelectQuery = "SELECT T.TargetId, T.Name, T.Description, T.TargetTemplateId, TT.Name as TargetTemplateName, T.DateFrom, T.DateTo, T.TargetValue, T.CurrentValue, T.CurrentValueInPercent / 100.0 as CurrentValueInPercent, T.TimeInPercent / 100.0 as TimeInPercent, T.CurrentTimeInPercent / 100.0 as CurrentTimeInPercent, T.TargetStatus, TA.Name as AlgorithmName, TP.Name as ProfileName FROM dbo_Target T  LEFT OUTER JOIN dbo_TargetTemplate TT ON TT.TargetTemplateId=T.TargetTemplateId LEFT OUTER JOIN dbo_TargetProfile TP ON TP.TargetProfileId=TT.TargetProfileId LEFT OUTER JOIN dbo_TargetAlgorithm TA ON TA.TargetAlgorithmId=TT.TargetAlgorithmId"
    }
}
