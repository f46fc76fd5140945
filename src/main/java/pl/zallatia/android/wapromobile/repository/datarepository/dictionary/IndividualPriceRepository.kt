/*
 * Reads and writes rows of dbo_IndividualPrice as IndividualPrice entities, where a row is
 * identified by the three columns SourceType, SourceId and ProductUniqueId. Reads pass the shared
 * select through the inherited bindParameters with an EntityIdentity, and each returned row is
 * mapped by createEntity into an entity marked Unchanged. modify switches on the entity's state to
 * insertEntity, updateEntity or deleteEntity inside a named transaction. That transaction is
 * committed after the chosen step, or rolled back and rethrown on any exception. All methods use
 * one connector, which init takes from the database named in Configuration when the repository is
 * constructed.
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
import pl.zallatia.android.wapromobile.entity.dictionary.IndividualPrice
import pl.zallatia.android.wapromobile.repository.datarepository.BaseDbEntityRepository
import java.math.BigDecimal

/**
 * Repository for individual prices; the type parameter is EntityElement, so modify casts each item
 * to IndividualPrice itself.
 */
class IndividualPriceRepository(identity: RepositoryIdentity?) : BaseDbEntityRepository<EntityElement>(identity){
    companion object{
        /**
         * Has no where clause of its own; find and getEntityList run the string returned by
         * bindParameters for this select and an identity, not this constant directly.
         */
        private const val SelectQuery = "select " +
                                          "SourceType, " +
                                          "SourceId, " +
                                          "ProductUniqueId, " +
                                          "IndividualIndex, " +
                                          "IndividualName, " +
                                          " PriceMode, " +
                                          "PriceId, " +
                                          "Discount, " +
                                          "NetPrice, " +
                                          "GrossPrice " +
                                        "from dbo_IndividualPrice"
        /**
         * Lists all ten columns, and every @ placeholder here has a parameter of the same name in
         * createParams.
         */
        private const val InsertQuery = "insert into    " +
                                          "dbo_IndividualPrice      " +
                                          "(SourceType, " +
                                          "SourceId, " +
                                          "ProductUniqueId, " +
                                          "IndividualIndex, " +
                                          "IndividualName, " +
                                          "PriceMode, " +
                                          "PriceId, "+
                                          "Discount, "+
                                          "NetPrice, "+
                                          "GrossPrice) "+
                                          "values      " +
                                          "(@SourceType, " +
                                          "@SourceId, " +
                                          "@ProductUniqueId, " +
                                          "@IndividualIndex, " +
                                          "@IndividualName, "+
                                          "@PriceMode, " +
                                          "@PriceId, " +
                                          "@Discount, "+
                                          "@NetPrice, "+
                                          "@GrossPrice)"
        /**
         * Rewrites the seven non-key columns of the row matched by the three key columns.
         * createParams supplies all ten values, so the key parameters here serve only the where
         * clause.
         */
        private const val UpdateQuery = "update    "+
                                          "dbo_IndividualPrice " +
                                          "set    " +
                                          "IndividualIndex = @IndividualIndex,    " +
                                          "IndividualName = @IndividualName,    " +
                                          "PriceMode = @PriceMode,    " +
                                          "PriceId = @PriceId,    " +
                                          "Discount = @Discount,    " +
                                          "NetPrice = @NetPrice,    " +
                                          "GrossPrice = @GrossPrice where    " +
                                          "SourceType = @SourceType    " +
                                          "and SourceId = @SourceId    " +
                                          "and ProductUniqueId = @ProductUniqueId "
        /**
         * Needs only the three key placeholders, which is why deleteEntity builds its own
         * three-parameter list instead of calling createParams.
         */
        private const val DeleteQuery = "delete from " +
                                          "   dbo_IndividualPrice where " +
                                          "   SourceType = @SourceType " +
                                          "   and SourceId = @SourceId " +
                                          "   and ProductUniqueId = @ProductUniqueId "

    }

    /**
     * Assigned once in init and shared by every query, transaction call and reader in this class.
     */
    private lateinit var  _connector : IDbConnector

