/*
 * Reads and writes products and their assignment rows in a local database. Rows of dbo_Product
 * become Product entities by column name, and a Product becomes a named parameter list shared by
 * the insert and update templates. modify is the write entry point: inside a transaction it first
 * gives an id-less product one from the user pool, then dispatches on the entity state, rolling
 * back and rethrowing on any exception. The other methods are lookups run through the one
 * connector taken at construction: name and index checks, next-number scans over catalog and trade
 * indexes, and dbo_ProductAssignment queries whose type letters and parameter switches decide
 * which relations count.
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

import java.math.BigDecimal
import java.util.Date

import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.ApplicationVariant
import pl.zallatia.android.wapromobile.Configuration
import pl.zallatia.android.wapromobile.Variant
import pl.zallatia.android.wapromobile.cacheddictionary.ParameterManager
import pl.zallatia.android.wapromobile.entity.document.Document
import pl.zallatia.android.wapromobile.entity.document.DocumentDetail
import pl.zallatia.android.wapromobile.entity.parameter.ParameterType
import pl.zallatia.android.wapromobile.entity.product.Product
import pl.zallatia.android.wapromobile.entity.product.ProductAssignment
import pl.zallatia.android.wapromobile.repository.attributes.AttributeValueRepository
import pl.zallatia.android.wapromobile.repository.datarepository.BaseDbEntityRepository
import pl.zallatia.android.wapromobile.repository.userpool.UserPoolRepository
import pl.zallatia.android.wapromobile.repository.userpool.UserPoolType

/**
 * Repozytorium produktów
 */
