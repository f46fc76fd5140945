/*
 * Reads and writes rows of the dbo_GeolocationLog table for GeolocationLog entities through a
 * single database connector obtained when the repository is built. find runs a parameterised
 * SELECT by id and maps the row onto a fresh entity. modify opens a transaction, takes an id from
 * the user id pool when the entity has none, and dispatches on the entity state to the insert,
 * update or delete helper. It commits on success, and on any exception it rolls back and rethrows.
 * Insert and update share one parameter builder, and deleteCollection removes a batch of rows tied
 * to an entity and element.
 */
package pl.zallatia.android.wapromobile.repository.gps

import ZallaTia.Common.Dictionary.ContextType
import ZallaTia.Common.Dictionary.Dictionary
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
import ZallaTia.Data.SqlClient.IDbConnector

import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.Configuration
import pl.zallatia.android.wapromobile.entity.gps.GeolocationLog
import pl.zallatia.android.wapromobile.entity.gps.GeolocationStatus
import pl.zallatia.android.wapromobile.entity.gps.GeolocationType
import pl.zallatia.android.wapromobile.repository.datarepository.BaseDbEntityRepository
import pl.zallatia.android.wapromobile.repository.userpool.UserPoolRepository
import pl.zallatia.android.wapromobile.repository.userpool.UserPoolType

/**
 * The base class is typed to EntityElement, but find returns GeolocationLog and modify casts its
 * argument, so any other subtype fails with a ClassCastException that modify's catch turns into a
 * rollback.
 */
