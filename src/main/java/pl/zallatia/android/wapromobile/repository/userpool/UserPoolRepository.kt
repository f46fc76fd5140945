/*
 * Hands out new record IDs for many entity tables, for the current user and an entity type. Each
 * user's IDs stay inside a block of PARTITION_SIZE values, chosen by the user's global
 * autoincrement number. Each pool is a dbo_UserPool row keyed by user, type and FromDate that
 * holds NextValue; the newest row whose FromDate is not later than now is the one in force.
 * getNextId combines that stored value with the highest ID already in the user's block of the
 * target table, and creates a pool row when none exists; setNextId writes a new NextValue back to
 * the row in force. Writes run in a transaction on one connector and roll back, then rethrow, on
 * failure.
 */
package pl.zallatia.android.wapromobile.repository.userpool

import ZallaTia.Common.ApplicationContext
import ZallaTia.Common.Entity.EntityElement
import ZallaTia.Common.Entity.EntityIdentity
import ZallaTia.Common.Entity.EntityState
import ZallaTia.Common.Exception.LibraryException
import ZallaTia.Common.Logger
import ZallaTia.Common.Repository.RepositoryIdentity
import ZallaTia.Data.DbType
import ZallaTia.Data.IDataReader
import ZallaTia.Data.SqlClient.DataBaseManager
import ZallaTia.Data.SqlClient.DbExecuteSingleQuery
import ZallaTia.Data.SqlClient.DbParameter
import ZallaTia.Data.SqlClient.DbParameterSingleValue
import ZallaTia.Data.SqlClient.IDbConnector

import android.util.Log

import java.util.ArrayList
import java.util.Date

import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.Configuration
import pl.zallatia.android.wapromobile.cacheddictionary.CachedDictionaryManager
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.entity.user.User
import pl.zallatia.android.wapromobile.entity.userpool.UserPool
import pl.zallatia.android.wapromobile.repository.datarepository.BaseDbEntityRepository

/**
 * The user ID and global autoincrement are read once at construction, so an instance keeps serving
 * the user who was current when it was built.
 */
class UserPoolRepository(identity: RepositoryIdentity?) : BaseDbEntityRepository<EntityElement>(identity) {
    /**
     * Every query and transaction in this class goes through this one connector to the database
     * named in Configuration.
     */
    private val _connector: IDbConnector = DataBaseManager.getInstance(Application.getInstance().application.applicationContext)
            .getDbManager(Configuration.databaseName).dbConnector
    private val _userId: Int? = ApplicationContext.getInstance().getApplicationInfo().userId
    /**
     * Index of the user's ID block, which starts at _globalAutoIncrement * PARTITION_SIZE + 1; it
     * is 1 when the user is not in the cached dictionary or has no value.
     */
    private val _globalAutoIncrement: Int

    init {
        Log.i("Dumper", "UserPoolRepository/UserPoolRepository _userId.intValue()=" + _userId)
        // Starting at 1 means a missing user or a null value still gives a usable block, starting
        // at 1000001; every path leaves a non-null value for the `!!` below.
        var globalAutoincrement: Int? = 1
        val user = CachedDictionaryManager.getInstance().getDictionaryElement(EntityType.User, _userId ?: 0) as User?
        if (user != null) {
            globalAutoincrement = user.getGlobalAutoincrement()
            if (globalAutoincrement == null)
                globalAutoincrement = 1
        }
        _globalAutoIncrement = globalAutoincrement!!
    }

    /**
     * Maps the reader's current row to a UserPool by column name, so column order in the select
     * does not matter; the reader must already be on a row.
     */
    private fun createEntity(reader: IDataReader): UserPool {
        val userIdIx = reader.getOrdinal("UserId")
        val typeIx = reader.getOrdinal("Type")
        val fromDateIx = reader.getOrdinal("FromDate")
        val nextValueIx = reader.getOrdinal("NextValue")

        val userId = reader.getInt32(userIdIx)
        val type = reader.getInt32(typeIx)
        val fromDate = reader.getDateTime(fromDateIx)
        val nextValue = reader.getInt32(nextValueIx)

        return UserPool(userId, type, fromDate, nextValue)
    }

