/*
 * Builds the SQL for the warehouse document list, and the shape of that SQL depends on the
 * application variant. Construction runs prepareQuery once. It appends a customer-joined SELECT
 * and, for the trader and storekeeper variants, a UNION with a second SELECT that also accepts
 * documents without a matching customer. It then fills the %d placeholders with a variant-specific
 * number of document-type values and stores the result in queryTemplate. After that it binds
 * @DocumentTypeId and @CustomerId through createParameterList, which takes values from EntityData
 * when that object holds them.
 */
package pl.zallatia.android.wapromobile.repository.document.warehouseDoc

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

class WarehouseDocumentListQuery(entityData: EntityData?) : DbExecuteSingleQuery() {
    private val entityData: EntityData?

    init {
        // This must be assigned before prepareQuery runs, because prepareQuery passes entityData
        // to createParameterList.
        this.entityData = entityData
        prepareQuery()
    }

    private fun prepareQuery() {
        val variant = Variant.getVariant()
        // This is an empty string, so for variants other than trader and storekeeper the query
        // simply ends after the first SELECT, with no UNION.
        val conditionToFilterPurchase = ""
        // Only the trader variant hides documents received for edit
        val conditionToFilterEmployeeSell = if (variant === ApplicationVariant.MobileTrader) {
            " AND D.Status<>" + DocumentStatus.KReceivedForEdit.value + " "
        } else {
            ""
        }
        // These type values are concatenated directly into the SQL rather than filled in through
        // %d. For that reason the storekeeper filter that uses them adds no placeholders to the
        // count that String.format must fill.
        val typeIds = DocumentType.Wz.value.toString() +
                ", " + DocumentType.Su.value +
                ", " + DocumentType.RW.value +
                ", " + DocumentType.PW.value +
                ", " + DocumentType.PZ.value +
                ", " + DocumentType.REM.value +
                ", " + DocumentType.Mw.value +
                ", " + DocumentType.RO.value +
                ", " + DocumentType.ZamowienieDost.value +
                ", " + DocumentType.ZamowienieOdb.value +
                ", " + DocumentType.Offer.value
        // This is a subset of typeIds. Documents of these types pass the storekeeper filter only
        // when their status is KReceivedForEdit, while the other types in typeIds pass with any
        // status. For example, a Wz with another status is dropped, but an RW is kept.
        val typeIdsinBlue = DocumentType.ZamowienieDost.value.toString() + ", " + DocumentType.ZamowienieOdb.value+", " + DocumentType.Wz.value+", " + DocumentType.PZ.value
        // NOT EXISTS keeps only documents whose CustomerId matches no dbo_Customer row. This
        // filter therefore only adds rows to the UNION half that the inner-joined first half
        // cannot return.
        val filterToForMobileStorekeeper = " AND D.Type IN ($typeIds) AND NOT EXISTS (SELECT 1 FROM dbo_Customer C2 WHERE C2.CustomerId = D.CustomerId) AND (D.Type NOT IN ($typeIdsinBlue) OR (D.Status = ${DocumentStatus.KReceivedForEdit.value} AND D.Type IN ($typeIdsinBlue)))"
        // The first half joins customers through the WHERE clause, so a document without a
        // matching customer is left out here. Rows with Type 19 and DocumentDirection 'P' have
        // their worth values negated, so a WorthNet of 100 is shown as -100.
        val query = StringBuilder().append("SELECT D.DocumentId as DocumentId, D.CreateDate as CreateDate, D.CustomerId as CustomerId, D.Type as Type, D.Status as Status, D.Number as Number, DATE(D.IssueDate) as IssueDate,C.Name as Name, D.RemoteDelFlag as RemoteDelFlag, CASE WHEN (D.Type = 19 AND D.DocumentDirection = 'P') THEN D.WorthNet * -1 ELSE D.WorthNet END as WorthNet, CASE WHEN (D.Type = 19 AND D.DocumentDirection = 'P') THEN D.WorthGross * -1 ELSE D.WorthGross END as WorthGross, coalesce(D.SourceDocNumber,' ') as SourceDocNumber, D.SourceDocId as SourceDocId, 'Kod kontrahenta: ' || C.SystemId as SystemId, coalesce(SE.Name,' ') as SysStatus, CASE D.Status ")
            .append(DocumentStatus.sqlCaseItems)
            .append("CASE D.Status ")
            .append(DocumentStatus.sqlCaseItemsForColors)
            .append("FROM dbo_Document D, dbo_Customer C LEFT OUTER JOIN dbo_DocStatusExt SE ON D.DocStatusExtId = SE.DocStatusExtId ")
            .append("WHERE  ")
            .append(" D.CustomerId=C.CustomerId ")
            .append(" AND  ")
            .append(" D.Type = coalesce( @DocumentTypeId, D.Type ) ")
            .append(
                if (variant === ApplicationVariant.MobileTrader) {
                    " AND D.Type IN (%d, %d, %d, %d, %d)"
                } else {
                    // The number of %d placeholders in this IN list depends on the variant: five
                    // for the trader, eleven for the storekeeper and one for any other variant.
                    // These counts must match the String.format calls below.
                    if (variant === ApplicationVariant.MobileStorekeeper) {
                        " AND D.Type IN (%d, %d, %d, %d, %d, %d, %d, %d, %d, %d, %d)"
                    } else {
                        " AND D.Type IN (%d)"
                    }
                }
            )
            .append(" AND D.CustomerId = coalesce( @CustomerId, D.CustomerId) ")
            .append(conditionToFilterEmployeeSell)
            .append(
                if ((variant === ApplicationVariant.MobileTrader) || (variant === ApplicationVariant.MobileStorekeeper)) {
                    // This second half uses a left outer join, so documents with no customer still
                    // appear, with Name coalesced to ''. Its customer test is written as
                    // "@CustomerId IS NULL OR ..." because coalesce would compare a NULL
                    // CustomerId with itself, which is not true in SQL, and that row would be
                    // dropped. UNION also removes rows that are identical in both halves.
                    StringBuilder().append("UNION ")
                        .append("SELECT D.DocumentId as DocumentId, D.CreateDate as CreateDate, D.CustomerId as CustomerId, D.Type as Type, D.Status as Status, D.Number as Number, DATE(D.IssueDate) as IssueDate,coalesce(C.Name,'') as Name, D.RemoteDelFlag as RemoteDelFlag, CASE WHEN (D.Type = 19 AND D.DocumentDirection = 'P') THEN D.WorthNet * -1 ELSE D.WorthNet END as WorthNet, CASE WHEN (D.Type = 19 AND D.DocumentDirection = 'P') THEN D.WorthGross * -1 ELSE D.WorthGross END as WorthGross, D.SourceDocNumber as SourceDocNumber, D.SourceDocId as SourceDocId, 'Kod kontrahenta: ' || C.SystemId as SystemId, coalesce(SE.Name,' ') as SysStatus, CASE D.Status ")
                        .append(DocumentStatus.sqlCaseItems)
                        .append("CASE D.Status ")
                        .append(DocumentStatus.sqlCaseItemsForColors)
                        .append("FROM dbo_Document D left outer join dbo_Customer C on D.CustomerId=C.CustomerId LEFT OUTER JOIN dbo_DocStatusExt SE ON D.DocStatusExtId = SE.DocStatusExtId ")
                        .append("WHERE  ")
                        .append(" D.Type = coalesce( @DocumentTypeId, D.Type ) ")
                        .append(
                            if (variant === ApplicationVariant.MobileStorekeeper) {
                                // The storekeeper filter already has its type values inlined, so
                                // the storekeeper UNION half adds no %d placeholders.
                                filterToForMobileStorekeeper
                            } else {
                                " AND D.Type IN (%d, %d) "
                            }
                        )
                        .append(conditionToFilterEmployeeSell)
                        .append(" AND   (@CustomerId IS NULL OR D.CustomerId = @CustomerId) ")
                        .toString()
                } else {
                    conditionToFilterPurchase
                }
            )
        var formattedQueryTemplate: String
        if (variant === ApplicationVariant.MobileTrader) {
            // Seven values for seven %d. Wz, Su, RW, PW and PZ fill the five-item IN list, and Mw
            // and RO fill "D.Type IN (%d, %d)" in the UNION branch, whose outer join also takes
            // documents without a customer (an Mw has none). This order must stay in step with the
            // template.
            formattedQueryTemplate = String.format(
                query.toString(),
                DocumentType.Wz.value, DocumentType.Su.value, DocumentType.RW.value,
                DocumentType.PW.value, DocumentType.PZ.value,
                DocumentType.Mw.value, DocumentType.RO.value
            )
        } else {
            if (variant === ApplicationVariant.MobileStorekeeper) {
                // These eleven values fill the eleven placeholders of the first half's IN list, in
                // the order Wz, Su, RW, PW, PZ, REM, Mw, RO, ZamowienieDost, ZamowienieOdb, Offer.
                formattedQueryTemplate = String.format(
                    query.toString(),
                    DocumentType.Wz.value, DocumentType.Su.value, DocumentType.RW.value,
                    DocumentType.PW.value, DocumentType.PZ.value, DocumentType.REM.value,
                    DocumentType.Mw.value, DocumentType.RO.value,
                    DocumentType.ZamowienieDost.value,
                    DocumentType.ZamowienieOdb.value,
                    DocumentType.Offer.value
                )
            } else {
                // Variants other than trader and storekeeper have a single placeholder, which is
                // filled with the REM value.
                formattedQueryTemplate = String.format(query.toString(), DocumentType.REM.value)
            }
        }
        // The formatted text is stored before the parameters are built, so it is in place even if
        // binding fails below.
        queryTemplate = formattedQueryTemplate
        try {
            val parameterList: MutableList<QueryParameter> = ArrayList()
            // Both parameters default to null, and in that case the coalesce and IS NULL tests let
            // every type and every customer that passes the other conditions through.
            parameterList.add(QueryParameter("DocumentTypeId", null, DbType.Integer))
            parameterList.add(QueryParameter("CustomerId", null, DbType.Integer))
            addParameterListWithValue(createParameterList(parameterList, entityData))
        } catch (e: Exception) {
            // The exception is handed to ExceptionHandler and not rethrown, so construction
            // completes, though the parameters may not have been added.
            ExceptionHandler.handleException(e)
        }
    }

    companion object {
        /**
         * For each parameter this returns one "@"-prefixed value. It uses the value from
         * entityData when entityData holds that name for a DocumentList entity, and otherwise
         * keeps the parameter's default. The output keeps the order of the input list.
         */
        @JvmStatic
        @Throws(Exception::class)
        fun createParameterList(
            parameters: List<QueryParameter>,
            entityData: EntityData?
        ): List<DbParameterSingleValue> {
            val outputList: MutableList<DbParameterSingleValue> = ArrayList()
            val entity = Entity(EntityType.DocumentList.value)
            for (queryParameter in parameters) {
                var value = queryParameter.value
                if (entityData != null && entityData.isEntityValueFromDataCollection(
                        queryParameter.name,
                        entity
                    )
                ) {
                    value = entityData.getValue(entity, queryParameter.name)
                }
                outputList.add(DbParameterSingleValue("@" + queryParameter.name, queryParameter.type, value))
            }
            return outputList
        }
    }
}
