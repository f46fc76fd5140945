/*
 * Reads, inserts and deletes rows of dbo_SignatureAssignment and answers lookups about them. Each
 * helper query gets its named parameters typed as integers through query(), and id lookups read
 * the first column of every row through ids(). Most lookups share ElementFilter, where a null
 * element id matches any element, so one query serves both a single element and a whole entity
 * type. New rows take their id from the SignatureAssignment pool of UserPoolRepository, which
 * modify moves forward by one on each insert.
 */
package pl.zallatia.android.wapromobile.repository.signature

import ZallaTia.Common.Entity.EntityElement
import ZallaTia.Common.Entity.EntityIdentity
import ZallaTia.Common.Entity.EntityState
import ZallaTia.Common.Repository.RepositoryIdentity
import ZallaTia.Data.DbType
import ZallaTia.Data.SqlClient.DataBaseManager
import ZallaTia.Data.SqlClient.DbExecuteSingleQuery
import ZallaTia.Data.SqlClient.DbParameter

import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.Configuration
import pl.zallatia.android.wapromobile.entity.signature.Signature
import pl.zallatia.android.wapromobile.entity.signature.SignatureAssignment
import pl.zallatia.android.wapromobile.repository.datarepository.BaseDbEntityRepository
import pl.zallatia.android.wapromobile.repository.userpool.UserPoolRepository
import pl.zallatia.android.wapromobile.repository.userpool.UserPoolType

/**
 * Who may sign a signature (dbo_SignatureAssignment): rows of entity type 1 (customer), 5 (customer
 * contact) or 14 (user). Rows sent by the server are visible (IsVisible 1); rows the app adds
 * because the server sent none are hidden (IsVisible 0).
 */
class SignatureAssignmentRepository(identity: RepositoryIdentity?) : BaseDbEntityRepository<EntityElement>(identity) {
    /**
     * The connector of the configured database, taken once when the repository is built and used
     * by every query here.
     */
    private val _connector = DataBaseManager.getInstance(Application.getInstance().application.applicationContext).getDbManager(Configuration.databaseName).dbConnector

    /**
     * Pairs become parameters in their given order, all typed as DbType.Integer, so callers pass
     * flags as 1 or 0, as assignmentsExist does.
     */
    private fun query(template: String, vararg parameters: Pair<String, Any?>): DbExecuteSingleQuery {
        val query = DbExecuteSingleQuery()
        query.queryTemplate = template
        query.parameterList = parameters.map { createParameter(it.first, DbType.Integer, it.second) as DbParameter }.toMutableList()
        return query
    }

    /**
     * Collects column 0 of each row as an Int, in the order the reader returns them. An empty
     * result gives an empty list. The reader is closed after the last row.
     */
    private fun ids(query: DbExecuteSingleQuery): List<Int> {
        val result = ArrayList<Int>()
        val reader = _connector.executeReader(query)
        while (reader.nextResult()) result.add(reader.getInt32(0))
        reader.close()
        return result
    }

    /**
     * bindParameters turns SelectQuery and the identity into the final template and fills the
     * parameter list. Only the first returned row is mapped, and no row gives null.
     */
    override fun find(entityIdentity: EntityIdentity): EntityElement? {
        val query = DbExecuteSingleQuery()
        val parameters = ArrayList<DbParameter>()
        query.queryTemplate = bindParameters(SelectQuery, entityIdentity, parameters)
        query.parameterList = parameters
        val reader = _connector.executeReader(query)
        var item: SignatureAssignment? = null
        if (reader.nextResult()) {
            // Columns 0 to 5 are read in the order SelectQuery lists them.
            item = SignatureAssignment(reader.getInt32(0), reader.getInt32(1), reader.getInt32(2), reader.getInt32(3),
                reader.getInt32(4), reader.getInt32(5))
            // Marked Unchanged because it mirrors a stored row, so a later modify writes nothing
            // for it.
            item.state = EntityState.Unchanged
        }
        reader.close()
        return item
    }