    /**
     * Collects every row the prepared select yields, in reader order. The result is an empty list
     * when nothing matches, never null.
     */
    override fun getEntityList(entityIdentity: EntityIdentity): MutableList<IEntityElement> {
        val list = mutableListOf<IEntityElement>()
        val dbSingleQuery = DbExecuteSingleQuery()
        var parameters = mutableListOf<DbParameter>()
        // The list starts empty; after bindParameters gets it with the identity, it becomes the
        // query's parameter list below.
        val preparedQuery = bindParameters(SelectQuery,entityIdentity,parameters)
        dbSingleQuery.queryTemplate = preparedQuery
        dbSingleQuery.parameterList = parameters
        var reader = _connector.executeReader(dbSingleQuery)
        while (reader.nextResult()){
            list.add(createEntity(reader))
        }
        reader.close()
        return list
    }

    /**
     * Looks up each ordinal by column name, so the column order in SelectQuery can change without
     * affecting this mapping.
     */
    private fun createEntity(reader: IDataReader): IndividualPrice{
        val sourceTypeIndex = reader.getOrdinal("SourceType")
        val sourceIdIndex = reader.getOrdinal("SourceId")
        val productUniqueIdIndex = reader.getOrdinal("ProductUniqueId")
        val individualIndexIndex = reader.getOrdinal("IndividualIndex")
        val individualNameIndex = reader.getOrdinal("IndividualName")
        val priceModeIndex = reader.getOrdinal("PriceMode")
        val priceIdIndex = reader.getOrdinal("PriceId")
        val discountIndex = reader.getOrdinal("Discount")
        val netPriceIndex = reader.getOrdinal("NetPrice")
        val grossPriceIndex = reader.getOrdinal("GrossPrice")

        // The key columns, PriceMode and the two text columns are read without a null check. Only
        // the four columns below may be DB null.
        val sourceType = reader.getInt32(sourceTypeIndex)
        val sourceId = reader.getInt32(sourceIdIndex)
        val productUniqueId = reader.getInt32(productUniqueIdIndex)
        val individualIndex = reader.getString(individualIndexIndex)
        val individualName = reader.getString(individualNameIndex)
        val priceMode = reader.getInt32(priceModeIndex)
        // A DB null in any of these four columns becomes a Kotlin null. For example, a row with
        // Discount null but NetPrice 12.50 gives discount == null and netPrice == 12.50.
        var priceId : Int? = null
        if(!reader.isDBNull(priceIdIndex))
            priceId = reader.getInt32(priceIdIndex)

        var discount : BigDecimal?=null
        if(!reader.isDBNull(discountIndex))
            discount = reader.getReal(discountIndex)

        var netPrice : BigDecimal? =null
        if(!reader.isDBNull(netPriceIndex))
            netPrice = reader.getReal(netPriceIndex)

        var grossPrice : BigDecimal? = null
        if(!reader.isDBNull(grossPriceIndex))
            grossPrice = reader.getReal(grossPriceIndex)

        val element = IndividualPrice(sourceType,sourceId,productUniqueId,
            individualIndex,individualName,priceMode,priceId,discount,netPrice,grossPrice)
        // Marking fresh rows Unchanged makes modify return them untouched unless the caller
        // changes their state.
        element.state = EntityState.Unchanged
        return element
    }

    /**
     * Returns the first matching row only; further rows are ignored, and null is returned when the
     * select yields nothing.
     */
    override fun find(entityIdentity: EntityIdentity): EntityElement? {
        var element : EntityElement? = null
        val dbSingleQuery = DbExecuteSingleQuery()
        var parameters = mutableListOf<DbParameter>()
        val preparedQuery = bindParameters(SelectQuery,entityIdentity,parameters)
        dbSingleQuery.queryTemplate = preparedQuery
        dbSingleQuery.parameterList = parameters
        var reader = _connector.executeReader(dbSingleQuery)
        if (reader.nextResult()){
            element = createEntity(reader)
        }
        reader.close()
        return element
    }

