/*
 * Reads and writes attribute values in the dbo_AttributeValue table, where each row is keyed by
 * app card id, source id and attribute id. modify sends an entity to insert, update or delete
 * according to its state; each helper opens, commits or rolls back its own named transaction while
 * modify's transaction is open. For app card ids chosen by IfChangeIndexToName, the value is
 * converted in both directions. On write, a numeric detail id is swapped for the detail's name. On
 * read, the select queries join dbo_AttributeDetail to turn a stored name back into its detail id.
 * Every query and transaction goes through the single connector fetched when the repository is
 * built.
 */
package pl.zallatia.android.wapromobile.repository.attributes

import ZallaTia.Common.Dictionary.ContextType
import ZallaTia.Common.Dictionary.Dictionary
import ZallaTia.Common.Entity.EntityElement
import ZallaTia.Common.Entity.EntityIdentity
import ZallaTia.Common.Entity.EntityState
import ZallaTia.Common.Exception.LibraryException
import ZallaTia.Common.Repository.RepositoryIdentity
import ZallaTia.Data.DbType
import ZallaTia.Data.IDataReader
import ZallaTia.Data.SqlClient.DataBaseManager
import ZallaTia.Data.SqlClient.DbExecuteSingleQuery
import ZallaTia.Data.SqlClient.DbParameter
import ZallaTia.Data.SqlClient.DbParameterSingleValue
import ZallaTia.Data.SqlClient.IDbConnector
import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.Configuration
import pl.zallatia.android.wapromobile.entity.attributes.AttributeValue
import pl.zallatia.android.wapromobile.entity.document.AppCardIdentifier
import pl.zallatia.android.wapromobile.entity.product.Product
import pl.zallatia.android.wapromobile.repository.datarepository.BaseDbEntityRepository
import pl.zallatia.android.wapromobile.repository.product.ProductRepository
import pl.zallatia.android.wapromobile.utils.DatabaseQueryHelper

/**
 * Entities passed to modify must be AttributeValue instances; otherwise the cast throws inside
 * modify's try block, the transaction is rolled back and the exception is rethrown.
 */
class AttributeValueRepository @Throws(LibraryException::class, Exception::class) constructor(identity: RepositoryIdentity?) : BaseDbEntityRepository<EntityElement>(identity) {

    /**
     * Resolved once at construction for the configured database, and shared by every read, write
     * and transaction in this class.
     */
    private var _connector: IDbConnector = DataBaseManager.getInstance(Application.getInstance().application.applicationContext).getDbManager(Configuration.getDatabaseName()).dbConnector

    @Throws(Exception::class)
    override fun find(entityIdentity: EntityIdentity): EntityElement? {
        return null
    }

    @Throws(Exception::class)
    override fun modify(item: EntityElement): EntityElement? {
        try {
            var result: EntityElement?
            _connector.beginTransaction("AttributeValueRepository/modify")
            // Starts as the input item, so an Unchanged entity is returned as it came in.
            result = item
            when (item.state) {
                EntityState.New -> result = insertEntity(item as AttributeValue)
                EntityState.Changed -> result = updateEntity(item as AttributeValue)
                // deleteEntity returns null, so modify returns null for a deleted item.
                EntityState.Deleted -> result = deleteEntity(item as AttributeValue)
                // Unchanged entities are returned as they are
                EntityState.Unchanged -> {}
                else -> throw LibraryException(
                    Dictionary.getInstance().translate("dc955ec5-c701-496c-83c2-6c669dd84658", "Nieobsługiwany stan encji.", ContextType.Error)
                )
            }
            // Reached only when the dispatch finished without an exception.
            _connector.commitTransaction()
            return result
        } catch (ex: Exception) {
            // Any exception rolls back and is rethrown unchanged, including a failed cast, the
            // unsupported-state error and errors from the helpers.
            _connector.rollbackTransaction()
            throw ex
        }
    }

    @Throws(Exception::class)
    private fun insertEntity(item: AttributeValue): EntityElement {
        try {
            _connector.beginTransaction("AttributeValueRepository/insertEntity")
            // For the listed app cards a numeric value such as "12" is replaced by the name found
            // for detail 12 of this attribute before the row is written; a null app card id counts
            // as 0, so no conversion happens.
            if (IfChangeIndexToName(item.appCardId ?: 0)) item.value = ChangeValueToName(item.attributeId, item.value)
            val exec =
                DbExecuteSingleQuery()
            exec.setQueryTemplate(InsertQuery)
            val `$exec$param` = ArrayList<DbParameter>()
            // Supplies all six columns named in InsertQuery.
            `$exec$param`.addAll(createParams(item))
            exec.parameterList = `$exec$param`
            _connector.executeNonQuery(exec)
            // Reset so that a later modify call with the same object does nothing until its state
            // changes again.
            item.state = EntityState.Unchanged
            _connector.commitTransaction()
            return item
        } catch (ex: Exception) {
            _connector.rollbackTransaction()
            throw ex
        }
    }

