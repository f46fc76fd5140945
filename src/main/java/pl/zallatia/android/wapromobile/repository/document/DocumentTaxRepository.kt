/*
 * Maps the tax summary rows of dbo_DocumentTax, keyed by DocumentId and TaxCode, to DocumentTax
 * entities and writes them back. find reads single rows, with its WHERE clause built by
 * bindParameters, and loadDocumentTaxCollection reads every row of one document through
 * prepareCollectionDataReader. modify chooses insertEntity, updateEntity or deleteEntity from the
 * entity's state inside a transaction. Each of those helpers begins, commits or rolls back a
 * transaction of its own, nested within the one modify opened. All statements go through one
 * connector resolved at construction.
 */
package pl.zallatia.android.wapromobile.repository.document

import ZallaTia.Common.Dictionary.ContextType
import ZallaTia.Common.Dictionary.Dictionary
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

import java.util.ArrayList

import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.Configuration
import pl.zallatia.android.wapromobile.entity.document.Document
import pl.zallatia.android.wapromobile.entity.document.DocumentTax
import pl.zallatia.android.wapromobile.repository.datarepository.BaseDbEntityRepository

public class DocumentTaxRepository (identity: RepositoryIdentity?) : BaseDbEntityRepository<EntityElement>(identity) {
    companion object {
        /**
         * Used only for loading one document's rows; SelectQuery is the unfiltered form that find
         * narrows through bindParameters.
         */
        private const val SelectCollectionQuery = "SELECT DocumentId, TaxCode, WorthNet, WorthTax, WorthGross FROM dbo_DocumentTax WHERE DocumentId = @DocumentId"
        private const val SelectQuery = "SELECT DocumentId, TaxCode, WorthNet, WorthTax, WorthGross FROM dbo_DocumentTax"

        /**
         * Both key columns are required, so only rows matching the document and the tax code
         * together are removed.
         */
        private const val DeleteQuery = "DELETE FROM dbo_DocumentTax WHERE DocumentId = @DocumentId AND TaxCode = @TaxCode"
        private const val InsertQuery = "INSERT INTO dbo_DocumentTax( DocumentId, TaxCode, WorthNet, WorthTax, WorthGross) VALUES( @DocumentId, @TaxCode, @WorthNet, @WorthTax, @WorthGross )"
        /**
         * Writes only the three amounts; DocumentId and TaxCode identify the row and never change
         * here.
         */
        private const val UpdateQuery = "update dbo_DocumentTax set WorthNet = @WorthNet, WorthTax = @WorthTax, WorthGross = @WorthGross where DocumentId = @DocumentId and TaxCode = @TaxCode"
    }

    /**
     * Resolved once in init and shared by every reader and transaction of this instance.
     */
    private val _connector: IDbConnector

    init {
        _connector = DataBaseManager.getInstance(Application.getInstance().getApplication().getApplicationContext()).getDbManager(
                Configuration.getDatabaseName()).getDbConnector()
    }

    /**
     * DocumentId and TaxCode are read without a null check, while each amount becomes null when
     * its column is DBNull. Setting the state here means that both find and the collection loader
     * return Unchanged entities.
     */
    private fun createEntity(reader: IDataReader): DocumentTax {
        val ordinalDocumentId = reader.getOrdinal("DocumentId")
        val ordinalTaxCode = reader.getOrdinal("TaxCode")
        val ordinalWorthNet = reader.getOrdinal("WorthNet")
        val ordinalWorthTax = reader.getOrdinal("WorthTax")
        val ordinalWorthGross = reader.getOrdinal("WorthGross")
        val documentId: Int = reader.getInt32(ordinalDocumentId)
        val taxCode = reader.getString(ordinalTaxCode)
        val worthNet =
                if (reader.isDBNull(ordinalWorthNet)) null else reader.getReal(ordinalWorthNet)
        val worthTax =
                if (reader.isDBNull(ordinalWorthTax)) null else reader.getReal(ordinalWorthTax)
        val worthGross =
                if (reader.isDBNull(ordinalWorthGross)) null else reader.getReal(
                        ordinalWorthGross
                )

        val item = DocumentTax(documentId, taxCode, worthNet, worthTax, worthGross)

        item.setState(EntityState.Unchanged)

        return item
    }

    /**
     * Shared by InsertQuery and UpdateQuery, so every placeholder name in both statements must
     * appear in this list.
     */
    private fun createParams(item: DocumentTax): List<DbParameter> {
        val params: MutableList<DbParameter> = ArrayList<DbParameter>()

        params.add(this.createParameter("@DocumentId", DbType.Integer, item.getDocumentId()))
        params.add(this.createParameter("@TaxCode", DbType.Text, item.getTaxCode()))
        params.add(this.createParameter("@WorthNet", DbType.Text, item.getWorthNet()))
        params.add(this.createParameter("@WorthTax", DbType.Text, item.getWorthTax()))
        params.add(this.createParameter("@WorthGross", DbType.Text, item.getWorthGross()))

        return params
    }

