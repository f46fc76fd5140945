/*
 * Reads and writes dbo_PriceHistory rows, each tying a product's price and date to a document.
 * findPriceHistoryCollection loads one document's rows into a SparseArray keyed by product id and
 * marks each row Unchanged. modify dispatches on the entity's state to insert, update or delete
 * inside a transaction. Within that transaction, insertEntity and updateEntity each begin and
 * commit a transaction of their own. New ids are drawn from the user pool and the pool is advanced
 * by one.
 */
package pl.zallatia.android.wapromobile.repository.priceHistory

import ZallaTia.Common.Dictionary.ContextType
import ZallaTia.Common.Dictionary.Dictionary
import ZallaTia.Common.Entity.EntityElement
import ZallaTia.Common.Entity.EntityIdentity
import ZallaTia.Common.Entity.EntityState
import ZallaTia.Common.Exception.LibraryException
import ZallaTia.Common.Logger
import ZallaTia.Common.Repository.RepositoryIdentity
import ZallaTia.Data.DbType
import ZallaTia.Data.IDataReader
import ZallaTia.Data.SqlClient.DataBaseManager
import ZallaTia.Data.SqlClient.DbExecuteSingleQuery
import ZallaTia.Data.SqlClient.DbParameter
import ZallaTia.Data.SqlClient.IDbConnector
import android.util.SparseArray
import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.Configuration
import pl.zallatia.android.wapromobile.entity.priceHistory.PriceHistory
import pl.zallatia.android.wapromobile.repository.datarepository.BaseDbEntityRepository
import pl.zallatia.android.wapromobile.repository.userpool.UserPoolRepository
import pl.zallatia.android.wapromobile.repository.userpool.UserPoolType

class PriceHistoryRepository(identity: RepositoryIdentity?): BaseDbEntityRepository<EntityElement>(identity) {
    companion object {
        const val SelectQuery = "SELECT PriceHistoryId, DocumentId, ProductId, Date, Price from dbo_PriceHistory where DocumentId = @DocumentId"
        const val InsertQuery = "INSERT INTO dbo_PriceHistory ( PriceHistoryId, DocumentId, ProductId, Date, Price ) VALUES  ( @PriceHistoryId, @DocumentId, @ProductId, @Date, @Price ) "
        const val UpdateQuery = "UPDATE dbo_PriceHistory SET PriceHistoryId = @PriceHistoryId, DocumentId = @DocumentId, ProductId = @ProductId, Price = @Price, Date = @Date WHERE PriceHistoryId = @PriceHistoryId "
        const val DeleteQuery = "delete from dbo_PriceHistory where PriceHistoryId = @PriceHistoryId"
    }

    /**
     * The connector is resolved once, at construction, for the configured database and is used by
     * every query in this class.
     */
    private var _connector: IDbConnector = DataBaseManager.getInstance(Application.instance.application.applicationContext).getDbManager(Configuration.getDatabaseName()).dbConnector

    override fun find(entityIdentity: EntityIdentity): EntityElement? {
        return null
    }

    /**
     * Rows are keyed by productId, so when a document has two rows for the same product, the one
     * read later replaces the earlier one. A document with no rows gives an empty array.
     */
    fun findPriceHistoryCollection(documentId: Int?): SparseArray<PriceHistory>{
        val query = DbExecuteSingleQuery()
        val parameters: MutableList<DbParameter> = mutableListOf()
        parameters.add(createParameter("@DocumentId", DbType.Integer, documentId))
        query.queryTemplate = SelectQuery
        query.parameterList = parameters

        val dataReader = _connector.executeReader(query);
        val collection = SparseArray<PriceHistory>()

        while (dataReader.nextResult()) {
            val priceHistory = fillEntityWithData(dataReader)
            collection.put(priceHistory.productId, priceHistory)
        }

        dataReader.close()
        return collection
    }

    /**
     * Columns are looked up by name for every row, so the select's column order does not matter.
     * The result is marked Unchanged, so passing it straight to modify writes nothing.
     */
    private fun fillEntityWithData(reader: IDataReader): PriceHistory {
        val priceHistoryIdIndex = reader.getOrdinal("PriceHistoryId")
        val documentIdIndex = reader.getOrdinal("DocumentId")
        val productIdIndex = reader.getOrdinal("ProductId")
        val dateIndex = reader.getOrdinal("Date")
        val priceIndex = reader.getOrdinal("Price")

        val priceHistoryId = reader.getInt32(priceHistoryIdIndex)
        val documentId = reader.getInt32(documentIdIndex)
        val productId = reader.getInt32(productIdIndex)
        val date = reader.getDateTime(dateIndex)
        val price = reader.getReal(priceIndex)

        // The constructor takes price before date, which is the reverse of the order the columns
        // are read in.
        val priceHistory = PriceHistory(priceHistoryId, documentId, productId, price, date)
        priceHistory.state = EntityState.Unchanged

        return priceHistory
    }

