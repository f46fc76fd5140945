/*
 * Loads the binary values linked to an identity. It reads their ids from
 * dbo_AttributeValueBinaryCollection and resolves each id through AttributeBinaryValueRepository.
 * Only getAttributeValueBinaryCollection does any work; find and modify return null.
 */
package pl.zallatia.android.wapromobile.repository.attributes

import ZallaTia.Common.Entity.EntityElement
import ZallaTia.Common.Entity.EntityIdentity
import ZallaTia.Common.Repository.RepositoryIdentity
import ZallaTia.Data.SqlClient.DataBaseManager
import ZallaTia.Data.SqlClient.DbExecuteSingleQuery
import ZallaTia.Data.SqlClient.DbParameter
import ZallaTia.Data.SqlClient.IDbConnector

import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.Configuration
import pl.zallatia.android.wapromobile.entity.attributes.AttributeBinaryValue
import pl.zallatia.android.wapromobile.repository.datarepository.BaseDbEntityRepository

class AttributeValueBinaryCollectionRepository : BaseDbEntityRepository<EntityElement> {
    protected val _connector: IDbConnector = DataBaseManager.getInstance(Application.getInstance().application.applicationContext).getDbManager(Configuration.getDatabaseName()).dbConnector;

    constructor(identity: RepositoryIdentity?) : super(identity) {
    }

    override fun find(entityIdentity: EntityIdentity): EntityElement? {
        return null;
    }

    /**
     * A null identity yields an empty list without querying. Each row gives one
     * AttributeValueBinaryId, which is looked up on its own. Ids that the other repository cannot
     * find are skipped, so the result may be shorter than the row count. The reader is closed in
     * finally even when a lookup throws.
     */
    fun getAttributeValueBinaryCollection(entityIdentity: EntityIdentity?): List<AttributeBinaryValue>
    {
        if (entityIdentity != null) {
            var result = mutableListOf<AttributeBinaryValue>();

            var command = DbExecuteSingleQuery();

            var params = mutableListOf<DbParameter>();

            var query = bindParameters(SelectQuery, entityIdentity, params);

            command.queryTemplate = query;
            command.parameterList = params;

            var reader = _connector.executeReader(command);
            try {
            var valueId: Int;
            // The ordinal is resolved once before the loop because it is the same for every row.
            var valueIndex = reader.getOrdinal("AttributeValueBinaryId");

            // One lookup repository, created with a null identity, is reused for all rows.
            var repository = AttributeBinaryValueRepository(null);

            while (reader.nextResult())
            {
                valueId = reader.getInt32(valueIndex);
                var value = repository.find(EntityIdentity("AttributeValueBinaryId", valueId)) as AttributeBinaryValue?
                if (value != null)
                {
                    result.add(value);
                }
            }

            } finally {
                reader.close();
            }

            return result;
        } else {
            return listOf();
        }
    }

    override fun modify(item: EntityElement): EntityElement? {
        return null;
    }

    companion object {
        private val SelectQuery = "select AttributeValueBinaryId from dbo_AttributeValueBinaryCollection";
    }

}
