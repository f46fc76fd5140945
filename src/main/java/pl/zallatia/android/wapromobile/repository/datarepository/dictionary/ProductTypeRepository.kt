/*
 * Serves the fixed list of product types through the same repository interface as the other
 * dictionaries. Its SelectQuery reads no table: it builds six rows inline with union all, ids 0 to
 * 5 with their Polish names, so the results never depend on stored data. Each read method runs
 * that query through the connector obtained at construction and maps rows with createEntity.
 * modify writes nothing and returns null.
 */
package pl.zallatia.android.wapromobile.repository.datarepository.dictionary

import ZallaTia.Common.Entity.EntityElement
import ZallaTia.Common.Entity.EntityIdentity
import ZallaTia.Common.Entity.IEntityElement
import ZallaTia.Common.Repository.RepositoryIdentity
import ZallaTia.Data.IDataReader
import ZallaTia.Data.SqlClient.DataBaseManager
import ZallaTia.Data.SqlClient.DbExecuteSingleQuery
import ZallaTia.Data.SqlClient.DbParameter
import ZallaTia.Data.SqlClient.IDbConnector

import android.util.SparseArray

import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.Configuration
import pl.zallatia.android.wapromobile.entity.dictionary.ProductType
import pl.zallatia.android.wapromobile.repository.datarepository.BaseDbEntityRepository

/**
 * Repozytorium dla typu Typ produktu
 *
 */
class ProductTypeRepository(identity: RepositoryIdentity) :
	BaseDbEntityRepository<EntityElement>(identity) {

	private val _connector: IDbConnector

	init {
		// The connector is resolved once at construction. SelectQuery reads no table, but it still
		// needs a connection to run.
		_connector = DataBaseManager.getInstance(Application.instance.application.applicationContext)
			.getDbManager(Configuration.getDatabaseName()).getDbConnector()
	}

	private fun createEntity(reader: IDataReader): ProductType {
		val idProductTypeId = reader.getOrdinal("ProductTypeId")
		val nameColumn = reader.getOrdinal("Name")

		val productId = reader.getInt32(idProductTypeId)
		val name = reader.getString(nameColumn)
		return ProductType(productId, name)
	}

	/**
	 * Only the first returned row is mapped, and null comes back when no row matches.
	 */
	override fun find(entityIdentity: EntityIdentity): EntityElement? {
		val execProc = DbExecuteSingleQuery()
		val listParam = ArrayList<DbParameter>()
		val queryText = bindParameters(SelectQuery, entityIdentity, listParam)
		execProc.queryTemplate = queryText
		execProc.parameterList = listParam
		var entity: ProductType? = null
		val result = _connector.executeReader(execProc)
		if (result.nextResult()) {
			entity = createEntity(result)
		}
		result.close()

		return entity
	}

	override fun getEntityList(): MutableList<IEntityElement> {
		val entities = arrayListOf<IEntityElement>()
		val execProc = DbExecuteSingleQuery()
		execProc.queryTemplate = SelectQuery
		val result = _connector.executeReader(execProc)
		while (result.nextResult()) {
			val entity = createEntity(result)
			entities.add(entity)
		}
		result.close()

		return entities
	}

	override fun getEntityCollection(): SparseArray<IEntityElement> {
		val entities = SparseArray<IEntityElement>()
		val execProc = DbExecuteSingleQuery()
		execProc.queryTemplate = SelectQuery
		val result = _connector.executeReader(execProc)
		while (result.nextResult()) {
			val entity = createEntity(result)
			// Keys are the inline ids, so the array holds keys 0 to 5. A null productTypeId would
			// land on key 0 and replace the type stored there.
			entities.put(entity.productTypeId ?: 0, entity)
		}
		result.close()

		return entities
	}

	override fun modify(item: EntityElement): EntityElement? {
		return null
	}

	companion object {
		/**
		 * The derived table takes the alias dbo_ProductType, and the outer select exposes its
		 * ProductTypeId and Name columns, which are the names createEntity looks up.
		 */
		private val SelectQuery = (
			"select " +
				"ProductTypeId, Name " +
				"from (" +
				" select 0 as ProductTypeId, 'Towar' as Name" +
				" union all select 1, 'Usługa'" +
				" union all select 2, 'Opakowanie'" +
				" union all select 3, 'Produkt'" +
				" union all select 4, 'Materiał'" +
				" union all select 5, 'Kaucja'" +
				" ) dbo_ProductType")
	}
}
