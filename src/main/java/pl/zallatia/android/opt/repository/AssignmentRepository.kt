package pl.zallatia.android.opt.repository

import ZallaTia.SQLite3.SQLite3
import android.util.Log

class AssignmentRepository(prid: Int) {
    private val sqlite: SQLite3 = SQLite3.getInstance()
    private var productId: Int? = null

    init {
        productId = prid
    }

    private fun logException(ex: Exception?) {
        val message = "${ex?.message ?: "empty Exception"}"
        Log.e("rep", message)
    }

    /**
     * Zero-based positions of the columns in a result row; they must follow the order of the
     * select list.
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
     * A handle of zero or below means nothing was prepared, so there is nothing to close.
     */
    private fun closeStatement(statement: Long) {
        if (statement > 0)
            sqlite.closeStatement(statement)
    }
}