    /**
     * Returns null or non-numeric input unchanged. A numeric value is matched against
     * AttributeDetailId for the given attribute: when the attribute's type id is 6 the query
     * returns the detail Name, otherwise it returns the value itself. A null result, or any
     * exception such as the cast to String, falls back to the input, so "abc" stays "abc".
     */
    private fun ChangeValueToName(attributeId: Int?, value: String?): String? {
        try {
            // Only numeric detail ids are looked up, so the value can't alter the query
            value?.toLongOrNull() ?: return value
            var value1 =
                DatabaseQueryHelper.ExecuteScalar("Select Case When aa.AttributeTypeId=6 Then ad.Name Else '$value' end from dbo_AttributeDetail as ad left join dbo_Attribute as aa on aa.AttributeId=ad.AttributeId where ad.AttributeId=$attributeId and ad.AttributeDetailId=$value") as String?
            if (value1 == null) value1 = value
            return value1
        } catch (ex: Exception) {
        }
        return value
    }

    @Throws(Exception::class)
    private fun updateEntity(item: AttributeValue): EntityElement {
        try {
            // Here the conversion runs before the transaction opens, whereas insertEntity converts
            // inside its transaction.
            if (IfChangeIndexToName(item.appCardId ?: 0)) item.value = ChangeValueToName(item.attributeId, item.value)
            _connector.beginTransaction("AttributeValueRepository/updateEntity")
            val exec =
                DbExecuteSingleQuery()
            exec.setQueryTemplate(UpdateQuery)
            val `$exec$param` = ArrayList<DbParameter>()
            `$exec$param`.addAll(createParams(item))
            exec.parameterList = `$exec$param`
            // The update matches on the three key columns. The affected-row count is not checked,
            // so a missing row writes nothing and raises no error here.
            _connector.executeNonQuery(exec)
            item.state = EntityState.Unchanged
            _connector.commitTransaction()
            return item
        } catch (ex: Exception) {
            _connector.rollbackTransaction()
            throw ex
        }
    }

    @Throws(Exception::class)
    private fun deleteEntity(item: AttributeValue): EntityElement? {
        try {
            _connector.beginTransaction("AttributeValueRepository/deleteEntity")
            val exec =
                DbExecuteSingleQuery()
            exec.setQueryTemplate(DeleteQuery)
            val `$exec$param` = ArrayList<DbParameter>()
            // Only the three key columns identify the row; the value and binary ids play no part
            // in a delete.
            `$exec$param`.add(createParameter("@AppCardId", DbType.Integer, item.appCardId))
            `$exec$param`.add(createParameter("@SourceId", DbType.Integer, item.sourceId))
            `$exec$param`.add(createParameter("@AttributeId", DbType.Integer, item.attributeId))
            exec.parameterList = `$exec$param`
            _connector.executeNonQuery(exec)
            _connector.commitTransaction()
            // The item's state is left as Deleted.
            return null
        } catch (ex: Exception) {
            _connector.rollbackTransaction()
            throw ex
        }
    }

    /**
     * A null app card id counts as 0 and selects the plain query. For the listed app cards the
     * name-to-value query returns the matching detail id in place of a stored name. Unlike the
     * list query, it does not check the attribute type. Returns null when no row matches.
     */
    @Throws(LibraryException::class)
    fun getAttributeValue(aAppCardId: Int?, aSourceId: Int?, aAttributeId: Int?): AttributeValue? {
        val params = ArrayList<DbParameterSingleValue>()
        params.add(createParameter("@AppCardId", DbType.Integer, aAppCardId))
        params.add(createParameter("@SourceId", DbType.Integer, aSourceId))
        params.add(createParameter("@AttributeId", DbType.Integer, aAttributeId))
        val exec =
            DbExecuteSingleQuery()
        if (IfChangeIndexToName(aAppCardId ?: 0)) exec.setQueryTemplate(SelectQueryNameToValue) else exec.setQueryTemplate(SelectQuery)
        exec.addParameterListWithValue(params)
        var attrVal: AttributeValue? = null
        val reader = _connector.executeReader(exec)
        // Only the first row is mapped.
        if (reader.nextResult()) {
            attrVal = createEntity(reader)
        }
        reader.close()
        return attrVal
    }