    /**
     * Builds the query from SelectQuery plus whatever bindParameters adds for the identity. Only
     * the first row is turned into a UserPool, and null is returned when nextResult() gives false.
     */
    override fun find(entityIdentity: EntityIdentity): EntityElement? {
        val query = DbExecuteSingleQuery()
        val dbParameterList = ArrayList<DbParameter>()

        query.queryTemplate = bindParameters(SelectQuery, entityIdentity, dbParameterList)
        query.parameterList = dbParameterList

        val databaseReader = _connector.executeReader(query)
        var userPool: UserPool? = null

        if (databaseReader.nextResult()) {
            userPool = createEntity(databaseReader)
        }

        // The reader is closed on both the found and not-found paths before returning.
        databaseReader.close()

        return userPool
    }

    override fun modify(item: EntityElement): EntityElement? = null

    /**
     * The parameter names match the placeholders that InsertQuery and UpdateQuery share, so one
     * list serves both statements; null values are passed through unchanged.
     */
    private fun createParams(userId: Int?, type: Int?, fromDate: Date?, nextValue: Int?): List<DbParameter> {
        val parameterList = ArrayList<DbParameter>()
        parameterList.add(createParameter("@UserId", DbType.Integer, userId))
        parameterList.add(createParameter("@Type", DbType.Integer, type))
        parameterList.add(createParameter("@FromDate", DbType.DateTime, fromDate))
        parameterList.add(DbParameterSingleValue("@NextValue", DbType.Integer, nextValue))

        return parameterList
    }

    /**
     * Inserts the given values rather than the item's fields, then copies userId, type and
     * fromDate onto the item. nextValue is not copied, so the item must already hold it, as the
     * one built in getMaxSafeValue does. The item is marked Unchanged only after commit; on any
     * failure the transaction is rolled back, the exception is rethrown and the state stays as it
     * was.
     */
    protected fun insertUserPool(item: UserPool, userId: Int?, type: Int?, fromDate: Date?, nextValue: Int?): UserPool {
        try {
            _connector.beginTransaction("UserPoolRepository/inserUserPool")

            val insertQuery = DbExecuteSingleQuery()
            insertQuery.queryTemplate = InsertQuery
            insertQuery.parameterList = createParams(userId, type, fromDate, nextValue)

            _connector.executeNonQuery(insertQuery)

            item.userId = userId
            item.type = type
            item.fromDate = fromDate
            Logger.logMessage(Logger.LogType.Warning, type.toString())

            _connector.commitTransaction()
            item.state = EntityState.Unchanged
            return item
        } catch (e: Exception) {
            _connector.rollbackTransaction()
            throw e
        }
    }

    /**
     * UpdateQuery matches on UserId, Type and FromDate and changes only NextValue, so the item's
     * fromDate must equal the stored value exactly or no row is changed.
     */
    protected fun updateUserPool(item: UserPool): UserPool {
        try {
            _connector.beginTransaction("UserPoolRepository/updateUserPool")

            val userId = item.userId
            val type = item.type
            val fromDate = item.fromDate
            val nextValue = item.nextValue

            val updateQuery = DbExecuteSingleQuery()
            updateQuery.queryTemplate = UpdateQuery
            updateQuery.parameterList = createParams(userId, type, fromDate, nextValue)

            _connector.executeNonQuery(updateQuery)

            item.state = EntityState.Unchanged

            _connector.commitTransaction()
            return item
        } catch (e: Exception) {
            _connector.rollbackTransaction()
            throw e
        }

    }

