/*
 * Maps rows of the dbo_ProductUnit table, joined with dbo_Unit for the unit name and default
 * divisibility, to ProductUnit entities, and writes them back. Every read builds a
 * DbExecuteSingleQuery from SelectQuery and turns each reader row into an entity with
 * createEntity, which marks it Unchanged. Writes go through modify, which opens a transaction and
 * uses the entity state to choose insertEntity, updateEntity or deleteEntity. All queries run on
 * the single connector field, which is resolved once when the repository is created.
 */
package pl.zallatia.android.wapromobile.repository.product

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

import android.util.SparseArray

import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.Configuration
import pl.zallatia.android.wapromobile.entity.product.ProductUnit
import pl.zallatia.android.wapromobile.repository.datarepository.BaseDbEntityRepository

class ProductUnitRepository(identity: RepositoryIdentity?) :
    BaseDbEntityRepository<EntityElement>(identity) {

    /**
     * Resolved once per repository instance from the configured database name; every query and
     * transaction in this class goes through it.
     */
    private val _connector: IDbConnector =
        DataBaseManager.getInstance(Application.getInstance().application.applicationContext)
            .getDbManager(Configuration.getDatabaseName()).dbConnector

    /**
     * Reads the columns produced by SelectQuery by name, so their order in the select does not
     * matter. The new entity is marked Unchanged, so a later modify with no edits does nothing.
     */
    private fun createEntity(reader: IDataReader): ProductUnit {
        val productUniqueIdOrdinal = reader.getOrdinal("ProductUniqueId");
        val unitIdOrdinal = reader.getOrdinal("UnitId");
        val conversionRateOrdinal = reader.getOrdinal("ConversionRate");
        val divisibleOrdinal = reader.getOrdinal("Divisible");
        val nameOrdinal = reader.getOrdinal("Name");

        val productUniqueId = reader.getInt32(productUniqueIdOrdinal);
        val unitId = reader.getInt32(unitIdOrdinal);
        val conversionRate = reader.getReal(conversionRateOrdinal);
        val name = reader.getString(nameOrdinal);

        // A null here means both the product-level and unit-level Divisible were null after the
        // coalesce in SelectQuery. For example, pu.Divisible null and u.Divisible 1 gives true,
        // while null and null gives false.
        val divisible = if (reader.isDBNull(divisibleOrdinal)) false else reader.getBoolean(divisibleOrdinal);

        val unit = ProductUnit(productUniqueId, unitId, conversionRate, divisible);
        unit.name = name;
        unit.state = EntityState.Unchanged;

        return unit;
    }

    /**
     * Returns null when no row matches. Only the first row is read even if the identity matches
     * several.
     */
    override fun find(entityIdentity: EntityIdentity): EntityElement? {

        val query = DbExecuteSingleQuery()
        val params: MutableList<DbParameter> = ArrayList()
        // bindParameters builds the template from SelectQuery, the identity and the pu alias,
        // filling params, which are then attached to the query.
        query.queryTemplate = bindParameters(SelectQuery, entityIdentity, params, false, "pu")
        query.parameterList = params


        // The reader is closed only after reading; an exception in createEntity leaves it open.
        val reader = _connector.executeReader(query)
        var element: EntityElement? = null

        if (reader.nextResult()) {
            element = createEntity(reader)
        }
        reader.close()

        return element
    }

    /**
     * Same query building as find, but every matching row becomes an entity; no match gives an
     * empty list.
     */
    override fun getEntityList(entityIdentity: EntityIdentity): MutableList<IEntityElement> {
        val result = mutableListOf<IEntityElement>()

        val query = DbExecuteSingleQuery()
        val params = mutableListOf<DbParameter>()
        query.queryTemplate = bindParameters(SelectQuery, entityIdentity, params, false, "pu")
        query.parameterList = params

        val reader = _connector.executeReader(query)

        while (reader.nextResult()) {
            result.add(createEntity(reader))
        }
        reader.close()
        return result
    }

    /**
     * Loads every product unit, with no filter, into a SparseArray keyed by UnitId.
     */
    override fun getEntityCollection(): SparseArray<IEntityElement> {
        val result = SparseArray<IEntityElement>()

        val query = DbExecuteSingleQuery()
        query.queryTemplate = SelectQuery

        val reader = _connector.executeReader(query)
        while (reader.nextResult()) {
            val element = createEntity(reader)
            val id = element.unitId
            // SparseArray.put replaces an existing key, so when several products share a UnitId
            // only the last row read for it remains. A null id is stored under key 0.
            result.put(id ?: 0, element)
        }
        reader.close()

        return result
    }

    /**
     * Starts an outer transaction and dispatches on the entity state. Any exception rolls back and
     * is rethrown. A Deleted item returns null, and the other handled states return the item.
     */
    override fun modify(item: EntityElement): EntityElement? {
        var result: EntityElement? = item
        try {
            _connector.beginTransaction("ProductUnitRepository/modify")

            val productUnit = item as ProductUnit
            when (item.state) {
                EntityState.New -> {
                    result = insertEntity(productUnit)
                }
                EntityState.Changed -> {
                    result = updateEntity(productUnit)
                }
                EntityState.Deleted -> {
                    result = deleteEntity(productUnit)
                }
                // Nothing to write; result stays the item passed in.
                EntityState.Unchanged -> Unit
                else -> {
                    throw LibraryException(
                        Dictionary.getInstance()
                            .translate(
                                "dc955ec5-c701-496c-83c2-6c669dd84658",
                                "Nieobsługiwany stan encji.",
                                ContextType.Error
                            )
                    )
                }
            }

            _connector.commitTransaction()
        } catch (ex: Exception) {
            _connector.rollbackTransaction()
            throw ex
        }

        return result;
    }

    /**
     * Opens its own transaction inside the one started by modify. The state is reset to Unchanged
     * only after the commit succeeds.
     */
    protected fun insertEntity(item: ProductUnit): ProductUnit {
        try {
            _connector.beginTransaction("ProductUnitRepository/insertEntity")

            val query = DbExecuteSingleQuery()
            query.queryTemplate = InsertQuery
            query.parameterList = createParams(item)
            _connector.executeNonQuery(query)

            _connector.commitTransaction()
            item.state = EntityState.Unchanged
        } catch (ex: Exception) {
            ex.printStackTrace()
            _connector.rollbackTransaction()
            throw ex
        }

        return item
    }

    /**
     * Uses the same four parameters as the insert; the key pair selects the row and the other two
     * are overwritten.
     */
    protected fun updateEntity(item: ProductUnit): ProductUnit {
        try {
            _connector.beginTransaction("ProductUnitRepository/updateEntity")

            val query = DbExecuteSingleQuery()
            query.queryTemplate = UpdateQuery
            query.parameterList = createParams(item)
            _connector.executeNonQuery(query)

            item.state = EntityState.Unchanged
            _connector.commitTransaction()
        } catch (ex: Exception) {
            _connector.rollbackTransaction()
            throw ex
        }

        return item
    }

    /**
     * Has no transaction of its own; when reached through modify it runs inside that transaction.
     * Returning null lets modify report the item as gone.
     */
    protected fun deleteEntity(item: ProductUnit): ProductUnit? {
        val query = DbExecuteSingleQuery()
        val params: MutableList<DbParameter> = java.util.ArrayList()
        params.add(createParameter("@ProductUniqueId", DbType.Integer, item.productUniqueId))
        params.add(createParameter("@UnitId", DbType.Integer, item.unitId))
        query.parameterList = params
        query.queryTemplate = DeleteQuery
        _connector.executeNonQuery(query)
        return null
    }

    /**
     * Parameter names must match the @ placeholders in InsertQuery and UpdateQuery. DeleteQuery
     * needs only the two key parameters, so it builds its own list.
     */
    private fun createParams(item: ProductUnit): MutableList<DbParameter> {
        val params: MutableList<DbParameter> = java.util.ArrayList()
        params.add(createParameter("@ProductUniqueId", DbType.Integer, item.productUniqueId))
        params.add(createParameter("@UnitId", DbType.Integer, item.unitId))
        // The rate is passed with DbType.Text, not a numeric type.
        params.add(createParameter("@ConversionRate", DbType.Text, item.conversionRate))
        params.add(createParameter("@Divisible", DbType.Integer, item.divisible))

        return params
    }

    companion object {
        /**
         * Inner join on UnitId, so product units whose unit has no dbo_Unit row are never
         * returned. Divisible on the product unit overrides the unit default.
         */
        private const val SelectQuery =
            "select pu.ProductUniqueId, pu.UnitId, pu.ConversionRate, " +
                    "coalesce( pu.Divisible, u.Divisible) as Divisible, u.Name as Name " +
                    "from dbo_ProductUnit pu, dbo_Unit u where u.UnitId = pu.UnitId "

        private const val InsertQuery = "insert into " +
                "   dbo_ProductUnit " +
                "     (ProductUniqueId, UnitId, ConversionRate, Divisible) values " +
                "     (@ProductUniqueId, @UnitId, @ConversionRate, @Divisible)"

        /**
         * Rows are identified by the ProductUniqueId and UnitId pair; an update matching no row
         * changes nothing and raises no error.
         */
        private const val UpdateQuery = "update " +
                "   dbo_ProductUnit set " +
                "   ConversionRate = @ConversionRate, " +
                "   Divisible = @Divisible " +
                "where " +
                "   ProductUniqueId = @ProductUniqueId " +
                "   and UnitId = @UnitId"

        private const val DeleteQuery = "delete from " +
                "   dbo_ProductUnit " +
                "where " +
                "   ProductUniqueId = @ProductUniqueId " +
                "   and UnitId = @UnitId"
    }
}
