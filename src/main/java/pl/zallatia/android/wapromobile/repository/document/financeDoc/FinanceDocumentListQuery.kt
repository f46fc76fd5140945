/*
 * Builds the SQL for a list of Kp and Kw finance documents with payer name, till name, a status
 * label and colour, and currency-aware amount columns, and binds two optional filters. The
 * constructor runs prepareQuery, which formats the template and sets it on the base class. It then
 * binds DocumentTypeId and CustomerId through createParameterList, which takes each value from the
 * EntityData when it holds one for the DocumentList entity.
 */
package pl.zallatia.android.wapromobile.repository.document.financeDoc

import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityData
import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Data.DbType
import ZallaTia.Data.SqlClient.DbExecuteSingleQuery
import ZallaTia.Data.SqlClient.DbParameterSingleValue
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.entity.document.DocumentStatus
import pl.zallatia.android.wapromobile.entity.document.DocumentType
import pl.zallatia.android.wapromobile.repository.query.QueryParameter

class FinanceDocumentListQuery(entityData: EntityData?) : DbExecuteSingleQuery() {
    /**
     * Must stay declared above the init block, because property initializers and init run in
     * declaration order and prepareQuery reads this field.
     */
    private val _entityData: EntityData? = entityData

    init {
        prepareQuery()
    }

    private fun prepareQuery() {
        val sqlCaseItems: String = DocumentStatus.sqlCaseItems
        val sqlCaseItemsForColors: String = DocumentStatus.sqlCaseItemsForColors
        // The DocumentStatus fragments are joined into the string before format runs, so a %
        // inside them would be read as a format specifier. The template adds no END or comma
        // between the two CASE parts, so both must come from those fragments. With CurrencySymbol
        // EUR, CurrencyAmount 10 and Amount 43, AmountInformation reads "€ 10  43 zł"; with no
        // currency it reads "43 zł".
        @Suppress("LocalVariableName") val QueryTemplate = (
                "SELECT D.FinDocId," +
                        " D.CreateDate," +
                        " D.PayerId," +
                        " D.Type," +
                        " D.Status," +
                        " D.Number," +
                        " DATE(D.IssueDate) as IssueDate," +
                        "C.Name as Payer," +
                        " D.RemoteDelFlag," +
                        " D.Amount," +
                        " T.Name as Cash," +
                        " D.CustomerId," +
                        " CASE D.Status " +
                        sqlCaseItems +
                        "CASE D.Status " + sqlCaseItemsForColors +
                        ", CASE WHEN D.CurrencySymbol is null THEN 0 ELSE D.CurrencyAmount END as CurrencyAmount" +
                        " , CASE WHEN D.CurrencySymbol is null THEN 'PLN' ELSE D.CurrencySymbol END as CurrencySymbol" +
                        " , CASE WHEN D.CurrencySymbol is null THEN 1 ELSE D.CurrencyConverter END as CurrencyConverter" +
                        " , CASE D.CurrencySymbol  WHEN 'EUR' THEN '€ ' || D.CurrencyAmount || '  ' WHEN 'USD' THEN '$ ' || D.CurrencyAmount || '  ' ELSE '' END || D.Amount || ' zł' as AmountInformation" +
                        " FROM dbo_FinancialDocument D," +
                        " dbo_Customer C," +
                        " dbo_Till T" +
                        " WHERE D.PayerId=C.CustomerId AND D.TillId=T.TillId AND D.Type = coalesce( @DocumentTypeId, D.Type )" +
                        " and D.Type IN (%d, %d) and D.CustomerId = coalesce( @CustomerId, D.CustomerId) "
                ).format(DocumentType.Kp.value, DocumentType.Kw.value)

        setQueryTemplate(QueryTemplate)

        try {
            // Both parameters default to null. When EntityData supplies no value, each coalesce
            // test compares the column with itself, so the filter admits all Kp and Kw rows. Rows
            // without a matching customer or till, or with a NULL CustomerId, still never appear.
            val filterParamList = listOfNotNull(
                QueryParameter("DocumentTypeId", null, DbType.Integer),
                QueryParameter("CustomerId", null, DbType.Integer)
            ).toMutableList()
            addParameterListWithValue(
                createParameterList(filterParamList, _entityData)
            )
        } catch (e: Exception) {
            // Errors from building parameters are reported here instead of leaving the
            // constructor. Since createParameterList runs before addParameterListWithValue, a
            // failure leaves the template set with no parameters attached.
            ExceptionHandler.handleException(e)
        }
    }

    companion object {
        @JvmStatic
        @Throws(Exception::class)
        fun createParameterList(
            parameters: List<QueryParameter>,
            entityData: EntityData?
        ): List<DbParameterSingleValue> {
            // A fresh DocumentList entity is the key that EntityData is asked about for every
            // parameter name.
            val entity =
                Entity(EntityType.DocumentList.value)
            return parameters.map { queryParameter ->
                val parameterName = queryParameter.name
                var parameterValue = queryParameter.value

                if (entityData != null && entityData.isEntityValueFromDataCollection(
                        parameterName,
                        entity
                    )
                )
                    // Only names that EntityData reports as held in its data collection are
                    // overridden. Other names keep the QueryParameter default, and so does every
                    // parameter when entityData is null.
                    parameterValue = entityData.getValue(entity, parameterName)

                // The @ prefix makes "CustomerId" bind to @CustomerId in the template; map keeps
                // the input order.
                DbParameterSingleValue(
                    "@$parameterName",
                    queryParameter.type,
                    parameterValue
                )
            }
        }
    }
}
