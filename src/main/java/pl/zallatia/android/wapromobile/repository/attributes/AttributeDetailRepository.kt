/*
 * Reads rows of dbo_AttributeDetail (detail id, attribute id, name, sequence) and maps each row to
 * an AttributeDetail. Both lookups bind filters from an EntityIdentity onto the same select and
 * pass each row through createEntity. find keeps the first row, while getAttributeDetailList keeps
 * all rows, sorted. The repository is read-only: modify writes nothing.
 */
package pl.zallatia.android.wapromobile.repository.attributes

import ZallaTia.Common.Entity.EntityElement
import ZallaTia.Common.Entity.EntityIdentity
import ZallaTia.Common.Exception.LibraryException
import ZallaTia.Common.Repository.RepositoryIdentity
import ZallaTia.Data.IDataReader
import ZallaTia.Data.SqlClient.DataBaseManager
import ZallaTia.Data.SqlClient.DbExecuteSingleQuery
import ZallaTia.Data.SqlClient.DbParameter
import ZallaTia.Data.SqlClient.IDbConnector

import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.Configuration
import pl.zallatia.android.wapromobile.entity.attributes.AttributeDetail
import pl.zallatia.android.wapromobile.repository.datarepository.BaseDbEntityRepository

class AttributeDetailRepository(identity: RepositoryIdentity?) : BaseDbEntityRepository<EntityElement>(identity) {

    /**
     * Set once in init from the database named by Configuration.databaseName and used by both
     * queries.
     */
    private var _connector: IDbConnector

    init {
        _connector = DataBaseManager.getInstance(Application.instance.application.applicationContext)
            .getDbManager(Configuration.databaseName)
            .dbConnector
    }

    /**
     * Returns the first matching row as an AttributeDetail, or null when no row matches.
     */
    override fun find(entityIdentity: EntityIdentity): EntityElement? {
        val dbParameters = ArrayList<DbParameter>()
        val sqlQuery = bindParameters(SelectQuery, entityIdentity, dbParameters)

        val executeQuery = DbExecuteSingleQuery()
        executeQuery.queryTemplate = sqlQuery
        executeQuery.parameterList = dbParameters


        var result: EntityElement? = null

        val reader = _connector.executeReader(executeQuery)
        if (reader.nextResult()) {
            result = createEntity(reader)
        }
        reader.close()

        return result
    }

    /**
     * A null identity returns an empty list without querying. Rows are sorted by AttributeDetail's
     * own ordering before return, not left in reader order.
     */
    @Throws(LibraryException::class)
    fun getAttributeDetailList(entityIdentity: EntityIdentity?): List<AttributeDetail> {
        if (entityIdentity == null) return emptyList()
        val dbParameters = ArrayList<DbParameter>()
        val sqlQuery = bindParameters(SelectQuery, entityIdentity, dbParameters)

        val executeQuery = DbExecuteSingleQuery()
        executeQuery.queryTemplate = sqlQuery
        executeQuery.parameterList = dbParameters

        var result: MutableList<AttributeDetail> = ArrayList<AttributeDetail>()
        val reader = _connector.executeReader(executeQuery)
        while (reader.nextResult()) {
            val item = createEntity(reader)
            result.add(item)
        }
        result.sort()
        reader.close()

        return result
    }

    /**
     * Maps the reader's current row, so callers must have advanced it with nextResult first.
     * Ordinals are looked up again for each row.
     */
    private fun createEntity(reader: IDataReader): AttributeDetail {
        val attibuteDetailIdIndex = reader.getOrdinal("AttributeDetailId")
        val attributeIdIndex = reader.getOrdinal("AttributeId")
        val nameIndex = reader.getOrdinal("Name")
        val sequenceIndex = reader.getOrdinal("Sequence")

        val attributeDetailId = reader.getInt32(attibuteDetailIdIndex)
        val attributeId = reader.getInt32(attributeIdIndex)
        val name = reader.getString(nameIndex)
        val sequence = reader.getInt32(sequenceIndex)
        return AttributeDetail(attributeDetailId, attributeId, name, sequence)
    }


    /**
     * Changes nothing in the database and always returns null, whatever the item's state.
     */
    override fun modify(item: EntityElement): EntityElement? {
        return null
    }

    companion object {
        /**
         * Has no WHERE clause of its own; all filtering comes from bindParameters and the given
         * identity.
         */
        private const val SelectQuery: String =
            "SELECT " + "AttributeDetailId, AttributeId, Name, Sequence" + " FROM " + "dbo_AttributeDetail"
    }
}
