/*
 * Reads signature definitions from dbo_Signature, either by entity identity or by document type,
 * entity type and party role. Both lookups go through readFirst, which maps only the first
 * returned row with createEntity and closes the reader. No row gives null.
 */
package pl.zallatia.android.wapromobile.repository.signature

import ZallaTia.Common.Entity.EntityElement
import ZallaTia.Common.Entity.EntityIdentity
import ZallaTia.Common.Entity.EntityState
import ZallaTia.Common.Repository.RepositoryIdentity
import ZallaTia.Data.DbType
import ZallaTia.Data.IDataReader
import ZallaTia.Data.SqlClient.DataBaseManager
import ZallaTia.Data.SqlClient.DbExecuteSingleQuery
import ZallaTia.Data.SqlClient.DbParameter

import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.Configuration
import pl.zallatia.android.wapromobile.entity.signature.Signature
import pl.zallatia.android.wapromobile.repository.datarepository.BaseDbEntityRepository

/**
 * Signature definitions (dbo_Signature): which party (entity type 1 customer, 5 customer contact,
 * 14 user) signs which document type in which role. Read only, they come from replication.
 */
class SignatureRepository(identity: RepositoryIdentity?) : BaseDbEntityRepository<EntityElement>(identity) {
    private val _connector = DataBaseManager.getInstance(Application.getInstance().application.applicationContext).getDbManager(Configuration.databaseName).dbConnector

    /**
     * Columns are found by name, so their order in the SELECT does not matter. That is why
     * IsActive listed before IsRequired still reaches the right constructor argument.
     */
    private fun createEntity(reader: IDataReader): Signature {
        // A null value of a nullable integer column becomes null.
        fun int(column: String): Int? = reader.getOrdinal(column).let { if (reader.isDBNull(it)) null else reader.getInt32(it) }
        // A null flag reads as false.
        fun bool(column: String): Boolean = reader.getOrdinal(column).let { !reader.isDBNull(it) && reader.getBoolean(it) }
        val item = Signature(reader.getInt32(reader.getOrdinal("SignatureId")), int("DocumentTypeId"), int("EntityTypeId"),
            int("PartyRoleId"), bool("IsRequired"), bool("IsActive"))
        item.state = EntityState.Unchanged
        return item
    }

    /**
     * Rows after the first are ignored.
     */
    private fun readFirst(query: DbExecuteSingleQuery): Signature? {
        val reader = _connector.executeReader(query)
        val item = if (reader.nextResult()) createEntity(reader) else null
        reader.close()
        return item
    }

    override fun find(entityIdentity: EntityIdentity): EntityElement? {
        val query = DbExecuteSingleQuery()
        val parameters = ArrayList<DbParameter>()
        query.queryTemplate = bindParameters(SelectQuery, entityIdentity, parameters)
        query.parameterList = parameters
        return readFirst(query)
    }

    override fun modify(item: EntityElement): EntityElement? {
        return null
    }

    /** The signature of a document type for a signing entity type and party role, or null. */
    fun getSignatureByDocumentTypeAndEntityType(documentTypeId: Int?, entityTypeId: Int, partyRoleId: Int): Signature? {
        val query = DbExecuteSingleQuery()
        query.queryTemplate = SelectByTypeQuery
        query.parameterList = arrayListOf<DbParameter>(
            createParameter("@DocumentTypeId", DbType.Integer, documentTypeId),
            createParameter("@EntityTypeId", DbType.Integer, entityTypeId),
            createParameter("@PartyRoleId", DbType.Integer, partyRoleId))
        return readFirst(query)
    }

    companion object {
        private const val SelectQuery = "select SignatureId, DocumentTypeId, EntityTypeId, PartyRoleId, IsActive, IsRequired from dbo_Signature "
        /**
         * The trailing space of SelectQuery separates its column list from this where clause.
         */
        private const val SelectByTypeQuery = SelectQuery + "where DocumentTypeId = @DocumentTypeId and EntityTypeId = @EntityTypeId and PartyRoleId = @PartyRoleId"
    }
}