class GeolocationLogRepository(repositoryIdentity: RepositoryIdentity?) :
    BaseDbEntityRepository<EntityElement>(repositoryIdentity) {

    /**
     * Resolved once at construction from the application context and the configured database name;
     * every query and transaction in this class goes through this one connector.
     */
    private var _connector: IDbConnector = DataBaseManager.getInstance(Application.instance.application.applicationContext)
        .getDbManager(Configuration.getDatabaseName()).dbConnector

    /**
     * Returns null when no row matches the id; otherwise only the first row is mapped.
     */
    override fun find(entityIdentity: EntityIdentity): GeolocationLog? {
        val reader = prepareDataReader(entityIdentity)
        var entity: GeolocationLog? = null

        try {
            if (reader.nextResult()) {
                entity = GeolocationLog()
                fillEntityWithData(entity, reader)
                // Marked Unchanged after filling, so a later modify on the untouched entity
                // returns it without running any SQL.
                entity.state = EntityState.Unchanged
            }
        } finally {
            // Closed in finally so a mapping error in fillEntityWithData does not leave the reader
            // open.
            reader.close()
        }
        return entity
    }

    override fun modify(item: EntityElement): EntityElement? {
        return try {
            _connector.beginTransaction("GeolocationLogRepository/modify")
            // Cast to GeolocationLog; a different EntityElement subtype throws here, inside the
            // try, and is rolled back.
            val geolocationLog = item as GeolocationLog
            // New entries get their id from the user id pool
            val geolocationLogId = geolocationLog.id
                ?: UserPoolRepository(null).let {
                    // The pool counter is advanced by one after reading, e.g. a stored value of 41
                    // yields id 41 and leaves 42 for the next new entry.
                    val id = it.getNextId(UserPoolType.GeolocationLog)
                    it.setNextId(UserPoolType.GeolocationLog, id + 1)
                    id
                }

            // Deleted yields null from deleteEntity, so modify returns null for deleted items;
            // Unchanged returns the item with no SQL. Any other state throws a translated
            // LibraryException, which the catch below rolls back and rethrows.
            val result = when (item.state) {
                EntityState.New -> insertEntity(geolocationLog, geolocationLogId)
                EntityState.Changed -> updateEntity(geolocationLog)
                EntityState.Deleted -> deleteEntity(geolocationLog)
                EntityState.Unchanged -> item
                else -> throw LibraryException(
                    Dictionary.getInstance().translate(
                        "0560e266-1aa8-4a75-a801-0d82bc76a26f",
                        "Nieobsługiwany stan encji.",
                        ContextType.Error
                    )
                )
            }

            // Reached only after the chosen helper has returned without throwing.
            _connector.commitTransaction()
            result
        } catch (ex: Exception) {
            // The original exception is rethrown after rollback, so the caller sees the real cause
            // and not a wrapper.
            _connector.rollbackTransaction()
            throw ex
        }
    }

    private fun prepareDataReader(entityId: EntityIdentity): IDataReader {
        val sqlQuery = DbExecuteSingleQuery()
        val params: MutableList<DbParameter> = ArrayList()
        // The key is read from the identity's keys map under "Id" and bound as an integer to the
        // SELECT's only placeholder.
        params.add(createParameter("@GeolocationLogId", DbType.Integer, entityId.keys["Id"]))
        sqlQuery.queryTemplate = SelectQuery
        sqlQuery.parameterList = params
        return _connector.executeReader(sqlQuery)
    }

    private fun fillEntityWithData(entity: GeolocationLog, reader: IDataReader) {
        // Columns are looked up by name, so the column list in SelectQuery may be reordered, but
        // its names must match these strings.
        val ordGeolocationLogId = reader.getOrdinal("GeolocationLogId")
        val ordGeolocationTypeId = reader.getOrdinal("GeolocationTypeId")
        val ordUserId = reader.getOrdinal("UserId")
        val ordDate = reader.getOrdinal("Date")
        val ordLatitude = reader.getOrdinal("Latitude")
        val ordLongitude = reader.getOrdinal("Longitude")
        val ordRatio = reader.getOrdinal("Ratio")
        val ordGeolocationExecutionPointId = reader.getOrdinal("GeolocationExecutionPointId")
        val ordGeolocationStatusId = reader.getOrdinal("GeolocationStatusId")
        val ordEntityId = reader.getOrdinal("EntityId")
        val ordEntityElementId = reader.getOrdinal("EntityElementId")
        val geolocationLogId = reader.getInt32(ordGeolocationLogId)
        val geolocationTypeId = reader.getInt32(ordGeolocationTypeId)
        val userId = reader.getInt32(ordUserId)
        val date = reader.getDateTime(ordDate)
        val latitude = reader.getFloat(ordLatitude)
        val longitude = reader.getFloat(ordLongitude)
        val ratio = reader.getInt32(ordRatio)
        val geolocationExecutionPointId = reader.getInt32(ordGeolocationExecutionPointId)
        val geolocationStatusId = reader.getInt32(ordGeolocationStatusId)
        val entityId = reader.getInt32(ordEntityId)
        val entityElementId = reader.getInt32(ordEntityElementId)
        // The stored status id is turned into a GeolocationStatus here; createParams writes it
        // back through its value, so the two mappings must agree.
        val geolocationStatus = GeolocationStatus.getType(geolocationStatusId)
        entity.id = geolocationLogId
        entity.setGeolocationTypeId(geolocationTypeId)
        entity.setUserId(userId)
        entity.setDate(date)
        entity.setLatitude(latitude)
        entity.setLongitude(longitude)
        entity.setRatio(ratio)
        entity.setGeolocationExecutionPointId(geolocationExecutionPointId)
        entity.setGeolocationStatus(geolocationStatus)
        entity.setEntityId(entityId)
        entity.setEntityElementId(entityElementId)
    }

    /**
     * Receives the id chosen by modify separately from the item, because a new entry's id is only
     * copied onto the item after the INSERT succeeds.
     */
    private fun insertEntity(item: GeolocationLog, id: Int): GeolocationLog {
        return try {
            _connector.beginTransaction("GeolocationLogRepository/insertEntity")
            val sqlQuery = DbExecuteSingleQuery()
            sqlQuery.queryTemplate = InsertQuery
            sqlQuery.parameterList = createParams(item, id)
            _connector.executeNonQuery(sqlQuery)
            item.id = id
            item.state = EntityState.Unchanged
            // The debug message reads item.id after it was assigned, so it logs the id actually
            // written.
            Logger.logMessage(
                Logger.LogType.Debug,
                String.format("Encja GeolocationLog zapisana: id=%d", item.id)
            )
            _connector.commitTransaction()
            item
        } catch (ex: Exception) {
            // The rethrown exception also reaches modify's catch, which rolls back its own
            // transaction.
            _connector.rollbackTransaction()
            throw ex
        }
    }

    private fun updateEntity(item: GeolocationLog): GeolocationLog {
        return try {
            _connector.beginTransaction("GeolocationLogRepository/updateEntity")
            // A null id is sent as 0 in the WHERE clause.
            val id = item.id ?: 0
            val sqlQuery = DbExecuteSingleQuery()
            sqlQuery.queryTemplate = UpdateQuery
            sqlQuery.parameterList = createParams(item, id)
            _connector.executeNonQuery(sqlQuery)
            item.state = EntityState.Unchanged
            _connector.commitTransaction()
            item
        } catch (ex: Exception) {
            _connector.rollbackTransaction()
            throw ex
        }
    }

    /**
     * Deletes by id without touching the item's state and returns null, which modify hands back to
     * its caller.
     */
    private fun deleteEntity(item: GeolocationLog): GeolocationLog? {
        val sqlQuery = DbExecuteSingleQuery()
        val params: MutableList<DbParameter> = ArrayList()
        params.add(createParameter("@GeolocationLogId", DbType.Integer, item.id))
        sqlQuery.queryTemplate = DeleteQuery
        sqlQuery.parameterList = params
        _connector.executeNonQuery(sqlQuery)
        return null
    }

    private fun createParams(item: GeolocationLog, id: Int?): List<DbParameter> {
        val params: MutableList<DbParameter> = ArrayList()

        params.add(createParameter("@GeolocationLogId", DbType.Integer, id))
        params.add(createParameter("@GeolocationTypeId", DbType.Integer, item.getGeolocationTypeId()))
        params.add(createParameter("@UserId", DbType.Integer, item.getUserId()))
        params.add(createParameter("@Date", DbType.DateTime, item.getDate()))
        params.add(createParameter("@Latitude", DbType.Text, item.getLatitude()))
        params.add(createParameter("@Longitude", DbType.Text, item.getLongitude()))
        params.add(createParameter("@Ratio", DbType.Integer, item.getRatio()))
        params.add(
            createParameter(
                "@GeolocationExecutionPointId", DbType.Integer, item.getGeolocationExecutionPointId()
            )
        )
        // Bound as null when the entity has no status.
        params.add(
            createParameter(
                "@GeolocationStatusId", DbType.Integer, item.getGeolocationStatus()?.value
            )
        )
        params.add(createParameter("@EntityId", DbType.Integer, item.getEntityId()))
        params.add(createParameter("@EntityElementId", DbType.Integer, item.getEntityElementId()))

        return params
    }

    /**
     * Runs a single DELETE with no transaction of its own; the type parameter is always
     * GeolocationRequest, which the query keeps rather than deletes.
     */
    fun deleteCollection(entityId: Int?, entityElementId: Int?) {
        val query = DbExecuteSingleQuery()
        val params: MutableList<DbParameter> = ArrayList()

        params.add(createParameter("@EntityId", DbType.Integer, entityId))
        params.add(createParameter("@EntityElementId", DbType.Integer, entityElementId))
        params.add(
            createParameter(
                "@GeolocationTypeId", DbType.Integer, GeolocationType.GeolocationRequest.value
            )
        )

        query.queryTemplate = DeleteCollectionQuery
        query.parameterList = params
        _connector.executeNonQuery(query)
    }

    companion object {
        /**
         * The selected column names are the ones fillEntityWithData resolves by ordinal.
         */
        const val SelectQuery =
            ("SELECT GeolocationLogId, GeolocationTypeId, UserId, Date, Latitude, Longitude"
                    + ", Ratio, GeolocationExecutionPointId, GeolocationStatusId, EntityId, EntityElementId"
                    + " FROM dbo_GeolocationLog"
                    + " WHERE GeolocationLogId = @GeolocationLogId ")

        const val InsertQuery =
            ("INSERT INTO dbo_GeolocationLog ( GeolocationLogId, GeolocationTypeId, UserId, Date, Latitude"
                    + ", Longitude, Ratio, GeolocationExecutionPointId, GeolocationStatusId, EntityId"
                    + ", EntityElementId ) VALUES  ( @GeolocationLogId, @GeolocationTypeId, @UserId, @Date"
                    + ", @Latitude, @Longitude, @Ratio, @GeolocationExecutionPointId, @GeolocationStatusId"
                    + ", @EntityId, @EntityElementId ) ")

        const val UpdateQuery =
            ("UPDATE dbo_GeolocationLog SET GeolocationTypeId = @GeolocationTypeId, UserId = @UserId"
                    + ", Date = @Date, Latitude = @Latitude, Longitude = @Longitude, Ratio = @Ratio"
                    + ", GeolocationExecutionPointId = @GeolocationExecutionPointId"
                    + ", GeolocationStatusId = @GeolocationStatusId, EntityId = @EntityId"
                    + ", EntityElementId = @EntityElementId WHERE GeolocationLogId = @GeolocationLogId ")

        const val DeleteQuery =
            "delete from dbo_GeolocationLog where GeolocationLogId = @GeolocationLogId"

        const val DeleteCollectionQuery = ("delete from " + "\tdbo_GeolocationLog"
                + " WHERE " + "\tEntityId = @EntityId"
                + " \tand EntityElementId = @EntityElementId "
                + "  and GeolocationTypeId != @GeolocationTypeId" + "\tand SynchState = 2 ")
    }
}
