/*
 * Records which Android devices have replicated data for a user, in a dbo_UserDevice table whose
 * Active and date columns hold strings encoded with XORCipher using the device's ANDROID_ID.
 * afterReplCheck runs after replication. It does nothing if the table is missing, otherwise it
 * either refreshes LastReplDate on the existing (device, user) row or inserts a new row keyed by
 * getNewId. isAppActivated and isAppActiveByReplDate read the same row back and decode it with the
 * same ANDROID_ID, so encoding and decoding must use one identifier. Writes run in connector
 * transactions that roll back and rethrow on failure.
 */
package pl.zallatia.android.wapromobile.repository.userdevice

import ZallaTia.Common.Entity.EntityElement
import ZallaTia.Common.Entity.EntityIdentity
import ZallaTia.Common.Entity.EntityState
import ZallaTia.Common.Repository.RepositoryIdentity
import ZallaTia.Data.DbType
import ZallaTia.Data.IDataReader
import ZallaTia.Data.SqlClient.DataBaseManager
import ZallaTia.Data.SqlClient.DbExecuteSingleQuery
import ZallaTia.Data.SqlClient.DbParameter
import ZallaTia.Data.SqlClient.IDbConnector

import android.content.Context
import android.os.Build
import android.provider.Settings

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

import pl.zallatia.android.opt.tools.XORCipher
import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.Configuration
import pl.zallatia.android.wapromobile.entity.user.User
import pl.zallatia.android.wapromobile.entity.userdevice.UserDevice
import pl.zallatia.android.wapromobile.repository.datarepository.BaseDbEntityRepository

