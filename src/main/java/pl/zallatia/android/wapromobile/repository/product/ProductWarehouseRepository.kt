/*
 * Stores per-warehouse product entries in the dbo_ProductWarehouse table and reads them back as
 * ProductWarehouse entities. Reads go through createEntity, which maps one reader row. Writes
 * enter through modify, which opens a transaction, persists the linked product first and reserves
 * an id from the user pool when the entry has none. It then acts on the entity state to insert,
 * update or delete the row, and persists the unit, price and individual price child lists. One
 * connector carries every query, and the quantity precision read at construction rounds the local
 * stock and reservation values that createParams writes.
 */
package pl.zallatia.android.wapromobile.repository.product

import ZallaTia.Common.Dictionary.ContextType
import ZallaTia.Common.Dictionary.Dictionary
import ZallaTia.Common.Entity.EntityElement
import ZallaTia.Common.Entity.EntityIdentity
import ZallaTia.Common.Entity.EntityState
import ZallaTia.Common.Entity.IEntityElement
import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Common.Exception.LibraryException
import ZallaTia.Common.Logger
import ZallaTia.Common.Repository.RepositoryIdentity
import ZallaTia.Data.DbType
import ZallaTia.Data.IDataReader
import ZallaTia.Data.SqlClient.DataBaseManager
import ZallaTia.Data.SqlClient.DbExecuteSingleQuery
import ZallaTia.Data.SqlClient.DbParameter
import ZallaTia.Data.SqlClient.IDbConnector
import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.Configuration
import pl.zallatia.android.wapromobile.cacheddictionary.ParameterManager
import pl.zallatia.android.wapromobile.entity.document.DocumentMath
import pl.zallatia.android.wapromobile.entity.parameter.ParameterType
import pl.zallatia.android.wapromobile.entity.product.ProductWarehouse
import pl.zallatia.android.wapromobile.entity.sku.PriceSourceType
import pl.zallatia.android.wapromobile.repository.datarepository.BaseDbEntityRepository
import pl.zallatia.android.wapromobile.repository.userpool.UserPoolRepository
import pl.zallatia.android.wapromobile.repository.userpool.UserPoolType
import pl.zallatia.android.wapromobile.utils.Cloner

class ProductWarehouseRepository(identity: RepositoryIdentity?) : BaseDbEntityRepository<EntityElement>(identity) {
    /**
     * Resolved once per repository from the configured database, so every query and transaction of
     * this instance runs on the same connector.
     */
    private var _connector: IDbConnector = DataBaseManager.getInstance(Application.instance.application.applicationContext).getDbManager(Configuration.databaseName).dbConnector
    /**
     * Number of decimal places used when writing LocalStock and LocalReserved. It is set in init
     * and treated as 2 wherever it is still null.
     */
    var _decimalPlaces: Int? = null

    companion object {
        /**
         * Reads every mapped column except Reserved. find and getEntityList share it, and find
         * passes it through bindParameters together with the identity.
         */
        private const val SelectQuery = "select ProductUniqueId, ProductId, WarehouseId, LocalStock, Stock, LocalReserved, DefaultPriceId, UnitId, PurchaseUnitId, SaleUnitId, PurchaseNetPrice, PurchaseGrossPrice, StockMinimum, StockMaximum, MinMarkUp from dbo_ProductWarehouse"
        /**
         * Reserved is written as the literal 0 on every insert, so a new row starts with no
         * reservation whatever the entity holds.
         */
        private const val InsertQuery = "insert into dbo_ProductWarehouse (ProductUniqueId, ProductId, WarehouseId, LocalStock, Stock, LocalReserved, Reserved, DefaultPriceId, UnitId, PurchaseUnitId, SaleUnitId, PurchaseNetPrice, PurchaseGrossPrice, StockMinimum, StockMaximum, MinMarkUp) values (@ProductUniqueId, @ProductId, @WarehouseId, @LocalStock, @Stock, @LocalReserved, 0, @DefaultPriceId, @UnitId, @PurchaseUnitId, @SaleUnitId, @PurchaseNetPrice, @PurchaseGrossPrice, @StockMinimum, @StockMaximum, @MinMarkUp)"
        /**
         * Rewrites every mapped column of one row, keyed by ProductUniqueId. The key itself is
         * never changed.
         */
        private const val UpdateQuery = "update dbo_ProductWarehouse set ProductId = @ProductId, WarehouseId = @WarehouseId, LocalStock = @LocalStock, Stock = @Stock, LocalReserved = @LocalReserved, DefaultPriceId = @DefaultPriceId, UnitId = @UnitId, PurchaseUnitId = @PurchaseUnitId, SaleUnitId = @SaleUnitId, PurchaseNetPrice = @PurchaseNetPrice, PurchaseGrossPrice = @PurchaseGrossPrice, StockMinimum = @StockMinimum, StockMaximum = @StockMaximum, MinMarkUp = @MinMarkUp where ProductUniqueId = @ProductUniqueId"
        private const val DeleteQuery = "delete from dbo_ProductWarehouse where ProductUniqueId = @ProductUniqueId"
        /**
         * Counts the warehouse entries of a product. canDeleteProduct treats a count below 2 as
         * meaning only the entry being deleted remains.
         */
        private const val CanDeleteProduct = "select count(*) as Ile from dbo_ProductWarehouse where ProductId=@ProductId"

        /**
         * Counts the document details that refer to one warehouse entry. Any such detail blocks
         * its deletion.
         */
        private const val CanDeleteProductWarehouse =
            "select count(*) as Ile from dbo_DocumentDetail where ProductUniqueId=@ProductUniqueId"
    }

