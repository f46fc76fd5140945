/*
 * Builds the SQL for the trade document list and binds its two filter parameters. Construction
 * runs prepareQuery once: it picks one of two SELECT texts according to the EnablePayments
 * parameter, fills the document-type IN list with String.format, stores the result in
 * queryTemplate and then attaches @DocumentTypeId and @CustomerId. The companion
 * createParameterList fills these from the EntityData given to the constructor, and otherwise uses
 * each parameter's own default value. Any failure while binding parameters is passed to
 * ExceptionHandler rather than thrown from the constructor.
 */
package pl.zallatia.android.wapromobile.repository.document.tradeDoc

import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityData
import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Data.DbType
import ZallaTia.Data.SqlClient.DbExecuteSingleQuery
import ZallaTia.Data.SqlClient.DbParameterSingleValue

import android.graphics.Color

import pl.zallatia.android.wapromobile.cacheddictionary.ParameterManager
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.entity.document.DocumentStatus
import pl.zallatia.android.wapromobile.entity.document.DocumentType
import pl.zallatia.android.wapromobile.entity.parameter.ParameterType
import pl.zallatia.android.wapromobile.repository.query.QueryParameter

class TradeDocumentListQuery(entityData: EntityData?) : DbExecuteSingleQuery() {
    private val entityData: EntityData?
    private val docTypeFaktura = "Faktura"
    private val docTypeParagon = "Paragon"

    init {
        // The field is assigned before prepareQuery runs because prepareQuery reads entityData to
        // bind parameters; in the other order it would still be null at that point.
        this.entityData = entityData
        prepareQuery()
    }

    private fun prepareQuery() {
        // Adds a PaidColor column that is only used in the payments-enabled branch: a row whose
        // WorthPayments equals WorthGross gets the Color.rgb(0, 128, 0) int, and any other row
        // gets the -0x10000 constant.
        val KCaseItemsForPayAmounts = ", CASE D.WorthPayments WHEN D.WorthGross THEN " + Color.rgb(
            0, 128, 0
        ) + " ELSE " + -0x10000 + " END as PaidColor"
        var query: String
        // The EnablePayments integer defaults to 0 when unset. The two SQL texts are identical
        // except that the non-zero branch adds PaidColor after PriceForm. The text after "CASE
        // D.Status " is spliced straight from DocumentStatus, so the query is only valid SQL if
        // those fragments close their own CASE expressions.
        query = if (ParameterManager.getInteger(
                ParameterType.EnablePayments,
                0
            ) == 0
        ) "SELECT D.DocumentId," +
                " D.CreateDate," +
                " D.CustomerId," +
                " D.Type ," +
                "D.Status," +
                " D.Number," +
                " DATE(D.IssueDate) as IssueDate," +
                "C.Name," +
                " D.RemoteDelFlag ," +
                "D.WorthNet," +
                " D.WorthGross," +
                " D.WorthPayments," +
                " D.PrintCount," +
                " CASE D.Status " +
                DocumentStatus.sqlCaseItems +
                "case D.Type when " + DocumentType.Faktura.value + " then '" + docTypeFaktura + "' " +
                " when " + DocumentType.Paragon.value + " then '" + docTypeParagon + "' else '' end as TypeDescription," +
                " CASE D.Status " +
                DocumentStatus.sqlCaseItemsForColors +
                ", CASE coalesce(D.PrintCount,0) WHEN 0 THEN null ELSE " + Color.GRAY + " END " +
                " as NumberColor," +
                " D.PriceForm" +
                " FROM dbo_Document D, dbo_Customer C" +
                " WHERE D.CustomerId=C.CustomerId" +
                " AND D.Type = coalesce( @DocumentTypeId, D.Type )" +
                " and D.Type IN (%d, %d)" +
                " and D.CustomerId = coalesce( @CustomerId, D.CustomerId) " else "SELECT D.DocumentId," +
                " D.CreateDate," +
                " D.CustomerId," +
                " D.Type ," +
                "D.Status," +
                " D.Number," +
                " DATE(D.IssueDate) as IssueDate," +
                "C.Name," +
                " D.RemoteDelFlag ," +
                "D.WorthNet," +
                " D.WorthGross," +
                " D.WorthPayments," +
                " D.PrintCount," +
                " CASE D.Status " +
                DocumentStatus.sqlCaseItems +
                "case D.Type when " + DocumentType.Faktura.value + " then '" + docTypeFaktura + "' " +
                " when " + DocumentType.Paragon.value + " then '" + docTypeParagon + "' else '' end as TypeDescription," +
                " CASE D.Status " +
                DocumentStatus.sqlCaseItemsForColors +
                ", CASE coalesce(D.PrintCount,0) WHEN 0 THEN null ELSE " + Color.GRAY + " END " +
                " as NumberColor," +
                " D.PriceForm" +
                KCaseItemsForPayAmounts +
                " FROM dbo_Document D, dbo_Customer C" +
                " WHERE D.CustomerId=C.CustomerId" +
                " AND D.Type = coalesce( @DocumentTypeId, D.Type )" +
                " and D.Type IN (%d, %d)" +
                " and D.CustomerId = coalesce( @CustomerId, D.CustomerId) "
        // Fills the two %d placeholders of "D.Type IN (%d, %d)" with the Paragon value first and
        // then the Faktura value. Any other percent sign in the template would also be read by
        // String.format.
        query = String.format(query, DocumentType.Paragon.value, DocumentType.Faktura.value)
        // The template is stored before the parameters are built, so the query text exists even if
        // binding below fails.
        queryTemplate = query
        try {
            val parameterList: MutableList<QueryParameter> = ArrayList()
            // Both parameters default to null. With a null @DocumentTypeId, coalesce turns the
            // test into D.Type = D.Type, so every row already allowed by the IN list passes; the
            // same applies to @CustomerId.
            parameterList.add(QueryParameter("DocumentTypeId", null, DbType.Integer))
            parameterList.add(QueryParameter("CustomerId", null, DbType.Integer))
            addParameterListWithValue(createParameterList(parameterList, entityData))
        } catch (e: Exception) {
            // The exception is handled here and not rethrown, so the object can end up with a
            // template but no bound parameters.
            ExceptionHandler.handleException(e)
        }
    }

    companion object {
        /**
         * For each parameter it starts from the parameter's default value and replaces it with the
         * value from entityData whenever entityData reports that it holds that name for a
         * DocumentList entity. When entityData is null, all values stay at their defaults.
         */
        @JvmStatic
        @Throws(Exception::class)
        fun createParameterList(
            parameters: List<QueryParameter>,
            entityData: EntityData?
        ): List<DbParameterSingleValue> {
            val outputList: MutableList<DbParameterSingleValue> = ArrayList()
            val entity = Entity(EntityType.DocumentList.value)
            var value: Any?
            for (queryParameter in parameters) {
                value = queryParameter.value
                if (entityData != null && entityData.isEntityValueFromDataCollection(
                        queryParameter.name,
                        entity
                    )
                ) {
                    value = entityData.getValue(entity, queryParameter.name)
                }
                // The name gets an "@" prefix so that it matches the placeholders written in the
                // SQL text, for example CustomerId becomes @CustomerId.
                outputList.add(DbParameterSingleValue("@" + queryParameter.name, queryParameter.type, value))
            }
            return outputList
        }
    }
}
