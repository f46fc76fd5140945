/*
 * Reads the product category tree from the dbo_ProductCategoryTree table and turns each row into a
 * ProductCategoryTree holding its id, its name and an optional parent id. Every read method runs
 * the same SelectQuery through one connector obtained at construction, maps each row with
 * createEntity and closes the reader when done. find narrows the query through bindParameters.
 * getEntityList, getEntityCollection and getCategories return all rows, as a list or as sparse
 * arrays keyed by category id. modify writes nothing and returns null.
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
import pl.zallatia.android.wapromobile.entity.dictionary.ProductCategoryTree
import pl.zallatia.android.wapromobile.repository.datarepository.BaseDbEntityRepository

/**
 * Repozytorium dla drzewa kategorii produktów
 *
 */
class ProductCategoryTreeRepository(identity: RepositoryIdentity) :
	BaseDbEntityRepository<EntityElement>(identity) {

	private lateinit var _connector: IDbConnector

	init {
		// The connector is resolved once per instance from the database named by Configuration,
		// and every query in this class goes through it.
		_connector = DataBaseManager.getInstance(Application.instance.application.applicationContext)
			.getDbManager(Configuration.getDatabaseName()).getDbConnector()
	}

	/**
	 * Column ordinals are looked up by name on each call, so the mapping does not depend on the
	 * column order in SelectQuery.
	 */
	private fun createEntity(reader: IDataReader): ProductCategoryTree {
		val idCategoryIdColumn = reader.getOrdinal("CategoryId")
		val nameColumn = reader.getOrdinal("Name")
		val idParentCategoryColumn = reader.getOrdinal("ParentCategoryId")

		val categoryId = reader.getInt32(idCategoryIdColumn)
		val name = reader.getString(nameColumn)
		// A NULL ParentCategoryId becomes a Kotlin null instead of being read as an integer.
		val parentCategoryId: Int? = if (reader.isDBNull(idParentCategoryColumn)) null else reader.getInt32(idParentCategoryColumn)
		return ProductCategoryTree(categoryId, name, parentCategoryId)
	}

	override fun find(entityIdentity: EntityIdentity): EntityElement? {
		val execProc = DbExecuteSingleQuery()
		val listParam = ArrayList<DbParameter>()
		val queryText = bindParameters(SelectQuery, entityIdentity, listParam)
		execProc.queryTemplate = queryText
		execProc.parameterList = listParam
		var entity: ProductCategoryTree? = null
		val result = _connector.executeReader(execProc)
		// Only the first row is mapped, and any further matching rows are ignored; null is
		// returned when no row comes back.
		if (result.nextResult()) {
			entity = createEntity(result)
		}
		result.close()

		return entity
	}

	override fun getEntityList(): MutableList<IEntityElement> {
		val entityList = arrayListOf<IEntityElement>()
		val execProc = DbExecuteSingleQuery()
		execProc.queryTemplate = SelectQuery
		val result = _connector.executeReader(execProc)
		while (result.nextResult()) {
			val entity = createEntity(result)
			entityList.add(entity)
		}
		result.close()

		return entityList
	}

	override fun getEntityCollection(): SparseArray<IEntityElement> {
		val entityList = SparseArray<IEntityElement>()
		val execProc = DbExecuteSingleQuery()
		execProc.queryTemplate = SelectQuery
		val result = _connector.executeReader(execProc)
		while (result.nextResult()) {
			val entity = createEntity(result)
			// A null categoryId is stored under key 0. Because put on an existing key replaces the
			// earlier entry, the last row read for a key wins.
			entityList.put(entity.categoryId ?: 0, entity)
		}
		result.close()

		return entityList
	}

	override fun modify(item: EntityElement): EntityElement? {
		return null
	}

	/**
	 * Returns the same rows and keys as getEntityCollection, but typed as ProductCategoryTree so
	 * callers need no cast.
	 */
	fun getCategories(): SparseArray<ProductCategoryTree> {
		val entityList = SparseArray<ProductCategoryTree>()
		val execProc = DbExecuteSingleQuery()
		execProc.queryTemplate = SelectQuery
		val result = _connector.executeReader(execProc)
		while (result.nextResult()) {
			val entity = createEntity(result)
			entityList.put(entity.categoryId ?: 0, entity)
		}
		result.close()

		return entityList
	}

	companion object {
		private const val SelectQuery = (
			"select CategoryId, Name, ParentCategoryId from dbo_ProductCategoryTree"
		)
	}
}