    init {
        try {
            // Any failure while reading the parameter, not only a missing value, falls back to two
            // decimal places.
            _decimalPlaces = ParameterManager.getInteger(ParameterType.QuantityDecPlaces)
        } catch (e: Exception) {
            _decimalPlaces = 2
        }
    }

    /**
     * Maps the reader's current row. Ordinals are looked up by column name, so the mapping does
     * not depend on column order in SelectQuery. Ids, units, LocalStock and LocalReserved are read
     * without a null check. Stock, DefaultPriceId, the purchase prices, the stock limits and
     * MinMarkUp become null when the column is NULL.
     */
    private fun createEntity(reader: IDataReader): ProductWarehouse {
        val productUniqueIdOrdinal = reader.getOrdinal("ProductUniqueId")
        val productIdOrdinal = reader.getOrdinal("ProductId")
        val warehouseIdOrdinal = reader.getOrdinal("WarehouseId")
        val localStockOrdinal = reader.getOrdinal("LocalStock")
        val stockOrdinal = reader.getOrdinal("Stock")
        val localReservedOrdinal = reader.getOrdinal("LocalReserved")
        val defaultPriceIdOrdinal = reader.getOrdinal("DefaultPriceId")
        val unitIdOrdinal = reader.getOrdinal("UnitId")
        val purchaseUnitIdOrdinal = reader.getOrdinal("PurchaseUnitId")
        val saleUnitIdOrdinal = reader.getOrdinal("SaleUnitId")
        val purchaseNetPriceOrdinal = reader.getOrdinal("PurchaseNetPrice")
        val purchaseGrossPriceOrdinal = reader.getOrdinal("PurchaseGrossPrice")
        val stockMinimumOrdinal = reader.getOrdinal("StockMinimum")
        val stockMaximumOrdinal = reader.getOrdinal("StockMaximum")
        val minMarkUpOrdinal = reader.getOrdinal("MinMarkUp")

        val productUniqueId = reader.getInt32(productUniqueIdOrdinal)
        val productId = reader.getInt32(productIdOrdinal)
        val warehouseId = reader.getInt32(warehouseIdOrdinal)
        val stock = if (reader.isDBNull(stockOrdinal)) null else reader.getReal(stockOrdinal)
        val localStock = reader.getReal(localStockOrdinal)
        val localReserved = reader.getReal(localReservedOrdinal)
        val defaultPriceId =
            if (reader.isDBNull(defaultPriceIdOrdinal)) null else reader.getInt32(defaultPriceIdOrdinal)
        val unitId = reader.getInt32(unitIdOrdinal)
        val purchaseUnitId = reader.getInt32(purchaseUnitIdOrdinal)
        val saleUnitId = reader.getInt32(saleUnitIdOrdinal)
        val purchaseNetPrice =
            if (reader.isDBNull(purchaseNetPriceOrdinal)) null else reader.getReal(purchaseNetPriceOrdinal)
        val purchaseGrossPrice =
            if (reader.isDBNull(purchaseGrossPriceOrdinal)) null else reader.getReal(purchaseGrossPriceOrdinal)
        val stockMinimum = if (reader.isDBNull(stockMinimumOrdinal)) null else reader.getReal(stockMinimumOrdinal)
        val stockMaximum = if (reader.isDBNull(stockMaximumOrdinal)) null else reader.getReal(stockMaximumOrdinal)
        val minMarkUp = if (reader.isDBNull(minMarkUpOrdinal)) null else reader.getReal(minMarkUpOrdinal)

        val entity = ProductWarehouse(
            productUniqueId,
            productId,
            warehouseId,
            stock,
            localStock,
            localReserved,
            defaultPriceId,
            unitId,
            purchaseUnitId,
            saleUnitId,
            purchaseNetPrice,
            purchaseGrossPrice,
            stockMinimum,
            stockMaximum,
            minMarkUp
        )
        // Marked Unchanged so that a freshly loaded entity is not written back unless the caller
        // changes it.
        entity.state = EntityState.Unchanged
        return entity
    }