    /**
     * Returns every attribute value for one app card and source, or an empty list when none match.
     * For the listed app cards, names are turned back into detail ids only for attributes whose
     * type id is 6.
     */
    @Throws(LibraryException::class)
    fun getAttributeValueList(aAppCardId: AppCardIdentifier, aSourceId: Int?): List<AttributeValue> {
        val params = ArrayList<DbParameterSingleValue>()
        params.add(createParameter("@AppCardId", DbType.Integer, aAppCardId.value))
        params.add(createParameter("@SourceId", DbType.Integer, aSourceId))
        val exec =
            DbExecuteSingleQuery()
        if (IfChangeIndexToName(aAppCardId.value)) exec.setQueryTemplate(SelectNameToValueListQuery) else exec.setQueryTemplate(
            SelectAttributeValueListQuery
        )
        exec.addParameterListWithValue(params)
        val reader = _connector.executeReader(exec)
        val dataList =
            ArrayList<AttributeValue>()
        // Each row becomes one entity, in the order the reader returns them.
        while (reader.nextResult()) {
            val item = createEntity(reader)
            dataList.add(item)
        }
        reader.close()
        return dataList
    }

    /**
     * Columns are found by name, so the column order in the SELECT does not matter. The converted
     * queries alias their result as Value and map the same way. Key columns and Value are read
     * without a null check, while the two binary ids and CatalogIndex may be null.
     */
    private fun createEntity(reader: IDataReader): AttributeValue {
        val appCardOrdinal = reader.getOrdinal("AppCardId")
        val sourceIdOrdinal = reader.getOrdinal("SourceId")
        val attributeIdOrdinal = reader.getOrdinal("AttributeId")
        val valueOrdinal = reader.getOrdinal("Value")
        val valueBinaryId = reader.getOrdinal("AttributeValueBinaryId")
        // CatalogIndex is read here but never written by insert or update; within this class only
        // updateCatalogIndex changes it.
        val catalogIndexOrdinal = reader.getOrdinal("CatalogIndex")
        val attributeValueBinaryCollectionId = reader.getOrdinal("AttributeValueBinaryCollectionId")

        val item = AttributeValue(
            reader.getInt32(appCardOrdinal),
            reader.getInt32(sourceIdOrdinal),
            reader.getInt32(attributeIdOrdinal),
            reader.getString(valueOrdinal),
            if (reader.isDBNull(valueBinaryId)) null else reader.getInt32(valueBinaryId),
            if (reader.isDBNull(catalogIndexOrdinal)) null else reader.getString(catalogIndexOrdinal),
            if (reader.isDBNull(attributeValueBinaryCollectionId)) null else reader.getInt32(
                attributeValueBinaryCollectionId
            )
        )
        // Marked Unchanged so that passing a freshly read entity to modify makes no database call.
        item.state = EntityState.Unchanged
        return item
    }

    /**
     * Builds parameters named for the placeholders shared by InsertQuery and UpdateQuery. Update
     * uses the three keys in its WHERE clause and the other three columns in its SET clause.
     */
    private fun createParams(item: AttributeValue): List<DbParameter> {
        val `$exec$param` = ArrayList<DbParameter>()
        `$exec$param`.add(createParameter("@AppCardId", DbType.Integer, item.appCardId))
        `$exec$param`.add(createParameter("@SourceId", DbType.Integer, item.sourceId))
        `$exec$param`.add(createParameter("@AttributeId", DbType.Integer, item.attributeId))
        `$exec$param`.add(createParameter("@Value", DbType.Text, item.value))
        `$exec$param`.add(
            createParameter(
                "@AttributeValueBinaryId",
                DbType.Integer,
                item.attributeValueBinaryId
            )
        )
        `$exec$param`.add(
            createParameter(
                "@AttributeValueBinaryCollectionId",
                DbType.Integer,
                item.attributeValueBinaryCollectionId
            )
        )
        return `$exec$param`
    }

    @Throws(Exception::class)
    fun getProductBinaryAttributeValue(aAppCardId: Int, aAttributeId: Int?,catalogIndex: String?): AttributeValue? {
        val params = ArrayList<DbParameterSingleValue>()
        params.add(createParameter("@AppCardId", DbType.Integer, aAppCardId))
        params.add(createParameter("@CatalogIndex", DbType.Text, catalogIndex))

        params.add(createParameter("@AttributeId", DbType.Integer, aAttributeId))
        val exec =
            DbExecuteSingleQuery()
        exec.setQueryTemplate(SelectProductBinaryQuery)
        exec.addParameterListWithValue(params)
        var attrVal: AttributeValue? = null
        val reader = _connector.executeReader(exec)
        if (reader.nextResult()) {
            attrVal = createEntity(reader)
        }
        reader.close()
        return attrVal
    }