    /**
     * Sets NextValue on the current user's pool row for this type whose FromDate equals
     * fromDateString. FromDate is bound as text taken straight from the row that setNextId just
     * read, so the match uses that row's own value.
     */
    private fun setUserPoolValue(type: UserPoolType, nextValue: Int?, fromDateString: String?) {
        try {
            val parameterList = ArrayList<DbParameterSingleValue>()
            parameterList.add(DbParameterSingleValue("@NextValue", DbType.Integer, nextValue))
            parameterList.add(DbParameterSingleValue("@UserId", DbType.Integer, _userId))
            parameterList.add(DbParameterSingleValue("@Type", DbType.Integer, type.value))
            parameterList.add(DbParameterSingleValue("@FromDate", DbType.Text, fromDateString))

            val updateQuery = DbExecuteSingleQuery()
            updateQuery.queryTemplate = UpdateQuery
            updateQuery.addParameterListWithValue(parameterList)

            // The transaction covers only the single update; the parameters are built before it
            // opens.
            _connector.beginTransaction("UserPoolRepository/setUserValue")
            _connector.executeNonQuery(updateQuery)
            _connector.commitTransaction()
        } catch (e: Exception) {
            _connector.rollbackTransaction()
            throw e
        }

    }

    /**
     * Reads NextValue from the pool in force for the current user and type: rows with FromDate up
     * to now, newest first, first row only. Returns -1 when no row qualifies, which
     * getMaxSafeValue treats as having no pool.
     */
    private fun getUserPoolValue(type: UserPoolType): Int {
        val parameterList = ArrayList<DbParameterSingleValue>()
        parameterList.add(DbParameterSingleValue("@UserId", DbType.Integer, _userId))
        parameterList.add(DbParameterSingleValue("@Type", DbType.Integer, type.value))
        parameterList.add(DbParameterSingleValue("@FromDate", DbType.DateTime, Date()))

        var selectQuery = DbExecuteSingleQuery()
        selectQuery.queryTemplate = SelectUserPoolQuery
        selectQuery.addParameterListWithValue(parameterList)
        val selectResultDataRows = _connector.executeOneRow(selectQuery)

        return if (selectResultDataRows != null) {
            selectResultDataRows.getValueAsInt("NextValue")
        } else -1
    }

    /**
     * Picks an ID that is not below the stored pool value and is above every existing ID in the
     * block. With a pool, a pool of 1000005 and a max of 1000010 give 1000011, while a max of
     * 1000003 or -1 gives 1000005. With no pool (poolValue 0 or less), it starts after the current
     * max or at the block start and inserts a new pool row dated now.
     */
    private fun getMaxSafeValue(type: UserPoolType, poolValue: Int, maxValue: Int): Int {
        if (poolValue > 0) {
            return if (maxValue < 0 || maxValue < poolValue) poolValue else maxValue + 1
        } else {
            // Example: with _globalAutoIncrement 3 and an empty block this is 3000001; with a max
            // of 3000040 it is 3000041.
            val newPoolValue = if (maxValue > 0) maxValue + 1 else _globalAutoIncrement * PARTITION_SIZE + 1

            val fromDate = Date()
            // This is the only write in the getNextId path: an existing pool row is never advanced
            // here.
            insertUserPool(UserPool(_userId, type.value, fromDate, newPoolValue), _userId, type.value, fromDate, newPoolValue)
            return newPoolValue
        }
    }

