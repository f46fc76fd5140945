/*
 * Reads and writes product prices in dbo_ProductPrice, where a row is identified by the pair
 * ProductUniqueId and PriceId and carries a net and a gross price. Every read builds a
 * DbExecuteSingleQuery, runs it through the connector obtained at construction and maps each row
 * with createEntity, which marks the entity Unchanged. Writes go through modify, which opens a
 * transaction and dispatches on the entity's state to insertEntity, updateEntity or deleteEntity.
 * It then commits, or it rolls back and rethrows if anything throws. insertEntity and updateEntity
 * begin their own named transactions inside that one.
 */
package pl.zallatia.android.wapromobile.repository.datarepository.dictionary

import ZallaTia.Common.Dictionary.ContextType
import ZallaTia.Common.Dictionary.Dictionary
import ZallaTia.Common.Entity.EntityElement
import ZallaTia.Common.Entity.EntityIdentity
import ZallaTia.Common.Entity.EntityState
import ZallaTia.Common.Entity.IEntityElement
import ZallaTia.Common.Exception.LibraryException
import ZallaTia.Common.Repository.RepositoryIdentity
import ZallaTia.Data.DbType
import ZallaTia.Data.IDataReader
import ZallaTia.Data.SqlClient.DataBaseManager
import ZallaTia.Data.SqlClient.DbExecuteSingleQuery
import ZallaTia.Data.SqlClient.DbParameter
import ZallaTia.Data.SqlClient.IDbConnector

import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.Configuration
import pl.zallatia.android.wapromobile.entity.dictionary.ProductPrice
import pl.zallatia.android.wapromobile.repository.datarepository.BaseDbEntityRepository

/**
 * Repozytorium ceny towarów
 */
