/*
 * Reads currency exchange rates from the dbo_Currency table through a database connector that each
 * instance takes from the application's configured database when it is built. getRate binds the
 * given symbol as a text parameter, runs a select on the Rate column and returns that column of
 * the first matching row as a string.
 */
package pl.zallatia.android.wapromobile.repository.currency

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
import ZallaTia.Data.SqlClient.IDbConnector
import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.Configuration
import pl.zallatia.android.wapromobile.entity.currency.Currency
import pl.zallatia.android.wapromobile.repository.datarepository.BaseDbEntityRepository

class CurrencyRepository(identity: RepositoryIdentity?) : BaseDbEntityRepository<EntityElement>(identity) {

    /**
     * Resolved once per repository instance from the DataBaseManager singleton, using the database
     * name from Configuration; every query of this instance goes through it.
     */
    private var _connector: IDbConnector = DataBaseManager.getInstance(Application.getInstance().application.applicationContext)
            .getDbManager(Configuration.getDatabaseName()).getDbConnector()
    @Throws(Exception::class)
    override fun find(entityIdentity: EntityIdentity): EntityElement? {
        return null
    }

    @Throws(Exception::class)
    override fun modify(item: EntityElement): EntityElement? {
        return null
    }
    private fun createEntity(r: IDataReader): Currency {
        val ordinalSymbol = r.getOrdinal("Symbol")
        val ordinalCurrencyId = r.getOrdinal("CurrencyId")
        val ordinalRate = r.getOrdinal("Rate")

        val currencyId = r.getInt32(ordinalCurrencyId)
        val symbol: String? = if (r.isDBNull(ordinalSymbol)) null else r.getString(ordinalSymbol)
        val rate = r.getReal(ordinalRate)

        val currency = Currency(currencyId, symbol, rate)
        currency.state = EntityState.Unchanged
        return currency
    }

    @Throws(LibraryException::class)
    fun getRate(symbol: String): String? {
        val query = DbExecuteSingleQuery()

        query.setQueryTemplate(SelectRateForSymQuery)
        val parameters = arrayListOf<DbParameter>()
        parameters.add(createParameter("@Symbol", DbType.Text, symbol))
        query.setParameterList(parameters)
        val reader = _connector.executeReader(query)
        var rate: String? = null
        // Only the first returned row is read, so if several rows share a symbol, the select
        // decides which rate is returned.
        if (reader.nextResult()) {
            rate = reader.getString(0)
        }
        reader.close()
        return rate
    }

    companion object {
        /**
         * JvmField exposes SelectQuery to Java callers as a plain static field rather than through
         * a getter.
         */
        @JvmField
        val SelectQuery = "SELECT CurrencyId, Symbol, Rate FROM dbo_Currency"
        private val SelectRateForSymQuery = "select Rate from dbo_Currency where Symbol = @Symbol "
    }
}