    /**
     * Opens an outer transaction before dispatching. insertEntity and updateEntity then open their
     * own named transactions inside it.
     */
    override fun modify(item: EntityElement): EntityElement? {
        try{
            _connector.beginTransaction("IndividualPriceRepository/modify")
            // The cast is inside the try, so a non-IndividualPrice item throws ClassCastException,
            // which triggers the rollback and rethrow below.
            val individualPrice = item as IndividualPrice
            // A deleted entity yields null
            val result: EntityElement? = when(item.state){
                EntityState.New -> insertEntity(individualPrice)
                EntityState.Changed -> updateEntity(individualPrice)
                EntityState.Deleted -> deleteEntity(individualPrice)
                // An Unchanged item is returned as is and no statement is run, but the outer
                // transaction is still begun and committed.
                EntityState.Unchanged -> item
                else -> throw LibraryException(Dictionary.getInstance().translate("dc955ec5-c701-496c-83c2-6c669dd84658",
                    "Nieobsługiwany stan encji.", ContextType.Error))
            }
            // Runs only if the chosen step returned normally; any exception from it skips this
            // commit and goes to the rollback.
            _connector.commitTransaction()
            return result
        }catch (e:Exception){
            _connector.rollbackTransaction()
            throw e
        }
    }
    /**
     * Inserts all ten columns in its own transaction. The state becomes Unchanged only after the
     * commit, so a failed insert leaves the item's state as New.
     */
    protected fun insertEntity(item: IndividualPrice): IndividualPrice{
        try{
            _connector.beginTransaction("IndividualPriceRepository/inserEntity")
            var  dbManipulationQuery = DbExecuteSingleQuery()
            dbManipulationQuery.queryTemplate = InsertQuery
            var parameters = createParams(item)
            dbManipulationQuery.parameterList = parameters
            _connector.executeNonQuery(dbManipulationQuery)
            _connector.commitTransaction()
            item.state = EntityState.Unchanged
            return item
        }catch (e : Exception){
            e.printStackTrace()
            _connector.rollbackTransaction()
            throw  e
        }
    }

    /**
     * Updates the row by its three key columns in its own transaction. The state here is set to
     * Unchanged before the commit call.
     */
    protected fun updateEntity(item: IndividualPrice): IndividualPrice{
        try {
            _connector.beginTransaction("IndividualPriceRepository/updateEntity")
            val dbSingleQuery = DbExecuteSingleQuery()
            dbSingleQuery.queryTemplate = UpdateQuery
            val parameters = createParams(item)
            dbSingleQuery.parameterList = parameters
            _connector.executeNonQuery(dbSingleQuery)
            item.state = EntityState.Unchanged
            _connector.commitTransaction()
        }
        catch (e : Exception){
            _connector.rollbackTransaction()
            throw  e
        }

        return item
    }
    /**
     * Runs the delete without a transaction of its own, so within modify it belongs to modify's
     * transaction. It always returns null, and modify passes that null back to its caller.
     */
    protected fun deleteEntity(item: IndividualPrice): IndividualPrice? {
        val dbSingleQuery = DbExecuteSingleQuery()
        val parameters = mutableListOf<DbParameter>()
        parameters.add(createParameter("@SourceType",DbType.Integer,item.sourceType))
        parameters.add(createParameter("@SourceId",DbType.Integer,item.sourceId))
        parameters.add(createParameter("@ProductUniqueId",DbType.Integer,item.productUniqueId))
        dbSingleQuery.parameterList = parameters
        dbSingleQuery.queryTemplate = DeleteQuery
        _connector.executeNonQuery(dbSingleQuery)
        return null
    }

    /**
     * Builds one parameter per @ placeholder in InsertQuery and UpdateQuery, ten in all. Nullable
     * fields such as priceId are passed through as null values.
     */
    private fun createParams(item: IndividualPrice):MutableList<DbParameter>{
        val parameters = mutableListOf<DbParameter>()
        parameters.add(createParameter("@SourceType",DbType.Integer,item.sourceType))
        parameters.add(createParameter("@SourceId",DbType.Integer,item.sourceId))
        parameters.add(createParameter("@ProductUniqueId",DbType.Integer,item.productUniqueId))
        parameters.add(createParameter("@IndividualIndex",DbType.Text,item.individualIndex))
        parameters.add(createParameter("@IndividualName",DbType.Text,item.individualName))
        parameters.add(createParameter("@PriceMode",DbType.Integer,item.priceMode))
        parameters.add(createParameter("@PriceId",DbType.Integer,item.priceId))
        // The three decimal values are bound with DbType.Text, while the key columns, PriceMode
        // and PriceId use DbType.Integer.
        parameters.add(createParameter("@Discount",DbType.Text,item.discount))
        parameters.add(createParameter("@NetPrice",DbType.Text,item.netPrice))
        parameters.add(createParameter("@GrossPrice",DbType.Text,item.grossPrice))

        return parameters
    }
    /**
     * Runs at construction, which sets _connector before any method can run.
     */
    init{
        val applicationContext = Application.instance.application.applicationContext
        val dataBaseManager = DataBaseManager.getInstance(applicationContext)
        _connector = dataBaseManager.getDbManager(Configuration.databaseName).dbConnector
    }
}