    /**
     * Returns an open reader; the caller owns it and must close it after reading all rows.
     */
    private fun prepareCollectionDataReader(documentId: Int): IDataReader {
        val query = DbExecuteSingleQuery()

        val param: MutableList<DbParameter> = ArrayList()
        param.add(createParameter("@DocumentId", DbType.Integer, documentId))

        query.setQueryTemplate(SelectCollectionQuery)
        query.setParameterList(param)

        return _connector.executeReader(query)
    }

    /**
     * Returns null for a null identity or when no row matches; if several rows match, only the
     * first is mapped.
     */
    public override fun find(entityIdentity: EntityIdentity?): EntityElement? {
        var documentTax: DocumentTax? = null

        val dbQuery = DbExecuteSingleQuery()
        val parameterList: MutableList<DbParameter> = ArrayList<DbParameter>()

        // Checked after the query objects are created but before anything touches the database.
        if (entityIdentity == null) return null

        val whereClause = bindParameters(SelectQuery, entityIdentity, parameterList)
        dbQuery.setQueryTemplate(whereClause)
        dbQuery.setParameterList(parameterList)

        val reader = _connector.executeReader(dbQuery)
        if (reader.nextResult()) {
            documentTax = this.createEntity(reader)
        }

        reader.close()

        return documentTax
    }

    /**
     * A null item makes item?.getState() null, which falls to the else branch and throws inside
     * the try, so the transaction begun here is rolled back. Example: a New item is inserted and
     * comes back Unchanged, and a Deleted item yields null.
     */
    override fun modify(item: EntityElement?): EntityElement? {
        var result: EntityElement?

        try {
            _connector.beginTransaction("DocumentTaxRepository/modify")
            result = item

            when (item?.getState()) {
                EntityState.New -> result = insertEntity(item as DocumentTax)
                EntityState.Changed -> result = updateEntity(item as DocumentTax)
                EntityState.Deleted -> result = deleteEntity(item as DocumentTax)
                EntityState.Unchanged -> {}
                else -> throw LibraryException(
                        Dictionary.getInstance().translate("dc955ec5-c701-496c-83c2-6c669dd84658",
                                "Nieobsługiwany stan encji.",
                                ContextType.Error))
            }

            _connector.commitTransaction()
        }catch (ex: Exception) {
            _connector.rollbackTransaction()
            throw ex
        }
        return result
    }

    /**
     * Begins its own transaction even when modify has one open. The item is set to Unchanged only
     * after the commit succeeds, so a failed insert leaves it New.
     */
    private fun insertEntity(item: DocumentTax): EntityElement {
        try {
            _connector.beginTransaction("DocumentTaxRepository/insertEntity")
            val query = DbExecuteSingleQuery()
            query.setQueryTemplate(InsertQuery)
            query.setParameterList(createParams(item))

            _connector.executeNonQuery(query)
            _connector.commitTransaction()
            item.setState(EntityState.Unchanged)
        }catch (ex: Exception)
        {
            _connector.rollbackTransaction()
            throw ex
        }

        return item
    }

    /**
     * Same pattern as insertEntity: on failure the item keeps its Changed state and the exception
     * is rethrown after rollback.
     */
    private fun updateEntity(item: DocumentTax): EntityElement {
        try {
            _connector.beginTransaction("DocumentTaxRepository/updateEntity")
            val query = DbExecuteSingleQuery()
            query.setQueryTemplate(UpdateQuery)
            query.setParameterList(createParams(item))

            _connector.executeNonQuery(query)
            _connector.commitTransaction()
            item.setState(EntityState.Unchanged)
        }catch (ex: Exception)
        {
            _connector.rollbackTransaction()
            throw ex
        }

        return item
    }

    /**
     * Removes the row matching both key values and returns null, while the item's state stays
     * Deleted.
     */
    private fun deleteEntity(item: DocumentTax): EntityElement? {
        try {
            _connector.beginTransaction("DocumentTaxRepository/deleteEntity")
            val query = DbExecuteSingleQuery()

            val param: MutableList<DbParameter> = ArrayList()
            param.add(createParameter("@DocumentId", DbType.Integer, item.getDocumentId()))
            param.add(createParameter("@TaxCode", DbType.Text, item.getTaxCode()))

            query.setParameterList(param)
            query.setQueryTemplate(DeleteQuery)

            _connector.executeNonQuery(query)
            _connector.commitTransaction()
        }catch (ex: Exception)
        {
            _connector.rollbackTransaction()
            throw ex
        }
        return null
    }

    /**
     * A document without an id yields an empty list, never null.
     * The reader is closed only after every row has been read.
     */
    public fun loadDocumentTaxCollection(document: Document): MutableList<DocumentTax> {

        var documentTaxCollection = ArrayList<DocumentTax>()
        
        document.getDocumentId()?.let {
            val reader  =  this.prepareCollectionDataReader(it)
            // Each call moves the reader to the next row, and createEntity reads its columns from
            // that current row.
            while (reader.nextResult())
            {
                documentTaxCollection.add(createEntity(reader))
            }
            // Reached only when the document has an id, because the reader is opened inside the
            // same let block.
            reader.close()
        }
        return documentTaxCollection
    }

}
