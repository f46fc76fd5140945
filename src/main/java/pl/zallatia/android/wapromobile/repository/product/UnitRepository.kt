/*
 * Loads, saves and deletes measurement units in dbo_Unit, and lists the units linked to a product.
 * Reads map rows through createEntity, while modify takes an entity, gives it an id from the user
 * pool when it has none, and routes it by state to insertEntity, updateEntity or deleteEntity
 * inside a transaction. insertEntity and updateEntity begin their own transactions while the one
 * opened by modify is still active, so the order begin, write, commit runs nested on the same
 * connector. The product lookups merge units linked through dbo_ProductWarehouse and through
 * dbo_ProductUnit.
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
import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.Configuration
import pl.zallatia.android.wapromobile.entity.unit.Unit
import pl.zallatia.android.wapromobile.repository.datarepository.BaseDbEntityRepository
import pl.zallatia.android.wapromobile.repository.userpool.UserPoolRepository
import pl.zallatia.android.wapromobile.repository.userpool.UserPoolType

class UnitRepository (identity: RepositoryIdentity?): BaseDbEntityRepository<EntityElement>(identity) {
    /**
     * Resolved once per instance from the application context and the configured database name;
     * all reads and writes of this repository share it.
     */
    private var _connector: IDbConnector = DataBaseManager.getInstance(Application.getInstance().application.applicationContext).getDbManager(Configuration.getDatabaseName()).dbConnector

    companion object {

        private const val SelectQuery = "select UnitId, Name, Divisible from dbo_Unit"

        private const val InsertQuery = "insert into dbo_Unit (UnitId, Name, Divisible) values (@UnitId, @Name, @Divisible)"

        private const val UpdateQuery = "update dbo_Unit set Name = @Name, Divisible = @Divisible where UnitId = @UnitId"

        private const val DeleteQuery = "delete from dbo_Unit where UnitId = @UnitId"

        private const val SelectUnitIdListForProductQuery = "SELECT DISTINCT UnitId " +
                "FROM ( " +
                "SELECT pw.UnitId, dbo_Unit.Name " +
                "FROM dbo_ProductWarehouse pw " +
                "LEFT JOIN dbo_Unit " +
                "ON pw.UnitId = dbo_Unit.UnitId " +
                "WHERE pw.ProductUniqueId = @ProductUniqueId " +
                "UNION SELECT pu.UnitId, dbo_Unit.Name " +
                "FROM dbo_ProductUnit pu " +
                "LEFT JOIN dbo_Unit " +
                "ON pu.UnitId = dbo_Unit.UnitId " +
                "WHERE pu.ProductUniqueId = @ProductUniqueId ) AS Res;"

        /**
         * Same subquery as the id list, but DISTINCT is taken on Name, so two units that share a
         * name yield a single entry, and a link with no matching dbo_Unit row yields a NULL name.
         */
        private const val SelectUnitNameListForProductQuery = "SELECT DISTINCT Name " +
                "FROM ( " +
                "SELECT pw.UnitId, dbo_Unit.Name " +
                "FROM dbo_ProductWarehouse pw " +
                "LEFT JOIN dbo_Unit " +
                "ON pw.UnitId = dbo_Unit.UnitId " +
                "WHERE pw.ProductUniqueId = @ProductUniqueId " +
                "UNION SELECT pu.UnitId, dbo_Unit.Name " +
                "FROM dbo_ProductUnit pu " +
                "LEFT JOIN dbo_Unit " +
                "ON pu.UnitId = dbo_Unit.UnitId " +
                "WHERE pu.ProductUniqueId = @ProductUniqueId ) AS Res;"

        private const val SelectUnitName = "select Name from dbo_Unit where UnitId = @UnitId"

        private const val SelectUnitDivisible = "select Divisible from dbo_Unit where UnitId = @UnitId"
    }

    /**
     * All three columns are read without null checks; Divisible is read as a boolean.
     */
    private fun createEntity(reader: IDataReader): Unit {

        val unitIdField: Int = reader.getOrdinal("UnitId")
        val nameField: Int = reader.getOrdinal("Name")
        val divisibleField: Int = reader.getOrdinal("Divisible")

        val unitId: Int = reader.getInt32(unitIdField)
        val name = reader.getString(nameField)
        val isDivisible = reader.getBoolean(divisibleField)


        val result = Unit(unitId, name, isDivisible)
        result.state = EntityState.Unchanged

        return result
    }

    override fun find(entityIdentity: EntityIdentity): EntityElement? {
        var result: Unit? = null

        val query = DbExecuteSingleQuery()
        val paramListe: MutableList<DbParameter> = mutableListOf()

        query.queryTemplate = bindParameters(SelectQuery, entityIdentity, paramListe)

        query.parameterList = paramListe

        val reader = _connector.executeReader(query)

        // Only the first row is mapped; no row gives null.
        if (reader.nextResult()) {
            result = createEntity(reader)
        }

        reader.close()

        return result
    }

    override fun getEntityList(): List<IEntityElement> {
        val result: MutableList<IEntityElement> = mutableListOf()

        val query = DbExecuteSingleQuery()
        query.queryTemplate = SelectQuery

        val reader = _connector.executeReader(query)
        while (reader.nextResult()) {
            result.add(createEntity(reader))
        }

        reader.close()

        return result
    }

    override fun modify(item: EntityElement): EntityElement? {
        try {
            // Every step below runs inside this transaction; any exception, including a failed
            // cast of a non-Unit item, rolls it back and is rethrown to the caller.
            _connector.beginTransaction("UnitRepository/modify")

            var result: EntityElement? = item

            var unitEntity = item as Unit


            var unitId = unitEntity.unitId

            // A unit without an id gets the next one from the user pool
            if(unitId == null) {
                val unitUserPoolRepository = UserPoolRepository(null)
                // The pool counter is moved past the id it just handed out, so with the pool at 12
                // this unit gets 12 and the pool becomes 13. This is done before the state is
                // checked, so it happens for any state whenever unitId is null.
                unitId = unitUserPoolRepository.getNextId(UserPoolType.Unit)
                unitUserPoolRepository.setNextId(UserPoolType.Unit, unitId + 1)
            }


            // Only New uses the id drawn above; Changed and Deleted work from the entity's own
            // unitId. Unchanged leaves the item as the result, and any other state throws a
            // translated LibraryException that the catch rolls back.
            when (item.state) {
                EntityState.New -> result = insertEntity(unitEntity, unitId)
                EntityState.Changed -> result = updateEntity(unitEntity)
                EntityState.Deleted -> result = deleteEntity(unitEntity)
                EntityState.Unchanged ->{}
                else -> throw LibraryException(Dictionary.getInstance().translate("dc955ec5-c701-496c-83c2-6c669dd84658", "Nieobsługiwany stan encji.", ContextType.Error))
            }


            // Reached only after the chosen branch has finished without an exception.
            _connector.commitTransaction()

            return result
        }catch (ex: Exception) {
            _connector.rollbackTransaction()
            throw ex
        }
    }

    /**
     * The item gets its id and the Unchanged state only after the insert has run and been
     * committed, so a failed insert leaves the entity's fields as they were.
     */
    protected fun insertEntity(item: Unit, id: Int): Unit {

        try{
            _connector.beginTransaction("UnitRepository/insertEntity")

            val query = DbExecuteSingleQuery()
            query.queryTemplate = InsertQuery
            query.parameterList = createParams(item, id)

            _connector.executeNonQuery(query)

            item.unitId = id
            Logger.logMessage(Logger.LogType.Warning, id.toString())

            _connector.commitTransaction()

            item.state = EntityState.Unchanged

            return item
        }catch (ex: Exception) {
            ex.printStackTrace()
            _connector.rollbackTransaction()
            throw ex
        }
    }

    /**
     * A null unitId is sent as 0, so the update then targets the row with UnitId 0.
     */
    protected fun updateEntity(item: Unit): Unit {

        try {

            _connector.beginTransaction("UnitRepository/updateEntity")

            val id = item.unitId ?: 0

            val query = DbExecuteSingleQuery()
            query.queryTemplate = UpdateQuery
            query.parameterList = createParams(item, id)

            _connector.executeNonQuery(query)

            item.state = EntityState.Unchanged

            _connector.commitTransaction()

            return item

        }catch (ex: Exception) {
            _connector.rollbackTransaction()
            throw ex
        }
    }

    /**
     * Opens no transaction of its own and relies on the one begun by modify; it returns null,
     * which modify passes back as its result.
     */
    protected fun deleteEntity(item: Unit): Unit? {

        val query = DbExecuteSingleQuery()
        val parameterList: MutableList<DbParameter> = mutableListOf()
        parameterList.add(createParameter("@UnitId", DbType.Integer, item.unitId))
        query.parameterList = parameterList
        query.queryTemplate = DeleteQuery
        _connector.executeNonQuery(query)

        return null
    }

    /**
     * Supplies all three parameters used by InsertQuery and UpdateQuery; the id comes from the
     * argument rather than from the item.
     */
    private fun createParams(item: Unit, id: Int): MutableList<DbParameter> {
        val parameterList: MutableList<DbParameter> = mutableListOf()

        parameterList.add(createParameter("@UnitId", DbType.Integer, id))
        parameterList.add(createParameter("@Name", DbType.Text, item.name))
        parameterList.add(createParameter("@Divisible", DbType.Integer, item.divisible))

        return parameterList
    }

    fun getUnitName (unitId: String): String {

        val query = DbExecuteSingleQuery()
        val paramList: MutableList<DbParameter> = mutableListOf()

        paramList.add(createParameter("@UnitId", DbType.Text, unitId))
        query.parameterList = paramList
        query.queryTemplate = SelectUnitName

        // executeScalar gives null when no row matches, which this method turns into an empty
        // string.
        val result = _connector.executeScalar(query)

        return if (result != null) result as String else ""
    }

    fun getUnitDivisible (unitId: Int): Boolean {

        val query = DbExecuteSingleQuery()
        val paramList: MutableList<DbParameter> = mutableListOf()

        paramList.add(createParameter("@UnitId", DbType.Text, unitId))
        query.parameterList = paramList
        query.queryTemplate = SelectUnitDivisible

        val result = _connector.executeScalar(query)

        // A stored 1 gives true and any other integer gives false; when no row matches, the unit
        // is treated as divisible, so an unknown id gives true.
        return if (result != null) (result as Int) == 1 else true
    }

    fun getUnitIdsForProduct(productId: Int): MutableList<Int?>
    {
        val unitIds: MutableList<Int?> = mutableListOf()

        val query = DbExecuteSingleQuery()
        val parameterList: MutableList<DbParameter> = mutableListOf()
        parameterList.add(createParameter("@ProductUniqueId", DbType.Integer, productId))

        query.parameterList = parameterList
        query.queryTemplate = SelectUnitIdListForProductQuery

        val reader = _connector.executeReader(query)
        var unitEntity: Unit? = null

        // The reader is closed in finally, so it is released even if reading a row throws.
        try {
            while (reader.nextResult()) {
                unitIds.add(reader.getInt32(reader.getOrdinal("UnitId")))
            }
        } finally {
            reader.close()
        }

        unitEntity?.state = EntityState.Unchanged

        return unitIds
    }

    fun getUnitNamesForProduct(productId: Int): MutableList<String>
    {
        val names: MutableList<String> = mutableListOf()

        val query = DbExecuteSingleQuery()
        val parameterList: MutableList<DbParameter> = mutableListOf()
        parameterList.add(createParameter("@ProductUniqueId", DbType.Integer, productId))

        query.parameterList = parameterList
        query.queryTemplate = SelectUnitNameListForProductQuery

        val reader = _connector.executeReader(query)
        var unitEntity: Unit? = null

        while (reader.nextResult()) {
            // A NULL name, as from a link with no matching unit, is stored as an empty string.
            names.add(reader.getString(reader.getOrdinal("Name")) ?: "")
        }

        reader.close()

        unitEntity?.state = EntityState.Unchanged

        return names
    }
}