    @Throws(Exception::class)
    fun updateCatalogIndex(item: Product) {
        if (item.catalogIndex != null) {
            val params = ArrayList<DbParameterSingleValue>()
            params.add(
                createParameter(
                    "@CatalogIndexNew",
                    DbType.Text,
                    item.catalogIndex
                )
            )
            val repository = ProductRepository(null)
            params.add(
                createParameter(
                    "@CatalogIndexOld",
                    DbType.Text,
                    repository.getCatalogIndex(item.getProductId())
                )
            )
            val exec =
                DbExecuteSingleQuery()
            exec.setQueryTemplate(UpdateCatalogIndex)
            exec.addParameterListWithValue(params)
            _connector.executeNonQuery(exec)
        }
    }

    private fun IfChangeIndexToName(appCardId: Int): Boolean {
        // True only for these four ids, so 0, which callers pass for a null id, is always false.
        return appCardId == 90 || appCardId == 92 || appCardId == 94 || appCardId == 97
    }

    companion object {
        private const val InsertQuery =
            "INSERT INTO dbo_AttributeValue(AppCardId, SourceId, AttributeId, Value, AttributeValueBinaryId, AttributeValueBinaryCollectionId) VALUES(@AppCardId, @SourceId, @AttributeId, @Value, @AttributeValueBinaryId, @AttributeValueBinaryCollectionId)"
        private const val UpdateQuery =
            "UPDATE dbo_AttributeValue SET Value=@Value, AttributeValueBinaryId=@AttributeValueBinaryId, AttributeValueBinaryCollectionId=@AttributeValueBinaryCollectionId WHERE AppCardId=@AppCardId AND SourceId=@SourceId AND AttributeId=@AttributeId"
        private const val DeleteQuery =
            "DELETE FROM dbo_AttributeValue WHERE AppCardId=@AppCardId AND SourceId=@SourceId AND AttributeId=@AttributeId"
        private const val SelectQuery =
            "SELECT AppCardId, SourceId, AttributeId, Value, AttributeValueBinaryId, CatalogIndex, AttributeValueBinaryCollectionId FROM dbo_AttributeValue WHERE AppCardId=@AppCardId AND SourceId=@SourceId AND AttributeId=@AttributeId"
        /**
         * Joins detail rows on attribute id and name equality. When a detail with the stored name
         * exists, its id becomes Value; otherwise the stored text is returned.
         */
        private const val SelectQueryNameToValue =
            "SELECT AppCardId, SourceId, av.AttributeId, Case When ad.AttributeDetailId Is Null Then av.Value Else ad.AttributeDetailId End as Value, AttributeValueBinaryId, CatalogIndex, AttributeValueBinaryCollectionId FROM dbo_AttributeValue as av left join dbo_AttributeDetail as ad on ad.AttributeId=av.AttributeId and ad.Name=av.Value WHERE AppCardId=@AppCardId AND SourceId=@SourceId AND av.AttributeId=@AttributeId"
        private const val SelectAttributeValueListQuery =
            "SELECT AppCardId, SourceId, AttributeId, Value, AttributeValueBinaryId, CatalogIndex, AttributeValueBinaryCollectionId FROM dbo_AttributeValue WHERE AppCardId=@AppCardId AND SourceId=@SourceId"
        /**
         * Like SelectQueryNameToValue, but the detail id replaces the value only when the
         * attribute's type id is 6. The attribute is joined on both app card id and attribute id.
         */
        private const val SelectNameToValueListQuery =
            "SELECT av.AppCardId, SourceId, av.AttributeId, Case when aa.AttributeTypeId=6 then Case When ad.AttributeDetailId Is Null Then av.Value else ad.AttributeDetailId end else av.Value end as Value, AttributeValueBinaryId, CatalogIndex, AttributeValueBinaryCollectionId FROM dbo_AttributeValue as av left join dbo_AttributeDetail as ad on ad.AttributeId=av.AttributeId and ad.Name=av.Value left join dbo_Attribute as aa on aa.AppCardId=av.AppCardId and aa.AttributeId=av.AttributeId  WHERE av.AppCardId=@AppCardId AND SourceId=@SourceId"
        private const val SelectProductBinaryQuery =
            "SELECT AppCardId, SourceId, AttributeId, Value, AttributeValueBinaryId, CatalogIndex, AttributeValueBinaryCollectionId FROM dbo_AttributeValue WHERE AppCardId=@AppCardId AND CatalogIndex=@CatalogIndex AND AttributeId=@AttributeId"

        /**
         * Has no app card or source filter, so the rename applies to every row holding the old
         * catalog index.
         */
        private const val UpdateCatalogIndex =
            "UPDATE dbo_AttributeValue SET CatalogIndex=@CatalogIndexNew WHERE CatalogIndex=@CatalogIndexOld"

    }
}
