/*
 * Loads the error records attached to one document from dbo_DocumentError and resolves a readable
 * position name for each. getDocumentListError runs a parameterized select for a document id and
 * type, then maps every row with createEntity. While the outer reader is still open, createEntity
 * calls getPositionName, which runs one more scalar query per row on the same connector, so n
 * errors cost n + 1 queries. find and modify return null, leaving getDocumentListError as the
 * working entry point.
 */
package pl.zallatia.android.wapromobile.repository.document

import ZallaTia.Common.Entity.EntityElement
import ZallaTia.Common.Entity.EntityIdentity
import ZallaTia.Common.Entity.EntityState
import ZallaTia.Common.Repository.RepositoryIdentity
import ZallaTia.Data.DbType
import ZallaTia.Data.IDataReader
import ZallaTia.Data.SqlClient.DataBaseManager
import ZallaTia.Data.SqlClient.DbExecuteSingleQuery
import ZallaTia.Data.SqlClient.DbParameterSingleValue
import ZallaTia.Data.SqlClient.IDbConnector
import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.Configuration
import pl.zallatia.android.wapromobile.entity.document.DocumentError
import pl.zallatia.android.wapromobile.entity.document.DocumentType
import pl.zallatia.android.wapromobile.repository.datarepository.BaseDbEntityRepository

class DocumentErrorRepository(identity: RepositoryIdentity?) : BaseDbEntityRepository<EntityElement>(identity) {

    /**
     * Resolved once per instance from the application context and configured database name; both
     * the list query and every position-name lookup share it.
     */
    private var _connector: IDbConnector =
        DataBaseManager.getInstance(
            Application.instance.application.applicationContext
        ).getDbManager(Configuration.databaseName)
            .dbConnector

    override fun find(entityIdentity: EntityIdentity): EntityElement? {
        return null
    }

    override fun modify(item: EntityElement): EntityElement? {
        return null
    }

    companion object {
        private const val SelectQuery: String = "SELECT DocumentId, Type, DocumentDetailId, Name, Description, ErrorTypeId FROM dbo_DocumentError DE WHERE DE.DocumentId=@DocumentId AND DE.Type=@Type"
        private const val SelectQueryDocumentDetail: String = "SELECT P.Name FROM dbo_DocumentDetail DD JOIN dbo_ProductWarehouse PW ON PW.ProductUniqueId=DD.ProductUniqueId JOIN dbo_Product P ON P.ProductId=PW.productId WHERE DD.DocumentDetailId=%d"
        private const val SelectQueryDocument: String = "SELECT Number FROM dbo_Document WHERE DocumentId=%d"
        private const val SelectQueryFinancialDocDetail: String = "SELECT Title FROM dbo_FinancialDocDetail WHERE FinDocDetailId=%d"
        private const val SelectQueryFinancialDocument: String = "SELECT Number FROM dbo_FinancialDocument WHERE FinDocId=%d"
    }

    /**
     * Name and Description may be database NULL and are checked. The three ids and ErrorTypeId are
     * read as Int32 with no null check.
     */
    private fun createEntity(reader: IDataReader): DocumentError {
        val documentIdIndex = reader.getOrdinal("DocumentId")
        val typeIndex = reader.getOrdinal("Type")
        val documentDetailIdIndex = reader.getOrdinal("DocumentDetailId")
        val nameIndex = reader.getOrdinal("Name")
        val descriptionIndex = reader.getOrdinal("Description")
        val errorTypeIndex = reader.getOrdinal("ErrorTypeId")

        val documentId = reader.getInt32(documentIdIndex)
        val type = reader.getInt32(typeIndex)
        val documentDetailId = reader.getInt32(documentDetailIdIndex)
        val errorTypeId = reader.getInt32(errorTypeIndex)
        val description: String? = if (reader.isDBNull(descriptionIndex)) null else reader.getString(descriptionIndex)
        val name: String? = if (reader.isDBNull(nameIndex)) null else reader.getString(nameIndex)
        // The position name is computed while the outer reader is positioned on this row,
        // triggering one extra query per error.
        val positionName = getPositionName(documentId, documentDetailId, type)

        val documentError = DocumentError(
            documentId,
            type,
            documentDetailId,
            errorTypeId,
            name,
            description,
            positionName)
        documentError.state = EntityState.Unchanged

        return documentError
    }

    /**
     * Both parameters are typed as Integer, and the document type is passed as its numeric value.
     * The reader is closed in finally, even if mapping a row throws. When no rows match, an empty
     * list is returned.
     */
    fun getDocumentListError(documentId: Int, type: DocumentType): List<DocumentError> {
        val parameters = ArrayList<DbParameterSingleValue>()
        parameters.add(createParameter("@DocumentId", DbType.Integer, documentId))
        parameters.add(createParameter("@Type", DbType.Integer, type.value))
        val query = DbExecuteSingleQuery()
        query.queryTemplate =SelectQuery
        query.addParameterListWithValue(parameters)
        val dr: IDataReader = _connector.executeReader(query)
        var documentError: ArrayList<DocumentError> = ArrayList<DocumentError>()
        try {
            while (dr.read()) documentError.add(createEntity(dr))
        } finally {
            dr.close()
        }
        return documentError
    }

    /**
     * Kp and Kw types read from the financial tables, and every other type reads from the goods
     * document tables. A detail id above zero picks the line's title or product name; zero or less
     * falls back to the header's number. For example, type Kp with detail 0 and document 15 gives
     * "SELECT Number FROM dbo_FinancialDocument WHERE FinDocId=15".
     */
    private fun getPositionName(documentId: Int, documentDetailId: Int, docType: Int): String {
        var sql: String = ""
        if (docType == DocumentType.Kp.value || docType == DocumentType.Kw.value) {
            if (documentDetailId > 0)
                sql = SelectQueryFinancialDocDetail.format(documentDetailId)
            else
                sql = SelectQueryFinancialDocument.format(documentId)

        } else {
            if (documentDetailId > 0)
                sql = SelectQueryDocumentDetail.format(documentDetailId)
            else
                sql = SelectQueryDocument.format(documentId)
        }

        val query = DbExecuteSingleQuery()
        query.queryTemplate = sql
        // The scalar is cast to a nullable String, and a null result, such as no matching row,
        // becomes an empty string.
        return (_connector.executeScalar(query) as String?) ?: ""
    }
}
