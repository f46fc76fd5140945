/*
 * Reads every currency row from dbo_Currency and turns each into a Currency entity. The result is
 * served either as a plain list or as a three-column DataTable wrapped in Data. The connector is
 * looked up once in the constructor, from the DataBaseManager for Configuration.databaseName, so
 * Application.instance must be set up before construction. Each call to getData, getCurrencyList
 * or the currencyList property runs the query again; nothing is cached.
 */
package pl.zallatia.android.wapromobile.repository.datarepository.currency

import ZallaTia.Common.Entity.EntityData
import ZallaTia.Common.Entity.EntityState
import ZallaTia.Common.FilterManager
import ZallaTia.Common.Repository.ClientRequestInfo
import ZallaTia.Common.Repository.RepositoryIdentity
import ZallaTia.Common.SortManager
import ZallaTia.Data.Data
import ZallaTia.Data.DataColumn
import ZallaTia.Data.DataColumnCollection
import ZallaTia.Data.DataSpecification
import ZallaTia.Data.DataTable
import ZallaTia.Data.IData
import ZallaTia.Data.IDataReader
import ZallaTia.Data.SqlClient.DataBaseManager
import ZallaTia.Data.SqlClient.DbExecuteSingleQuery
import ZallaTia.Data.SqlClient.IDbConnector
import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.Configuration
import pl.zallatia.android.wapromobile.entity.currency.Currency
import pl.zallatia.android.wapromobile.repository.datarepository.BaseListDbDataRepository

class CurrencyListRepository : BaseListDbDataRepository {

    companion object {
        /**
         * Has no WHERE or ORDER BY, so the whole table is read in whatever order the database
         * returns it.
         */
        private const val SelectQueryCurrencyList = "SELECT CurrencyId, Symbol, Rate FROM dbo_Currency"
        /**
         * Positions in each DataTable row; they must match the column order from createColumns.
         */
        private const val CurrencyIdIndex = 0
        private const val SymbolIndex = 1
        private const val RateIndex = 2
    }

    private val _connector: IDbConnector

    constructor(repositoryIdentity: RepositoryIdentity?) :
            super() {
        setIdentity(repositoryIdentity)

        val dataBaseManager = DataBaseManager.getInstance(Application.instance.application.applicationContext)
        val manager = dataBaseManager.getDbManager(Configuration.databaseName)
        _connector = manager.dbConnector
    }

    override fun getData(clientInformation: ClientRequestInfo, entityData: EntityData?, dataSpecification: DataSpecification): IData? {

        // Forwards with no sort and no filter.
        return getData(clientInformation, entityData, dataSpecification, null, null)
    }


    override fun createColumns(): DataColumnCollection {

        val dataColumns = DataColumnCollection()

        dataColumns.add(DataColumn("CurrencyId"))
        dataColumns.add(DataColumn("Symbol"))
        dataColumns.add(DataColumn("Rate"))

        return dataColumns
    }
    /**
     * The orders and filterManager arguments are not read; the table always holds every currency
     * the query returns.
     */
    override fun getData(clientInformation: ClientRequestInfo, entityData: EntityData?, dataSpecification: DataSpecification,
                         orders: SortManager?, filterManager: FilterManager?): IData? {

        val dataTable = DataTable()
        val dataColumns = createColumns()

        dataTable.loadColumns(dataColumns)

        val currencyList = getCurrencyList()

        for (currency in currencyList) {

            // Row length follows the column count, three here, so indexes 0 to 2 are filled.
            val row = arrayOfNulls<Any>(dataColumns.size)
            row[CurrencyIdIndex] = currency.currencyId
            row[SymbolIndex] = currency.symbol
            row[RateIndex] = currency.rate
            dataTable.loadDataRow(row)
        }

        val iData = Data(dataTable)
        // The caller's specification is attached to the result unchanged.
        iData.specification = dataSpecification
        return iData
    }

    /**
     * Without this, the getter would compile to getCurrencyList() and clash with the function
     * below on the JVM, so it is renamed to currencyList.
     */
    @get:JvmName("currencyList")
    val currencyList: List<Currency> get() = getCurrencyList()

    fun getCurrencyList(): List<Currency> {
        val executeSingleQuery = DbExecuteSingleQuery()
        executeSingleQuery.setQueryTemplate(SelectQueryCurrencyList)
        val sqlReader = _connector.executeReader(executeSingleQuery)

        val entities = ArrayList<Currency>()

        // The reader is closed in finally, also when createEntity throws partway, and any entities
        // built so far are then dropped with the exception.
        try {
            while (sqlReader.nextResult()) {
                entities.add(createEntity(sqlReader))
            }
        } finally {
            sqlReader.close()
        }
        return entities
    }

    private fun createEntity(sqlReader: IDataReader): Currency {
        // Ordinals are looked up by name for every row, so the reader's column order need not
        // match the index constants above.
        val currencyIdIndex = sqlReader.getOrdinal("CurrencyId")
        val symbolIndex = sqlReader.getOrdinal("Symbol")
        val rateIndex = sqlReader.getOrdinal("Rate")

        val currencyId = sqlReader.getInt32(currencyIdIndex)
        val symbol = sqlReader.getString(symbolIndex)
        val rate = sqlReader.getReal(rateIndex)

        val value = Currency(
                currencyId,
                symbol,
                rate
        )

        // Marked Unchanged because the entity holds exactly the row just read.
        value.state = EntityState.Unchanged
        return value
    }

}
