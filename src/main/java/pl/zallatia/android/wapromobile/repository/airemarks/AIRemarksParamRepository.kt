/*
 * Loads the active AI remarks settings for one document type from the local database.
 * getAIRemarksParamByDocumentType binds the type id into a fixed SELECT and runs it through
 * _connector. It hands each row to createEntity, which reads the columns by name and builds an
 * AIRemarksParam. The connector is resolved once when the repository is constructed, so the
 * application instance and its database manager must already exist by then. The generic find and
 * modify overrides return null and do not touch the database.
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
import pl.zallatia.android.wapromobile.entity.airemarks.AIRemarksParam
import pl.zallatia.android.wapromobile.repository.datarepository.BaseDbEntityRepository

class AIRemarksParamRepository(identity: RepositoryIdentity?) : BaseDbEntityRepository<EntityElement>(identity) {

    /**
     * Looked up once per repository instance from the database registered under
     * Configuration.databaseName; every query in this class goes through this connector.
     */
    private val _connector: IDbConnector = DataBaseManager.getInstance(Application.getInstance().application.applicationContext).getDbManager(Configuration.databaseName).dbConnector


    fun getAIRemarksParamByDocumentType(documentTypeId: Int?): AIRemarksParam? {
        val executeSingleQuery = DbExecuteSingleQuery()
        val paramList: ArrayList<DbParameter?> = ArrayList<DbParameter?>()
        paramList.add(DbParameterSingleValue("@DocumentTypeId", DbType.Integer, documentTypeId))
        executeSingleQuery.setQueryTemplate(SelectByDocumentType)
        executeSingleQuery.setParameterList(paramList)
        val reader = _connector.executeReader(executeSingleQuery)
        var entity: AIRemarksParam? = null
        // Every row is read and each one overwrites entity, so when several active params share a
        // document type the last row read wins, and with no matching row the method returns null.
        while (reader.nextResult()) {
            entity = createEntity(reader)
        }
        reader.close()
        return entity
    }

    private fun createEntity(reader: IDataReader): AIRemarksParam {
        // Columns are located by name, so the SELECT's column order (IsTranslationActive comes
        // third there) need not match the order of the reads here or of the constructor arguments.
        val indexAIRemarksParamId = reader.getOrdinal("AIRemarksParamId")
        val indexAIRemarksParamName = reader.getOrdinal("Name")
        val indexAIRemarksParamActive = reader.getOrdinal("IsActive")
        val indexAIRemarksParamSkipEmpty = reader.getOrdinal("SkipEmptyRemarks")
        val indexAIRemarksParamDocumentType = reader.getOrdinal("DocumentTypeId")
        val indexAIRemarksParamTranslation = reader.getOrdinal("IsTranslationActive")
        val indexAIRemarksParamAddTask = reader.getOrdinal("AddTask")
        val indexAIRemarksParamAddField1 = reader.getOrdinal("AddField1")

        val aIRemarksParamId = reader.getInt32(indexAIRemarksParamId)
        val aIRemarksParamName = reader.getString(indexAIRemarksParamName)
        val aIRemarksParamIsActive = reader.getBoolean(indexAIRemarksParamActive)
        val aIRemarksParamSkipEmpty = reader.getBoolean(indexAIRemarksParamSkipEmpty)
        val aIRemarksParamDocumentType = reader.getInt32(indexAIRemarksParamDocumentType)
        val aIRemarksParamTranslationActive = reader.getBoolean(indexAIRemarksParamTranslation)
        val aIRemarksParamAddTask = reader.getString(indexAIRemarksParamAddTask)
        val aIRemarksParamAddField1 = reader.getInt32(indexAIRemarksParamAddField1)

        return AIRemarksParam(
                aIRemarksParamId,
                aIRemarksParamName,
                aIRemarksParamIsActive,
                aIRemarksParamSkipEmpty,
                aIRemarksParamTranslationActive,
                aIRemarksParamDocumentType,
                aIRemarksParamAddTask,
                aIRemarksParamAddField1)
    }

    companion object {
        private const val SelectByDocumentType = ("select AIRemarksParamId, Name, IsTranslationActive, IsActive, SkipEmptyRemarks, DocumentTypeId, AddTask, AddField1" +
                " from dbo_AIRemarksParam where DocumentTypeId = @DocumentTypeId and IsActive = 1 ")
    }

    override fun find(entityIdentity: EntityIdentity): EntityElement? {
        return null
    }

    override fun modify(item: EntityElement): EntityElement? {
        return null
    }
}