    /**
     * Chooses the max-ID query for the table that belongs to the type, then limits it to the
     * user's block. Types not listed leave the template null.
     */
    private fun getMaxId(type: UserPoolType): Int {
        var selectQuery: String? = null

        when (type) {
            UserPoolType.Customer -> selectQuery = SelectMaxCustomerIdQuery
            UserPoolType.Contact -> selectQuery = SelectMaxContactIdQuery
            UserPoolType.BankAccount -> selectQuery = SelectMaxBankAccountIdQuery
            UserPoolType.Document -> selectQuery = SelectMaxDocumentIdQuery
            UserPoolType.DocDetail -> selectQuery = SelectMaxDocumentDetailIdQuery
            UserPoolType.FinDoc -> selectQuery = SelectMaxFinDocumentIdQuery
            UserPoolType.FinDocDetail -> selectQuery = SelectMaxFinDocDetailIdQuery
            UserPoolType.Bill -> selectQuery = SelectMaxBillIdQuery
            UserPoolType.Route -> selectQuery = SelectMaxRouteIdQuery
            UserPoolType.DayReport -> selectQuery = SelectMaxDayReportIdQuery
            UserPoolType.SurveyResult -> selectQuery = SelectMaxSurveyResultIdQuery
            UserPoolType.GeolocationLog -> selectQuery = SelectMaxGeolocationLogIdQuery
            UserPoolType.ProductCategory -> selectQuery = SelectProductCategoryIdQuery
            UserPoolType.Unit -> selectQuery = SelectUnitIdQuery
            UserPoolType.ProductWarehouse -> selectQuery = SelectProductWarehouseIdQuery
            UserPoolType.Product -> selectQuery = SelectProductIdQuery
            UserPoolType.Price -> selectQuery = SelectPriceIdQuery
            UserPoolType.Company -> selectQuery = SelectCompanyIdQuery
            UserPoolType.PriceHistory -> selectQuery = SelectPriceHistoryIdQuery
            UserPoolType.AttributeBinaryValue -> selectQuery = SelectAttributeBinaryValueIdQuery
            UserPoolType.AttributeBinaryValueSignature -> selectQuery = SelectAttributeBinaryValueSignatureIdQuery
            UserPoolType.SignatureAssignment -> selectQuery = SelectSignatureAssignmentIdQuery
            UserPoolType.Barcode -> selectQuery = SelectBarcodeIdQuery
            UserPoolType.Location -> selectQuery = SelectLocationIdQuery
            UserPoolType.LocationChangeLog -> selectQuery = SelectLocationChangeLogIdQuery
            UserPoolType.CustomerVatGroup -> selectQuery = SelectMaxCustomerVatGroupIdQuery
            UserPoolType.FlatLocationChangeLog -> selectQuery = SelectFlatLocationChangeLogIdQuery
            UserPoolType.FavouriteProduct -> selectQuery = SelectFavouriteProductIdQuery
            UserPoolType.LoyaltyRedemption -> selectQuery = SelectMaxLoyaltyRedemptionIdQuery
            else -> selectQuery = null
        }

        val globalAutoIncrement = _globalAutoIncrement
        // For _globalAutoIncrement 1, @MinId is 1000001 and @MaxId is 2000000, and the queries
        // keep IDs that are >= MinId and < MaxId.
        val minId = globalAutoIncrement * PARTITION_SIZE + 1
        val maxId = (globalAutoIncrement + 1) * PARTITION_SIZE

        val parameterList = ArrayList<DbParameterSingleValue>()
        parameterList.add(createParameter("@MinId", DbType.Integer, minId))
        parameterList.add(createParameter("@MaxId", DbType.Integer, maxId))

        val query = DbExecuteSingleQuery()
        query.queryTemplate = selectQuery
        query.addParameterListWithValue(parameterList)

        // max() over no matching rows gives SQL NULL, so an empty block comes back as -1 here.
        val maxIdResult = _connector.executeScalar(query) as Int?

        return if (maxIdResult != null) maxIdResult else -1
    }

    /**
     * Returns the ID to use for the next record of this type but does not store it in an existing
     * pool row, so setNextId must be called to move the pool forward. It writes only when no pool
     * row exists, by inserting one.
     */
    fun getNextId(type: UserPoolType): Int {
        val poolValue = getUserPoolValue(type)
        val maxValue = getMaxId(type)

        return getMaxSafeValue(type, poolValue, maxValue)
    }

