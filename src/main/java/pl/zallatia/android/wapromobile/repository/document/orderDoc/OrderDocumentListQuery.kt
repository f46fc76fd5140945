/*
 * Builds the SQL for a list of documents of the ZamowienieOdb, ZamowienieDost and Offer types,
 * with customer name, extended status, and a status label and colour. It also binds optional
 * document type and customer filters. prepareQuery, run from the constructor, fills the class-wide
 * template's IN list with the three type values and adds a status exclusion in the MobileTrader
 * variant. It sets the result, then binds parameters through createParameterList, which takes each
 * value from EntityData when it holds one for the DocumentList entity.
 */
package pl.zallatia.android.wapromobile.repository.document.orderDoc

import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityData
import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Data.DbType
import ZallaTia.Data.SqlClient.DbExecuteSingleQuery
import ZallaTia.Data.SqlClient.DbParameterSingleValue
import pl.zallatia.android.wapromobile.ApplicationVariant
import pl.zallatia.android.wapromobile.Variant
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.entity.document.DocumentStatus
import pl.zallatia.android.wapromobile.entity.document.DocumentType
import pl.zallatia.android.wapromobile.repository.query.QueryParameter

class OrderDocumentListQuery(entityData: EntityData?) : DbExecuteSingleQuery() {
    private val _entityData: EntityData? = entityData

    init {
        prepareQuery()
    }

    private fun prepareQuery() {
        // The three values are joined with commas into the single %s slot, so values a, b and c
        // give D.Type IN (a,b,c).
        val queryTemplate =
            QueryTemplate.format(
                DocumentType.ZamowienieOdb.value
                    .toString() + "," + DocumentType.ZamowienieDost.value
                    .toString() + "," + DocumentType.Offer.value.toString()
            )

        // The template ends in a WHERE clause with a trailing space, so appending works. In
        // MobileTrader, rows with status KReceivedForEdit are hidden, and so are rows with a NULL
        // Status, since <> is not true for NULL. Other variants get the template unchanged.
        setQueryTemplate(
            if (Variant.variant == ApplicationVariant.MobileTrader) queryTemplate + " " +
                    "AND D.Status<>" + DocumentStatus.KReceivedForEdit.value else queryTemplate
        )

        try {
            val filterParamList = listOfNotNull(
                QueryParameter("DocumentTypeId", null, DbType.Integer),
                QueryParameter("CustomerId", null, DbType.Integer)
            ).toMutableList()
            addParameterListWithValue(
                createParameterList(filterParamList, _entityData)
            )
        } catch (e: Exception) {
            // A failure while building parameters is reported here rather than thrown, leaving the
            // template set without bound parameters.
            ExceptionHandler.handleException(e)
        }
    }

    companion object {
        /**
         * Built once for the class and shared by every instance. The DocumentStatus fragments are
         * joined in before format, so any % in them would be read as a format specifier. The inner
         * JOIN drops documents with no matching customer, while the outer join to dbo_DocStatusExt
         * keeps them and SysStatus becomes ' '. Rows of Type 7 get NULL WorthPayments.
         */
        private val QueryTemplate = "SELECT D.DocumentId, D.CreateDate, D.CustomerId, D.Type" +
                ", D.Status, D.Number, DATE(D.IssueDate) as IssueDate, C.Name, D.RemoteDelFlag" +
                ", D.WorthNet, D.WorthGross, " +
                "CASE D.Type WHEN 7 THEN NULL ELSE D.WorthPayments END as WorthPayments" +
                ", coalesce(SE.Name,' ') as SysStatus, D.DocStatusExtRemarks, CASE D.Status " +
                DocumentStatus.sqlCaseItems + "CASE D.Status " + DocumentStatus.sqlCaseItemsForColors +
                ", D.ChildDocNumber as ChildDocNumber" +
                " FROM dbo_Document D" +
                " JOIN dbo_Customer C ON D.CustomerId = C.CustomerId" +
                " LEFT OUTER JOIN dbo_DocStatusExt SE ON D.DocStatusExtId = SE.DocStatusExtId" +
                " WHERE D.Type = coalesce( @DocumentTypeId, D.Type ) and D.Type IN (%s)" +
                " and D.CustomerId = coalesce( @CustomerId, D.CustomerId) "


        @JvmStatic
        @Throws(Exception::class)
        fun createParameterList(
            parameters: List<QueryParameter>,
            entityData: EntityData?
        ): List<DbParameterSingleValue> {
            val entity = Entity(EntityType.DocumentList.value)
            return parameters.map { queryParameter ->
                val parameterName = queryParameter.name
                var parameterValue = queryParameter.value

                if (entityData != null && entityData.isEntityValueFromDataCollection(
                        parameterName,
                        entity
                    )
                )
                    // Names that EntityData does not hold keep their null default, and each
                    // coalesce test then matches every row whose column is not NULL.
                    parameterValue = entityData.getValue(entity, parameterName)

                DbParameterSingleValue(
                    "@$parameterName",
                    queryParameter.type,
                    parameterValue
                )
            }
        }
    }
}
