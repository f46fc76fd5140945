/*
 * Reads, creates, renames and deletes product categories stored in dbo_ProductCategory, and finds
 * the default or lowest category id for a warehouse. All reads share one SELECT and createEntity,
 * which maps a row to a ProductCategory marked Unchanged. Writes go through modify, which opens a
 * transaction and reserves an id from the user pool when the category has none. It then dispatches
 * on the entity state to insertEntity, updateEntity or deleteEntity before committing.
 * insertEntity and updateEntity begin and commit their own transaction inside the one opened by
 * modify, and any exception rolls back and is rethrown.
 */
package pl.zallatia.android.wapromobile.repository.product

import ZallaTia.Common.Dictionary.ContextType
import ZallaTia.Common.Dictionary.Dictionary
import ZallaTia.Common.Entity.EntityElement
import ZallaTia.Common.Entity.EntityIdentity
import ZallaTia.Common.Entity.EntityState
import ZallaTia.Common.Entity.IEntityElement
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
import pl.zallatia.android.wapromobile.entity.dictionary.ProductCategory
import pl.zallatia.android.wapromobile.repository.datarepository.BaseDbEntityRepository
import pl.zallatia.android.wapromobile.repository.userpool.UserPoolRepository
import pl.zallatia.android.wapromobile.repository.userpool.UserPoolType

//region 	ProductCategoryRepository
/**
 * Repozytorium słownika.
 */

class ProductCategoryRepository(identity: RepositoryIdentity?) : BaseDbEntityRepository<EntityElement>(identity) {

    /**
     * Fixed at construction; all queries and transactions of this instance run on this connector.
     */
    private var _connector: IDbConnector

    init {
        this._connector = DataBaseManager.getInstance(Application.getInstance()!!.getApplication()!!.applicationContext!!)!!.getDbManager(Configuration.getDatabaseName())!!.dbConnector
    }

    //region Stałe

    companion object {
        private const val SelectQuery = "select CategoryId, Name, WarehouseId, IsDefault, CatalogMask, TradeMask from dbo_ProductCategory"
        /**
         * Rows with a null WarehouseId count for every warehouse, so the lowest id may come from
         * such a shared category.
         */
        private const val SelectFirstProductCategoryIdQuery = "select min(CategoryId) from dbo_ProductCategory where (WarehouseId = @WarehouseId OR WarehouseId IS NULL)"
        /**
         * As with the first-category query, categories without a WarehouseId also match any
         * warehouse.
         */
        private const val SelectDefaultProductCategoryIdQuery = "select CategoryId from dbo_ProductCategory where IsDefault = 1 and (WarehouseId = @WarehouseId OR WarehouseId IS NULL)"
        /**
         * Only the id and name are written. The other columns read by SelectQuery are not set by
         * this insert.
         */
        private const val InsertQuery = "insert into dbo_ProductCategory (CategoryId, Name) values (@CategoryId, @Name)"
        private const val UpdateQuery = "update dbo_ProductCategory set Name = @Name where CategoryId = @CategoryId"
        private const val DeleteQuery = "delete from dbo_ProductCategory where CategoryId = @CategoryId"
    }

    //endregion Stałe

    //region Metody
    //region Metody pomocnicze
    /**
     * Wgranie danych przychodzących z bazy do encji.
     * @param reader
     * @return [ProductCategory]
     */
    private fun createEntity(reader: IDataReader): ProductCategory {
        // Ordinals are looked up by column name, so the column order in SelectQuery can change
        // without breaking this mapping.
        val categoryIdOrdinal = reader.getOrdinal("CategoryId")
        val nameOrdinal = reader.getOrdinal("Name")
        val warehouseIdOrdinal = reader.getOrdinal("WarehouseId")
        val isDefaultOrdinal = reader.getOrdinal("IsDefault")
        val catalogMaskOrdinal = reader.getOrdinal("CatalogMask")
        val tradeMaskOrdinal = reader.getOrdinal("TradeMask")

        val categoryId = reader.getInt32(categoryIdOrdinal)
        val name = reader.getString(nameOrdinal)
        val warehouseId = reader.getInt32(warehouseIdOrdinal)
        val isDefault = reader.getBoolean(isDefaultOrdinal)
        val catalogMask = reader.getString(catalogMaskOrdinal)
        val tradeMask = reader.getString(tradeMaskOrdinal)

        val entity = ProductCategory(categoryId, name, warehouseId, isDefault, catalogMask, tradeMask)
        // Marked Unchanged so that passing it to modify without edits returns it as is.
        entity.setState(EntityState.Unchanged)
        return entity
    }