    /**
     * Finds the pool row in force now and reuses its FromDate so the update hits that same row,
     * then sets its NextValue. Throws LibraryException when no row applies, for example before
     * getNextId has created one.
     */
    fun setNextId(type: UserPoolType, nextValue: Int) {
        val parameterList = ArrayList<DbParameterSingleValue>()
        parameterList.add(DbParameterSingleValue("@UserId", DbType.Integer, _userId))
        parameterList.add(DbParameterSingleValue("@Type", DbType.Integer, type.value))
        parameterList.add(DbParameterSingleValue("@FromDate", DbType.DateTime, Date()))

        val selectUserPoolQuery = DbExecuteSingleQuery()
        selectUserPoolQuery.queryTemplate = SelectUserPoolQuery
        selectUserPoolQuery.addParameterListWithValue(parameterList)
        // Uses the same lookup as getUserPoolValue, but keeps the row so its FromDate can be read.
        val selectResultDataRows = _connector.executeOneRow(selectUserPoolQuery)

        if (selectResultDataRows != null) {
            val fromDateString = selectResultDataRows.getValueAsString("FromDate")
            setUserPoolValue(type, nextValue, fromDateString)
        } else {
            throw LibraryException("Nie udało się zaktualizowac puli dla tabeli.")
        }
    }

