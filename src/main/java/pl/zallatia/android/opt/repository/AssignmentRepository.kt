/*
 * Reads the assignment rows of one product from the local SQLite database and pairs each with the
 * name of the assigned product. The constructor stores the product id. getData prepares one
 * parameterized query, binds that id, maps each row by the column positions in BarcodeColumn, and
 * closes the statement in finally. Errors are logged rather than thrown, so callers get a list
 * that may be empty or partial.
 */
package pl.zallatia.android.opt.repository

import ZallaTia.SQLite3.SQLite3
import android.util.Log
import pl.zallatia.android.opt.domain.model.ProductAssignment

class AssignmentRepository(prid: Int) {
    private val sqlite: SQLite3 = SQLite3.getInstance()
    private var productId: Int? = null

    init {
        productId = prid
    }

    /**
     * Assignments of the product in AssOrder order, each with the assigned product's name.
     */
    fun getData(): List<Pair<ProductAssignment, String>> {
        val result = ArrayList<Pair<ProductAssignment, String>>()
        var statement: Long = 0
        try {
            statement = sqlite.prepareStatement("select PA.ProductAssignmentId, PA.ProductId, PA.ProductAssignedId, PA.Amount, PA.MinAmount, PA.Unit, PA.UnitId, " +
                    "PA.AmountAssignment, PA.ConversionRate, PA.Rounding, PA.Type, PA.AssOrder, P.Name from dbo_ProductAssignment PA " +
                    "left join dbo_Product P on P.ProductId = PA.ProductAssignedId where PA.ProductId = ? order by PA.AssOrder")
            // A zero handle means the statement could not be prepared, so the empty list is
            // returned. finally still runs, and closeStatement skips the zero handle.
            if (statement == 0L) return result
            // Binds the stored product id to the single placeholder, which is index 1 because
            // placeholders count from one.
            sqlite.bindIntValue(statement, 1, productId)
            while (sqlite.nextStep(statement)) {
                // Column 12 (ASSORDER + 1) is P.Name. The left join leaves it null when no product
                // matches ProductAssignedId, and the elvis turns that into an empty string, so the
                // assignment is still returned.
                result.add(Pair(ProductAssignment.Build(
                    sqlite.getIntValue(statement, BarcodeColumn.ID), sqlite.getIntValue(statement, BarcodeColumn.PRODUCTID),
                    sqlite.getIntValue(statement, BarcodeColumn.PRODUCTASSIGNEDID), sqlite.getDoubleValue(statement, BarcodeColumn.AMOUNT),
                    sqlite.getDoubleValue(statement, BarcodeColumn.MINAMOUNT), sqlite.getStringValue(statement, BarcodeColumn.UNIT),
                    sqlite.getIntValue(statement, BarcodeColumn.UNITID), sqlite.getDoubleValue(statement, BarcodeColumn.AMOUNTASSIGNMENT),
                    sqlite.getDoubleValue(statement, BarcodeColumn.CONVERSIONRATE), sqlite.getBooleanValue(statement, BarcodeColumn.ROUNDING),
                    sqlite.getStringValue(statement, BarcodeColumn.TYPE), sqlite.getIntValue(statement, BarcodeColumn.ASSORDER)),
                    sqlite.getStringValue(statement, BarcodeColumn.ASSORDER + 1) ?: ""))
            }
        } catch (ex: Exception) {
            // Rows added before the failure stay in the returned list.
            logException(ex)
        } finally {
            closeStatement(statement)
        }
        return result
    }

    private fun logException(ex: Exception?) {
        val message = "${ex?.message ?: "empty Exception"}"
        Log.e("rep", message)
    }

    /**
     * Indexes follow the select list order, so reordering the query without these constants mixes
     * up fields.
     */
    private object BarcodeColumn {
        const val ID = 0
        const val PRODUCTID = 1
        const val PRODUCTASSIGNEDID = 2
        const val AMOUNT = 3
        const val MINAMOUNT = 4
        const val UNIT = 5
        const val UNITID = 6
        const val AMOUNTASSIGNMENT = 7
        const val CONVERSIONRATE = 8
        const val ROUNDING = 9
        const val TYPE = 10
        const val ASSORDER = 11
    }

    /**
     * Zero is the initial value or a failed prepare and is not closed.
     */
    private fun closeStatement(statement: Long) {
        if (statement > 0)
            sqlite.closeStatement(statement)
    }
}
