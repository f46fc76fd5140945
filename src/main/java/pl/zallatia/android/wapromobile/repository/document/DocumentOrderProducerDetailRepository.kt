/*
 * Reads producer order detail lines from dbo_DocOrderProducerDetail and maps them to
 * DocumentOrderProducerDetail objects. getList runs the list select with parameters produced by
 * bindParameters from an entity identity and maps every row. getItem runs a select keyed by detail
 * id and product id and maps at most the current row. Both methods share createEntity and the
 * connector built at construction. find and modify return null.
 */
package pl.zallatia.android.wapromobile.repository.document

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
import pl.zallatia.android.wapromobile.entity.document.DocumentOrderProducerDetail
import pl.zallatia.android.wapromobile.repository.datarepository.BaseDbEntityRepository

class DocumentOrderProducerDetailRepository(identity: RepositoryIdentity?) : BaseDbEntityRepository<ZallaTia.Common.Entity.EntityElement>(identity) {
    /**
     * Obtained once per instance from the application context and configured database name; both
     * getList and getItem query through it.
     */
    private val _connector: IDbConnector = DataBaseManager
        .getInstance(Application.instance.application.applicationContext)
        .getDbManager(Configuration.databaseName)
        .dbConnector

    /**
     * Always returns null; single lines are fetched through getItem instead.
     */
    override fun find(entityIdentity: EntityIdentity): EntityElement? {
        return null
    }

    fun getList(entityIdentity: EntityIdentity?): List<DocumentOrderProducerDetail> {
        // A null identity yields an empty list without touching the database.
        entityIdentity ?: return emptyList()
        val query = DbExecuteSingleQuery()
        val parameterList = ArrayList<DbParameter>()

        // The template returned by bindParameters and the list it fills are set on the query
        // together, so they stay in step.
        query.queryTemplate = bindParameters(SelectQueryList, entityIdentity, parameterList)
        query.parameterList = parameterList

        val dr = _connector.executeReader(query)
        val documentOrderProducerDetailList = ArrayList<DocumentOrderProducerDetail>()
        // Every row the reader yields becomes one list entry, in the order the database returns
        // them.
        while (dr.read()) documentOrderProducerDetailList.add(createEntity(dr))

        dr.close()
        return documentOrderProducerDetailList
    }

    /**
     * Columns are looked up by name. Quantity is read as a real number and the three ids as Int32,
     * with no null checks, and no entity state is set here.
     */
    private fun createEntity(reader: IDataReader): DocumentOrderProducerDetail {
        val documentDetailIdIndex = reader.getOrdinal("DocumentDetailId")
        val productUniqueIdIndex = reader.getOrdinal("ProductUniqueId")
        val quantityIndex = reader.getOrdinal("Quantity")
        val unitIdIndex = reader.getOrdinal("UnitId")

        val documentDetailId = reader.getInt32(documentDetailIdIndex)
        val productUniqueId = reader.getInt32(productUniqueIdIndex)
        val quantity = reader.getReal(quantityIndex)
        val unitId = reader.getInt32(unitIdIndex)

        return DocumentOrderProducerDetail(
            documentDetailId,
            productUniqueId,
            quantity,
            unitId)
    }

    /**
     * Both keys go in as Integer parameters matching the names in SelectQuery. The method returns
     * null when nextResult reports nothing; otherwise only the current row is mapped.
     */
    fun getItem(documentDetailId: Int?, productUniqueId: Int?): EntityElement? {
        val query = DbExecuteSingleQuery()
        val parameterList = ArrayList<DbParameterSingleValue>()
        parameterList.add(createParameter("@DocumentDetailId", DbType.Integer, documentDetailId))
        parameterList.add(createParameter("@ProductUniqueId", DbType.Integer, productUniqueId))

        query.queryTemplate = SelectQuery
        query.addParameterListWithValue(parameterList)

        val dr:IDataReader = _connector.executeReader(query)
        val documentOrderProducerDetail = if (dr.nextResult()) createEntity(dr) else null

        dr.close()

        return documentOrderProducerDetail
    }

    /**
     * Always returns null and writes nothing.
     */
    override fun modify(item: EntityElement): EntityElement? {
        return null
    }

    companion object{
        /**
         * Keyed by the pair DocumentDetailId and ProductUniqueId, bound through the parameters
         * created in getItem.
         */
        private val SelectQuery: String = "SELECT DocumentDetailId, ProductUniqueId, Quantity, UnitId " +
                "FROM dbo_DocOrderProducerDetail WHERE DocumentDetailId=@DocumentDetailId AND ProductUniqueId=@ProductUniqueId"

        /**
         * The list select carries no WHERE clause of its own.
         */
        private val SelectQueryList: String = "SELECT DocumentDetailId, ProductUniqueId, Quantity, UnitId FROM dbo_DocOrderProducerDetail"
    }
}