    @Throws(LibraryException::class)
    override fun find(entityIdentity: EntityIdentity): EntityElement? {
        val query = DbExecuteSingleQuery()
        val list = ArrayList<DbParameter>()
        var result: ProductCategory? = null

        // The template and its parameters come from bindParameters, which receives the base
        // SELECT, the identity and the list to fill. Only the first row read becomes an entity,
        // and null is returned when none is read.
        query.setQueryTemplate(this.bindParameters(SelectQuery, entityIdentity, list))
        query.setParameterList(list)

        val reader = this._connector.executeReader(query)

        if (reader.nextResult()) {
            result = this.createEntity(reader)
        }
        reader.close()

        return result
    }

    @Throws(LibraryException::class)
    override fun getEntityList(): List<IEntityElement> {
        var entity: ProductCategory
        var result = ArrayList<IEntityElement>()
        val query = DbExecuteSingleQuery()

        query.setQueryTemplate(SelectQuery)

        val reader = this._connector.executeReader(query)

        // Every row becomes an entity in the order the reader returns them; an empty table gives
        // an empty list.
        while (reader.nextResult()) {
            entity = this.createEntity(reader)
            result.add(entity)
        }
        reader.close()

        return result
    }


    @Throws(LibraryException::class)
    override fun getEntityCollection(): SparseArray<IEntityElement> {
        val query = DbExecuteSingleQuery()
        val result = SparseArray<IEntityElement>()

        query.setQueryTemplate(SelectQuery)

        val reader = this._connector.executeReader(query)

        while (reader.nextResult()) {
            val item = createEntity(reader)
            val index = item.categoryId
            // Keyed by categoryId, with a null id stored under key 0. SparseArray.put replaces an
            // earlier entry under the same key, so only the last row with a given id is kept.
            result.put(index ?: 0, item)
        }

        reader.close()

        return result
    }

    /**
     * Zwraca kolekcję kategorii
     */
    @Throws(LibraryException::class)
    fun getCategories(): SparseArray<ProductCategory> {
        val query = DbExecuteSingleQuery()
        val result = SparseArray<ProductCategory>()

        query.setQueryTemplate(SelectQuery)

        val reader = this._connector.executeReader(query)

        // Same mapping as getEntityCollection, but typed as ProductCategory so callers need no
        // cast.
        while (reader.nextResult()) {
            val item = createEntity(reader)
            val index = item.categoryId
            result.put(index ?: 0, item)
        }

        reader.close()

        return result
    }

    @Throws(java.lang.Exception::class)
    override fun modify(item: EntityElement): EntityElement? {
        val entity: EntityElement?

        try {
            //Rozpoczęcie transakcji.
            this._connector.beginTransaction("ProductCategoryRepository/modify")

            // An item that is not a ProductCategory throws ClassCastException here. It is caught
            // below and triggers the rollback.
            val category = item as ProductCategory

            var categoryId = category.categoryId
            // An id is reserved whenever categoryId is null, whatever the state, but only the New
            // branch uses it. For example, a pool value of 57 becomes the id and the pool is set
            // to 58.
            if (categoryId == null) {
                val userPoolRepository = UserPoolRepository(null)

                categoryId = userPoolRepository.getNextId(UserPoolType.ProductCategory)
                userPoolRepository.setNextId(UserPoolType.ProductCategory, categoryId + 1)
            }

            // New inserts with the reserved or existing id. Changed updates, Deleted removes and
            // yields null, and Unchanged returns the item untouched. Any other state throws and
            // rolls back.
            when (item.state) {
                EntityState.New -> entity = insertEntity(category, categoryId)
                EntityState.Changed -> entity = updateEntity(category)
                EntityState.Deleted -> entity = deleteEntity(category)
                EntityState.Unchanged -> entity = item
                else -> throw LibraryException(
                        Dictionary.getInstance().translate("dc955ec5-c701-496c-83c2-6c669dd84658", "Nieobsługiwany stan encji.",
                                ContextType.Error))
            }

            //Zatwierdzenie transakcji.
            this._connector.commitTransaction()

        } catch (ex: java.lang.Exception) {

            //Wycofanie transakcji.
            this._connector.rollbackTransaction()

            // The rollback runs before the original exception is rethrown, so callers see the real
            // cause.
            throw ex
        }

        return entity
    }

