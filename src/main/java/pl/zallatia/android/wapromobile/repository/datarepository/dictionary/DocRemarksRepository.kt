/*
 * Reads the document remarks for one document type from the local database and turns each row into
 * a DocRemarks object. The constructor obtains a connector through the shared DataBaseManager, and
 * getRemarksList reuses it. That method binds the type id into a fixed query, runs it and maps
 * every row with createEntity. The list comes back with default remarks first and, within each
 * group, higher levels first.
 */
package pl.zallatia.android.wapromobile.repository.datarepository.dictionary

import ZallaTia.Common.Entity.EntityElement
import ZallaTia.Common.Entity.EntityIdentity
import ZallaTia.Common.Repository.RepositoryIdentity
import ZallaTia.Data.DbType
import ZallaTia.Data.IDataReader
import ZallaTia.Data.SqlClient.DataBaseManager
import ZallaTia.Data.SqlClient.DbExecuteSingleQuery
import ZallaTia.Data.SqlClient.DbParameter
import ZallaTia.Data.SqlClient.IDbConnector

import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.Configuration
import pl.zallatia.android.wapromobile.entity.docRemarks.DocRemarks
import pl.zallatia.android.wapromobile.repository.datarepository.BaseDbEntityRepository

class DocRemarksRepository(identity: RepositoryIdentity?): BaseDbEntityRepository<EntityElement>(identity){

    /**
     * Set once in init from the database named by Configuration, so constructing this repository
     * requires the Application instance and its context to be ready.
     */
    private var _connector: IDbConnector
    init {
        val dbManager = DataBaseManager.getInstance(Application.instance.application.applicationContext)
        _connector = dbManager.getDbManager(Configuration.getDatabaseName()).dbConnector
    }

    companion object {
        /**
         * Sorting by IsDefault and then LevelId, both descending, puts default remarks first; for
         * example, rows with (IsDefault 0, LevelId 2) and (IsDefault 1, LevelId 1) come back with
         * the second one first.
         */
        private const val SelectQuery = "SELECT DocRemarksId, LevelId, SourceId, DocTypeId, Remarks, IsDefault " +
                                        "FROM dbo_DocRemarks " +
                                        "where DocTypeId = @DocTypeId " +
                                        "order by IsDefault desc, LevelId desc"

    }

    override fun find(entityIdentity: EntityIdentity): EntityElement? {
        return null
    }

    override fun modify(item: EntityElement): EntityElement? {
        return null
    }

    /**
     * Column positions are looked up by name on every call, so the column order in SelectQuery can
     * change without breaking the mapping.
     */
    private fun createEntity(reader: IDataReader): DocRemarks{
        val ordDocRemarksId = reader.getOrdinal("DocRemarksId")
        val ordLevelId = reader.getOrdinal("LevelId")
        val ordSourceId = reader.getOrdinal("SourceId")
        val ordDocTypeId = reader.getOrdinal("DocTypeId")
        val ordRemarks = reader.getOrdinal("Remarks")
        val ordIsDefault = reader.getOrdinal("IsDefault")

        val docRemarksId = reader.getInt32(ordDocRemarksId)
        val levelId = reader.getInt32(ordLevelId)
        val sourceId = reader.getInt32(ordSourceId)
        val docTypeId = reader.getInt32(ordDocTypeId)
        val remarks = reader.getString(ordRemarks)
        // Only a stored 1 marks a remark as default; 0 or any other number gives false.
        val isDefault: Int = reader.getInt32(ordIsDefault)

        return DocRemarks(docRemarksId, levelId, sourceId, docTypeId, remarks, isDefault == 1)
    }

    fun getRemarksList(docTypeId: Int?): List<DocRemarks>{
        val remarksList: ArrayList<DocRemarks> = arrayListOf()

        val sqlQuery = DbExecuteSingleQuery()
        sqlQuery.parameterList = mutableListOf<DbParameter>(
            createParameter("@DocTypeId", DbType.Integer, docTypeId)
        )
        sqlQuery.queryTemplate = SelectQuery

        val dr: IDataReader = _connector.executeReader(sqlQuery)

        try {
            // Each true return of nextResult adds one entity; if the first call returns false, an
            // empty list is returned.
            while (dr.nextResult()){
                remarksList.add(createEntity(dr))
            }
        } finally {
            dr.close()
        }

        return remarksList
    }
}