class ProductRepository(repositoryIdentity: RepositoryIdentity?) : BaseDbEntityRepository<EntityElement>(
    repositoryIdentity
) {
    /**
     * Connector to the database named by Configuration, resolved once in init through the
     * application context. Every reader, scalar, non-query and transaction in this class goes
     * through this one instance, so transactions opened here and in the save helpers all apply to
     * the same connector.
     */
    private val _connector: IDbConnector
    private var relationExists: String

    init {
        _connector =
            DataBaseManager
                .getInstance(Application.getInstance().getApplication().getApplicationContext())
                .getDbManager(Configuration.getDatabaseName())
                .getDbConnector()
        relationExists = ""
    }

    /**
     * Looks up one product. bindParameters from the base repository turns SelectQuery and the
     * identity into query text and fills the parameter list. Only the first returned row is
     * mapped; later rows are ignored, and the method returns null when the reader yields no row at
     * all.
     */
    override fun find(entityIdentity: EntityIdentity): EntityElement? {
        val command: DbExecuteSingleQuery = DbExecuteSingleQuery()
        val parameters: MutableList<DbParameter> = java.util.ArrayList<DbParameter>()
        // bindParameters fills parameters as a side effect, so the list may only be handed to
        // setParameterList after this call has returned.
        command.setQueryTemplate(bindParameters(SelectQuery, entityIdentity, parameters))
        command.setParameterList(parameters)
        val reader: IDataReader = (_connector)!!.executeReader(command)
        var entity: Product? = null
        if (reader.nextResult()) {
            entity = createEntity(reader)
        }
        // The reader is closed before returning on the normal path, whether or not a row was
        // found.
        reader.close()
        return entity
    }

    /**
     * Reads every row of dbo_Product without a filter. An empty table gives an empty list.
     * wczytuje listę produktów
     */
    override fun getEntityList(): MutableList<IEntityElement> {
            val list: MutableList<IEntityElement> = java.util.ArrayList<IEntityElement>()
            val command: DbExecuteSingleQuery = DbExecuteSingleQuery()
            command.setQueryTemplate(SelectQuery)
            val reader: IDataReader = (_connector)!!.executeReader(command)
            while (reader.nextResult()) {
                list.add(createEntity(reader))
            }
            reader.close()
            return list
        }

    /**
     * @param documentDetails
     * @return sprawdza czy są opakowania tego samego produktu w tym samym magazynie
     */
    fun hasPackagingsInSameWarehouse(documentDetails: List<DocumentDetail>): Boolean {
        val command: DbExecuteSingleQuery = DbExecuteSingleQuery()
        val parameterList: MutableList<DbParameter?> = java.util.ArrayList<DbParameter?>()
        for (detail in documentDetails) {
            val quantity: BigDecimal? = detail.getQuantity()
            // Deleted lines and lines with no quantity or a zero quantity are not checked.
            // compareTo is used, so a quantity of 0.00 also counts as zero; equals would treat
            // 0.00 and 0 as different because it compares scale.
            if ((detail.state == EntityState.Deleted) || (quantity == null) || (quantity.compareTo(
                    BigDecimal.ZERO
                ) == 0)
            ) {
                continue
            }
            // The same command object and parameter list are reused for every detail, so the list
            // is cleared before this detail's two parameters are added; without the clear,
            // parameters from earlier details would pile up.
            parameterList.clear()
            parameterList.add(
                createParameter(
                    "@WarehouseId",
                    DbType.Integer,
                    detail.getWarehouseId()
                )
            )
            parameterList.add(
                createParameter(
                    "@ProductId",
                    DbType.Integer,
                    detail.getProductUniqueId()
                )
            )
            command.setQueryTemplate(SelectPackagingsInSameWarehouse)
            command.setParameterList(parameterList)
            val reader: IDataReader =
                (_connector)!!.executeReader(command)
            // The first matching row ends the scan. The reader is closed on both branches, before
            // returning true or before moving on to the next detail.
            if (reader.nextResult()) {
                reader.close()
                return true
            } else {
                reader.close()
            }
        }
        return false
    }

    /**
     * Maps the current reader row to a Product by column name, so the order of columns in the
     * query does not matter, but every named column must be present in the result set. ProductId,
     * Name, CatalogIndex and TradeIndex are read without a null check. Every other nullable column
     * maps SQL NULL to null, and the flag columns map NULL to false.
     */
    private fun createEntity(reader: IDataReader): Product {
        var tempOrdinal: Int

        tempOrdinal = reader.getOrdinal("ProductId")
        val productId: Int = reader.getInt32(tempOrdinal)

        tempOrdinal = reader.getOrdinal("CategoryId")
        val categoryId: Int? = if (reader.isDBNull(tempOrdinal)) null else reader.getInt32(tempOrdinal)

        tempOrdinal = reader.getOrdinal("TaxSale")
        val taxSale: String? = if (reader.isDBNull(tempOrdinal)) null else reader.getString(tempOrdinal)

        tempOrdinal = reader.getOrdinal("TaxSaleValue")
        val taxSaleValue: BigDecimal? =
            if (reader.isDBNull(tempOrdinal)) null else reader.getReal(tempOrdinal)

        tempOrdinal = reader.getOrdinal("TaxPurchase")
        val taxPurchase: String? =
            if (reader.isDBNull(tempOrdinal)) null else reader.getString(tempOrdinal)

        tempOrdinal = reader.getOrdinal("TaxPurchaseValue")
        val taxPurchaseValue: BigDecimal? =
            if (reader.isDBNull(tempOrdinal)) null else reader.getReal(tempOrdinal)

        tempOrdinal = reader.getOrdinal("ProductType")
        val productType: Int? = if (reader.isDBNull(tempOrdinal)) null else reader.getInt32(tempOrdinal)

        tempOrdinal = reader.getOrdinal("Name")
        val name: String? = reader.getString(tempOrdinal)

        tempOrdinal = reader.getOrdinal("Name2")
        val name2: String? = if (reader.isDBNull(tempOrdinal)) null else reader.getString(tempOrdinal)

        tempOrdinal = reader.getOrdinal("OriginalName")
        val originalName: String? =
            if (reader.isDBNull(tempOrdinal)) null else reader.getString(tempOrdinal)

        tempOrdinal = reader.getOrdinal("CatalogIndex")
        val catalogIndex: String? = reader.getString(tempOrdinal)

        tempOrdinal = reader.getOrdinal("TradeIndex")
        val tradeIndex: String? = reader.getString(tempOrdinal)

        tempOrdinal = reader.getOrdinal("SWWKU")
        val swwku: String? = if (reader.isDBNull(tempOrdinal)) null else reader.getString(tempOrdinal)

        tempOrdinal = reader.getOrdinal("PKWIU")
        val pkwiu: String? = if (reader.isDBNull(tempOrdinal)) null else reader.getString(tempOrdinal)

        tempOrdinal = reader.getOrdinal("Localisation")
        val localisation: String? =
            if (reader.isDBNull(tempOrdinal)) null else reader.getString(tempOrdinal)

        tempOrdinal = reader.getOrdinal("StockChange")
        val stockChange: Boolean =
            if (reader.isDBNull(tempOrdinal)) false else reader.getBoolean(tempOrdinal)

        tempOrdinal = reader.getOrdinal("Discountable")
        val discountable: Boolean =
            if (reader.isDBNull(tempOrdinal)) false else reader.getBoolean(tempOrdinal)

        tempOrdinal = reader.getOrdinal("PromoDateBeg")
        val promoDateBeg: Date? =
            if (reader.isDBNull(tempOrdinal)) null else reader.getDateTime(tempOrdinal)

        tempOrdinal = reader.getOrdinal("PromoDateEnd")
        val promoDateEnd: Date? =
            if (reader.isDBNull(tempOrdinal)) null else reader.getDateTime(tempOrdinal)

        tempOrdinal = reader.getOrdinal("PromoNetPrice")
        val promoNetPrice: BigDecimal? =
            if (reader.isDBNull(tempOrdinal)) null else reader.getReal(tempOrdinal)

        tempOrdinal = reader.getOrdinal("PromoGrossPrice")
        val promoGrossPrice: BigDecimal? =
            if (reader.isDBNull(tempOrdinal)) null else reader.getReal(tempOrdinal)

        tempOrdinal = reader.getOrdinal("PromoPriceDiscountable")
        val promoPriceDiscountable: Boolean = if (reader.isDBNull(tempOrdinal)) false else reader.getBoolean(tempOrdinal)

        tempOrdinal = reader.getOrdinal("Warning")
        val warning: String? = if (reader.isDBNull(tempOrdinal)) null else reader.getString(tempOrdinal)

        tempOrdinal = reader.getOrdinal("ShowWarning")
        val showWarning: Boolean =
            if (reader.isDBNull(tempOrdinal)) false else reader.getBoolean(tempOrdinal)

        tempOrdinal = reader.getOrdinal("Description")
        val description: String? =
            if (reader.isDBNull(tempOrdinal)) null else reader.getString(tempOrdinal)

        tempOrdinal = reader.getOrdinal("Remarks")
        val remarks: String? = if (reader.isDBNull(tempOrdinal)) null else reader.getString(tempOrdinal)

        tempOrdinal = reader.getOrdinal("WarehouseLock")
        val warehouseLock: Boolean =
            if (!reader.isDBNull(tempOrdinal)) reader.getBoolean(tempOrdinal) else false

        tempOrdinal = reader.getOrdinal("BarCode")
        val barCode: String? = if (reader.isDBNull(tempOrdinal)) null else reader.getString(tempOrdinal)

        tempOrdinal = reader.getOrdinal("PromoDiscountPercent")
        val promoDiscountPercent: BigDecimal? =
            if (reader.isDBNull(tempOrdinal)) null else reader.getReal(tempOrdinal)

        tempOrdinal = reader.getOrdinal("FullName")
        val fullName: String? = if (reader.isDBNull(tempOrdinal)) null else reader.getString(tempOrdinal)

        tempOrdinal = reader.getOrdinal("IndexProducer")
        val indexProducer: String? = if (reader.isDBNull(tempOrdinal)) null else reader.getString(tempOrdinal)

        tempOrdinal = reader.getOrdinal("CN_Code")
        val cNCode: String? = if (reader.isDBNull(tempOrdinal)) null else reader.getString(tempOrdinal)

        tempOrdinal = reader.getOrdinal("Country")
        val country: String? = if (reader.isDBNull(tempOrdinal)) null else reader.getString(tempOrdinal)

        tempOrdinal = reader.getOrdinal("Producer")
        val producer: String? = if (reader.isDBNull(tempOrdinal)) null else reader.getString(tempOrdinal)

        tempOrdinal = reader.getOrdinal("PLU")
        val plu: Int? = if (reader.isDBNull(tempOrdinal)) null else reader.getInt32(tempOrdinal)

        tempOrdinal = reader.getOrdinal("LoyalMode")
        val loyalMode: Int? = if (reader.isDBNull(tempOrdinal)) null else reader.getInt32(tempOrdinal)

        tempOrdinal = reader.getOrdinal("LoyalPointsCost")
        val loyalPointsCost: Int? =
            if (reader.isDBNull(tempOrdinal)) null else reader.getInt32(tempOrdinal)

        tempOrdinal = reader.getOrdinal("LoyalPrg")
        val loyalPrg: Int? = if (reader.isDBNull(tempOrdinal)) null else reader.getInt32(tempOrdinal)

        tempOrdinal = reader.getOrdinal("LoyalPrgQuantity")
        val loyalPrgQuantity: BigDecimal? =
            if (reader.isDBNull(tempOrdinal)) null else reader.getReal(tempOrdinal)

        tempOrdinal = reader.getOrdinal("LoyalSurchargeNet")
        val loyalSurchargeNet: BigDecimal? =
            if (!reader.isDBNull(tempOrdinal)) reader.getReal(tempOrdinal) else null

        // The constructor is positional. Its argument order must match Product's parameter list
        // exactly, because neighbouring values of the same type, such as name, name2 and
        // originalName, or the promo prices, would be swapped with no error.
        val entity: Product = Product(
            productId, categoryId, taxSale, taxSaleValue, taxPurchase, taxPurchaseValue, productType,
            name, name2, originalName, catalogIndex, tradeIndex, swwku, pkwiu, localisation,
            stockChange, discountable, promoDateBeg, promoDateEnd, promoNetPrice, promoGrossPrice,
            promoPriceDiscountable, warning, showWarning, description, remarks, warehouseLock, barCode,
            promoDiscountPercent, fullName, indexProducer, cNCode, country, producer, plu, loyalMode,
            loyalPointsCost, loyalPrg, loyalPrgQuantity, loyalSurchargeNet
        )

        // A row just read reflects what is stored, so it is marked Unchanged. modify then returns
        // such an item without writing until a caller changes its state.
        entity.state = EntityState.Unchanged
        return entity
    }

    /**
     * Maps one dbo_ProductAssignment row, as selected by SelectAssignedPackagings, into a
     * ProductAssignment. Only ProductAssignmentId is read without a null check. Rounding stays a
     * nullable Boolean here, unlike the Product flags, which default to false.
     */
    private fun createProductAssignmentEntity(reader: IDataReader): ProductAssignment {
        var tempOrdinal: Int
        tempOrdinal = reader.getOrdinal("ProductAssignmentId")
        val assignmentId: Int = reader.getInt32(tempOrdinal)

        tempOrdinal = reader.getOrdinal("ProductId")
        val productId: Int? = if (reader.isDBNull(tempOrdinal)) null else reader.getInt32(tempOrdinal)

        tempOrdinal = reader.getOrdinal("ProductAssignedId")
        val assignedId: Int? = if (reader.isDBNull(tempOrdinal)) null else reader.getInt32(tempOrdinal)

        tempOrdinal = reader.getOrdinal("Amount")
        val amount: BigDecimal? = if (reader.isDBNull(tempOrdinal)) null else reader.getReal(tempOrdinal)

        tempOrdinal = reader.getOrdinal("MinAmount")
        val minAmount: BigDecimal? =
            if (reader.isDBNull(tempOrdinal)) null else reader.getReal(tempOrdinal)

        tempOrdinal = reader.getOrdinal("Unit")
        val unit: String? = if (reader.isDBNull(tempOrdinal)) null else reader.getString(tempOrdinal)

        tempOrdinal = reader.getOrdinal("UnitId")
        val unitId: Int? = if (reader.isDBNull(tempOrdinal)) null else reader.getInt32(tempOrdinal)

        tempOrdinal = reader.getOrdinal("AmountAssignment")
        val amountAssignment: BigDecimal? =
            if (reader.isDBNull(tempOrdinal)) null else reader.getReal(tempOrdinal)

        tempOrdinal = reader.getOrdinal("ConversionRate")
        val conversionRate: BigDecimal? =
            if (reader.isDBNull(tempOrdinal)) null else reader.getReal(tempOrdinal)

        tempOrdinal = reader.getOrdinal("Rounding")
        val rounding: Boolean? =
            if (reader.isDBNull(tempOrdinal)) null else reader.getBoolean(tempOrdinal)

        tempOrdinal = reader.getOrdinal("Type")
        val type: String? = if (reader.isDBNull(tempOrdinal)) null else reader.getString(tempOrdinal)

        tempOrdinal = reader.getOrdinal("AssOrder")
        val assOrder: Int? = if (!reader.isDBNull(tempOrdinal)) reader.getInt32(tempOrdinal) else null

        val productAssignment: ProductAssignment = ProductAssignment(
            assignmentId,
            productId,
            assignedId,
            amount,
            minAmount,
            unit,
            unitId,
            amountAssignment,
            conversionRate,
            rounding,
            type,
            assOrder
        )
        productAssignment.state = EntityState.Unchanged

        return productAssignment
    }

    /**
     * Saves one Product according to its state, inside a transaction named for this method. When
     * the product has no id, one is taken from the user pool before the state is looked at, so an
     * id-less item consumes a pool number whatever its state. Returns the stored product for New
     * and Changed, the item itself for Unchanged, and null for Deleted.
     */
    override fun modify(item: EntityElement): EntityElement? {
        var result: EntityElement? = null
        try {
            _connector!!.beginTransaction("ProductRepository/modify")
            // The cast requires a Product. Any other EntityElement raises ClassCastException
            // inside the try, which leads to a rollback and a rethrow.
            val product: Product = item as Product
            var productId: Int? = product.getProductId()
            if (productId == null) {
                // Example: if the pool's next Product id is 120, the product gets 120 and the pool
                // is set to 121, so the next new product is given 121.
                val userPoolRepository: UserPoolRepository = UserPoolRepository(null)
                productId =
                    userPoolRepository.getNextId(UserPoolType.Product)
                userPoolRepository.setNextId(UserPoolType.Product, productId + 1)
                product.setProductId(productId)
            }
            // Any state other than the four handled here throws a LibraryException whose message
            // comes from Dictionary.translate. The catch below then rolls back the transaction and
            // rethrows it.
            when (item.getState()){
                EntityState.New -> {
                    result = insertEntity(
                        product,
                        productId
                    )
                }

                // Changed and Deleted items go to the update and delete helpers. deleteEntity
                // returns null, which becomes this method's result.
                EntityState.Changed ->                         result = updateEntity(product)
                EntityState.Deleted ->                         result = deleteEntity(product)
                // An Unchanged item needs no database work and is returned as given.
                EntityState.Unchanged -> {
                    result = item
                }

                else -> throw LibraryException(
                    Dictionary.getInstance().translate(
                        "dc955ec5-c701-496c-83c2-6c669dd84658", "Nieobsługiwany stan encji.",
                        ContextType.Error
                    )
                )
            }
            _connector!!.commitTransaction()
        } catch (ex: java.lang.Exception) {
            // Any failure, including one raised in the helper calls, rolls back this transaction,
            // and the original exception reaches the caller unchanged.
            _connector!!.rollbackTransaction()
            throw ex
        }
        return result
    }

    /**
     * Wprowadzenie nowej encji
     *
     * @param item
     * @param id
     * @return
     */
    protected fun insertEntity(item: Product, id: Int): Product? {
        // Inserts the row using the given id as @ProductId, inside its own named transaction. The
        // id is written back to the item and its state is set to Unchanged only after the commit,
        // so a failed insert leaves the item still New. The id is logged at Warning level. On an
        // exception the stack trace is printed, the transaction is rolled back and the exception
        // is rethrown.
        try {
            _connector!!.beginTransaction("ProductRepository/insertEntity")
            val command: DbExecuteSingleQuery = DbExecuteSingleQuery()
            command.setQueryTemplate(InsertQuery)
            command.setParameterList(createParams(item, id))
            (_connector)?.executeNonQuery(command)
            item.setProductId(id)
            Logger.logMessage(Logger.LogType.Warning, id.toString())
            _connector!!.commitTransaction()
            item.setState(EntityState.Unchanged)
            return item
        } catch (ex: java.lang.Exception) {
            ex.printStackTrace()
            _connector!!.rollbackTransaction()
            throw ex
        }
    }

    /**
     * Zmiana wystąpienia encji
     *
     * @param item
     * @return
     */
    protected fun updateEntity(item: Product): Product? {
        // Overwrites every column of the row whose ProductId matches, inside its own named
        // transaction. The catalog-index check must run before the UPDATE: getCatalogIndex reads
        // the stored value, and after the update that value would already equal the new one and
        // hide the change. Example: stored "A-10" and item "A-11" leads to
        // AttributeValueRepository.updateCatalogIndex(item) running first, then the row update.
        try {
            _connector!!.beginTransaction("ProductRepository/updateEntity")
            var Id = 0
            // A null id falls back to 0, so the update is then bound to ProductId 0.
            if (item.getProductId() != null) Id = item.getProductId()!!
            val command: DbExecuteSingleQuery = DbExecuteSingleQuery()
            command.setQueryTemplate(UpdateQuery)
            command.setParameterList(createParams(item, Id))
            if (item.getCatalogIndex() != getCatalogIndex(item.getProductId())) {
                AttributeValueRepository(null).updateCatalogIndex(item)
            }
            (_connector)?.executeNonQuery(command)
            item.setState(EntityState.Unchanged)
            _connector!!.commitTransaction()
            return item
        } catch (ex: java.lang.Exception) {
            _connector!!.rollbackTransaction()
            throw ex
        }
    }

    /**
     * Usunięcie encji
     *
     * @param item
     * @return
     */
    protected fun deleteEntity(item: Product): Product? {
        // Deletes the row by ProductId and opens no transaction of its own. When it is reached
        // through modify, it runs inside modify's transaction. It always returns null.
        val command: DbExecuteSingleQuery = DbExecuteSingleQuery()
        val parameters: MutableList<DbParameter?> = java.util.ArrayList<DbParameter?>()
        parameters.add(createParameter("@ProductId", DbType.Integer, item.getProductId()))
        command.setParameterList(parameters)
        command.setQueryTemplate(DeleteQuery)
        (_connector)?.executeNonQuery(command)
        return null
    }

    private fun createParams(item: Product, id: Int): MutableList<DbParameter?> {
        val list: MutableList<DbParameter?> = java.util.ArrayList<DbParameter?>()
        list.add(createParameter("@ProductId", DbType.Integer, id))
        list.add(createParameter("@CategoryId", DbType.Integer, item.getCategoryId()))
        list.add(createParameter("@TaxSale", DbType.Text, item.getTaxSale()))
        list.add(createParameter("@TaxSaleValue", DbType.Text, item.getTaxSaleValue()))
        list.add(createParameter("@TaxPurchase", DbType.Text, item.getTaxPurchase()))
        list.add(
            createParameter(
                "@TaxPurchaseValue",
                DbType.Text,
                item.getTaxPurchaseValue()
            )
        )
        list.add(createParameter("@ProductType", DbType.Integer, item.getProductType()))
        list.add(createParameter("@Name", DbType.Text, item.getName()))
        list.add(createParameter("@Name2", DbType.Text, item.getName2()))
        list.add(createParameter("@OriginalName", DbType.Text, item.getOriginalName()))
        list.add(createParameter("@CatalogIndex", DbType.Text, item.getCatalogIndex()))
        list.add(createParameter("@TradeIndex", DbType.Text, item.getTradeIndex()))
        list.add(createParameter("@SWWKU", DbType.Text, item.getSWWKU()))
        list.add(createParameter("@PKWIU", DbType.Text, item.getPKWIU()))
        list.add(createParameter("@Localisation", DbType.Text, item.getLocalisation()))
        list.add(createParameter("@StockChange", DbType.Integer, item.getStockChange()))
        list.add(createParameter("@Discountable", DbType.Integer, item.getDiscountable()))
        list.add(createParameter("@PromoDateBeg", DbType.DateTime, item.getPromoDateBeg()))
        list.add(createParameter("@PromoDateEnd", DbType.DateTime, item.getPromoDateEnd()))
        list.add(createParameter("@PromoNetPrice", DbType.Text, item.getPromoNetPrice()))
        list.add(createParameter("@PromoGrossPrice", DbType.Text, item.getPromoGrossPrice()))
        list.add(
            createParameter(
                "@PromoPriceDiscountable",
                DbType.Integer,
                item.getPromoPriceDiscountable()
            )
        )
        list.add(createParameter("@Warning", DbType.Text, item.getWarning()))
        list.add(createParameter("@ShowWarning", DbType.Integer, item.getShowWarning()))
        list.add(createParameter("@Description", DbType.Text, item.getDescription()))
        list.add(createParameter("@Remarks", DbType.Text, item.getRemarks()))
        list.add(createParameter("@WarehouseLock", DbType.Integer, item.getWarehouseLock()))
        list.add(createParameter("@BarCode", DbType.Text, item.getBarCode()))
        list.add(
            createParameter(
                "@PromoDiscountPercent",
                DbType.Text,
                item.getPromoDiscountPercent()
            )
        )
        list.add(createParameter("@FullName", DbType.Text, item.getFullName()))
        list.add(createParameter("@IndexProducer", DbType.Text, item.getIndexProducer()))
        list.add(createParameter("@CN_Code", DbType.Text, item.getCN_Code()))
        list.add(createParameter("@Country", DbType.Text, item.getCountry()))
        list.add(createParameter("@Producer", DbType.Text, item.getProducer()))

        // If converting PLU throws NumberFormatException, the exception is swallowed and @PLU is
        // bound as null, so the product is still saved with no PLU instead of the save failing.
        var index: Int? = null
        try {
            if (item.getPLU() != null) {
                index = item.getPLU()!!.toInt()
            }
        } catch (ex: NumberFormatException) {
        }
        list.add(createParameter("@PLU", DbType.Integer, index))

        list.add(createParameter("@LoyalMode", DbType.Integer, item.getLoyalMode()))
        list.add(
            createParameter(
                "@LoyalPointsCost",
                DbType.Integer,
                item.getLoyalPointsCost()
            )
        )
        list.add(createParameter("@LoyalPrg", DbType.Integer, item.getLoyalPrg()))
        list.add(
            createParameter(
                "@LoyalPrgQuantity",
                DbType.Text,
                item.getLoyalPrgQuantity()
            )
        )
        list.add(
            createParameter(
                "@LoyalSurchargeNet",
                DbType.Text,
                item.getLoyalSurchargeNet()
            )
        )

        return list
    }

    /**
     * @param CatalogIndex
     * @return
     */
    fun ProductNameCatalogIndex(CatalogIndex: String?): String? {
        // Returns the Name of a product whose CatalogIndex equals the argument, using a scalar
        // query. When no row matches, the scalar is null and the method returns an empty string
        // rather than null.
        val command: DbExecuteSingleQuery = DbExecuteSingleQuery()
        val parameters: MutableList<DbParameter?> = java.util.ArrayList<DbParameter?>()
        var ProductName: String? = ""

        parameters.add(createParameter("@CatalogIndex", DbType.Text, CatalogIndex))
        command.setParameterList(parameters)
        command.setQueryTemplate(SelectProductNameCatalogIndexQuery)

        val obj: Any? = (_connector)?.executeScalar(command)
        if (obj != null) {
            ProductName = obj as String?
        }
        return ProductName
    }

    fun getProductName(productId: String): String? {
        // Looks up Name by ProductId with the id bound as Text. It returns an empty string when no
        // row matches.
        val command: DbExecuteSingleQuery = DbExecuteSingleQuery()
        val parameters: MutableList<DbParameter?> = java.util.ArrayList<DbParameter?>()
        var ProductName: String? = ""
        parameters.add(createParameter("@ProductId", DbType.Text, productId))
        command.setParameterList(parameters)
        command.setQueryTemplate(SelectProductNameById)
        val obj: Any? = (_connector)?.executeScalar(command)
        if (obj != null) {
            ProductName = obj as String?
        }
        return ProductName
    }

    fun getProductName(productId: Int): String? {
        // Int overload of the name lookup. It also binds the id as Text and also returns an empty
        // string when nothing is found.
        val command: DbExecuteSingleQuery = DbExecuteSingleQuery()
        val parameters: MutableList<DbParameter?> = java.util.ArrayList<DbParameter?>()
        var ProductName: String? = ""
        parameters.add(createParameter("@ProductId", DbType.Text, productId))
        command.setParameterList(parameters)
        command.setQueryTemplate(SelectProductNameById)
        val obj: Any? = (_connector)?.executeScalar(command)
        if (obj != null) {
            ProductName = obj as String?
        }
        return ProductName
    }

    /**
     * @param CatalogIndex
     * @param ProductId
     * @return
     */
    fun isCatalogIndexExist(
        CatalogIndex: String?,
        ProductId: Int?,
        SynchronizeSymbol: String?
    ): Int {
        // Finds the ProductId of a product with this CatalogIndex that is stocked in a warehouse
        // with the given SynchronizeSymbol, and returns 0 when none is found. With a null
        // ProductId (a product not yet saved), the found id is returned. With a ProductId, only
        // the variant named in the when branch returns the id, and only when it equals ProductId;
        // every other variant returns 0. Example: found 7 and ProductId 7 gives 7 in that variant
        // and 0 otherwise; found 7 and ProductId 9 gives 0.
        val command: DbExecuteSingleQuery = DbExecuteSingleQuery()
        val parameters: MutableList<DbParameter?> = java.util.ArrayList<DbParameter?>()
        var pId = 0

        parameters.add(createParameter("@CatalogIndex", DbType.Text, CatalogIndex))
        parameters.add(createParameter("@SynchronizeSymbol", DbType.Text, SynchronizeSymbol))
        command.setParameterList(parameters)
        command.setQueryTemplate(SelectCatalogIndexQuery)

        val obj: Any? = (_connector)?.executeScalar(command)
        if (obj != null) {
            pId = obj as Int
            if (ProductId == null) {
                return pId
            }

            when (Variant.getVariant()){
                ApplicationVariant.MobileStocktakingSoftlab -> return if ((pId == ProductId)) pId else 0
                else -> return 0
            }
        }
        return 0
    }

    /**
     * @param ProductId
     * @return
     */
    fun getCatalogIndex(ProductId: Int?): String? {
        // Reads the stored CatalogIndex for a product id and returns an empty string when no row
        // matches. updateEntity uses it to compare the stored value with the item's pending one
        // before the row is overwritten.
        val command: DbExecuteSingleQuery = DbExecuteSingleQuery()
        val parameters: MutableList<DbParameter?> = java.util.ArrayList<DbParameter?>()
        var productCatalogIndex: String = ""

        parameters.add(createParameter("@ProductId", DbType.Integer, ProductId))
        command.setParameterList(parameters)
        command.setQueryTemplate(SelectCatalogIndexQuery2)

        val catalogIndex: Any? = (_connector)?.executeScalar(command)
        if (catalogIndex != null) {
            productCatalogIndex = catalogIndex as String
        }
        return productCatalogIndex
    }

    fun isExistProductWithCategory(CategoryId: Int?, ProductId: Int?): Boolean {
        // Returns true when the category holds some product other than ProductId. The loop sets
        // isNew row by row and stops at the first row whose id differs. Example: category rows {5}
        // with ProductId 5 give false; rows {5, 8} give true; a null ProductId gives true as soon
        // as any row exists; no rows give false.
        var isNew: Boolean = false
        val command: DbExecuteSingleQuery = DbExecuteSingleQuery()
        val parameters: MutableList<DbParameter?> = java.util.ArrayList<DbParameter?>()

        parameters.add(createParameter("@CategoryId", DbType.Integer, CategoryId))
        command.setParameterList(parameters)
        command.setQueryTemplate(SelectProductCategoryQuery)

        val reader: IDataReader = (_connector)!!.executeReader(command)
        isNew = false
        while (reader.nextResult()) {
            val tempOrdinal: Int = reader.getOrdinal("ProductId")
            val pId: Int = reader.getInt32(tempOrdinal)

            isNew = true
            if ((ProductId != null) && (pId == ProductId)) {
                isNew = false
            }
            if (isNew) {
                break
            }
        }
        reader.close()

        return isNew
    }

    fun isProductNameExist(Name: String?, Name2: String?, ProductId: Int?): Boolean {
        // Uses the same pattern for name uniqueness: it returns true when another product has the
        // same Name and Name2. Example: an existing row with id 3, "Tea" and a null Name2, checked
        // against "Tea" and null, gives false for ProductId 3 and true for a null ProductId.
        var productExist: Boolean
        val command: DbExecuteSingleQuery = DbExecuteSingleQuery()
        val parameters: MutableList<DbParameter?> = java.util.ArrayList<DbParameter?>()

        parameters.add(createParameter("@Name", DbType.Text, Name))
        parameters.add(createParameter("@Name2", DbType.Text, Name2))
        command.setParameterList(parameters)
        command.setQueryTemplate(SelectProductNameQuery)

        val reader: IDataReader = (_connector)!!.executeReader(command)
        productExist = false
        while (reader.nextResult()) {
            val tempOrdinal: Int = reader.getOrdinal("ProductId")
            productExist = true
            if ((ProductId != null) && (reader.getInt32(tempOrdinal) == ProductId)) {
                productExist = false
            }
            if (productExist) {
                break
            }
        }
        reader.close()

        return productExist
    }

    /**
     * Returns the ProductId of the last row the reader yields for this PLU, or 0 when no product
     * has it. The query has no ORDER BY, so with duplicate PLUs the row order decides which id is
     * returned.
     */
    fun getProIdByPLU(PLU: Int?): Int {
        val command: DbExecuteSingleQuery = DbExecuteSingleQuery()
        val parameters: MutableList<DbParameter?> = java.util.ArrayList<DbParameter?>()
        parameters.add(createParameter("@PLU", DbType.Integer, PLU))
        command.setParameterList(parameters)
        command.setQueryTemplate(SelectProIdByPLU)
        val reader: IDataReader = (_connector)!!.executeReader(command)
        var lastProdId: Int = 0
        while (reader.nextResult()) {
            lastProdId = reader.getInt32(reader.getOrdinal("ProductId"))
        }
        reader.close()
        return lastProdId
    }

    /**
     * Proposes the next PLU as the highest stored PLU plus one, returned as a string. A NULL
     * result is skipped, so a table with no PLU values returns "0", not "1". Example: MAX(PLU) =
     * 41 returns "42".
     */
    fun getLatestPLU(): String {
        val command: DbExecuteSingleQuery = DbExecuteSingleQuery()
        command.setQueryTemplate(GetLatestPLU)
        val reader: IDataReader = (_connector)!!.executeReader(command)
        var lastPLU: String = "0"
        while (reader.nextResult()) {
            val tempOrdinal: Int = reader.getOrdinal("PLU")
            if (reader.isDBNull(tempOrdinal)) {
                continue
            }
            lastPLU = ((reader.getInt32(tempOrdinal)) + 1).toString()
        }
        reader.close()
        return lastPLU
    }

    /**
     * Returns the highest ProductId above the threshold in GetLatestProductId, or null when the
     * reader yields no row. When several rows are read, the last one wins.
     */
    fun getLatestProductId(): Int? {
        val command: DbExecuteSingleQuery = DbExecuteSingleQuery()
        command.setQueryTemplate(GetLatestProductId)
        val reader: IDataReader = (_connector)!!.executeReader(command)
        var lastProdId: Int? = null
        while (reader.nextResult()) {
            lastProdId = reader.getInt32(reader.getOrdinal("ProductId"))
        }
        reader.close()
        return lastProdId
    }

    /**
     * Returns the highest number found after CatalogCode in the catalog indexes of products
     * stocked in warehouses with this SynchronizeSymbol, or 0 when none can be parsed. The LIKE
     * pattern wraps the code in %, so the code may appear anywhere in the index. Example: code
     * "AB" and index "xAB-0042/7" give codeEnd 3, the first digit at 4, then "0042/7", then
     * "42/7", then "42", which is 42.
     */
    fun getLastCatalogNumber(CatalogCode: String, SynchronizeSymbol: String?): Int {
        val command: DbExecuteSingleQuery = DbExecuteSingleQuery()
        val parameters: MutableList<DbParameter?> = java.util.ArrayList<DbParameter?>()
        var result = 0
        var catalogIndex: String = ""

        parameters.add(
            createParameter(
                "@CatalogIndex",
                DbType.Text,
                "%" + CatalogCode + "%"
            )
        )
        parameters.add(createParameter("@SynchronizeSymbol", DbType.Text, SynchronizeSymbol))

        command.setQueryTemplate(SelectCatalogIndexes)
        command.setParameterList(parameters)

        val reader: IDataReader = (_connector)!!.executeReader(command)

        while (reader.nextResult()) {
            val index: Int = reader.getOrdinal("CatalogIndex")
            catalogIndex = reader.getString(index) ?: ""
            if (catalogIndex == null) {
                catalogIndex = ""
            }
            //Wycinamy wszystko co jest przed pierwsza cyfra po kodzie
            val codeEnd = catalogIndex.indexOf(CatalogCode, ignoreCase = true).let { if (it < 0) 0 else it + CatalogCode.length }
            // The digit search starts right after the first case-insensitive occurrence of the
            // code, or at position 0 when the text does not contain the code. An index with no
            // digit from that point on is skipped.
            val firstDigit = catalogIndex.indexOfAny("0123456789".toCharArray(), codeEnd)
            if (firstDigit < 0) {
                continue
            }
            catalogIndex = catalogIndex.substring(firstDigit)

            // Strips leading zeros one at a time. An all-zero tail such as "000" is stripped to
            // nothing, yields no number and adds nothing to the result.
            var lastChar: Char = catalogIndex.get(0)
            while (lastChar == '0' && catalogIndex.isNotEmpty()) {
                lastChar = catalogIndex.get(0)
                if (lastChar == '0') {
                    catalogIndex = catalogIndex.substring(1)
                }
            }

            // Keeps only the leading run of digits, so "42/7" becomes "42". A digit run too long
            // for Int makes toIntOrNull return null, and that entry is ignored.
            for (i in 0..<catalogIndex.length) {
                if (!catalogIndex.get(i).isDigit()) {
                    catalogIndex = catalogIndex.substring(0, i)
                    break
                }
            }
            //Sprawdzamy czy mozemy przekonwertowac na int - jesli nie mozemy znaczy ze kod nie jest ciagiem liczbowym i go odrzucamy
            val currentIndex = catalogIndex.toIntOrNull()

            // Only a larger value replaces the running maximum, so the order in which rows arrive
            // does not change the result.
            if (currentIndex != null && currentIndex > result) //Sprawdzamy czy to co bierzemy to liczba wieksza niz te co dotychczas
            {
                result = currentIndex
            }
        }
        reader.close()
        return result
    }

    /**
     * Applies the same steps as getLastCatalogNumber to TradeIndex and TradeCode. Example: code
     * "TR" and index "TR00105" give "00105", then "105", then 105. The result is 0 when no index
     * yields a number.
     */
    fun getLastTradeNumber(TradeCode: String, SynchronizeSymbol: String?): Int {
        val command: DbExecuteSingleQuery = DbExecuteSingleQuery()
        val parameters: MutableList<DbParameter?> = java.util.ArrayList<DbParameter?>()
        var result = 0
        var tradeIndex: String = ""

        parameters.add(
            createParameter(
                "@TradeIndex",
                DbType.Text,
                "%" + TradeCode + "%"
            )
        )
        parameters.add(createParameter("@SynchronizeSymbol", DbType.Text, SynchronizeSymbol))

        command.setParameterList(parameters)
        command.setQueryTemplate(SelectTradeIndexes)

        val reader: IDataReader = (_connector)!!.executeReader(command)

        while (reader.nextResult()) {
            val index: Int = reader.getOrdinal("TradeIndex")
            tradeIndex = reader.getString(index) ?: ""
            if (tradeIndex == null) {
                tradeIndex = ""
            }
            //Wycinamy wszystko co jest przed pierwsza cyfra po kodzie
            val codeEnd = tradeIndex.indexOf(TradeCode, ignoreCase = true).let { if (it < 0) 0 else it + TradeCode.length }
            // As in the catalog scan, the search starts after the code, or at 0 when the code is
            // absent, and indexes with no digit there are skipped.
            val firstDigit = tradeIndex.indexOfAny("0123456789".toCharArray(), codeEnd)
            if (firstDigit < 0) {
                continue
            }
            tradeIndex = tradeIndex.substring(firstDigit)
            // Leading zeros are removed so that "00105" is compared as 105; an all-zero tail ends
            // up with no number.
            var lastChar: Char = tradeIndex.get(0)
            while (lastChar == '0' && tradeIndex.isNotEmpty()) {
                lastChar = tradeIndex.get(0)
                if (lastChar == '0') {
                    tradeIndex = tradeIndex.substring(1)
                }
            }

            // The value is cut at the first non-digit, so a suffix such as "/2" does not affect
            // the parsed number.
            for (i in 0..<tradeIndex.length) {
                if (!tradeIndex.get(i).isDigit()) {
                    tradeIndex = tradeIndex.substring(0, i)
                    break
                }
            }
            //Sprawdzamy czy mozemy przekonwertowac na int - jesli nie mozemy znaczy ze kod nie jest ciagiem liczbowym i go odrzucamy
            val currentIndex = tradeIndex.toIntOrNull()

            if (currentIndex != null && currentIndex > result) //Sprawdzamy czy to co bierzemy to liczba wieksza niz te co dotychczas
            {
                result = currentIndex
            }
        }
        reader.close()
        return result
    }


    /**
     * True when the product has at least one assignment with a positive ProductAssignedId whose
     * Type is switched on by parameters: 'T' when Bundling reads 2 and 'K' when DepositSale reads
     * 2, with 1 passed as the fallback value. The clause opens with 1=0 so each enabled type can
     * be appended as an OR. With neither type enabled the clause stays (1=0), no row matches, and
     * the result is false.
     */
    fun isAnyRelationExists(prId: Int?): Boolean {
        var isExist: Boolean = false
        val parameterList: MutableList<DbParameter?> = java.util.ArrayList<DbParameter?>()
        parameterList.add(createParameter("@ProductId", DbType.Integer, prId))
        val command: DbExecuteSingleQuery = DbExecuteSingleQuery()
        command.setParameterList(parameterList)

        val selectQuery: StringBuilder = StringBuilder()
        selectQuery.append("SELECT pa.ProductId FROM dbo_ProductAssignment pa ")
        selectQuery.append("WHERE pa.ProductId = @ProductId ")
        selectQuery.append("AND (1=0 ")
        if (ParameterManager.getInteger(ParameterType.Bundling, 1) == 2) selectQuery.append("OR pa.Type = \'T\' ")
        if (ParameterManager.getInteger(ParameterType.DepositSale, 1) == 2) selectQuery.append("OR pa.Type = \'K\' ")
        selectQuery.append(") ")
        // Excludes assignments whose assigned id is null, zero or negative, since IFNULL maps null
        // to 0 before the comparison.
        selectQuery.append("AND IFNULL(pa.ProductAssignedId, 0) > 0 ")
        selectQuery.append("ORDER BY pa.ProductId desc ")
        selectQuery.append("limit 1")

        command.setQueryTemplate(selectQuery.toString())

        val reader: IDataReader = (_connector)!!.executeReader(command)
        isExist = reader.nextResult()
        reader.close()
        return isExist
    }

    /**
    Sprawdza, czy dla podanych productIds istnieje choć jedno powiązanie typu 'T' (zestaw).
    Zapytanie batchowane w paczki po ≤900.
     */
    fun isAnyBundleExists(productIds: List<Int?>?): Boolean {
        // The ids are written into the SQL as literal text, not as parameters, and the scan stops
        // at the first chunk that has a match. Example: 2000 ids are queried as the ranges
        // [0,900), [900,1800) and [1800,2000). Unlike isAnyRelationExists, the Bundling parameter
        // is not consulted here.
        if (productIds.isNullOrEmpty()) return false
        var i = 0
        while (i < productIds.size) {
            // end can pass the list size. subList uses the smaller bound, and assigning i = end
            // then ends the loop.
            val end = i + 900
            val chunk: List<Int?> = productIds.subList(i, end.coerceAtMost(productIds.size))
            val inList: StringBuilder = StringBuilder()
            for (id in chunk) {
                inList.append(id).append(',')
            }
            // usuń końcowy przecinek
            inList.setLength(inList.length - 1)

            val command: DbExecuteSingleQuery = DbExecuteSingleQuery()
            val selectQuery: StringBuilder = StringBuilder()
            selectQuery.append("SELECT pa.ProductId FROM dbo_ProductAssignment pa ")
            selectQuery.append("WHERE pa.ProductId IN (").append(inList).append(") ")
            selectQuery.append("AND (1=0 OR pa.Type = 'T') ")
            selectQuery.append("AND IFNULL(pa.ProductAssignedId, 0) > 0 ")
            selectQuery.append("LIMIT 1")
            command.setQueryTemplate(selectQuery.toString())

            val reader: IDataReader = (_connector)!!.executeReader(command)
            if (reader.nextResult()) {
                reader.close()
                return true
            }
            reader.close()
            i = end
        }
        return false
    }

    // -----------------------------------------------------------------
// Przeciążona wersja przyjmująca String: "1001,1002,1003"
// -----------------------------------------------------------------
    fun isAnyBundleExists(prIdList: String): Boolean {
        // Parses a comma-separated id string, dropping blank tokens and tokens that are not
        // integers, and binds each id as its own numbered parameter. Example: "1001, x,1002" gives
        // [1001, 1002] and "in (@ProductId0,@ProductId1)". All ids go into one query with no
        // chunking.
        val parameterList: MutableList<DbParameter?> = java.util.ArrayList<DbParameter?>()
        val ids: List<Int> = prIdList.split(',').mapNotNull { it.trim().toIntOrNull() }
        ids.forEachIndexed { i, id -> parameterList.add(createParameter("@ProductId$i", DbType.Integer, id)) }

        val command: DbExecuteSingleQuery = DbExecuteSingleQuery()
        command.setParameterList(parameterList)

        val selectQuery: StringBuilder = StringBuilder()
        selectQuery.append("SELECT pa.ProductId FROM dbo_ProductAssignment pa ")
        selectQuery.append("WHERE pa.ProductId in (").append(ids.indices.joinToString(",") { "@ProductId$it" }).append(") ")
        selectQuery.append("AND (1=0 OR pa.Type = 'T' ) ")
        selectQuery.append("AND IFNULL(pa.ProductAssignedId, 0) > 0 ")
        selectQuery.append("ORDER BY pa.ProductId desc ")
        selectQuery.append("limit 1")

        command.setQueryTemplate(selectQuery.toString())

        val reader: IDataReader = (_connector)!!.executeReader(command)
        val isExist: Boolean = reader.nextResult()
        reader.close()
        return isExist
    }


    /**
     * Same chunked literal-id scan as the list form of isAnyBundleExists, but for Type 'K'. No
     * parameter switch is consulted, and a null or empty list returns false without running a
     * query.
     */
    fun isAnyDepositExists(productIds: List<Int?>?): Boolean {
        if (productIds.isNullOrEmpty()) return false
        var i = 0
        while (i < productIds.size) {
            val end = i + 900
            val chunk: List<Int?> = productIds.subList(i, end.coerceAtMost(productIds.size))
            val inList: StringBuilder = StringBuilder()
            for (id in chunk) inList.append(id).append(',')
            inList.setLength(inList.length - 1)
            val command: DbExecuteSingleQuery = DbExecuteSingleQuery()
            val selectQuery: StringBuilder = StringBuilder()
            selectQuery.append("SELECT pa.ProductId FROM dbo_ProductAssignment pa ")
            selectQuery.append("WHERE pa.ProductId IN (").append(inList).append(") ")
            selectQuery.append("AND (1=0 OR pa.Type = 'K') ")
            selectQuery.append("AND IFNULL(pa.ProductAssignedId, 0) > 0 ")
            selectQuery.append("LIMIT 1")
            command.setQueryTemplate(selectQuery.toString())
            val reader: IDataReader = (_connector)!!.executeReader(command)
            if (reader.nextResult()) {
                reader.close()
                return true
            }
            reader.close()
            i = end
        }
        return false
    }

    /**
     * String form for Type 'K'. The ids are parsed and bound exactly as in the string overload of
     * isAnyBundleExists.
     */
    fun isAnyDepositExists(prIdList: String): Boolean {
        val parameterList: MutableList<DbParameter?> = java.util.ArrayList<DbParameter?>()
        val ids: List<Int> = prIdList.split(',').mapNotNull { it.trim().toIntOrNull() }
        ids.forEachIndexed { i, id -> parameterList.add(createParameter("@ProductId$i", DbType.Integer, id)) }
        val command: DbExecuteSingleQuery = DbExecuteSingleQuery()
        command.setParameterList(parameterList)
        val selectQuery: StringBuilder = StringBuilder()
        selectQuery.append("SELECT pa.ProductId FROM dbo_ProductAssignment pa ")
        selectQuery.append("WHERE pa.ProductId in (").append(ids.indices.joinToString(",") { "@ProductId$it" }).append(") ")
        selectQuery.append("AND (1=0 OR pa.Type = 'K' ) ")
        selectQuery.append("AND IFNULL(pa.ProductAssignedId, 0) > 0 ")
        selectQuery.append("ORDER BY pa.ProductId desc ")
        selectQuery.append("limit 1")
        command.setQueryTemplate(selectQuery.toString())
        val reader: IDataReader = (_connector)!!.executeReader(command)
        val isExist: Boolean = reader.nextResult()
        reader.close()
        return isExist
    }

    /**
     * Zwraca mapę ProductId -> lista ProductAssignedId dla podanego produktu.
     */
    fun getProductRelations(prId: Int?): MutableMap<Int?, MutableList<Int?>?> {
        // Groups assigned ids under their ProductId, counting assignments of any Type. The filter
        // names one product, so the map has at most one key. An unknown id, or one with no
        // positive assignments, gives an empty map. LinkedHashMap keeps the keys in the order
        // first seen.
        val result: MutableMap<Int?, MutableList<Int?>?> = LinkedHashMap<Int?, MutableList<Int?>?>()
        val parameterList: MutableList<DbParameter?> = java.util.ArrayList<DbParameter?>()
        parameterList.add(createParameter("@ProductId", DbType.Integer, prId))

        val command: DbExecuteSingleQuery = DbExecuteSingleQuery()
        command.setParameterList(parameterList)

        val selectQuery: StringBuilder = StringBuilder()
        selectQuery.append("SELECT pa.ProductId, pa.ProductAssignedId FROM dbo_ProductAssignment pa ")
        selectQuery.append("WHERE pa.ProductId = @ProductId ")
        selectQuery.append("AND IFNULL(pa.ProductAssignedId, 0) > 0")

        command.setQueryTemplate(selectQuery.toString())

        val reader: IDataReader = (_connector)!!.executeReader(command)
        // Column ordinals are resolved once on the first row. The do-while then reads every row,
        // starting with the one already advanced to.
        if (reader.nextResult()) {
            val posProduct = reader.getOrdinal("ProductId")
            val posAss = reader.getOrdinal("ProductAssignedId")
            do {
                val productId = reader.getInt32(posProduct)
                val productAssignedId = reader.getInt32(posAss)
                var list = result[productId]
                if (list == null) {
                    list = java.util.ArrayList()
                    result[productId] = (list)
                }
                list!!.add(productAssignedId)
            } while (reader.nextResult())
        }
        reader.close()
        return result
    }

    /**
     * Batch form of getProductRelations over chunks of at most 900 literal ids. All chunks are
     * merged into one map, and each row is appended to its ProductId's list. Example: rows (4,10),
     * (4,11) and (9,12) give {4: [10, 11], 9: [12]}.
     */
    fun getProductRelationsBatch(productIds: MutableList<Int>?): MutableMap<Int?, MutableList<Int?>?> {
        val result: MutableMap<Int?, MutableList<Int?>?> = LinkedHashMap<Int?, MutableList<Int?>?>()
        if (productIds.isNullOrEmpty()) return result
        var i = 0

        while (i < productIds.size) {
            val end = i + 900
            val chunk: MutableList<Int> = productIds.subList(i, end.coerceAtMost(productIds.size))
            val inList: StringBuilder = StringBuilder()
            for (id in chunk) inList.append(id).append(',')
            inList.setLength(inList.length - 1) // bezpieczne tylko dla chunk.size >= 1

            val command: DbExecuteSingleQuery = DbExecuteSingleQuery()
            val selectQuery: StringBuilder = StringBuilder()
            selectQuery.append("SELECT pa.ProductId, pa.ProductAssignedId FROM dbo_ProductAssignment pa ")
            selectQuery.append("WHERE pa.ProductId IN (").append(inList).append(") ")
            selectQuery.append("AND IFNULL(pa.ProductAssignedId, 0) > 0")
            command.setQueryTemplate(selectQuery.toString())

            val reader: IDataReader = (_connector)!!.executeReader(command)
            if (reader.nextResult()) {
                val posPid = reader.getOrdinal("ProductId")
                val posPaid = reader.getOrdinal("ProductAssignedId")
                do {
                    val pid = reader.getInt32(posPid)
                    val paid = reader.getInt32(posPaid)
                    var list = result.get(pid)
                    if (list == null) {
                        list = java.util.ArrayList()
                        result.put(pid, list)
                    }
                    list!!.add(paid)
                } while (reader.nextResult())
            }
            reader.close()
            i = end
        }
        return result
    }

    /**
     * Returns, for each assignment of the given products, an array under the key
     * "ProductId_ProductAssignedId" holding amount, amount assignment, min amount, rounding and
     * unit id in that order. Missing amounts default to 1, a missing rounding to 1 and a missing
     * unit id to -1. Example: the row (4, 10, 2.5, NULL, NULL, 0, 3) gives "4_10" mapped to [2.5,
     * 1, 1, 0, 3].
     */
    fun getAssAmountsBatch(
        productIds: MutableList<Int>?,
        typeFilter: String? /* ewentualnie filtr 'T'/'K' */
    ): MutableMap<String?, Array<BigDecimal?>?> {
        val out: MutableMap<String?, Array<BigDecimal?>?> = LinkedHashMap<String?, Array<BigDecimal?>?>()
        if (productIds.isNullOrEmpty()) return out
        var i = 0

        while (i < productIds.size) {
            val end = i + 900
            val chunk: MutableList<Int> = productIds.subList(i, end.coerceAtMost(productIds.size))
            val inList: StringBuilder = StringBuilder()
            for (id in chunk) inList.append(id).append(',')
            inList.setLength(inList.length - 1)

            val command: DbExecuteSingleQuery = DbExecuteSingleQuery()
            val selectQuery: StringBuilder = StringBuilder()
            selectQuery.append("SELECT pa.ProductId, pa.ProductAssignedId, pa.Amount, pa.AmountAssignment, pa.MinAmount, pa.Rounding, pa.UnitId ")
            selectQuery.append("FROM dbo_ProductAssignment pa ")
            selectQuery.append("WHERE pa.ProductId IN (").append(inList).append(") ")
            selectQuery.append("AND IFNULL(pa.ProductAssignedId, 0) > 0")
            // With a non-empty typeFilter, only rows of that Type are read. The filter is bound as
            // @Type, and a parameter list is set on the command only in that case.
            if ((typeFilter != null) && !typeFilter.isEmpty()) {
                selectQuery.append(" AND pa.Type = @Type")
                val parameterList: MutableList<DbParameter?> = java.util.ArrayList<DbParameter?>()
                parameterList.add(createParameter("@Type", DbType.Text, typeFilter))
                command.setParameterList(parameterList)
            }
            command.setQueryTemplate(selectQuery.toString())

            val reader: IDataReader = (_connector)!!.executeReader(command)
            if (reader.nextResult()) {
                val posPid = reader.getOrdinal("ProductId")
                val posAss = reader.getOrdinal("ProductAssignedId")
                val posAmount = reader.getOrdinal("Amount")
                val posAmountAss = reader.getOrdinal("AmountAssignment")
                val posMin = reader.getOrdinal("MinAmount")
                val posRounding = reader.getOrdinal("Rounding")
                val posUnitId = reader.getOrdinal("UnitId")

                do {
                    val pid = reader.getInt32(posPid)
                    val pai = reader.getInt32(posAss)

                    // Both a database NULL and a null returned by getReal fall back to 1.
                    val amount = if (reader.isDBNull(posAmount)) BigDecimal.ONE else (reader.getReal(posAmount)
                        ?: BigDecimal.ONE)
                    val amountAss =
                        if (reader.isDBNull(posAmountAss)) BigDecimal.ONE else (reader.getReal(posAmountAss)
                            ?: BigDecimal.ONE)
                    val minAmount = if (reader.isDBNull(posMin)) BigDecimal.ONE else (reader.getReal(posMin)
                        ?: BigDecimal.ONE)
                    var rounding = 1
                    if (!reader.isDBNull(posRounding)) {
                        rounding = reader.getInt32(posRounding)
                    }
                    val roundingBd = BigDecimal.valueOf(rounding.toLong())

                    var unitId = -1
                    if (!reader.isDBNull(posUnitId)) {
                        unitId = reader.getInt32(posUnitId)
                    }

                    val unitIdBd = BigDecimal.valueOf(unitId.toLong())

                    // Two rows with the same pair of ids produce the same key, so the later row
                    // overwrites the earlier one in the map.
                    val key = pid.toString() + "_" + pai
                    out.put(
                        key, arrayOf<BigDecimal?>(
                            amount, amountAss, minAmount, roundingBd,
                            unitIdBd
                        )
                    )
                } while (reader.nextResult())
            }
            reader.close()
            i = end
        }
        return out
    }

    /**
     * True when the product has at least one assignment of Type 'O' with a positive assigned id.
     * The type is fixed here and is not driven by parameters.
     */
    fun isAnyPackagingExists(prId: Int?): Boolean {
        var isExist: Boolean = false
        val parameterList: MutableList<DbParameter?> = java.util.ArrayList<DbParameter?>()
        parameterList.add(createParameter("@ProductId", DbType.Integer, prId))
        val command: DbExecuteSingleQuery = DbExecuteSingleQuery()
        command.setParameterList(parameterList)

        val selectQuery: StringBuilder = StringBuilder()
        selectQuery.append("SELECT pa.ProductId FROM dbo_ProductAssignment pa ")
        selectQuery.append("WHERE pa.ProductId = @ProductId ")
        selectQuery.append("AND pa.Type = 'O' ")
        selectQuery.append("AND IFNULL(pa.ProductAssignedId, 0) > 0 ")
        selectQuery.append("ORDER BY pa.ProductId desc ")
        selectQuery.append("limit 1")

        command.setQueryTemplate(selectQuery.toString())

        val reader: IDataReader = (_connector)!!.executeReader(command)
        isExist = reader.nextResult()
        reader.close()
        return isExist
    }


    /**
     * Returns the ProductAssignedId of one 'T' or 'K' assignment allowed by the Bundling and
     * DepositSale parameters. It returns 0 when no such row exists or when neither type is
     * enabled.
     */
    fun getFirstRelationProductIdForProduct(prId: Int?): Int {
        var result = 0
        val parameterList: MutableList<DbParameter?> = java.util.ArrayList<DbParameter?>()
        parameterList.add(createParameter("@ProductId", DbType.Integer, prId))
        val command: DbExecuteSingleQuery = DbExecuteSingleQuery()
        command.setParameterList(parameterList)

        val selectQuery: StringBuilder = StringBuilder()
        selectQuery.append("SELECT pa.ProductAssignedId FROM dbo_ProductAssignment pa ")
        selectQuery.append("WHERE pa.ProductId = @ProductId ")
        selectQuery.append("AND (1=0 ")
        if (ParameterManager.getInteger(ParameterType.Bundling, 1) == 2) selectQuery.append("OR pa.Type = \'T\' ")
        if (ParameterManager.getInteger(ParameterType.DepositSale, 1) == 2) selectQuery.append("OR pa.Type = \'K\' ")
        selectQuery.append(") ")
        selectQuery.append("AND IFNULL(pa.ProductAssignedId, 0) > 0 ")
        selectQuery.append("ORDER BY pa.ProductId desc ")
        selectQuery.append("limit 1")
        command.setQueryTemplate(selectQuery.toString())
        val reader: IDataReader = (_connector)!!.executeReader(command)
        if (reader.nextResult()) {
            result = reader.getInt32(reader.getOrdinal("ProductAssignedId"))
        }
        reader.close()
        return result
    }

    /**
     * @param prId, prAssId
     * @return tablica reali: [amount, amountAss, minAmount,rounding,unitId] dla produktu prId oraz powiązanego względem niego produktu prAssId
     */
    fun getAssAmounts(prId: Int?, prAssId: Int?): Array<BigDecimal?> {
        // These defaults of 1 are returned when no assignment matches both prId and prAssId, so a
        // missing relation gives [1, 1, 1, 1, 1]. The @ProductAssignmentId parameter is compared
        // against ProductAssignedId. The unit id defaults to 1 here, while getAssAmountsBatch uses
        // -1.
        var amount: BigDecimal? = BigDecimal.ONE
        var amountAss: BigDecimal? = BigDecimal.ONE
        var minAmount: BigDecimal? = BigDecimal.ONE
        var rounding: BigDecimal? = BigDecimal.ONE
        var unitId: BigDecimal? = BigDecimal.ONE
        val parameterList: MutableList<DbParameter?> = java.util.ArrayList<DbParameter?>()
        parameterList.add(createParameter("@ProductId", DbType.Integer, prId))
        parameterList.add(createParameter("@ProductAssignmentId", DbType.Integer, prAssId))

        val command: DbExecuteSingleQuery = DbExecuteSingleQuery()
        command.setParameterList(parameterList)

        val selectQuery: StringBuilder = StringBuilder()
        selectQuery.append("SELECT pa.Amount as Amount, pa.AmountAssignment as AmountAssignment, pa.MinAmount as MinAmount, pa.Rounding as Rounding, pa.UnitId as UnitId ")
        selectQuery.append("FROM dbo_ProductAssignment pa ")
        selectQuery.append("WHERE pa.ProductId = @ProductId ")
        selectQuery.append("AND pa.ProductAssignedId = @ProductAssignmentId ")
        selectQuery.append("AND IFNULL(pa.ProductAssignedId, 0) > 0 ")
        selectQuery.append("ORDER BY pa.ProductId desc ")
        selectQuery.append("limit 1")

        command.setQueryTemplate(selectQuery.toString())
        val reader: IDataReader = (_connector)!!.executeReader(command)
        if (reader.nextResult()) {
            val tempOrdinalAmount = reader.getOrdinal("Amount")
            val tempOrdinalAmountAss = reader.getOrdinal("AmountAssignment")
            val tempOrdinalMinAmount = reader.getOrdinal("MinAmount")
            val tempOrdinalRounding = reader.getOrdinal("Rounding")
            val tempOrdinalUnitId = reader.getOrdinal("UnitId")
            // Amount, amount assignment and min amount fall back to 1 when the reader gives null.
            // Rounding and unit id are read with getInt32 and have no such fallback.
            amount = reader.getReal(tempOrdinalAmount)
            if (amount == null) {
                amount = BigDecimal.ONE
            }
            amountAss = reader.getReal(tempOrdinalAmountAss)
            if (amountAss == null) {
                amountAss = BigDecimal.ONE
            }
            minAmount = reader.getReal(tempOrdinalMinAmount)
            if (minAmount == null) {
                minAmount = BigDecimal.ONE
            }
            rounding = BigDecimal.valueOf((reader.getInt32(tempOrdinalRounding)).toLong())
            unitId = BigDecimal.valueOf((reader.getInt32(tempOrdinalUnitId)).toLong())
        }
        reader.close()
        return arrayOf<BigDecimal?>(amount, amountAss, minAmount, rounding, unitId)
    }

    /**
     * @param prId
     * @return 0:0, 1: 1, 2:>1
     */
    fun getRelationCountType(prId: Int?): Int {
        // Counts matching relations up to two: 0 for none, 1 for exactly one, 2 for two or more,
        // because the query stops after two rows. It uses the same Type switches as
        // isAnyRelationExists.
        var count: Int = 0
        val parameterList: MutableList<DbParameter?> = java.util.ArrayList<DbParameter?>()
        parameterList.add(createParameter("@ProductId", DbType.Integer, prId))
        val command: DbExecuteSingleQuery = DbExecuteSingleQuery()
        command.setParameterList(parameterList)
        val selectQuery: StringBuilder = StringBuilder()
        selectQuery.append("SELECT pa.ProductId FROM dbo_ProductAssignment pa ")
        selectQuery.append("WHERE pa.ProductId = @ProductId ")
        selectQuery.append("AND (1=0 ")
        if (ParameterManager.getInteger(ParameterType.Bundling, 1) == 2) selectQuery.append("OR pa.Type = \'T\' ")
        if (ParameterManager.getInteger(ParameterType.DepositSale, 1) == 2) selectQuery.append("OR pa.Type = \'K\' ")
        selectQuery.append(") ")
        selectQuery.append("AND IFNULL(pa.ProductAssignedId, 0) > 0 ")
        selectQuery.append("limit 2")

        command.setQueryTemplate(selectQuery.toString())
        val reader: IDataReader = (_connector)!!.executeReader(command)
        // Two separate nextResult calls read at most the two rows the limit allows; the second
        // increments only if a second row exists.
        if (reader.nextResult()) {
            count++
        }
        if (reader.nextResult()) {
            count++
        }
        reader.close()
        return count
    }

    /**
     * Appends the product's 'O' assignments to the list the caller passes in and returns that same
     * list. Existing entries are kept, so calling this twice with one list adds the rows twice.
     */
    fun getAssignedPackagings(
        productId: Int?,
        packagings: java.util.ArrayList<ProductAssignment>
    ): java.util.ArrayList<ProductAssignment> {
        val command: DbExecuteSingleQuery = DbExecuteSingleQuery()
        command.setQueryTemplate(SelectAssignedPackagings)

        val parameters: MutableList<DbParameter?> = java.util.ArrayList<DbParameter?>()
        parameters.add(createParameter("@ProductId", DbType.Integer, productId))
        command.setParameterList(parameters)

        val reader: IDataReader = (_connector)!!.executeReader(command)
        while (reader.nextResult()) {
            packagings.add(createProductAssignmentEntity(reader))
        }
        reader.close()
        return packagings
    }

    /**
     * @param document
     * @return weryfikuje czy na dokumencie istnieją opakowania przypisane do produktów
     */
    fun verifyDocumentAssignedPackagings(document: Document): Boolean {
        // Runs one isAnyPackagingExists query per detail line and stops at the first product with
        // an 'O' assignment. Unlike hasPackagingsInSameWarehouse, deleted and zero-quantity lines
        // are checked too. An empty document gives false.
        for (documentDetail in document.getDocumentDetailsList()) {
            if (isAnyPackagingExists(documentDetail.getProductUniqueId())) {
                return true
            }
        }
        return false
    }

    /**
     * SQL templates. Placeholders beginning with @ are filled from DbParameter lists that use the
     * same names, so renaming a column or a parameter means changing both the template and the
     * code that binds it. The columns in SelectQuery must match the names createEntity reads.
     */
    companion object {
        private const val SelectQuery: String =
            "select ProductId, CategoryId, TaxSale, TaxSaleValue, TaxPurchase, TaxPurchaseValue, ProductType, Name, Name2, OriginalName, CatalogIndex, TradeIndex, SWWKU, PKWIU, Localisation, StockChange, Discountable, PromoDateBeg, PromoDateEnd, PromoNetPrice, PromoGrossPrice, PromoPriceDiscountable, Warning, ShowWarning, Description, Remarks, WarehouseLock, BarCode, PromoDiscountPercent, FullName, IndexProducer, CN_Code, Country, Producer, PLU, LoyalMode, LoyalPointsCost, LoyalPrg, LoyalPrgQuantity, LoyalSurchargeNet from dbo_Product"
        private const val InsertQuery: String =
            "insert into dbo_Product (ProductId, CategoryId, TaxSale, TaxSaleValue, TaxPurchase, TaxPurchaseValue, ProductType, Name, Name2, OriginalName, CatalogIndex, TradeIndex, SWWKU, PKWIU, Localisation, StockChange, Discountable, PromoDateBeg, PromoDateEnd, PromoNetPrice, PromoGrossPrice, PromoPriceDiscountable, Warning, ShowWarning, Description, Remarks, WarehouseLock, BarCode, PromoDiscountPercent, FullName, IndexProducer, CN_Code, Country, Producer, PLU, LoyalMode, LoyalPointsCost, LoyalPrg, LoyalPrgQuantity, LoyalSurchargeNet) values (@ProductId, @CategoryId, @TaxSale, @TaxSaleValue, @TaxPurchase, @TaxPurchaseValue, @ProductType, @Name, @Name2, @OriginalName, @CatalogIndex, @TradeIndex, @SWWKU, @PKWIU, @Localisation, @StockChange, @Discountable, @PromoDateBeg, @PromoDateEnd, @PromoNetPrice, @PromoGrossPrice, @PromoPriceDiscountable, @Warning, @ShowWarning, @Description, @Remarks, @WarehouseLock, @BarCode, @PromoDiscountPercent, @FullName, @IndexProducer, @CN_Code, @Country, @Producer, @PLU, @LoyalMode, @LoyalPointsCost, @LoyalPrg, @LoyalPrgQuantity, @LoyalSurchargeNet)"
        private const val UpdateQuery: String =
            "update dbo_Product set CategoryId = @CategoryId, TaxSale = @TaxSale, TaxSaleValue = @TaxSaleValue, TaxPurchase = @TaxPurchase, TaxPurchaseValue = @TaxPurchaseValue, ProductType = @ProductType, Name = @Name, Name2 = @Name2, OriginalName = @OriginalName, CatalogIndex = @CatalogIndex, TradeIndex = @TradeIndex, SWWKU = @SWWKU, PKWIU = @PKWIU, Localisation = @Localisation, StockChange = @StockChange, Discountable = @Discountable, PromoDateBeg = @PromoDateBeg, PromoDateEnd = @PromoDateEnd, PromoNetPrice = @PromoNetPrice, PromoGrossPrice = @PromoGrossPrice, PromoPriceDiscountable = @PromoPriceDiscountable, Warning = @Warning, ShowWarning = @ShowWarning, Description = @Description, Remarks = @Remarks, WarehouseLock = @WarehouseLock, BarCode = @BarCode, PromoDiscountPercent = @PromoDiscountPercent, FullName = @FullName, IndexProducer = @IndexProducer,  CN_Code = @CN_Code,  Country = @Country,  Producer = @Producer, PLU = @PLU, LoyalMode = @LoyalMode, LoyalPointsCost = @LoyalPointsCost, LoyalPrg = @LoyalPrg, LoyalPrgQuantity = @LoyalPrgQuantity, LoyalSurchargeNet = @LoyalSurchargeNet where ProductId = @ProductId"
        private const val DeleteQuery: String = "delete from dbo_Product where ProductId = @ProductId"
        private const val SelectProductNameCatalogIndexQuery: String =
            "select Name from dbo_Product where CatalogIndex = @CatalogIndex"
        private const val SelectProductNameById: String =
            "select Name from dbo_Product where ProductId = @ProductId"
        /**
         * Joins through stock and warehouse rows, so a product with no dbo_ProductWarehouse row is
         * never found, and a product stocked in several matching warehouses can appear more than
         * once.
         */
        private const val SelectCatalogIndexQuery: String =
            "select p.ProductId from dbo_Product p " +
                    "inner join dbo_ProductWarehouse pw on pw.ProductId = p.ProductId " +
                    "left outer join dbo_Warehouse w on w.WarehouseId = pw.WarehouseId " +
                    "where p.CatalogIndex = @CatalogIndex and w.SynchronizeSymbol = @SynchronizeSymbol"
        private const val SelectCatalogIndexQuery2: String =
            "select p.CatalogIndex from dbo_Product p where p.ProductId = @ProductId"
        private const val SelectProductCategoryQuery: String =
            "select ProductId from dbo_Product where CategoryId = @CategoryId"
        /**
         * The Name2 branch makes two nulls count as equal, which a plain = comparison would not.
         */
        private const val SelectProductNameQuery: String =
            "select ProductId from dbo_Product where Name = @Name and ((Name2 = @Name2) or (Name2 is null and @Name2 is null))"
        private const val SelectProIdByPLU: String = "select ProductId from dbo_Product where PLU = @PLU"
        private const val GetLatestPLU: String = "select MAX(PLU) AS PLU from dbo_Product"
        private const val GetLatestProductId: String =
            "select MAX(ProductId) AS ProductId from dbo_Product where ProductId > 3000000"
        /**
         * Returns catalog indexes only for products with a stock row in a warehouse carrying the
         * given SynchronizeSymbol; getLastCatalogNumber parses each one it returns.
         */
        private const val SelectCatalogIndexes: String =
            "select CatalogIndex from dbo_Product p " +
                    "inner join dbo_ProductWarehouse pw on pw.ProductId = p.ProductId " +
                    " left outer join dbo_Warehouse w on w.WarehouseId = pw.WarehouseId " +
                    "where CatalogIndex like @CatalogIndex and w.SynchronizeSymbol = @SynchronizeSymbol"
        private const val SelectTradeIndexes: String =
            "select TradeIndex from dbo_Product p " +
                    "inner join dbo_ProductWarehouse pw on pw.ProductId = p.ProductId " +
                    "left outer join dbo_Warehouse w on w.WarehouseId = pw.WarehouseId " +
                    "where TradeIndex like @TradeIndex and w.SynchronizeSymbol = @SynchronizeSymbol"
        /**
         * Selects only Type 'O' assignments, with the columns createProductAssignmentEntity reads
         * by name.
         */
        private const val SelectAssignedPackagings: String =
            "select ProductAssignmentId, ProductId, ProductAssignedId, Amount, MinAmount, Unit, UnitId, AmountAssignment, " +
                    "ConversionRate, Rounding, Type, AssOrder " +
                    "from dbo_ProductAssignment " +
                    "where ProductId = @ProductId AND Type = 'O'"
        /**
         * pw.ProductUniqueId is joined to the assigned product, so this checks whether the related
         * item, not the product itself, is stocked in the given warehouse.
         */
        private const val SelectPackagingsInSameWarehouse: String =
            "select * from dbo_ProductAssignment pa " +
                    "inner join dbo_ProductWarehouse pw on pw.ProductUniqueId = pa.ProductAssignedId " +
                    "where pa.ProductId = @ProductId and pw.WarehouseId = @WarehouseId " +
                    "limit 1"

        private const val SelectQueryWithLocalisations: String =
            "select p.ProductId, p.CategoryId, p.TaxSale, p.TaxSaleValue, p.TaxPurchase, p.TaxPurchaseValue, p.ProductType, p.Name, p.Name2, p.OriginalName, p.CatalogIndex, p.TradeIndex, p.SWWKU, p.PKWIU, p.Localisation, p.StockChange, p.Discountable, p.PromoDateBeg, p.PromoDateEnd, p.PromoNetPrice, p.PromoGrossPrice, p.PromoPriceDiscountable, p.Warning, p.ShowWarning, p.Description, p.Remarks, p.WarehouseLock, p.BarCode, p.PromoDiscountPercent, p.FullName, p.IndexProducer, p.CN_Code, p.Country, p.Producer, p.PLU, p.LoyalMode, p.LoyalPointsCost, p.LoyalPrg, p.LoyalPrgQuantity, p.LoyalSurchargeNet, " +
                    "l.FullPathNames, l.FullPath, l.LocationId " +
                    "from dbo_Product p " +
                    "LEFT JOIN Locationunit lu ON p.ProductId = lu.ProductId " +
                    "LEFT JOIN Location l ON lu.LocationId = l.LocationId " +
                    "WHERE l.LocationId = (" +
                    "  SELECT MIN(lu_inner.LocationId) " +
                    "  FROM Locationunit lu_inner " +
                    "  WHERE lu_inner.ProductId = p.ProductId" +
                    ") " +
                    "OR IFNULL(l.LocationId, 0) = 0;"
    }

}
