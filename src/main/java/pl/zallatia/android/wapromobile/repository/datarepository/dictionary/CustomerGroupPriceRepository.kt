/*
 * Reads discount rows that link a customer group, a category and a price from
 * dbo_CustomerGroupPrice, mapping each into a CustomerGroupPrice. One connector, fetched when the
 * repository is built, serves every query. find returns the first row matching an identity. Both
 * getEntityList overloads delegate to getEntityListInternal, which filters only when an identity
 * is given. getEntityCollection is not overridden here, so the base class behaviour applies to it.
 */
package pl.zallatia.android.wapromobile.repository.datarepository.dictionary

import ZallaTia.Common.Entity.EntityElement
import ZallaTia.Common.Entity.EntityIdentity
import ZallaTia.Common.Entity.IEntityElement
import ZallaTia.Common.Repository.RepositoryIdentity
import ZallaTia.Data.IDataReader
import ZallaTia.Data.SqlClient.DataBaseManager
import ZallaTia.Data.SqlClient.DbExecuteSingleQuery
import ZallaTia.Data.SqlClient.DbParameter
import ZallaTia.Data.SqlClient.IDbConnector
import java.math.BigDecimal
import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.Configuration
import pl.zallatia.android.wapromobile.entity.dictionary.CustomerGroupPrice
import pl.zallatia.android.wapromobile.repository.datarepository.BaseDbEntityRepository

class CustomerGroupPriceRepository(identity: RepositoryIdentity?) : BaseDbEntityRepository<EntityElement>(identity) {
    companion object {
        private const val SelectQuery = "select GroupId, CategoryId, PriceId, Discount from dbo_CustomerGroupPrice "
    }

    /**
     * Obtained once in init from the DataBaseManager singleton for the configured database and
     * reused by every read. Construction needs Application.instance to be available.
     */
    private var _connector: IDbConnector

    init {
        val dbManager = DataBaseManager.getInstance(Application.instance.application.applicationContext)
            .getDbManager(Configuration.getDatabaseName())
        _connector = dbManager.getDbConnector()
    }

    /**
     * Columns are located by name, so their order in SelectQuery is irrelevant. None of the four
     * values is NULL-checked, and Discount is read with getReal as a BigDecimal.
     */
    private fun createEntity(reader: IDataReader): CustomerGroupPrice {
        val groupIdOrdinal: Int = reader.getOrdinal("GroupId")
        val categoryIdOrdinal: Int = reader.getOrdinal("CategoryId")
        val priceIdOrdinal: Int = reader.getOrdinal("PriceId")
        val discountOrdinal: Int = reader.getOrdinal("Discount")

        val groupId: Int = reader.getInt32(groupIdOrdinal)
        val categoryId: Int = reader.getInt32(categoryIdOrdinal)
        val priceId: Int = reader.getInt32(priceIdOrdinal)
        val discount: BigDecimal = reader.getReal(discountOrdinal)

        return CustomerGroupPrice(groupId, categoryId, priceId, discount)
    }

    override fun find(entityIdentity: EntityIdentity): EntityElement? {
        val dbExecuteSingleQuery = DbExecuteSingleQuery()
        val parameterList: MutableList<DbParameter> = ArrayList()
        // bindParameters in the base class produces the filtered template from SelectQuery and the
        // identity. It also supplies the parameters that the next line attaches to the query.
        dbExecuteSingleQuery.setQueryTemplate(bindParameters(SelectQuery, entityIdentity, parameterList))
        dbExecuteSingleQuery.setParameterList(parameterList)
        var customerGroupPrice: CustomerGroupPrice? = null
        val reader: IDataReader = _connector.executeReader(dbExecuteSingleQuery)
        // Only the first matching row is mapped, and no match yields null. Rows beyond the first
        // are ignored.
        if (reader.nextResult()) {
            customerGroupPrice = createEntity(reader)
        }
        reader.close()

        return customerGroupPrice
    }

    override fun getEntityList(): MutableList<IEntityElement> {
        return getEntityListInternal(null)
    }

    override fun getEntityList(entityIdentity: EntityIdentity): MutableList<IEntityElement> {
        return getEntityListInternal(entityIdentity)
    }

    /**
     * A null identity runs SelectQuery as is and leaves parameterList empty. Any identity goes
     * through bindParameters. For example, getEntityList() returns every row, while
     * getEntityList(identity) returns only the rows the bound filter selects, possibly several.
     */
    private fun getEntityListInternal(entityIdentity: EntityIdentity?): MutableList<IEntityElement> {
        val result: MutableList<IEntityElement> = ArrayList()
        val dbExecuteSingleQuery = DbExecuteSingleQuery()
        val parameterList: MutableList<DbParameter> = ArrayList()
        dbExecuteSingleQuery.setQueryTemplate(if (entityIdentity == null) SelectQuery else bindParameters(SelectQuery, entityIdentity, parameterList))
        dbExecuteSingleQuery.setParameterList(parameterList)
        val reader: IDataReader = _connector.executeReader(dbExecuteSingleQuery)
        // Rows are appended in reader order. A query that matches nothing returns an empty list.
        while (reader.nextResult()) {
            result.add(createEntity(reader))
        }

        reader.close()

        return result
    }

    override fun modify(item: EntityElement): EntityElement? {
        return null
    }
}