    companion object {
        private const val InsertQuery = "insert into dbo_UserPool( UserId, Type, FromDate, NextValue ) values( @UserId, @Type, @FromDate, @NextValue )"
        /**
         * Identifies a single pool row by the full key, including the exact FromDate, and changes
         * only NextValue.
         */
        private const val UpdateQuery = "update dbo_UserPool set NextValue = @NextValue where UserId = @UserId and Type = @Type and FromDate = @FromDate "
        private const val SelectQuery = "select UserId, Type, FromDate, NextValue from dbo_UserPool"
        private const val SelectUserPoolQuery = "select UserId, Type, FromDate, NextValue from dbo_UserPool where UserId = @UserId and Type = coalesce( @Type, Type ) and FromDate <= @FromDate order by FromDate desc limit 1"
        private const val SelectMaxCustomerIdQuery = "select max(CustomerId) from dbo_Customer where CustomerId >= @MinId and CustomerId < @MaxId"
        private const val SelectMaxContactIdQuery = "select max(ContactId) from dbo_CustomerContact where ContactId >= @MinId and ContactId < @MaxId"
        private const val SelectMaxBankAccountIdQuery = "select max(AccountId) from dbo_CustomerBankAccount where AccountId >= @MinId and AccountId < @MaxId"
        private const val SelectMaxDocumentIdQuery = "select max(DocumentId) from dbo_Document where DocumentId >= @MinId and DocumentId < @MaxId"
        private const val SelectMaxDocumentDetailIdQuery = "select max(DocumentDetailId) from dbo_DocumentDetail where DocumentDetailId >= @MinId and DocumentDetailId < @MaxId"
        private const val SelectMaxFinDocumentIdQuery = "select max(FinDocId) from dbo_FinancialDocument where FinDocId >= @MinId and FinDocId < @MaxId"
        private const val SelectMaxFinDocDetailIdQuery = "select max(FinDocDetailId) from dbo_FinancialDocDetail where FinDocDetailId >= @MinId and FinDocDetailId < @MaxId"
        private const val SelectMaxBillIdQuery = "select max(BillId) from dbo_Bill where BillId >= @MinId and BillId < @MaxId"
        private const val SelectMaxRouteIdQuery = "select max(RouteId) from dbo_Route where RouteId >= @MinId and RouteId < @MaxId"
        private const val SelectMaxDayReportIdQuery = "select max(DayReportId) from dbo_DayReport where DayReportId >= @MinId and DayReportId < @MaxId"
        private const val SelectMaxSurveyResultIdQuery = "select max(SurveyResultId) from dbo_SurveyResult where SurveyResultId >= @MinId and SurveyResultId < @MaxId"
        private const val SelectMaxGeolocationLogIdQuery = "select max(GeolocationLogId) from dbo_GeolocationLog where GeolocationLogId >= @MinId and GeolocationLogId < @MaxId"
        private const val SelectProductCategoryIdQuery = "select max(CategoryId) from dbo_ProductCategory where CategoryId >= @MinId and CategoryId < @MaxId"
        private const val SelectUnitIdQuery = "select max(UnitId) from dbo_Unit where UnitId >= @MinId and UnitId < @MaxId"
        private const val SelectProductWarehouseIdQuery = "select max(ProductUniqueId) from dbo_ProductWarehouse where ProductUniqueId >= @MinId and ProductUniqueId < @MaxId"
        private const val SelectProductIdQuery = "select max(ProductId) from dbo_Product where ProductId >= @MinId and ProductId < @MaxId"
        private const val SelectPriceIdQuery = "select max(PriceId) from dbo_Price where PriceId >= @MinId and PriceId < @MaxId"
        private const val SelectCompanyIdQuery = "select max(CompanyId) from dbo_Company where CompanyId >= @MinId and CompanyId < @MaxId"
        private const val SelectPriceHistoryIdQuery = "select max(PriceHistoryId) from dbo_PriceHistory where PriceHistoryId >= @MinId and PriceHistoryId < @MaxId"
        private const val SelectAttributeBinaryValueIdQuery = "select max(AttributeValueBinaryId) from dbo_AttributeValueBinary where AttributeValueBinaryId >= @MinId and AttributeValueBinaryId < @MaxId"
        private const val SelectAttributeBinaryValueSignatureIdQuery = "select max(AttributeValueBinarySignatureId) from dbo_AttributeValueBinarySignature where AttributeValueBinarySignatureId >= @MinId and AttributeValueBinarySignatureId < @MaxId"
        private const val SelectBarcodeIdQuery = "select max(BarcodeId) from dbo_Barcode where BarcodeId >= @MinId and BarcodeId < @MaxId"
        private const val SelectSignatureAssignmentIdQuery = "select max(SignatureAssignmentId) from dbo_SignatureAssignment where SignatureAssignmentId >= @MinId and SignatureAssignmentId < @MaxId"
        private const val SelectLocationIdQuery = "select max(LocationUnitId) from dbo_LocationUnit where LocationUnitId >= @MinId and LocationUnitId < @MaxId"
        private const val SelectLocationChangeLogIdQuery = "select max(LocationChangeLogId) from dbo_LocationChangeLog where LocationChangeLogId >= @MinId and LocationChangeLogId < @MaxId"
        private const val SelectMaxCustomerVatGroupIdQuery = "select max(CustomerGroupAssignmentId) from dbo_CustomerVatGroup where CustomerGroupAssignmentId >= @MinId and CustomerGroupAssignmentId < @MaxId"
        private const val UpdateUserPoolQuery = "update dbo_UserPool set NextValue = @NextValue where UserId = @UserId and Type = @Type and FromDate = @FromDate "
        private const val SelectFlatLocationChangeLogIdQuery = "select max(FlatLocationChangeLogId) from dbo_FlatLocationChangeLog where FlatLocationChangeLogId >= @MinId and FlatLocationChangeLogId < @MaxId"
        private const val SelectFavouriteProductIdQuery = "select max(FavouriteProductId) from dbo_FavouriteProduct where FavouriteProductId >= @MinId and FavouriteProductId < @MaxId"
        private const val SelectMaxLoyaltyRedemptionIdQuery = "select max(LoyaltyRedemptionId) from dbo_LoyaltyRedemption where LoyaltyRedemptionId >= @MinId and LoyaltyRedemptionId < @MaxId"
        /**
         * Width of each user's ID block; users with different global autoincrement values draw IDs
         * from non-overlapping ranges.
         */
        private const val PARTITION_SIZE = 1000000
    }
}
