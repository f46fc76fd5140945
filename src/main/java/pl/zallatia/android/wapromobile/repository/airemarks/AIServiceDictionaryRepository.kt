/*
 * Reads one AI service entry, with its name and ApiKey column, from dbo_AIServiceDictionary.
 * getAIServiceDictionarySourceId binds the given id to the query and passes each row to
 * createEntity, which builds an AIServiceDictionary from three columns read by name. The connector
 * is resolved once from the application's database manager at construction. The generic find and
 * modify overrides return null without querying.
 */
package pl.zallatia.android.wapromobile.repository.airemarks

import ZallaTia.Common.Entity.EntityElement
import ZallaTia.Common.Entity.EntityIdentity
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
import pl.zallatia.android.wapromobile.entity.airemarks.AIServiceDictionary
import pl.zallatia.android.wapromobile.repository.datarepository.BaseDbEntityRepository

class AIServiceDictionaryRepository(identity: RepositoryIdentity?) : BaseDbEntityRepository<EntityElement>(identity) {

    private val _connector: IDbConnector = DataBaseManager.getInstance(Application.getInstance().application.applicationContext).getDbManager(Configuration.databaseName).dbConnector


    fun getAIServiceDictionarySourceId(sourceId: Int?): AIServiceDictionary? {
        val executeSingleQuery = DbExecuteSingleQuery()
        val paramList: ArrayList<DbParameter?> = ArrayList<DbParameter?>()
        // Although the value is bound as @SourceId, Select compares it with AIServiceDictionaryId,
        // not with any source column.
        paramList.add(DbParameterSingleValue("@SourceId", DbType.Integer, sourceId))
        executeSingleQuery.setQueryTemplate(Select)
        executeSingleQuery.setParameterList(paramList)
        var reader = _connector.executeReader(executeSingleQuery)
        var aIServiceDictionary: AIServiceDictionary? = null
        // Each row overwrites the previous result, so the last matching row is returned, and no
        // match gives null.
        while (reader.nextResult()) {
            aIServiceDictionary = createEntity(reader)
        }
        reader.close()
        return aIServiceDictionary
    }

    private fun createEntity(reader: IDataReader): AIServiceDictionary {
        val indexAIServiceDictionaryId = reader.getOrdinal("AIServiceDictionaryId")
        val indexName = reader.getOrdinal("Name")
        // Ordinals are looked up by name, so the SELECT column order can change without breaking
        // these reads.
        val indexApiKey = reader.getOrdinal("ApiKey")

        val aIServiceDictionaryId = reader.getInt32(indexAIServiceDictionaryId)
        val aIServiceDictionaryName = reader.getString(indexName)
        val aIServiceApiKey = reader.getString(indexApiKey)
        return AIServiceDictionary(aIServiceDictionaryId, aIServiceDictionaryName, aIServiceApiKey)
    }

    companion object {
        private val Select = ("select AIServiceDictionaryId, Name, ApiKey" +
                " from dbo_AIServiceDictionary where AIServiceDictionaryId = @SourceId ")
    }

    override fun find(entityIdentity: EntityIdentity): EntityElement? {
        return null
    }

    override fun modify(item: EntityElement): EntityElement? {
        return null
    }
}