    /** Adds a new assignment (its id comes from the user id pool) or deletes one. */
    override fun modify(item: EntityElement): EntityElement? {
        // Any other entity type fails this cast with ClassCastException.
        val entity = item as SignatureAssignment
        when (entity.state) {
            EntityState.New -> {
                val userPoolRepository = UserPoolRepository(null)
                // The next free id is read and id + 1 is stored before the insert. For example, a
                // pool at 40 gives this row 40 and leaves 41 for the next one.
                val id = userPoolRepository.getNextId(UserPoolType.SignatureAssignment)
                userPoolRepository.setNextId(UserPoolType.SignatureAssignment, id + 1)
                _connector.executeNonQuery(query(InsertQuery, "@SignatureAssignmentId" to id, "@SignatureId" to entity.signatureId,
                    "@EntityTypeId" to entity.signatureEntityTypeId, "@EntityElementId" to entity.signatureEntityElementId,
                    "@DocumentTypeId" to entity.documentTypeId, "@IsVisible" to entity.isHidden())) // 6th ctor value: 0 for app-added rows
                // The entity takes the pooled id and becomes Unchanged, so passing it to modify
                // again writes nothing.
                entity.signatureAssignmentId = id
                entity.state = EntityState.Unchanged
            }
            // Deletes by the entity's id and returns null so the caller drops the entity. Any
            // state other than New or Deleted writes nothing and returns the entity as it is.
            EntityState.Deleted -> {
                _connector.executeNonQuery(query(DeleteQuery, "@SignatureAssignmentId" to entity.signatureAssignmentId))
                return null
            }
            else -> {}
        }
        return entity
    }

    /** Whether rows with this visibility exist for the signature (for one element, or any when elementId is null). */
    fun assignmentsExist(signatureId: Int, entityTypeId: Int, elementId: Int?, isVisible: Boolean): Boolean =
        _connector.executeOneRow(query(ExistsQuery, "@SignatureId" to signatureId, "@EntityTypeId" to entityTypeId,
            "@EntityElementId" to elementId, "@IsVisible" to if (isVisible) 1 else 0)) != null

    /** Whether the server sent (visible) contact assignments of this customer's contacts. */
    fun assignmentsExistForCustomer(signatureId: Int, customerId: Int): Boolean =
        _connector.executeOneRow(query(ExistsForCustomerQuery, "@SignatureId" to signatureId, "@CustomerId" to customerId)) != null

    /**
     * Ids of one customer's assignments, because the customer id is matched against the element
     * id. They are in ascending id order, filtered by the given stored visibility value.
     */
    fun getSignatureCustomerAssignmentIds(signatureId: Int, entityTypeId: Int, customerId: Int, documentTypeId: Int, isVisible: Int): List<Int> =
        ids(query(SelectElementIdsQuery, "@SignatureId" to signatureId, "@EntityTypeId" to entityTypeId,
            "@EntityElementId" to customerId, "@DocumentTypeId" to documentTypeId, "@IsVisible" to isVisible))

    /**
     * The join to dbo_CustomerContact keeps only assignments whose element id is the contact id of
     * one of this customer's contacts.
     */
    fun getSignatureCustomerContactAssignmentIds(signatureId: Int, entityTypeId: Int, customerId: Int, documentTypeId: Int, isVisible: Int): List<Int> =
        ids(query(SelectContactIdsQuery, "@SignatureId" to signatureId, "@EntityTypeId" to entityTypeId,
            "@CustomerId" to customerId, "@DocumentTypeId" to documentTypeId, "@IsVisible" to isVisible))

