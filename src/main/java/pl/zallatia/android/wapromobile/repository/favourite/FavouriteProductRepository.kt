/*
 * Stores and reads favourite products in the dbo_FavouriteProduct table through a database
 * connector that each repository instance looks up once, when it is constructed. Rows are keyed by
 * product and user, plus an optional customer id and document type id. The existence check and the
 * delete match a null context only against a stored null, while the ID selects filter with plain
 * equality. addFavourite first checks for an existing row, then draws a new id from the user pool,
 * and then inserts the row inside a transaction. Both addFavourite and removeFavourite roll back
 * and rethrow when a step fails.
 */
package pl.zallatia.android.wapromobile.repository.favourite

import ZallaTia.Data.DbType
import ZallaTia.Data.IDataReader
import ZallaTia.Data.SqlClient.DataBaseManager
import ZallaTia.Data.SqlClient.DbExecuteSingleQuery
import ZallaTia.Data.SqlClient.DbParameter
import ZallaTia.Data.SqlClient.DbParameterSingleValue
import ZallaTia.Data.SqlClient.IDbConnector
import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.Configuration
import pl.zallatia.android.wapromobile.entity.favourite.FavouriteProduct
import pl.zallatia.android.wapromobile.repository.userpool.UserPoolRepository
import pl.zallatia.android.wapromobile.repository.userpool.UserPoolType

class FavouriteProductRepository {

    companion object {
        private const val ExistsQuery =
            "SELECT 1 FROM dbo_FavouriteProduct" +
            " WHERE ProductId = @ProductId AND UserId = @UserId" +
            " AND COALESCE(CustomerId, -1) = COALESCE(@CustomerId, -1)" +
            " AND COALESCE(DocumentTypeId, -1) = COALESCE(@DocumentTypeId, -1)"

        /**
         * Ignores customer and document type, so a product favourited in any context counts. LIMIT
         * 1 stops the search at the first match.
         */
        private const val ExistsAnyQuery =
            "SELECT 1 FROM dbo_FavouriteProduct" +
            " WHERE ProductId = @ProductId AND UserId = @UserId" +
            " LIMIT 1"

        /**
         * SynchState is not a parameter; it is written as the literal 0 for every inserted row.
         */
        private const val InsertQuery =
            "INSERT INTO dbo_FavouriteProduct(FavouriteProductId, ProductId, CustomerId, DocumentTypeId, UserId, SynchState)" +
            " VALUES(@FavouriteProductId, @ProductId, @CustomerId, @DocumentTypeId, @UserId, 0)"

        /**
         * Uses the same null-as--1 matching as ExistsQuery, so a null context deletes only the row
         * stored without that context. It does not delete the product's rows for every customer or
         * document type.
         */
        private const val DeleteQuery =
            "DELETE FROM dbo_FavouriteProduct" +
            " WHERE ProductId = @ProductId AND UserId = @UserId" +
            " AND COALESCE(CustomerId, -1) = COALESCE(@CustomerId, -1)" +
            " AND COALESCE(DocumentTypeId, -1) = COALESCE(@DocumentTypeId, -1)"

        /**
         * Returns rows from every context, so the same ProductId can come back more than once; the
         * caller's set collapses these repeats.
         */
        private const val SelectByUserQuery =
            "SELECT ProductId FROM dbo_FavouriteProduct WHERE UserId = @UserId"

        /**
         * Plain equality here, so rows with a null CustomerId never match this query.
         */
        private const val SelectByUserAndCustomerQuery =
            "SELECT ProductId FROM dbo_FavouriteProduct WHERE UserId = @UserId AND CustomerId = @CustomerId"

        private const val SelectByUserAndDocTypeQuery =
            "SELECT ProductId FROM dbo_FavouriteProduct WHERE UserId = @UserId AND DocumentTypeId = @DocumentTypeId"

        private const val SelectByUserCustomerAndDocTypeQuery =
            "SELECT ProductId FROM dbo_FavouriteProduct" +
            " WHERE UserId = @UserId AND CustomerId = @CustomerId AND DocumentTypeId = @DocumentTypeId"
    }

    /**
     * Resolved at construction from the application context and the configured database name. All
     * methods of this instance share it, including its transactions.
     */
    private val _connector: IDbConnector = DataBaseManager
        .getInstance(Application.instance.application.applicationContext)
        .getDbManager(Configuration.getDatabaseName())
        .dbConnector

