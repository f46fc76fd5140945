/*
 * Reads attribute definitions from the dbo_Attribute table and turns each result row into an
 * Attribute. Every read builds a DbExecuteSingleQuery from the shared SelectQuery text and a
 * parameter list. It runs the query on the connector fetched once in the constructor, walks rows
 * with nextResult and hands each row to createEntity. find keeps only the first row, while the two
 * list methods collect every row and sort it. modify performs no write and returns null, so the
 * class serves reads only.
 */
package pl.zallatia.android.wapromobile.repository.attributes

import ZallaTia.Common.Entity.EntityElement
import ZallaTia.Common.Entity.EntityIdentity
import ZallaTia.Common.Repository.RepositoryIdentity
import ZallaTia.Data.DbType
import ZallaTia.Data.IDataReader
import ZallaTia.Data.SqlClient.DataBaseManager
import ZallaTia.Data.SqlClient.DbExecuteSingleQuery
import ZallaTia.Data.SqlClient.DbParameter
import ZallaTia.Data.SqlClient.IDbConnector

import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.Configuration
import pl.zallatia.android.wapromobile.entity.attributes.Attribute
import pl.zallatia.android.wapromobile.repository.datarepository.BaseDbEntityRepository

class AttributeRepository : BaseDbEntityRepository<EntityElement>{

    /**
     * Connector resolved from the database manager for the configured database name; every query
     * in the class runs through it.
     */
    private var _connector:IDbConnector;

    constructor(identity: RepositoryIdentity?) : super(identity) {
        _connector =  DataBaseManager.getInstance(Application.getInstance().application.applicationContext).getDbManager(Configuration.getDatabaseName()).dbConnector;
    }

    /**
     * bindParameters receives SelectQuery, the identity and the empty list to fill, and its
     * returned text becomes the query. Only the first row is read. The finally block closes the
     * reader even if createEntity throws, and null is returned when no row matches.
     */
    override fun find(entityIdentity: EntityIdentity): EntityElement? {

        var query = SelectQuery;
        var params = mutableListOf<DbParameter>()

        query = this.bindParameters(query, entityIdentity, params)

        var command = DbExecuteSingleQuery();
        command.queryTemplate = query;
        command.parameterList = params;

        var reader = _connector.executeReader(command);

        var result : Attribute? = null
        try {
            if(reader.nextResult())
            {
                result = this.createEntity(reader);
            }
        } finally {
            reader.close();
        }

        return result;
    }

    /**
     * Builds the query the same way as find but keeps every row. A null identity skips the
     * database and yields an empty list. The list is sorted by Attribute's own natural ordering
     * before it is returned.
     */
    fun getAttributeList(entityIdentity: EntityIdentity?): List<Attribute>
    {
        if (entityIdentity != null) {
            var query = SelectQuery;
            var params = mutableListOf<DbParameter>();
            query = this.bindParameters(query, entityIdentity, params);

            var command = DbExecuteSingleQuery();

            command.queryTemplate = query;
            command.parameterList = params;

            var result = mutableListOf<Attribute>();

            var reader = _connector.executeReader(command)
            while (reader.nextResult()) {
                result.add(this.createEntity(reader))
            }
            result.sort();
            reader.close();

            return result;
        } else {
            return listOf();
        }
    }

    fun getAttributeListForCardType(appCardId: String?): List<Attribute>
    {
        var query = SelectQuery + " where AppCardId = @AppCardId";

        var command = DbExecuteSingleQuery();

        command.queryTemplate = query;

        var params = mutableListOf<DbParameter>();
        params.add(createParameter("@AppCardId", DbType.Text, appCardId));
        command.parameterList = params;

        var result = mutableListOf<Attribute>();

        var reader = _connector.executeReader(command);
        while(reader.nextResult()) {
            result.add(this.createEntity(reader));
        }
        result.sort();
        reader.close();

        return result;
    }

    /**
     * Maps the reader's current row to an Attribute. Ordinals are looked up by column name, so the
     * column order in SelectQuery does not matter. AppCardId, AttributeId, AttributeTypeId, Name
     * and Required are read without a null check. The other columns become null when the database
     * value is NULL.
     */
    private fun createEntity( reader: IDataReader): Attribute
    {
        var entity: Attribute;
        var appCardIdIndex = reader.getOrdinal("AppCardId")
        var attributeIdIndex = reader.getOrdinal("AttributeId")
        var attributeTypeIdIndex = reader.getOrdinal("AttributeTypeId")
        var nameIndex = reader.getOrdinal("Name")
        var valueMinIndex = reader.getOrdinal("ValueMin")
        var valueMaxIndex = reader.getOrdinal("ValueMax")
        var valueDefaultIndex = reader.getOrdinal("ValueDefault")
        var requiredIndex = reader.getOrdinal("Required")
        var sequenceIndex = reader.getOrdinal("Sequence")
        var isEditableIndex = reader.getOrdinal("IsEditable")
        var listValuesIndex = reader.getOrdinal("ListValues")
        var maskIndex = reader.getOrdinal("Mask")
        var dictIdIndex = reader.getOrdinal("DictId")
        reader.getOrdinal("DictId2")

        var appCardId = reader.getInt32(appCardIdIndex)
        var attributeId = reader.getInt32(attributeIdIndex)
        var attributeTypeId = reader.getInt32(attributeTypeIdIndex)
        var name = reader.getString(nameIndex)
        var valueMin = if(reader.isDBNull(valueMinIndex)) null else reader.getString(valueMinIndex)
        var valueMax = if(reader.isDBNull(valueMaxIndex)) null else reader.getString(valueMaxIndex)
        var valueDefault = if(reader.isDBNull(valueDefaultIndex)) null else reader.getString(valueDefaultIndex)
        var required = reader.getInt32(requiredIndex)
        var sequence = if(reader.isDBNull(sequenceIndex)) null else reader.getInt32(sequenceIndex)
        var isEditable = if(reader.isDBNull(isEditableIndex)) null else reader.getInt32(isEditableIndex)
        var listValues = if(reader.isDBNull(listValuesIndex)) null else reader.getString(listValuesIndex)
        var mask = if(reader.isDBNull(maskIndex)) null else reader.getString(maskIndex)
        var dictId = if (!reader.isDBNull(dictIdIndex)) reader.getInt32(dictIdIndex) else null

        // Arguments are positional, and dictId comes before isEditable here, unlike the column
        // order, so any change to Attribute's constructor must keep this order aligned.
        entity = Attribute(
            appCardId,
            attributeId,
            attributeTypeId,
            name,
            valueMin,
            valueMax,
            valueDefault,
            required,
            sequence,
            dictId,
            isEditable,
            listValues,
            mask
        );

        return entity;
    }

    override fun modify(item: EntityElement): EntityElement? {
        return null;
    }

    companion object {
        /**
         * Shared column list for every read; getAttributeListForCardType relies on it ending with
         * the table name so that a where clause can be appended directly.
         */
        private val SelectQuery: String = "SELECT AppCardId, AttributeId, AttributeTypeId, Name, ValueMin, ValueMax, ValueDefault, Required, Sequence, IsEditable, ListValues, Mask, DictId FROM dbo_Attribute";
    }
}
