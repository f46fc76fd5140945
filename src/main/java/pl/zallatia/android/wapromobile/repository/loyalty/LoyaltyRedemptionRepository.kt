/*
 * Stores and adjusts loyalty point redemptions in dbo_LoyaltyRedemption through one connector that
 * is resolved when the repository is built. New rows take their ids from the user pool and are
 * written with SynchState 0. The delete and the pending-points sum act only on rows whose
 * SynchState is not 0. reassignDocument moves rows from one document line to another, after first
 * checking that at least one such row exists. Only add wraps its statement in a transaction; the
 * other methods run theirs directly.
 */
package pl.zallatia.android.wapromobile.repository.loyalty

import ZallaTia.Data.DbType
import ZallaTia.Data.SqlClient.DataBaseManager
import ZallaTia.Data.SqlClient.DbExecuteSingleQuery
import ZallaTia.Data.SqlClient.DbParameter
import ZallaTia.Data.SqlClient.DbParameterSingleValue
import ZallaTia.Data.SqlClient.IDbConnector
import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.Configuration
import pl.zallatia.android.wapromobile.entity.loyalty.LoyaltyRedemption
import pl.zallatia.android.wapromobile.repository.userpool.UserPoolRepository
import pl.zallatia.android.wapromobile.repository.userpool.UserPoolType
import java.math.BigDecimal

class LoyaltyRedemptionRepository {

    companion object {
        /**
         * SynchState is fixed at 0 here, so every row written by add starts in the state that
         * DeleteByDocumentIdQuery and SelectPendingRedeemedPointsQuery skip.
         */
        private const val InsertQuery = "INSERT INTO dbo_LoyaltyRedemption(LoyaltyRedemptionId, CustomerId, DocumentId, DocumentDetailId, ProductId, UserId, IssueDate, DocumentNumber, Points, Worth, Description, SynchState) VALUES(@LoyaltyRedemptionId, @CustomerId, @DocumentId, @DocumentDetailId, @ProductId, @UserId, @IssueDate, @DocumentNumber, @Points, @Worth, @Description, 0)"
        private const val DeleteByDocumentIdQuery = "delete from dbo_LoyaltyRedemption where DocumentId = @DocumentId and SynchState != 0"
        /**
         * The sum is negated and then coalesced. For example, rows with Points -10 and -5 yield
         * 15, and a customer with no matching rows yields 0.0 instead of null.
         */
        private const val SelectPendingRedeemedPointsQuery = "select coalesce(-sum(Points), 0.0) from dbo_LoyaltyRedemption where CustomerId = @CustomerId and SynchState != 0 and DocumentId != @ExcludeDocumentId"
        private const val ExistsForSourceQuery = "select LoyaltyRedemptionId from dbo_LoyaltyRedemption where DocumentId = @SourceDocumentId and DocumentDetailId = @SourceDocumentDetailId"
        private const val ReassignDocumentQuery = "update dbo_LoyaltyRedemption set DocumentId = @NewDocumentId, DocumentDetailId = @NewDocumentDetailId, DocumentNumber = @NewDocumentNumber where DocumentId = @SourceDocumentId and DocumentDetailId = @SourceDocumentDetailId"
    }

    /**
     * The connector comes from the database manager for the configured database name and is shared
     * by every method of this instance.
     */
    private val _connector: IDbConnector = DataBaseManager.getInstance(Application.instance.application.applicationContext).getDbManager(Configuration.getDatabaseName()).dbConnector

    fun add(redemption: LoyaltyRedemption): LoyaltyRedemption {
        // The id is drawn before the transaction begins. It is used up even if the insert fails,
        // and the passed object keeps it.
        val identity = getNewId()
        redemption.loyaltyRedemptionId = identity

        try {
            _connector.beginTransaction("LoyaltyRedemptionRepository/add")

            val query = DbExecuteSingleQuery().apply {
                queryTemplate = InsertQuery
                parameterList = mutableListOf<DbParameter>(
                    DbParameterSingleValue("@LoyaltyRedemptionId", DbType.Integer, identity),
                    DbParameterSingleValue("@CustomerId", DbType.Integer, redemption.customerId),
                    DbParameterSingleValue("@DocumentId", DbType.Integer, redemption.documentId),
                    DbParameterSingleValue("@DocumentDetailId", DbType.Integer, redemption.documentDetailId),
                    DbParameterSingleValue("@ProductId", DbType.Integer, redemption.productId),
                    DbParameterSingleValue("@UserId", DbType.Integer, redemption.userId),
                    DbParameterSingleValue("@IssueDate", DbType.DateTime, redemption.issueDate),
                    DbParameterSingleValue("@DocumentNumber", DbType.Text, redemption.documentNumber),
                    DbParameterSingleValue("@Points", DbType.Real, redemption.points.toDouble()),
                    DbParameterSingleValue("@Worth", DbType.Real, redemption.worth.toDouble()),
                    DbParameterSingleValue("@Description", DbType.Text, redemption.description)
                )
            }

            _connector.executeNonQuery(query)
            _connector.commitTransaction()

            return redemption
        } catch (e: Exception) {
            // The rollback covers only the insert, since the pool counter was advanced before
            // beginTransaction. The original exception is rethrown to the caller.
            _connector.rollbackTransaction()
            throw e
        }
    }