class UserDeviceRepository(pRepositoryIdentity: RepositoryIdentity?) :
    BaseDbEntityRepository<EntityElement>(pRepositoryIdentity) {

    /**
     * Connector to the configured database, set in init and shared by every query and transaction
     * in this class.
     */
    private val _connector: IDbConnector

    init {
        this._connector =
            DataBaseManager.getInstance(Application.getInstance().getApplication().getApplicationContext())
                .getDbManager(Configuration.getDatabaseName()).getDbConnector()
    }

    /**
     * Returns null for any identity; device rows are read through getDeviceById,
     * getDeviceByIdAndUser and getLastDevice instead.
     */
    override fun find(identity: EntityIdentity): EntityElement? {
        return null
    }

    override fun modify(item: EntityElement): EntityElement? {
        return null;
    }

    /**
     * Binds the named parameters of InsertQuery. UserDeviceId takes the separate identity argument
     * rather than item.userDeviceId, so the caller chooses the stored key. Active and both dates
     * are bound as text because they hold encoded strings.
     */
    private fun createParams(item: UserDevice, identity: Int): MutableList<DbParameter> {
        val parameterList: MutableList<DbParameter> = java.util.ArrayList()
        parameterList.add(
            createParameter(
                "@UserDeviceId",
                DbType.Integer,
                identity
            )
        )
        parameterList.add(createParameter("@UserId", DbType.Integer, item.userId))
        parameterList.add(createParameter("@DeviceId", DbType.Text, item.deviceId))
        parameterList.add(createParameter("@ProdName", DbType.Text, item.prodName))
        parameterList.add(createParameter("@ModelName", DbType.Text, item.modelName))
        parameterList.add(createParameter("@Active", DbType.Text, item.active))
        parameterList.add(createParameter("@ReplDate", DbType.Text, item.replDate))
        parameterList.add(createParameter("@LastReplDate", DbType.Text, item.lastReplDate))
        parameterList.add(createParameter("@IsHidden", DbType.Integer, item.isHidden))
        return parameterList
    }

    /**
     * The loop reads every matching row and keeps the last, so if duplicates exist the last row
     * returned wins; no match gives null.
     */
    fun getDeviceById(deviceId: String?, userId: Int?): UserDevice? {
        val query = DbExecuteSingleQuery()
        val parameterList: MutableList<DbParameter> = java.util.ArrayList()
        parameterList.add(createParameter("@DeviceId", DbType.Text, deviceId))
        parameterList.add(createParameter("@UserId", DbType.Integer, userId))
        query.queryTemplate = Select
        query.parameterList = parameterList
        val dataReader = this._connector.executeReader(query)
        var userDevice: UserDevice? = null
        while (dataReader.nextResult()) {
            userDevice = createEntity(dataReader)
        }
        dataReader.close()
        return userDevice
    }

    fun getDeviceByIdAndUser(deviceId: String?, userId: Int): UserDevice? {
        val query = DbExecuteSingleQuery()
        val parameterList: MutableList<DbParameter> = java.util.ArrayList()
        parameterList.add(createParameter("@DeviceId", DbType.Text, deviceId))
        parameterList.add(createParameter("@UserId", DbType.Integer, userId))
        query.queryTemplate = SelectWithUserId
        query.parameterList = parameterList
        val dataReader = this._connector.executeReader(query)
        var userDevice: UserDevice? = null
        while (dataReader.nextResult()) {
            userDevice = createEntity(dataReader)
        }
        dataReader.close()
        return userDevice
    }

    /**
     * Returns whichever of the user's devices the reader yields last. The query has no ORDER BY,
     * so which row that is depends on the database. afterReplCheck only uses the result to see
     * whether the user has any device.
     */
    fun getLastDevice(userId: Int?): UserDevice? {
        val query = DbExecuteSingleQuery()
        val parameterList: MutableList<DbParameter> = ArrayList()
        parameterList.add(createParameter("@UserId", DbType.Integer, userId))
        query.queryTemplate = SelectAll
        query.parameterList = parameterList
        val dataReader = _connector.executeReader(query)
        var userDevice: UserDevice? = null
        while (dataReader.nextResult()) {
            userDevice = createEntity(dataReader)
        }
        dataReader.close()
        return userDevice
    }

    /**
     * Looks in SQLite's sqlite_master catalog for dbo_UserDevice; any returned row means the table
     * exists.
     */
    fun isUDTableExists(): Boolean {
        val query = DbExecuteSingleQuery()
        query.queryTemplate = "SELECT name FROM sqlite_master WHERE type='table' AND name=\"dbo_UserDevice\""
        val dataReader = _connector.executeReader(query)
        var res = false
        while (dataReader.nextResult()) {
            res = true
        }
        dataReader.close()
        return res
    }

    /**
     * Column names must match the select lists in the companion object, since ordinals are
     * resolved by name.
     */
    private fun createEntity(dataReader: IDataReader): UserDevice {
        val ordinalUserDeviceId = dataReader.getOrdinal("UserDeviceId")
        val ordinalUserIdId = dataReader.getOrdinal("UserId")
        val ordinalDeviceId = dataReader.getOrdinal("DeviceId")
        val ordinalProdName = dataReader.getOrdinal("ProdName")
        val ordinalModelName = dataReader.getOrdinal("ModelName")
        val ordinalActive = dataReader.getOrdinal("Active")
        val ordinalReplDate = dataReader.getOrdinal("ReplDate")
        val ordinalLastReplDate = dataReader.getOrdinal("LastReplDate")
        val ordinalIsHidden = dataReader.getOrdinal("IsHidden")
        val userDevice = dataReader.getInt32(ordinalUserDeviceId)
        val userId = dataReader.getInt32(ordinalUserIdId)
        val deviceId = dataReader.getString(ordinalDeviceId)
        val prodName = dataReader.getString(ordinalProdName)
        val modelName = dataReader.getString(ordinalModelName)
        val isActive = dataReader.getString(ordinalActive)
        val replDate = dataReader.getString(ordinalReplDate)
        val lastReplDate = dataReader.getString(ordinalLastReplDate)
        val isHidden = dataReader.getInt32(ordinalIsHidden)
        return UserDevice(
            userDevice,
            userId,
            deviceId,
            prodName,
            modelName,
            isActive,
            replDate,
            lastReplDate,
            isHidden
        )
    }

    /**
     * Runs the insert in a transaction and, only after the statement succeeds, copies identity
     * into userDeviceId, commits and marks the entity Unchanged. On any exception it rolls back
     * and rethrows, so the caller still sees the failure.
     */
    fun insertEntity(insertable: UserDevice, identity: Int): UserDevice {
        try {
            this._connector.beginTransaction("AIREMARKSRepository/insertEntity")
            val query = DbExecuteSingleQuery()
            query.queryTemplate = InsertQuery
            query.parameterList = createParams(insertable, identity)
            this._connector.executeNonQuery(query)
            insertable.userDeviceId = identity
            this._connector.commitTransaction()
            insertable.setState(EntityState.Unchanged)
            return insertable
        } catch (ex: Exception) {
            ex.printStackTrace()
            this._connector.rollbackTransaction()
            throw ex
        }
    }

    /**
     * The result is the stored maximum plus one: with a largest UserDeviceId of 7 this returns 8.
     * If the reader yields no row, the start value 1 is incremented and 2 is returned.
     */
    fun getNewId(): Int {
        val query = DbExecuteSingleQuery()
        query.queryTemplate = SelectMaxId
        val dataReader = this._connector.executeReader(query)
        var id = 1
        if (dataReader.nextResult()) {
            id = dataReader.getInt32(0)
        }
        dataReader.close()
        id++
        return id
    }

    /**
     * Changes only LastReplDate, and ReplDate keeps its value from insertion. The caller passes
     * the date already encoded.
     */
    fun updateLastReplDate(deviceId: String?, userId: Int?, encodedDate: String?){
        try {
            this._connector.beginTransaction("UserDeviceRepository/updateLastReplDate")
            val query = DbExecuteSingleQuery()
            query.queryTemplate = UpdateLastReplDateQuery
            val parameterList: MutableList<DbParameter> = ArrayList()
            parameterList.add(createParameter("@LastReplDate", DbType.Text, encodedDate))
            parameterList.add(createParameter("@DeviceId", DbType.Text, deviceId))
            parameterList.add(createParameter("@UserId", DbType.Integer, userId))
            query.parameterList = parameterList
            this._connector.executeNonQuery(query)
            this._connector.commitTransaction()
        } catch (ex: Exception) {
            ex.printStackTrace()
            this._connector.rollbackTransaction()
            throw ex
        }
    }

    fun afterReplCheck(context: Context) {
        // Without the table there is nothing to record, so the check ends quietly.
        if (!isUDTableExists())
        {
            return
        }
        //Get id of the current device
        val id = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        val model = Build.MODEL
        val manufacturer = Build.MANUFACTURER
        val now = Date()

        // The !! throws NullPointerException if ANDROID_ID is null. The timestamp and the "Nie"
        // default are both encoded with this id, the same value that isAppActivated later decodes
        // with.
        val dateTime = XORCipher.encryptDate(now, id!!)
        val nie = XORCipher.encryptString("Nie", id)
        var active = nie
        // With no stored user the id -1 is used, so lookups and inserts are keyed to -1.
        val userId = User.findFirst()?.userId ?: - 1
        val any = getLastDevice(userId)

        // The first device registered for the user is marked active
        if (any == null)
        {
            active = XORCipher.encryptString("Tak", id)
        }
        val thisDevice = getDeviceById(id, userId)
        val newid = getNewId()

        // An existing row only gets a new LastReplDate, while Active and ReplDate stay as first
        // written. A new row gets the same encoded timestamp for both dates and IsHidden 0.
        if (null != thisDevice)
        {
            updateLastReplDate(id, userId, dateTime)
        }
        else
        {
            insertEntity(
                UserDevice(
                    newid,
                    userId, id, manufacturer, model, active,
                    dateTime, dateTime, 0
                ), newid
            )
        }
    }

    /**
     * A device with no row for this user counts as activated. Otherwise Active is decoded with the
     * ANDROID_ID and must equal "Tak", the value afterReplCheck writes for a user's first device.
     */
    fun isAppActivated(context: Context): Boolean {
        //Get id of the current device
        val id = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        val userId = User.findFirst()?.userId ?: - 1
        val thisDevice = getDeviceById(id, userId) ?: return true
        return XORCipher.decryptData(thisDevice.active, id!!) == "Tak"
    }

    /**
     * Returns a day count, not a Boolean, measured from the row's ReplDate, the date first written
     * on insert; LastReplDate is not consulted.
     */
    fun isAppActiveByReplDate(context: Context): Long {
        //Get id of the current device
        val id = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        val userId = User.findFirst()?.userId ?: - 1
        val thisDevice = getDeviceById(id, userId)
        return isMoreThanThreeDaysOld(XORCipher.decryptData(thisDevice?.replDate, id!!))
    }

    fun updateUserIdIfNeeded(context: Context, userId: Int) {
        //Get id of the current device
        val id = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        getDeviceByIdAndUser(id, userId)
    }

    // Returns the number of whole days between the given date and now
    private fun isMoreThanThreeDaysOld(dateString: String?): Long {
        // The decoded string must match yyyy-MM-dd HH:mm:ss, and a value that fails to parse
        // yields 0 days.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        try {
            val pastDate = dateFormat.parse(dateString)
            val currentDate = Date()
            // abs makes a future date count the same as a past one, and toDays truncates, so 5
            // days and 20 hours gives 5.
            val diff = Math.abs(currentDate.time - (pastDate?.time ?: 0L))
            return TimeUnit.MILLISECONDS.toDays(diff)
        } catch (e: ParseException) {
            return 0
        }
    }

    companion object {
        private const val InsertQuery: String = ("insert into dbo_UserDevice("
                + " UserDeviceId, UserId, DeviceId, ProdName, ModelName, Active, ReplDate, LastReplDate, IsHidden)"
                + " values( @UserDeviceId, @UserId, @DeviceId, @ProdName, @ModelName, @Active, @ReplDate, @LastReplDate, @IsHidden)")

        private const val SelectMaxId: String = ("SELECT Max(UserDeviceId) FROM dbo_UserDevice")

        private const val Select: String = ("select UserDeviceId, UserId, DeviceId, "
                + "ProdName, ModelName, Active, ReplDate, LastReplDate, IsHidden from dbo_UserDevice where DeviceId = @DeviceId AND UserId = @UserId ")

        private const val SelectWithUserId: String = ("select UserDeviceId, UserId, DeviceId, "
                + "ProdName, ModelName, Active, ReplDate, LastReplDate, IsHidden from dbo_UserDevice where DeviceId = @DeviceId AND UserId = @UserId")

        /**
         * Filters on UserId alone and so returns every device registered for that user.
         */
        private const val SelectAll: String = ("select UserDeviceId, UserId, DeviceId, ProdName, "
                + "ModelName, Active, ReplDate, LastReplDate, IsHidden from dbo_UserDevice WHERE UserId = @UserId")

        private const val UpdateLastReplDateQuery: String = ("UPDATE dbo_UserDevice SET LastReplDate = @LastReplDate "
                + "WHERE DeviceId = @DeviceId AND UserId = @UserId")
    }
}
