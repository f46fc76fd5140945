/*
 * Reads and writes user messages in the dbo_Message table through one database connector that is
 * fetched when the repository is built. Reads pass each reader row to createEntity, which builds a
 * UserMessage marked Unchanged; find and countMessages give an EntityIdentity to the inherited
 * bindParameters, which adds to the base query. Writes enter through modify, which begins a
 * transaction, takes an id from the user pool when the message has none, and then calls
 * insertEntity or updateEntity according to the entity state. Both of those also begin and commit
 * a transaction on the same connector, and every path rolls back and rethrows on an exception.
 */
package pl.zallatia.android.wapromobile.repository.usermessage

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
import pl.zallatia.android.wapromobile.entity.usermessage.UserMessage
import pl.zallatia.android.wapromobile.repository.datarepository.BaseDbEntityRepository
import pl.zallatia.android.wapromobile.repository.userpool.UserPoolRepository
import pl.zallatia.android.wapromobile.repository.userpool.UserPoolType

class UserMessageRepository(identity: RepositoryIdentity?) :
    BaseDbEntityRepository<EntityElement>(identity) {
    companion object {
        /**
         * Only Status is changed, and the row is found by MessageId.
         */
        private const val UpdateQuery = "update dbo_Message set Status = @Status where MessageId = @MessageId"
        /**
         * SynchState is written as the literal 2 rather than as a parameter, so every inserted row
         * gets the same value.
         */
        private const val InsertQuery =
            "insert into dbo_Message(MessageId, MessageDate, MessageBody, Status, SynchState)values(@MessageId, @MessageDate, @MessageBody, @Status, 2)"
        /**
         * The query has no filter of its own; countMessages binds a Status value to it through
         * bindParameters.
         */
        private const val MessagesCountQuery = "select count(*) from dbo_Message"
        private const val SelectQuery =
            "select MessageId, MessageDate, MessageBody, Status from dbo_Message"
    }

    /**
     * Every method shares this connector, so the begin, commit and rollback calls in modify and in
     * its helpers all act on the same connection.
     */
    private var _connector: IDbConnector

    init {
        // The connector comes from the application context and the configured database name.
        _connector = DataBaseManager.getInstance(Application.getInstance().getApplication().getApplicationContext())
            .getDbManager(Configuration.getDatabaseName()).getDbConnector()
    }

    /**
     * Columns are looked up by name, so their order in SelectQuery does not matter. Marking the
     * entity Unchanged means modify leaves it alone until something changes its state.
     */
    private fun createEntity(reader: IDataReader): UserMessage {
        val messageIdOrdinal = reader.getOrdinal("MessageId")
        val messageDateOrdinal = reader.getOrdinal("MessageDate")
        val messageBodyOrdinal = reader.getOrdinal("MessageBody")
        val statusOrdinal = reader.getOrdinal("Status")

        val messageId = reader.getInt32(messageIdOrdinal)
        val messageDate = reader.getDateTime(messageDateOrdinal)
        val messageBody = reader.getString(messageBodyOrdinal)
        val status = reader.getInt32(statusOrdinal)

        val entity = UserMessage(messageId, messageDate, messageBody, status)
        entity.setState(EntityState.Unchanged)
        return entity
    }

    override fun find(entityIdentity: EntityIdentity): EntityElement? {
        var result: EntityElement? = null
        val executeSingleQuery = DbExecuteSingleQuery()
        val parameterList = mutableListOf<DbParameter>()
        // bindParameters takes the identity's values and fills parameterList, which is then
        // attached to the query.
        executeSingleQuery.queryTemplate = bindParameters(SelectQuery, entityIdentity, parameterList)
        executeSingleQuery.parameterList = parameterList
        val reader: IDataReader = _connector.executeReader(executeSingleQuery)
        // Only the first row is read, and find returns null when there are no rows.
        if (reader.nextResult()) {
            result = createEntity(reader)
        }
        reader.close()
        return result
    }

    fun countMessages(newMessages: Boolean): Int {
        var result = 0
        val query = DbExecuteSingleQuery()
        val parameterList = mutableListOf<DbParameter>()
        val id = EntityIdentity()
        // The identity holds Status 0 when newMessages is true and 1 otherwise; for example,
        // countMessages(false) binds Status 1.
        id.addValue("Status", if (newMessages) 0 else 1)
        query.queryTemplate = bindParameters(MessagesCountQuery, id, parameterList)
        query.parameterList = parameterList
        val scalarResult: Any? = _connector.executeScalar(query)
        if (scalarResult != null) {
            // A null scalar leaves the result at 0, and any other value is cast straight to Int.
            result = scalarResult as Int
        }
        return result
    }

    override fun getEntityList(): List<IEntityElement> {
        val list = mutableListOf<IEntityElement>()
        val query = DbExecuteSingleQuery()
        // No parameters are bound, so every row in the table is returned.
        query.queryTemplate = SelectQuery
        val reader: IDataReader = _connector.executeReader(query)
        while (reader.nextResult()) {
            list.add(createEntity(reader))
        }
        reader.close()
        return list
    }


    /**
     * The parameter names must match the placeholders in UpdateQuery and InsertQuery. An update
     * needs only the id and the status, while an insert also supplies the body and the date.
     */
    private fun createParams(item: UserMessage, idValue: Int, isInsert: Boolean): List<DbParameter> {
        var result = mutableListOf<DbParameter>()

        result.add(createParameter("@MessageId", DbType.Integer, idValue))
        result.add(createParameter("@Status", DbType.Integer, item.status))
        if (isInsert) {
            result.add(createParameter("@MessageBody", DbType.Text, item.messageBody))
            result.add(createParameter("@MessageDate", DbType.DateTime, item.messageDate))
        }

        return result
    }

    protected fun updateEntity(item: UserMessage): UserMessage {
        try {
            _connector.beginTransaction("UserMessageRepository/updateEntity")

            // A message with a null id is updated using id 0.
            var idValue = item.messageId ?: 0

            val query = DbExecuteSingleQuery()
            query.queryTemplate = UpdateQuery
            query.parameterList = createParams(item, idValue, false)
            _connector.executeNonQuery(query)

            item.state = EntityState.Unchanged

            _connector.commitTransaction()
            return item

        } catch (exception: Exception) {
            _connector.rollbackTransaction()
            throw exception
        }
    }

    protected fun insertEntity(item: UserMessage, idValue: Int): UserMessage {
        try {
            _connector.beginTransaction("UserMessageRepository/inserEntity")

            val query = DbExecuteSingleQuery()
            query.queryTemplate = InsertQuery
            query.parameterList = createParams(item, idValue, true)
            _connector.executeNonQuery(query)

            // The assigned id is written back to the item, so the caller can see which id the new
            // row received.
            item.messageId = idValue
            Logger.logMessage(Logger.LogType.Warning, idValue.toString())

            _connector.commitTransaction()

            item.state = EntityState.Unchanged
            return item

        } catch (exception: Exception) {
            exception.printStackTrace()
            _connector.rollbackTransaction()
            throw exception
        }
    }

    /**
     * Returns either the item as given or the result from insertEntity or updateEntity.
     */
    override fun modify(item: EntityElement): EntityElement {
        var result = item

        try {
            _connector.beginTransaction("UserMessageRepository/modify")

            // If the item is not a UserMessage, the cast throws, and the catch block rolls back
            // the transaction.
            var idValue = (item as UserMessage).messageId
            // A message without an id takes the next one from the user pool
            if (idValue == null) {
                val userPoolRepository = UserPoolRepository(null)
                // This reserves an id from the Customer pool and stores the following value. For
                // example, if the pool returns 41, the message gets 41 and the pool is set to 42.
                // This happens for any state whenever messageId is null.
                idValue = userPoolRepository.getNextId(UserPoolType.Customer)
                userPoolRepository.setNextId(UserPoolType.Customer, idValue.plus(1))
            }

            when (item.state) {
                EntityState.New -> result = insertEntity(item, idValue)
                EntityState.Changed -> result = updateEntity(item)
                // For these states nothing is written, and the item is returned unchanged.
                EntityState.Unchanged, EntityState.Deleted -> {
                }
                else -> {
                    // Any other state raises a translated LibraryException, which the catch below
                    // turns into a rollback and a rethrow.
                    throw LibraryException(
                        Dictionary.getInstance().translate(
                            "dc955ec5-c701-496c-83c2-6c669dd84658",
                            "Nieobsługiwany stan encji.",
                            ContextType.Error
                        )
                    )
                }

            }

            _connector.commitTransaction()
            return result

        } catch (exception: Exception) {
            _connector.rollbackTransaction()
            throw exception
        }
    }
}