    @Throws(Exception::class)
    protected fun insertEntity(item: ProductCategory, id: Int): ProductCategory {

        try {

            //Rozpoczęcie transakcji.
            this._connector.beginTransaction("ProductCategoryRepository/insertEntity")

            //Wykonanie zapyatnia.
            val query = DbExecuteSingleQuery()
            query.setQueryTemplate(InsertQuery)
            // The id is passed separately because item.categoryId may still be null at this point.
            // It is copied onto the entity only after the insert has run.
            query.setParameterList(this.createParams(item, id))
            this._connector.executeNonQuery(query)



            item.categoryId = id

            // The new id is logged at warning level. The state is set to Unchanged only after the
            // commit, so a failed commit leaves the state New while categoryId already holds the
            // id.
            Logger.logMessage(Logger.LogType.Warning, id.toString())

            //Zatwierdzenie transakcji.
            this._connector.commitTransaction()

            //Zmiana stanu.
            item.state = EntityState.Unchanged
        } catch (ex: java.lang.Exception) {
            ex.printStackTrace()

            //Wycofanie transakcji.
            this._connector.rollbackTransaction()

            throw ex
        }

        return item
    }

    @Throws(Exception::class)
    protected fun updateEntity(item: ProductCategory): ProductCategory {

        try {
            var id = item.categoryId
            // A null id is sent as 0, so the UPDATE then targets CategoryId 0.
            if (id == null) id = 0

            //Rozpoczęcie transakcji.
            this._connector.beginTransaction("ProductCategoryRepository/updateEntity")

            //Wykonanie zapyatnia.
            val query = DbExecuteSingleQuery()
            query.setQueryTemplate(UpdateQuery)
            query.setParameterList(this.createParams(item, id))
            // Unlike in insertEntity, the state is reset to Unchanged before the commit.
            this._connector.executeNonQuery(query)

            //Zmiana stanu.
            item.state = EntityState.Unchanged

            //Zatwierdzenie transakcji.
            this._connector.commitTransaction()
        } catch (ex: java.lang.Exception) {

            //Wycofanie transakcji.
            this._connector.rollbackTransaction()

            throw ex
        }

        return item
    }

    /**
     * Usunięcie encji.
     */
    protected fun deleteEntity(item: ProductCategory): ProductCategory? {
        val query = DbExecuteSingleQuery()
        val list = ArrayList<DbParameter>()

        // Opens no transaction of its own, so when called from modify it runs inside the
        // transaction begun there. The row is matched by categoryId only.
        list.add(this.createParameter("@CategoryId", DbType.Integer, item.categoryId))
        query.setParameterList(list)
        query.setQueryTemplate(DeleteQuery)
        this._connector.executeNonQuery(query)

        // Null tells the caller of modify that the entity no longer exists.
        return null
    }

    /**
     * Utworzenie kolekcji parametrów zapytania do bazy danych.
     */
    private fun createParams(item: ProductCategory, id: Int): List<DbParameter> {
        val list = ArrayList<DbParameter>()

        //Deklaracja parametrów.
        list.add(this.createParameter("@CategoryId", DbType.Integer, id))
        // The same two parameters serve both INSERT and UPDATE. The UPDATE uses @CategoryId only
        // in its WHERE clause.
        list.add(this.createParameter("@Name", DbType.Text, item.name))

        return list
    }

    fun getDefaultProductCategoryId(warehouseId: Int?): Int? {
        val query = DbExecuteSingleQuery()
        val list = ArrayList<DbParameter>()
        list.add(this.createParameter("@WarehouseId", DbType.Integer, warehouseId))

        query.setQueryTemplate(SelectDefaultProductCategoryIdQuery)
        query.setParameterList(list)

        val scalar = this._connector.executeScalar(query)
        // Null when no default category matches the warehouse or the shared categories; a found id
        // is cast to Int.
        return if (scalar != null) scalar as Int else null
    }

    /**
     * Pobranie id pierwszej kategorii.
     */
    fun getFirstProductCategoryId(warehouseId: Int?): Int? {
        val query = DbExecuteSingleQuery()
        val list = ArrayList<DbParameter>()
        list.add(this.createParameter("@WarehouseId", DbType.Integer, warehouseId))

        query.setQueryTemplate(SelectFirstProductCategoryIdQuery)
        query.setParameterList(list)

        val scalar = this._connector.executeScalar(query)
        // Gives the lowest id among the warehouse's categories and the shared ones, or null when
        // the scalar is null.
        return if (scalar != null) scalar as Int else null
    }
}

//endregion Metody pomocnicze

//endregion Metody

//endregion ProductCategoryRepository