    /**
     * Removes the document's redemptions whose SynchState is not 0, so rows still at 0, as written
     * by add, are kept. A document with no such rows is left unchanged.
     */
    fun deleteByDocumentId(documentId: Int?) {
        val query = DbExecuteSingleQuery().apply {
            queryTemplate = DeleteByDocumentIdQuery
            parameterList = mutableListOf<DbParameter>(
                DbParameterSingleValue("@DocumentId", DbType.Integer, documentId)
            )
        }

        _connector.executeNonQuery(query)
    }

    /**
     * excludeDocumentId lets a caller leave one document's redemptions out of the total. Null
     * becomes -1, so in that case only rows whose DocumentId is -1 are left out.
     */
    fun getPendingRedeemedPoints(customerId: Int?, excludeDocumentId: Int? = null): BigDecimal {
        val query = DbExecuteSingleQuery().apply {
            queryTemplate = SelectPendingRedeemedPointsQuery
            parameterList = mutableListOf<DbParameter>(
                DbParameterSingleValue("@CustomerId", DbType.Integer, customerId),
                DbParameterSingleValue("@ExcludeDocumentId", DbType.Integer, excludeDocumentId ?: -1)
            )
        }

        val result = _connector.executeScalar(query) ?: return BigDecimal.ZERO

        return when (result) {
            is Number -> BigDecimal.valueOf(result.toDouble())
            else -> BigDecimal(result.toString())
        }
    }

    /**
     * Points the redemptions of one document line at another document, line and number. It returns
     * whether any row for the source pair was found.
     */
    fun reassignDocument(sourceDocumentId: Int?, sourceDocumentDetailId: Int?, newDocumentId: Int?, newDocumentDetailId: Int?, newDocumentNumber: String?): Boolean {
        val existingId = _connector.executeScalar(
            DbExecuteSingleQuery().apply {
                queryTemplate = ExistsForSourceQuery
                parameterList = mutableListOf<DbParameter>(
                    DbParameterSingleValue("@SourceDocumentId", DbType.Integer, sourceDocumentId),
                    DbParameterSingleValue("@SourceDocumentDetailId", DbType.Integer, sourceDocumentDetailId)
                )
            }
        )

        // Returning false here tells the caller nothing was moved, and the update is never issued.
        if (existingId == null) {
            return false
        }

        val query = DbExecuteSingleQuery().apply {
            queryTemplate = ReassignDocumentQuery
            parameterList = mutableListOf<DbParameter>(
                DbParameterSingleValue("@NewDocumentId", DbType.Integer, newDocumentId),
                DbParameterSingleValue("@NewDocumentDetailId", DbType.Integer, newDocumentDetailId),
                DbParameterSingleValue("@NewDocumentNumber", DbType.Text, newDocumentNumber),
                DbParameterSingleValue("@SourceDocumentId", DbType.Integer, sourceDocumentId),
                DbParameterSingleValue("@SourceDocumentDetailId", DbType.Integer, sourceDocumentDetailId)
            )
        }

        // The update rewrites every row that matches the source pair, not only the id found above.
        // It runs without a transaction of its own.
        _connector.executeNonQuery(query)

        return true
    }

    /**
     * Reads the pool's next value, stores that value plus one, and returns the value read. For
     * example, a pool at 41 gives the redemption id 41 and leaves 42 in the pool.
     */
    private fun getNewId(): Int {
        val userPoolRepository = UserPoolRepository(null)
        val loyaltyRedemptionId = userPoolRepository.getNextId(UserPoolType.LoyaltyRedemption)
        userPoolRepository.setNextId(UserPoolType.LoyaltyRedemption, loyaltyRedemptionId + 1)

        return loyaltyRedemptionId
    }
}