    /**
     * Only the first returned row is mapped. If the query yields no row, the result is null.
     */
    override fun find(entityIdentity: EntityIdentity): EntityElement? {
        val query = DbExecuteSingleQuery()
        val list = mutableListOf<DbParameter>()
        query.setQueryTemplate(bindParameters(SelectQuery, entityIdentity, list))
        query.parameterList = list
        var result: ProductWarehouse? = null
        val reader = _connector.executeReader(query)
        if (reader.nextResult()) {
            result = createEntity(reader)
        }
        reader.close()
        return result
    }

    /**
     * Runs SelectQuery with no filter, so every warehouse entry in the table is loaded and mapped
     * in reader order.
     */
    override fun getEntityList(): List<IEntityElement> {
        val result = mutableListOf<IEntityElement>()
        val query = DbExecuteSingleQuery()
        query.setQueryTemplate(SelectQuery)
        val reader = _connector.executeReader(query)
        while (reader.nextResult()) {
            result.add(createEntity(reader))
        }
        reader.close()
        return result
    }

    /**
     * Saves one entry and everything attached to it inside a single transaction. Any exception
     * rolls the whole transaction back and is rethrown to the caller.
     */
    override fun modify(item: EntityElement): EntityElement? {
        try {
            _connector.beginTransaction("ProductWarehouseRepository/modify")
            // Runs before the entry's own write so that a newly persisted product has supplied
            // productId before createParams reads it.
            modifyProduct(item)

            var result: EntityElement?
            val entity = item as ProductWarehouse
            var productUniqueId = item.productUniqueId
            if (productUniqueId == null) {
                // Reserve the next id from the user pool for a new warehouse entry
                val userPoolRepository = UserPoolRepository(null)
                // The id is taken and the pool is advanced by one. For example, a pool value of 57
                // gives this entry 57 and leaves 58 for the next one. Only the New branch passes
                // this id on to the insert.
                productUniqueId = userPoolRepository.getNextId(UserPoolType.ProductWarehouse)
                userPoolRepository.setNextId(UserPoolType.ProductWarehouse, (productUniqueId + 1))
            }

            result = item
            // For New and Changed, children are written after the row, so they can copy the
            // assigned productUniqueId. For Deleted, children are written first, marked Deleted,
            // before the row is removed.
            when (item.state) {
                EntityState.New -> {
                    val newElement = insertEntity(entity, productUniqueId)
                    modifyIncludedTable(newElement)
                    result = newElement
                }
                EntityState.Changed -> {
                    val changedElement = updateEntity(entity)
                    modifyIncludedTable(changedElement)
                    result = changedElement
                }
                EntityState.Deleted -> {
                    modifyIncludedTable(item)
                    // deleteEntity returns null, so the caller gets null back for a deleted entry.
                    result = deleteEntity(entity)
                }
                EntityState.Unchanged -> {
                    // The row itself is left alone, but the child lists are still persisted
                    // because they may have changed on their own.
                    modifyIncludedTable(item)
                }
                else -> {
                    // Any other state aborts the save with a translated error, which the catch
                    // below turns into a rollback.
                    throw LibraryException(
                        Dictionary.getInstance().translate("dc955ec5-c701-496c-83c2-6c669dd84658", "Nieobsługiwany stan encji.", ContextType.Error)
                    )
                }
            }

            _connector.commitTransaction()
            return result
        }
        catch (e: Exception) {
            _connector.rollbackTransaction()
            throw e
        }
    }

    /**
     * Runs units, then prices, then individual prices. Each pass links the children to this entry
     * and passes on a Deleted state.
     */
    private fun modifyIncludedTable(item: EntityElement) {
        modifyProductUnit(item)
        modifyProductPrice(item)
        modifyIndividualPrice(item)
    }