class ProductPriceRepository(identity: RepositoryIdentity?) : BaseDbEntityRepository<EntityElement>(
	identity
) {

	private lateinit var _connector: IDbConnector

	init {
		// The connector is resolved once per instance, and every read, write and transaction in
		// this class uses it.
		_connector = DataBaseManager.getInstance(Application.instance.application.applicationContext)
			.getDbManager(Configuration.getDatabaseName())
			.getDbConnector()
	}

	/**
	 * The result is marked Unchanged, so a freshly read price passed straight to modify runs no
	 * SQL.
	 */
	private fun createEntity(reader: IDataReader): ProductPrice {
		val productUniqueIdColumn = reader.getOrdinal(("ProductUniqueId"))
		val priceIdColumn = reader.getOrdinal("PriceId")
		val netPriceColumn = reader.getOrdinal("NetPrice")
		val gossPriceColumn = reader.getOrdinal("GrossPrice")

		val productUniqueId = reader.getInt32(productUniqueIdColumn)
		val priceDictionaryId = reader.getInt32(priceIdColumn)
		val netPrice = reader.getReal(netPriceColumn)
		val grossPrice = reader.getReal(gossPriceColumn)

		return ProductPrice(productUniqueId, priceDictionaryId, netPrice, grossPrice)
			.apply { state = EntityState.Unchanged }
	}

	override fun find(entityIdentity: EntityIdentity): EntityElement? {
		var entity: ProductPrice? = null
		val execProc = DbExecuteSingleQuery()
		val listParam = ArrayList<DbParameter>()
		val queryText = bindParameters(
			SelectQuery,
			entityIdentity,
			listParam
		)
		execProc.queryTemplate = queryText
		execProc.parameterList = listParam
		val result = _connector.executeReader(execProc)
		if (result.nextResult()) {
			entity = createEntity(result)
		}
		result.close()

		return entity
	}

	/**
	 * Returns null for a null identity. Otherwise it binds the identity into SelectQuery as find
	 * does and then appends " LIMIT 1 ", so the database returns at most one row.
	 */
	fun find1(entityIdentity: EntityIdentity?): EntityElement? {
		if (entityIdentity == null) {
			return null
		}
		var entity: ProductPrice? = null
		val execProc = DbExecuteSingleQuery()
		val listParam = ArrayList<DbParameter>()
		val queryText = bindParameters(
			SelectQuery,
			entityIdentity,
			listParam
		) + " LIMIT 1 "
		execProc.queryTemplate = queryText
		execProc.parameterList = listParam
		val result = _connector.executeReader(execProc)
		if (result.nextResult()) {
			entity = createEntity(result)
		}
		result.close()

		return entity
	}

	/**
	 * Runs a query built by the caller. Only its parameter list is replaced, filled by
	 * prepareParameters from entityIdentity, and its template is used as the caller set it.
	 * Returns null when either argument is null or when no row comes back.
	 */
	fun find(query: DbExecuteSingleQuery?, entityIdentity: EntityIdentity?): EntityElement? {
		if (query == null) {
			return null
		}

		if (entityIdentity == null) {
			return null
		}
		var entity: ProductPrice? = null
		val listParam = ArrayList<DbParameter>()
		prepareParameters(
			entityIdentity,
			listParam
		)
		query.parameterList = listParam
		val result: IDataReader = _connector.executeReader(query)
		if (result.nextResult()) {
			entity = createEntity(result)
		}
		result.close()
		return entity
	}

	override fun getEntityList(): MutableList<IEntityElement> {
		return getEntityListInternal(null)
	}

	override fun getEntityList(entityIdentity: EntityIdentity): MutableList<IEntityElement> {
		return getEntityListInternal(entityIdentity)
	}

	/**
	 * With a null identity the whole table is read with an empty parameter list. Otherwise
	 * bindParameters shapes the query text and fills listParams.
	 */
	private fun getEntityListInternal(entityIdentity: EntityIdentity?): MutableList<IEntityElement> {
		val entities = arrayListOf<IEntityElement>()
		val execProc = DbExecuteSingleQuery()
		val listParams = ArrayList<DbParameter>()
		val queryText = when(entityIdentity) {
			null -> SelectQuery
			else -> bindParameters(SelectQuery, entityIdentity, listParams)

		}
		execProc.queryTemplate = queryText
		execProc.parameterList = listParams
		val result = _connector.executeReader(execProc)
		while (result.nextResult()) {
			val entity = createEntity(result)
			entities.add(entity)
		}
		result.close()

		return entities
	}

	/**
	 * The cast to ProductPrice throws for any other EntityElement, and like every exception here,
	 * it triggers the rollback and is rethrown.
	 */
	override fun modify(item: EntityElement): EntityElement? {
		try {
			_connector.beginTransaction("ProductPriceRepository/modify")
			var result: EntityElement? = item

			val baseEntity: ProductPrice = item as ProductPrice
			when (item.state) {
				EntityState.New -> {
					result = insertEntity(baseEntity)
				}
				EntityState.Changed -> result = updateEntity(baseEntity)
				// deleteEntity always returns null, so modify returns null for a deleted item
				// rather than the item itself.
				EntityState.Deleted -> result = deleteEntity(baseEntity)
				// Nothing is written for Unchanged items, but the transaction is still begun and
				// committed, and the same item is returned.
				EntityState.Unchanged -> {
				}
				else -> throw LibraryException(
					Dictionary.getInstance().translate(
						"dc955ec5-c701-496c-83c2-6c669dd84658",
						"Nieobsługiwany stan encji.",
						ContextType.Error
					)
				)
			}

			_connector.commitTransaction()

			return result
		} catch (e: Exception) {
			_connector.rollbackTransaction()
			throw e
		}
	}

	/**
	 * On success the item is returned with state Unchanged. On failure the stack trace is printed,
	 * this transaction is rolled back and the exception is rethrown, and the item keeps its
	 * earlier state.
	 */
	protected fun insertEntity(item: ProductPrice): ProductPrice {
		try {
			_connector.beginTransaction("ProductPriceRepository/inserEntity")

			val query = DbExecuteSingleQuery()
			query.queryTemplate = InsertQuery
			query.parameterList = createParams(item)
			_connector.executeNonQuery(query)

			_connector.commitTransaction()
			item.state = EntityState.Unchanged

			return item
		} catch (ex: Exception) {
			ex.printStackTrace()
			_connector.rollbackTransaction()
			throw ex
		}
	}

	protected fun updateEntity(item: ProductPrice): ProductPrice {
		try {
			_connector.beginTransaction("ProductPriceRepository/updateEntity")

			val query = DbExecuteSingleQuery()
			query.queryTemplate = UpdateQuery
			query.parameterList = createParams(item)
			_connector.executeNonQuery(query)

			// The state is reset before the commit, so it already reads Unchanged if
			// commitTransaction then throws.
			item.state = EntityState.Unchanged
			_connector.commitTransaction()
			return item
		} catch (e: Exception) {
			_connector.rollbackTransaction()
			throw e
		}
	}

	/**
	 * Deletes by the key pair only and opens no transaction of its own. When it is reached through
	 * modify, it runs inside modify's transaction.
	 */
	protected fun deleteEntity(item: ProductPrice): ProductPrice? {
		val param = DbExecuteSingleQuery()
		val listParam = ArrayList<DbParameter>()
		listParam.add(createParameter("@ProductUniqueId", DbType.Integer, item.productUniqueId))
		listParam.add(createParameter("@PriceId", DbType.Integer, item.priceId))
		param.parameterList = listParam
		param.queryTemplate = DeleteQuery
		_connector.executeNonQuery(param)

		return null
	}

	/**
	 * Binds all four columns under the names used in InsertQuery and UpdateQuery, with both prices
	 * passed as DbType.Text. UpdateQuery uses the two ids only in its where clause.
	 */
	private fun createParams(item: ProductPrice): List<DbParameter> {
		val parameters = arrayListOf<DbParameter>()
		parameters.add(createParameter("@ProductUniqueId", DbType.Integer, item.productUniqueId))
		parameters.add(createParameter("@PriceId", DbType.Integer, item.priceId))
		parameters.add(createParameter("@NetPrice", DbType.Text, item.netPrice))
		parameters.add(createParameter("@GrossPrice", DbType.Text, item.grossPrice))
		return parameters
	}

	companion object {
		private const val SelectQuery = (
			"select ProductUniqueId, PriceId, NetPrice, GrossPrice from dbo_ProductPrice"
		)
		private const val InsertQuery = ("insert into " +
			"   dbo_ProductPrice " +
			"     (ProductUniqueId, PriceId, NetPrice, GrossPrice) " +
			"values " +
			"     (@ProductUniqueId, @PriceId, @NetPrice, @GrossPrice)")
		private const val UpdateQuery = ("update " +
			"   dbo_ProductPrice " +
			"set " +
			"   NetPrice = @NetPrice, " +
			"   GrossPrice = @GrossPrice " +
			"where " +
			"   ProductUniqueId = @ProductUniqueId " +
			"   and PriceId = @PriceId")
		private const val DeleteQuery = ("delete from " +
			"   dbo_ProductPrice " +
			"where " +
			"   ProductUniqueId = @ProductUniqueId " +
			"   and PriceId = @PriceId")
	}
}