    /**
     * Sprawdza czy produkt jest w ulubionych dla uzytkownika (dowolny kontekst).
     */
    fun isAnyFavourite(productId: Int, userId: Int): Boolean {
        val query = DbExecuteSingleQuery().apply {
            queryTemplate = ExistsAnyQuery
            parameterList = listOf(
                DbParameterSingleValue("@ProductId", DbType.Integer, productId),
                DbParameterSingleValue("@UserId", DbType.Integer, userId)
            )
        }
        // nextResult is true when a first row exists, so the method returns whether any row
        // matched. The reader is closed before the value is returned.
        val reader: IDataReader = _connector.executeReader(query)
        val result = reader.nextResult()
        reader.close()
        return result
    }

    /**
     * Sprawdza czy produkt jest w ulubionych dla danego kontekstu (customerId/documentTypeId).
     */
    fun isFavourite(productId: Int, userId: Int, customerId: Int?, documentTypeId: Int?): Boolean {
        // Shares its key parameters with DeleteQuery through buildKeyParams, so an existence check
        // and a delete with the same arguments target the same rows.
        val query = DbExecuteSingleQuery().apply {
            queryTemplate = ExistsQuery
            parameterList = buildKeyParams(productId, userId, customerId, documentTypeId)
        }
        val reader: IDataReader = _connector.executeReader(query)
        val result = reader.nextResult()
        reader.close()
        return result
    }

    /**
     * Dodaje produkt do ulubionych. Zwraca utworzony FavouriteProduct lub null jesli juz istnieje.
     */
    fun addFavourite(productId: Int, userId: Int, customerId: Int?, documentTypeId: Int?): FavouriteProduct? {
        // Runs before and outside the transaction; a matching row in exactly this context makes
        // the method return null without drawing an id.
        if (isFavourite(productId, userId, customerId, documentTypeId)) return null

        // The id is drawn before the transaction begins, and the same value is used both for the
        // returned object and for the inserted row.
        val newId = getNewId()
        val favouriteProduct = FavouriteProduct(
            favouriteProductId = newId,
            productId = productId,
            customerId = customerId,
            documentTypeId = documentTypeId,
            userId = userId
        )

        try {
            // The label names the calling method for this transaction.
            _connector.beginTransaction("FavouriteProductRepository/addFavourite")

            val query = DbExecuteSingleQuery().apply {
                queryTemplate = InsertQuery
                parameterList = listOf(
                    DbParameterSingleValue("@FavouriteProductId", DbType.Integer, newId),
                    DbParameterSingleValue("@ProductId", DbType.Integer, productId),
                    DbParameterSingleValue("@CustomerId", DbType.Integer, customerId),
                    DbParameterSingleValue("@DocumentTypeId", DbType.Integer, documentTypeId),
                    DbParameterSingleValue("@UserId", DbType.Integer, userId)
                )
            }
            // customerId and documentTypeId may be null, and they are bound as nulls so the row is
            // stored without that context.
            _connector.executeNonQuery(query)

            _connector.commitTransaction()
            // The object is returned only after the commit succeeds.
            return favouriteProduct
        } catch (ex: Exception) {
            // Rolls back the open transaction, then rethrows the same exception so the caller sees
            // the original failure.
            _connector.rollbackTransaction()
            throw ex
        }
    }

    /**
     * Usuwa produkt z ulubionych.
     */
    fun removeFavourite(productId: Int, userId: Int, customerId: Int?, documentTypeId: Int?) {
        try {
            _connector.beginTransaction("FavouriteProductRepository/removeFavourite")

            val query = DbExecuteSingleQuery().apply {
                queryTemplate = DeleteQuery
                parameterList = buildKeyParams(productId, userId, customerId, documentTypeId)
            }
            // The affected row count is not checked, so removing a favourite that does not exist
            // commits without error.
            _connector.executeNonQuery(query)

            _connector.commitTransaction()
        } catch (ex: Exception) {
            _connector.rollbackTransaction()
            throw ex
        }
    }