    /**
     * Returns the saved entity for New and Changed, the item itself for Unchanged, and null for
     * Deleted. An item that is not a PriceHistory fails the cast inside the try, so the
     * transaction is rolled back and the ClassCastException is rethrown.
     */
    override fun modify(item: EntityElement): EntityElement? {
        var resultEntity: EntityElement? = item

        try {
            _connector.beginTransaction("PriceHistoryRepository/modify")

            val priceHistory = item as PriceHistory
            var id = priceHistory.id
            // An entity without an id draws the next pool value and advances the pool by one,
            // whatever its state, though only the New branch passes that id on. For example, a
            // pool value of 7 gives the insert id 7 and leaves 8 in the pool.
            if (id == null) {
                val userPoolRepository = UserPoolRepository(null)
                id = userPoolRepository.getNextId(UserPoolType.PriceHistory)
                userPoolRepository.setNextId(UserPoolType.PriceHistory, id + 1)
            }

            // Any state besides these four raises a LibraryException with a translated message,
            // and the catch below rolls the transaction back and rethrows it.
            when(item.state) {
                EntityState.Unchanged -> {}
                EntityState.New -> {
                    resultEntity = insertEntity(priceHistory, id)
                }
                EntityState.Changed -> {
                    resultEntity = updateEntity(priceHistory)
                }
                EntityState.Deleted -> {
                    resultEntity = deleteEntity(priceHistory)
                }
                else -> throw LibraryException(
                        Dictionary.getInstance().translate(
                                "0560e266-1aa8-4a75-a801-0d82bc76a26f",
                                "Nieobsługiwany stan encji.", ContextType.Error
                        )
                )
            }

            _connector.commitTransaction();
        }
        catch (exception: Exception) {
            _connector.rollbackTransaction();
            throw exception
        }

        return resultEntity
    }

    private fun insertEntity(entity: PriceHistory, index: Int): PriceHistory {
        try {
            _connector.beginTransaction("PriceHistoryRepository/insertEntity")

            val query = DbExecuteSingleQuery()
            query.queryTemplate = InsertQuery
            query.parameterList = createParams(entity, index)

            _connector.executeNonQuery(query)
            entity.id = index
            entity.state = EntityState.Unchanged

            Logger.logMessage(Logger.LogType.Debug, String.format("Encja PriceHistory zapisana: id=%d", entity.id))

            _connector.commitTransaction()

            return entity
        }
        catch (exception: Exception) {
            _connector.rollbackTransaction()
            throw exception
        }
    }

    /**
     * The same id is bound for the SET and the WHERE clause. A null id binds 0, so then only a row
     * whose id is 0 would change.
     */
    private fun updateEntity(entity: PriceHistory): PriceHistory {
        try {
            _connector.beginTransaction("PriceHistoryRepository/updateEntity")

            val query = DbExecuteSingleQuery()
            query.queryTemplate = UpdateQuery
            query.parameterList = createParams(entity, entity.id ?: 0)
            _connector.executeNonQuery(query)

            entity.state = EntityState.Unchanged

            _connector.commitTransaction()

            return entity
        }
        catch (exception: Exception) {
            _connector.rollbackTransaction()
            throw exception
        }
    }

    /**
     * Returns null, so modify hands back null for a deleted entity. The entity object itself is
     * left as it was, and no transaction of its own is begun.
     */
    private fun deleteEntity(entity: PriceHistory): PriceHistory? {
        val query = DbExecuteSingleQuery()
        val parameters: MutableList<DbParameter> = mutableListOf()
        parameters.add(createParameter("@PriceHistoryId", DbType.Integer, entity.id))
        query.queryTemplate = DeleteQuery
        query.parameterList = parameters
        _connector.executeNonQuery(query)

        return null
    }

    private fun createParams(entity: PriceHistory, index: Int?): MutableList<DbParameter> {
        val parameters: MutableList<DbParameter> = mutableListOf()
        parameters.add(createParameter("@PriceHistoryId", DbType.Integer, index))
        parameters.add(createParameter("@DocumentId", DbType.Integer, entity.documentId))
        parameters.add(createParameter("@ProductId", DbType.Integer, entity.productId))
        parameters.add(createParameter("@Date", DbType.DateTime, entity.date))
        parameters.add(createParameter("@Price", DbType.Text, entity.price))

        return parameters
    }
}