    /**
     * A null element id makes ElementFilter match every element of the type, such as all users
     * assigned to the signature for that document type.
     */
    fun getSignatureUserAssignmentIds(signatureId: Int, entityTypeId: Int, documentTypeId: Int, isVisible: Int): List<Int> =
        ids(query(SelectElementIdsQuery, "@SignatureId" to signatureId, "@EntityTypeId" to entityTypeId,
            "@EntityElementId" to null, "@DocumentTypeId" to documentTypeId, "@IsVisible" to isVisible))

    /** Id of the assignment of the signature to this element for the document type, or null. */
    fun getAssignmentIdForSignature(signature: Signature, entityTypeId: Int, elementId: Int, documentTypeId: Int): Int? =
        ids(query(SelectAnyVisibilityIdsQuery, "@SignatureId" to signature.signatureId, "@EntityTypeId" to entityTypeId,
            "@EntityElementId" to elementId, "@DocumentTypeId" to documentTypeId)).firstOrNull()

    /** Id of the contact's assignment to the signature, or 0. */
    fun getSignatureAssignmentForCustomerContactId(contactId: Int, signatureId: Int): Int =
        ids(query(SelectAnyVisibilityIdsQuery, "@SignatureId" to signatureId, "@EntityTypeId" to ContactEntityType,
            "@EntityElementId" to contactId, "@DocumentTypeId" to null)).firstOrNull() ?: 0

    companion object {
        /**
         * Same value as the 5 written into the text of ExistsForCustomerQuery.
         */
        private const val ContactEntityType = 5
        /**
         * find reads columns by index 0 to 5, so this column order must stay as it is.
         */
        private const val SelectQuery = "select SignatureAssignmentId, SignatureId, SignatureEntityTypeId, SignatureEntityElementId, DocumentTypeId, IsVisible from dbo_SignatureAssignment "
        private const val InsertQuery = "insert into dbo_SignatureAssignment (SignatureAssignmentId, SignatureId, SignatureEntityTypeId, SignatureEntityElementId, DocumentTypeId, IsVisible) values (@SignatureAssignmentId, @SignatureId, @EntityTypeId, @EntityElementId, @DocumentTypeId, @IsVisible)"
        private const val DeleteQuery = "delete from dbo_SignatureAssignment where SignatureAssignmentId = @SignatureAssignmentId"
        private const val ElementFilter = "SignatureId = @SignatureId and SignatureEntityTypeId = @EntityTypeId and SignatureEntityElementId = coalesce(@EntityElementId, SignatureEntityElementId)"
        private const val ExistsQuery = "select 1 from dbo_SignatureAssignment where $ElementFilter and IsVisible = @IsVisible"
        /**
         * Entity type 5 and visibility 1 are fixed in the text, so only visible contact rows
         * count.
         */
        private const val ExistsForCustomerQuery = "select 1 from dbo_SignatureAssignment sa join dbo_CustomerContact cc on cc.ContactId = sa.SignatureEntityElementId where sa.SignatureEntityTypeId = 5 and sa.SignatureId = @SignatureId and cc.CustomerId = @CustomerId and sa.IsVisible = 1"
        private const val SelectElementIdsQuery = "select SignatureAssignmentId from dbo_SignatureAssignment where $ElementFilter and DocumentTypeId = @DocumentTypeId and IsVisible = @IsVisible order by SignatureAssignmentId"
        private const val SelectAnyVisibilityIdsQuery = "select SignatureAssignmentId from dbo_SignatureAssignment where $ElementFilter and DocumentTypeId = coalesce(@DocumentTypeId, DocumentTypeId) order by IsVisible desc, SignatureAssignmentId"
        private const val SelectContactIdsQuery = "select sa.SignatureAssignmentId from dbo_SignatureAssignment sa join dbo_CustomerContact cc on cc.ContactId = sa.SignatureEntityElementId where sa.SignatureId = @SignatureId and sa.SignatureEntityTypeId = @EntityTypeId and cc.CustomerId = @CustomerId and sa.DocumentTypeId = @DocumentTypeId and sa.IsVisible = @IsVisible order by sa.SignatureAssignmentId"
    }
}