    /**
     * Besides the common linking, this pass fills a missing index and name from the linked
     * product. For app-card customer price group sources, it copies sourceId2 into sourceId
     * through Cloner before persisting each price.
     */
    private fun modifyIndividualPrice(item: EntityElement) {
        val entity = item as ProductWarehouse
        entity.individualPriceList.forEach {
            if (item.state == EntityState.Deleted) {
                it.state = EntityState.Deleted
            }

            // Both null and 0 mean the child is not yet linked, so it takes the parent's
            // productUniqueId.
            if(it.productUniqueId == null ) {
                it.productUniqueId = entity.productUniqueId
            }else if(it.productUniqueId == 0) {
                it.productUniqueId = entity.productUniqueId
            }

            if(it.individualIndex == null) {
                it.individualIndex = entity.product?.catalogIndex
            }

            if(it.individualName == null) {
                it.individualName = entity.product?.name
            }

            if (it.sourceType == PriceSourceType.AppCardCustomerPriceGroup.value) {
                it.sourceId = Cloner.clone(it.sourceId2)
            }
            it.persist()
        }
    }

    /**
     * Persists each price of the entry after the same linking and delete handling as the units.
     */
    private fun modifyProductPrice(item: EntityElement) {
        val entity = item as ProductWarehouse
        entity.priceList.forEach {
            if (item.state == EntityState.Deleted) {
                it.state = EntityState.Deleted
            }

            if(it.productUniqueId == null ) {
                it.productUniqueId = entity.productUniqueId
            }else  if(it.productUniqueId == 0) {
                it.productUniqueId = entity.productUniqueId
            }
            it.persist()
        }
    }

    /**
     * Persists each unit of the entry. A Deleted parent marks every unit Deleted, and an unlinked
     * unit (id null or 0) takes the parent's productUniqueId.
     */
    private fun modifyProductUnit(item: EntityElement) {
        val entity = item as ProductWarehouse
        entity.unitList.forEach {
            if (item.state == EntityState.Deleted) {
                it.state = EntityState.Deleted
            }

            if(it.productUniqueId == null ) {
                it.productUniqueId = entity.productUniqueId
            }else  if(it.productUniqueId == 0) {
                it.productUniqueId = entity.productUniqueId
            }
            it.persist()
        }
    }

    /**
     * Persists the linked product, if any, synchronously. On delete, the product is marked Deleted
     * only when canDeleteProduct reports this is its last warehouse entry; otherwise it is
     * persisted in its current state. Afterwards, a missing productId on the entry is copied from
     * the product.
     */
    private fun modifyProduct(item: EntityElement) {
        val entity = item as ProductWarehouse
        val product = entity.product
        if (product != null) {
            if (item.state == EntityState.Deleted) {
                if(canDeleteProduct(entity.productId)){
                    product.state = EntityState.Deleted
                }
            }
            product.persistSync()
            if(entity.productId == null) {
                entity.productId = product.productId
            }
        }
    }

    // True when at most one warehouse entry refers to the product
    private fun canDeleteProduct(productId : Int?): Boolean {
        var result = false
        val taskQuery = DbExecuteSingleQuery()
        val list = mutableListOf<DbParameter>()
        list.add(createParameter("@ProductId", DbType.Integer, productId))
        taskQuery.parameterList=list
        taskQuery.queryTemplate = CanDeleteProduct
        val count = _connector.executeScalar(taskQuery)
        if(count != null) {
            // A count of 0 or 1 (only this entry) gives true, and a count of 2 or more gives
            // false. A null scalar also gives false.
            if((count as Int) < 2) {
                result = true
            }
        }

        return result
    }

    // True when no document detail refers to the warehouse entry
    fun canDeleteProductWarehouse(productUniqueId : Int?): Boolean {
        var result = false
        val taskQuery = DbExecuteSingleQuery()
        val list = mutableListOf<DbParameter>()
        list.add(createParameter("@ProductUniqueId", DbType.Integer, productUniqueId))
        taskQuery.parameterList=list
        taskQuery.queryTemplate = CanDeleteProductWarehouse
        val count = _connector.executeScalar(taskQuery)
        // A null scalar leaves the answer false, the same as a non-zero count.
        if(count != null) {
            if((count as Int) == 0) {
                result = true
            }
        }

        return result
    }

