/*
 * Reads payment forms from the dbo_PaymentForm table and never writes them. Each read builds a
 * DbExecuteSingleQuery from the same column list and runs it on the connector fixed at
 * construction. It maps each row to a PaymentForm with createEntity and closes the reader in a
 * finally block, so the reader is released even when mapping a row throws. The three read paths
 * differ only in what they keep: the first row, all rows in order, or all rows keyed by ID.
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
import android.util.SparseArray
import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.Configuration
import pl.zallatia.android.wapromobile.entity.dictionary.PaymentForm
import pl.zallatia.android.wapromobile.repository.datarepository.BaseDbEntityRepository

class PaymentFormRepository(identity: RepositoryIdentity)
    : BaseDbEntityRepository<EntityElement>(identity) {

    /**
     * Assigned in init before any method can run, so reading this lateinit field never fails after
     * construction.
     */
    private lateinit var _connector: IDbConnector

    companion object {
        private const val SelectQuery =
            "select PaymentFormId, Name, TermReceivables, TermLiabilities, Active from dbo_PaymentForm"
    }

    /**
     * Resolves the connector from the database named by Configuration when the repository is
     * constructed, so the Application instance must be available by then.
     */
    init {
        val dbMgr = DataBaseManager.getInstance(Application.instance.application.applicationContext)
        _connector = dbMgr.getDbManager(Configuration.getDatabaseName()).dbConnector
    }

    /**
     * The identity and an empty list go to bindParameters, which returns the query text and fills
     * the parameters. Only the first row is mapped, and null is returned when there are no rows.
     */
    override fun find(entityIdentity: EntityIdentity): EntityElement? {
        var entity: EntityElement? = null

        val dbExQry = DbExecuteSingleQuery()
        val lstParam: MutableList<DbParameter> = mutableListOf()
        dbExQry.queryTemplate = bindParameters(SelectQuery, entityIdentity, lstParam)
        dbExQry.parameterList = lstParam

        val dbRdr: IDataReader = _connector.executeReader(dbExQry)

        try {
            while (dbRdr.nextResult()) {
                entity = createEntity(dbRdr)
                break
            }
        } finally {
            dbRdr.close()
        }

        return entity
    }

    override fun getEntityList(): MutableList<IEntityElement> {
        val result: MutableList<IEntityElement> = mutableListOf()

        val dbExQry = DbExecuteSingleQuery()
        dbExQry.queryTemplate = SelectQuery

        val dbRdr: IDataReader = _connector.executeReader(dbExQry)

        try {
            while (dbRdr.nextResult()) {
                val paymentForm: PaymentForm = createEntity(dbRdr)
                result.add(paymentForm)
            }
        } finally {
            dbRdr.close()
        }

        return result
    }

    override fun getEntityCollection(): SparseArray<IEntityElement> {
        val result: SparseArray<IEntityElement> = SparseArray()

        val dbExQry = DbExecuteSingleQuery()
        dbExQry.queryTemplate = SelectQuery

        val dbRdr: IDataReader = _connector.executeReader(dbExQry)

        try {
            while (dbRdr.nextResult()) {
                val paymentForm: PaymentForm = createEntity(dbRdr)
                // A row whose PaymentFormId is null is stored under key 0, and a later row with
                // the same key replaces the earlier one.
                result.append(paymentForm.paymentFormId ?: 0, paymentForm)
            }
        } finally {
            dbRdr.close()
        }

        return result
    }

    /**
     * Writes are not supported here; callers always get null.
     */
    override fun modify(item: EntityElement): EntityElement? {
        return null
    }

    /**
     * Column positions are looked up by name for each row, so the mapping does not depend on the
     * column order in SelectQuery.
     */
    private fun createEntity(reader: IDataReader): PaymentForm {
        val paymentFormIdId = reader.getOrdinal("PaymentFormId")
        val nameId = reader.getOrdinal("Name")
        val termReceivablesId = reader.getOrdinal("TermReceivables")
        val termLiabilitiesId = reader.getOrdinal("TermLiabilities")
        val activeId = reader.getOrdinal("Active")

        val paymentFormId: Int? = reader.getInt32(paymentFormIdId)
        val name: String? = reader.getString(nameId)
        val termReceivables: Int? = reader.getInt32(termReceivablesId)
        val termLiabilities: Int? = reader.getInt32(termLiabilitiesId)
        val active: Int? = reader.getInt32(activeId)

        return PaymentForm(paymentFormId, name, termReceivables, termLiabilities, active)
    }
}
