/*
 * Reads tills from the local database. find maps one row, chosen by an entity identity, into a
 * Till marked Unchanged. getTillIdForUser resolves a till id for a user by joining tills to users
 * on their company id. All queries run through one connector resolved at construction, each reader
 * is closed after its first row is read, and modify returns null.
 */
package pl.zallatia.android.wapromobile.repository.datarepository.dictionary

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
import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.Configuration
import pl.zallatia.android.wapromobile.entity.dictionary.Till
import pl.zallatia.android.wapromobile.repository.datarepository.BaseDbEntityRepository

class TillRepository(identity: RepositoryIdentity?) : BaseDbEntityRepository<EntityElement>(identity) {

    companion object {
        private const val SelectQuery = "SELECT TillId, Name, Symbol FROM dbo_Till"
    }

    private val _connector: IDbConnector

    init {
        _connector = DataBaseManager.getInstance(Application.getInstance().application.applicationContext).getDbManager(Configuration.getDatabaseName()).dbConnector
    }

    //region methodes
    override fun find(entityIdentity: EntityIdentity): EntityElement? {
        val query = DbExecuteSingleQuery()
        val parameterList = ArrayList<DbParameter>()
        query.queryTemplate = bindParameters(SelectQuery, entityIdentity, parameterList)
        query.parameterList = parameterList
        val _reader = _connector.executeReader(query)
        var till: Till? = null
        if (_reader.nextResult()) {
            till = createEntity(_reader)
            // Only a till loaded by find gets this state. createEntity leaves the state as the
            // Till constructor sets it.
            till.setState(EntityState.Unchanged)
        }
        _reader.close()
        return till
    }

    /**
     * Reads TillId, Name and Symbol by column name from the current row, so the reader must
     * already be positioned by nextResult.
     */
    private fun createEntity(reader: IDataReader): Till {
        val tillIdColumnIndex = reader.getOrdinal("TillId")
        val nameColumnIndex = reader.getOrdinal("Name")
        val symbolColumnIndex = reader.getOrdinal("Symbol")
        val tillId = reader.getInt32(tillIdColumnIndex)
        val name = reader.getString(nameColumnIndex)
        val symbol = reader.getString(symbolColumnIndex)
        return Till(tillId, name, symbol)
    }

    /**
     * Pobiera pierwszą napotkaną filię dla wskazanego użytkownika
     *
     * @param userId identyfikator użytkownika
     * @return identyfikator pierwszej napotkanej filii
     * Pusta wartość będzie skutkować zwróceniem wartości 0
     */
    fun getTillIdForUser(userId: Int?): Int {
        var result = 0
        val parameterList = ArrayList<DbParameter>()
        parameterList.add(createParameter("@UserId", DbType.Integer, userId))
        val query = DbExecuteSingleQuery()
        query.parameterList = parameterList
        // The join pairs tills and users with equal CompanyId, and the WHERE on u.UserId keeps
        // only that user's rows. If several tills match, the first row returned wins, because the
        // query has no ORDER BY.
        query.queryTemplate = "select t.TillId as TillId from Till t left join [User] u on t.CompanyId = u.CompanyId where u.UserId = @UserId"
        val reader = _connector.executeReader(query)
        // If no row comes back, for example when no till shares the user's company, the result
        // stays at its initial 0.
        if (reader.nextResult()) {
            val tillIdColumnIndex = reader.getOrdinal("TillId")
            result = reader.getInt32(tillIdColumnIndex)
        }
        reader.close()
        return result
    }

    override fun modify(item: EntityElement): EntityElement? {
        return null
    }
    //endregion
}
