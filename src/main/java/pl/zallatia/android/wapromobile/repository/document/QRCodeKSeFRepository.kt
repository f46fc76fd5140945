/*
 * Reads, for a given document, the QR code links stored in dbo_QRCodeKSeF and the KSeF id stored
 * in dbo_Ksef. getLinks walks a reader and collects one string per row. getKSeFId runs a
 * single-value query and returns an empty string when nothing is found. Both methods bind
 * @DocumentId through the base repository's createParameter. The overridden find and modify return
 * null.
 */
package pl.zallatia.android.wapromobile.repository.document

import ZallaTia.Common.Entity.EntityElement
import ZallaTia.Common.Entity.EntityIdentity
import ZallaTia.Common.Repository.RepositoryIdentity
import ZallaTia.Data.DbType
import ZallaTia.Data.IDataReader
import ZallaTia.Data.SqlClient.DataBaseManager
import ZallaTia.Data.SqlClient.DbExecuteSingleQuery
import ZallaTia.Data.SqlClient.DbParameter
import ZallaTia.Data.SqlClient.IDbConnector

import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.Configuration
import pl.zallatia.android.wapromobile.entity.document.QRCodeKSeF
import pl.zallatia.android.wapromobile.repository.datarepository.BaseDbEntityRepository

class QRCodeKSeFRepository(identity : RepositoryIdentity?) :  BaseDbEntityRepository<EntityElement>(identity)
{
    private val connector : IDbConnector

    init {
        connector = DataBaseManager.getInstance(Application.getInstance().getApplication().applicationContext).getDbManager(Configuration.getDatabaseName()).getDbConnector()
    }

    /**
     * Returns links in the order the rows come back, with an empty list when the document has
     * none.
     */
    fun getLinks(documentId: Int): ArrayList<String> {
        var query = DbExecuteSingleQuery()
        val list = ArrayList<DbParameter>()
        list.add(createParameter("@DocumentId", DbType.Integer, documentId))
        query.setQueryTemplate(SelectQRQuery)
        query.setParameterList(list)
        val reader = connector.executeReader(query)
        var links = ArrayList<String>()
        while (reader.nextResult())
        {
            var qrCode = createEntity(reader)
            // A null link becomes an empty string, so the list has one entry per row. For example,
            // rows with links "a" and null give ["a", ""].
            links.add(qrCode.link ?: "")
        }

        reader.close()

        return links
    }
    /**
     * A null scalar result becomes "". A result that is not a String makes the as String? cast
     * throw a ClassCastException.
     */
    fun getKSeFId(documentId: Int?) : String
    {
        var query = DbExecuteSingleQuery()
        val list = ArrayList<DbParameter>()
        list.add(createParameter("@DocumentId", DbType.Integer, documentId))
        query.setQueryTemplate(SelectKSeFQuery)
        query.setParameterList(list)
        val result = connector.executeScalar(query)
        return result as String? ?: ""

    }

    /**
     * The column names looked up here must match those selected in SelectQRQuery, and all three
     * are read without a null check.
     */
    private fun createEntity(reader : IDataReader) : QRCodeKSeF
    {
        // mapowanie kolumn
        val qrcodeIdOrdinal = reader.getOrdinal("QRCodeId")
        val documentIdOrdinal = reader.getOrdinal("DocumentId")
        val linkOrdinal = reader.getOrdinal("Link")


        // wypełnienie encji
        val qrcodeId = reader.getInt32(qrcodeIdOrdinal)
        val documentId = reader.getInt32(documentIdOrdinal)
        val link = reader.getString(linkOrdinal)

        return QRCodeKSeF(qrcodeId, documentId, link)
    }



    /**
     * Returns null for every identity; this class is read only through getLinks and getKSeFId.
     */
    override fun find(entityIdentity: EntityIdentity): EntityElement? {
        return null
    }



    override fun modify(item: EntityElement): EntityElement? {
        return null
    }

    companion object
    {
        private val SelectQRQuery =
                "SELECT QRCodeId, DocumentId, Link FROM dbo_QRCodeKSeF WHERE DocumentId=@DocumentId"
        private val SelectKSeFQuery =
            "SELECT KsefId FROM dbo_Ksef WHERE DocumentId=@DocumentId"

    }
}