    /**
     * Writes the entry's columns over the existing row in its own transaction and resets the state
     * to Unchanged on success. Any exception rolls back and is rethrown.
     */
    protected fun updateEntity(item: ProductWarehouse): ProductWarehouse {
        try {
            _connector.beginTransaction("ProductWarehouseRepository/updateEntity")

            var productUniqueId = item.productUniqueId
            // A missing id is sent as 0, so the update then targets the row keyed 0.
            if(productUniqueId == null) productUniqueId =0
            val taskQuery = DbExecuteSingleQuery()
            taskQuery.queryTemplate = UpdateQuery
            taskQuery.parameterList = createParams(item, productUniqueId)
            _connector.executeNonQuery(taskQuery)
            item.state = EntityState.Unchanged

            _connector.commitTransaction()
            return item
        }
        catch (e: Exception) {
            _connector.rollbackTransaction()
            throw e
        }
    }

    /**
     * Builds the named parameter set shared by insert and update. productUniqueId is passed
     * separately because, on insert, it comes from the user pool rather than from the entity.
     */
    private fun createParams(
        item: ProductWarehouse,
        productUniqueId: Int
    ): MutableList<DbParameter> {
        val params: MutableList<DbParameter> = mutableListOf<DbParameter>()
        params.add(createParameter("@ProductUniqueId", DbType.Integer, productUniqueId))
        // Only the two local quantities are rounded to text with the configured precision. The
        // other decimal values below are passed as they are.
        params.add(
            createParameter(
                "@LocalReserved",
                DbType.Text,
                DocumentMath.roundToText(item.localReserved, _decimalPlaces ?: 2)
            )
        )
        params.add(
            createParameter(
                "@LocalStock",
                DbType.Text,
                DocumentMath.roundToText(item.localStock, _decimalPlaces ?: 2)
            )
        )

        // An entry without a product id takes the latest id from ProductRepository. If that lookup
        // throws, the error is only handled, and the parameter stays null.
        if (item.productId == null) {
            try {
                item.productId = ProductRepository(null).getLatestProductId()
            } catch (e: Exception) {
                ExceptionHandler.handleException(e)
            }
        }

        params.add(createParameter("@ProductId", DbType.Integer, item.productId))
        params.add(createParameter("@WarehouseId", DbType.Integer, item.warehouseId))
        params.add(createParameter("@DefaultPriceId", DbType.Integer, item.defaultPriceId))
        params.add(createParameter("@Stock", DbType.Text, item.stock))
        params.add(createParameter("@UnitId", DbType.Integer, item.unitId))
        params.add(createParameter("@PurchaseUnitId", DbType.Integer, item.purchaseUnitId))
        params.add(createParameter("@SaleUnitId", DbType.Integer, item.saleUnitId))
        params.add(createParameter("@PurchaseNetPrice", DbType.Text, item.purchaseNetPrice))
        params.add(createParameter("@PurchaseGrossPrice", DbType.Text, item.purchaseGrossPrice))
        params.add(createParameter("@StockMinimum", DbType.Text, item.stockMinimum))
        params.add(createParameter("@StockMaximum", DbType.Text, item.stockMaximum))
        params.add(createParameter("@MinMarkUp", DbType.Text, item.minMarkUp))
        return params
    }

    /**
     * Inserts the row under the given id in its own transaction. The id is copied onto the item
     * only after the insert runs, and the state becomes Unchanged after commit.
     */
    protected fun insertEntity(item: ProductWarehouse, productUniqueId: Int): ProductWarehouse {
        try {
            _connector.beginTransaction("ProductWarehouseRepository/insertEntity")
            val taskQuery = DbExecuteSingleQuery()
            taskQuery.queryTemplate = InsertQuery
            taskQuery.parameterList = createParams(item, productUniqueId)
            _connector.executeNonQuery(taskQuery)
            item.productUniqueId = productUniqueId

            // Logs the assigned id at warning level.
            Logger.logMessage(Logger.LogType.Warning, productUniqueId.toString())

            _connector.commitTransaction()
            item.state = EntityState.Unchanged
            return item
        } catch (e: Exception) {
            // The stack trace is printed before the rollback, and the exception is then rethrown
            // unchanged.
            e.printStackTrace()
            _connector.rollbackTransaction()
            throw e
        }
    }

    /**
     * Deletes the row by productUniqueId without opening a transaction of its own. When called
     * from modify, it runs inside that transaction, and it always returns null.
     */
    protected fun deleteEntity(item: ProductWarehouse): ProductWarehouse? {
        val taskQuery = DbExecuteSingleQuery()
        val list = mutableListOf<DbParameter>()
        list.add(createParameter("@ProductUniqueId", DbType.Integer, item.productUniqueId))
        taskQuery.parameterList=list
        taskQuery.queryTemplate = DeleteQuery
        _connector.executeNonQuery(taskQuery)

        return null
    }
}
