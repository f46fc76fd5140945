/*
 * Reads VAT rate rows from dbo_StawkaVat into Tax entities and looks up a single rate by tax id;
 * nothing here writes to the database. Each method builds a DbExecuteSingleQuery, runs it on the
 * connector held by the instance, walks the returned reader and closes it. find and getEntityList
 * both turn rows into entities through createEntity, so the column list in SelectQuery and the
 * names createEntity asks for must stay in step.
 */
package pl.zallatia.android.wapromobile.repository.product

import ZallaTia.Common.Entity.EntityElement
import ZallaTia.Common.Entity.EntityIdentity
import ZallaTia.Common.Entity.EntityState
import ZallaTia.Common.Entity.IEntityElement
import ZallaTia.Common.Repository.RepositoryIdentity
import ZallaTia.Data.DbType
import ZallaTia.Data.IDataReader
import ZallaTia.Data.SqlClient.DataBaseManager
import ZallaTia.Data.SqlClient.DbExecuteSingleQuery
import ZallaTia.Data.SqlClient.DbParameter
import ZallaTia.Data.SqlClient.DbParameterSingleValue
import ZallaTia.Data.SqlClient.IDbConnector
import java.math.BigDecimal
import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.Configuration
import pl.zallatia.android.wapromobile.entity.product.Tax
import pl.zallatia.android.wapromobile.repository.datarepository.BaseDbEntityRepository

class TaxRepository(identity: RepositoryIdentity?) : BaseDbEntityRepository<EntityElement>(identity) {

    /**
     * Resolved once when the repository is built, from the application context and the configured
     * database name; every query of this instance runs on it.
     */
    private var _connector: IDbConnector = DataBaseManager.getInstance(Application.getInstance().application.applicationContext).getDbManager(Configuration.getDatabaseName()).dbConnector

    companion object {
        /**
         * Ends with a space, so any text appended to this template stays separated from the table
         * name.
         */
        private const val SelectQuery = "Select TaxId, VatCode, Name, Rate, Active, Sort from dbo_StawkaVat "

        private const val  SelectByIdQuery = "Select Rate from dbo_StawkaVat where TaxId = @TaxId"
    }


    override fun find(entityIdentity: EntityIdentity): EntityElement? {
        var result: Tax? = null

        val query = DbExecuteSingleQuery()
        val paramListe: MutableList<DbParameter> = mutableListOf()

        // paramListe is handed to bindParameters and then attached to the query, so whatever
        // parameters that call adds travel with the template it returns.
        query.queryTemplate = bindParameters(SelectQuery, entityIdentity, paramListe)

        query.parameterList = paramListe

        val reader = _connector.executeReader(query)

        // Only the first row is mapped; if no row comes back the result stays null.
        if (reader.nextResult()) {
            result = createEntity(reader)
        }

        reader.close()

        return result
    }

    override fun getEntityList(): List<IEntityElement> {
        val result: MutableList<IEntityElement> = mutableListOf()

        val query = DbExecuteSingleQuery()
        // No filter is applied, so every row of the table becomes an entity; an empty table gives
        // an empty list.
        query.queryTemplate = SelectQuery

        val reader = _connector.executeReader(query)
        while (reader.nextResult()) {
            result.add(createEntity(reader))
        }

        reader.close()

        return result
    }

    override fun modify(item: EntityElement): EntityElement? {
        // No write is done and null comes back for every item.
        return null
    }

    /**
     * TaxId and VatCode are read without a null check, while the other four columns turn a
     * database NULL into a Kotlin null.
     */
    private fun createEntity(reader: IDataReader): Tax {
        val taxIdField: Int = reader.getOrdinal("TaxId")
        val vatCodeField: Int = reader.getOrdinal("VatCode")
        val nameField: Int = reader.getOrdinal("Name")
        val rateField: Int = reader.getOrdinal("Rate")
        val activeField: Int = reader.getOrdinal("Active")
        val sortField: Int = reader.getOrdinal("Sort")

        val taxId: Int = reader.getInt32(taxIdField)
        val vatCode = reader.getString(vatCodeField)
        val name: String? = if (reader.isDBNull(nameField)) null else reader.getString(nameField)
        val rate: BigDecimal? = if (reader.isDBNull(rateField)) null else reader.getReal(rateField)
        val active: Int? = if (reader.isDBNull(activeField)) null else reader.getInt32(activeField)
        val sort: Int? = if (reader.isDBNull(sortField) ) null else reader.getInt32(sortField)

        val result = Tax(taxId, vatCode, name, rate, active, sort)
        // The entity has just been loaded from the database, so it starts as Unchanged.
        result.state = EntityState.Unchanged

        return result
    }

    /**
     * Rate is read as a double and wrapped with BigDecimal.valueOf, which goes through the
     * double's shortest text form, so 0.23 becomes 0.23 rather than its long binary expansion. The
     * loop keeps the value of the last row read; when no row matches, or Rate is NULL, the result
     * is null.
     */
    fun getValueById (taxId: Int?): BigDecimal? {
        val query = DbExecuteSingleQuery()
        query.queryTemplate = SelectByIdQuery
        val parameter: DbParameterSingleValue = createParameter("@TaxId", DbType.Integer, taxId)
        val parameterList: MutableList<DbParameter> = mutableListOf()
        parameterList.add(parameter)
        query.parameterList = parameterList

        val reader = _connector.executeReader(query)

        var vatValue: BigDecimal? = null
        while (reader.nextResult()) {
            val vatField = reader.getOrdinal("Rate")
            vatValue = if (reader.isDBNull(vatField)) null else BigDecimal.valueOf(reader.getDouble(vatField))
        }

        reader.close()

        return vatValue
    }
}