    /**
     * Pobiera wszystkie ID ulubionych produktow uzytkownika (bez filtra kontekstu).
     */
    fun getFavouriteProductIds(userId: Int): Set<Int> {
        val query = DbExecuteSingleQuery().apply {
            queryTemplate = SelectByUserQuery
            parameterList = listOf(
                DbParameterSingleValue("@UserId", DbType.Integer, userId)
            )
        }
        val reader: IDataReader = _connector.executeReader(query)
        val ids = mutableSetOf<Int>()
        // Reads column 0, the ProductId, from each row until nextResult returns false. The set
        // drops repeats; for example, product 5 favourited for two customers appears once.
        while (reader.nextResult()) {
            ids.add(reader.getInt32(0))
        }
        reader.close()
        return ids
    }

    /**
     * Pobiera ID ulubionych produktow z filtrem kontekstu (trybie BY_CUSTOMER).
     */
    fun getFavouriteProductIdsByCustomer(userId: Int, customerId: Int): Set<Int> {
        val query = DbExecuteSingleQuery().apply {
            queryTemplate = SelectByUserAndCustomerQuery
            parameterList = listOf(
                DbParameterSingleValue("@UserId", DbType.Integer, userId),
                DbParameterSingleValue("@CustomerId", DbType.Integer, customerId)
            )
        }
        val reader: IDataReader = _connector.executeReader(query)
        val ids = mutableSetOf<Int>()
        while (reader.nextResult()) {
            ids.add(reader.getInt32(0))
        }
        reader.close()
        return ids
    }

    /**
     * Pobiera ID ulubionych produktow z filtrem kontekstu (trybie BY_DOC_TYPE).
     */
    fun getFavouriteProductIdsByDocType(userId: Int, documentTypeId: Int): Set<Int> {
        val query = DbExecuteSingleQuery().apply {
            queryTemplate = SelectByUserAndDocTypeQuery
            parameterList = listOf(
                DbParameterSingleValue("@UserId", DbType.Integer, userId),
                DbParameterSingleValue("@DocumentTypeId", DbType.Integer, documentTypeId)
            )
        }
        val reader: IDataReader = _connector.executeReader(query)
        val ids = mutableSetOf<Int>()
        while (reader.nextResult()) {
            ids.add(reader.getInt32(0))
        }
        reader.close()
        return ids
    }

    /**
     * Pobiera ID ulubionych produktow z filtrem kontekstu (trybie BY_CUSTOMER_AND_DOC_TYPE).
     */
    fun getFavouriteProductIdsByCustomerAndDocType(userId: Int, customerId: Int, documentTypeId: Int): Set<Int> {
        val query = DbExecuteSingleQuery().apply {
            queryTemplate = SelectByUserCustomerAndDocTypeQuery
            parameterList = listOf(
                DbParameterSingleValue("@UserId", DbType.Integer, userId),
                DbParameterSingleValue("@CustomerId", DbType.Integer, customerId),
                DbParameterSingleValue("@DocumentTypeId", DbType.Integer, documentTypeId)
            )
        }
        val reader: IDataReader = _connector.executeReader(query)
        val ids = mutableSetOf<Int>()
        while (reader.nextResult()) {
            ids.add(reader.getInt32(0))
        }
        reader.close()
        return ids
    }

    /**
     * Reads the pool's next id for FavouriteProduct, stores that id plus one, and returns the
     * value it read. For example, a pool holding 40 returns 40 and now holds 41.
     */
    private fun getNewId(): Int {
        val userPoolRepository = UserPoolRepository(null)
        val id = userPoolRepository.getNextId(UserPoolType.FavouriteProduct)
        userPoolRepository.setNextId(UserPoolType.FavouriteProduct, id + 1)
        return id
    }

    /**
     * The names match the @ placeholders in ExistsQuery and DeleteQuery. Null context values are
     * passed through so that COALESCE can map them to -1.
     */
    private fun buildKeyParams(productId: Int, userId: Int, customerId: Int?, documentTypeId: Int?): List<DbParameter> {
        return listOf(
            DbParameterSingleValue("@ProductId", DbType.Integer, productId),
            DbParameterSingleValue("@UserId", DbType.Integer, userId),
            DbParameterSingleValue("@CustomerId", DbType.Integer, customerId),
            DbParameterSingleValue("@DocumentTypeId", DbType.Integer, documentTypeId)
        )
    }
}
