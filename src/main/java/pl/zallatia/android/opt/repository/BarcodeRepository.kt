/*
 * Searches the local SQLite barcode table for entries whose barcode contains a given text and maps
 * each row to a Barcode. The query is built as a string with the text embedded in a LIKE pattern,
 * then prepared, stepped row by row and closed in finally. Failures are logged, and whatever rows
 * were read so far are returned.
 */
package pl.zallatia.android.opt.repository

import ZallaTia.SQLite3.SQLite3
import android.annotation.SuppressLint
import android.util.Log
import pl.zallatia.android.opt.domain.model.Barcode

class BarcodeRepository(private var barcodeEx: String) {
    private val sqlite: SQLite3 = SQLite3.getInstance()
    private var barcodeId: Int? = null

    @SuppressLint("Recycle")
    fun getAlikeBarcodesList(): List<Barcode> {
        val queryString = StringBuilder("select BarcodeId, WarId, BarCode, ProductId, UnitId, DefQuantity, Description from dbo_Barcode ")
        // Quotes are doubled so the text stays inside the SQL literal
        queryString.append("WHERE Barcode LIKE '%").append(barcodeEx.replace("'", "''")).append("%' ")
        // This condition is always true and leaves the result unchanged.
        queryString.append("AND 1=1 ")

        val barcodes: MutableList<Barcode> = mutableListOf()
        var statement: Long = 0


        try {
            statement = sqlite.prepareStatement(queryString.toString())
            // Zero means preparing failed, so the empty list is returned without stepping.
            if (statement == 0L) return barcodes

            while (sqlite.nextStep(statement)) {
                barcodes.add(
                    Barcode.Build(
                        barcodeId = sqlite.getIntValue(statement, BarcodeColumn.ID),
                        warId = sqlite.getStringValue(statement, BarcodeColumn.WARID),
                        barcode = sqlite.getStringValue(statement, BarcodeColumn.BARCODE),
                        productId = sqlite.getIntValue(statement, BarcodeColumn.PRODUCTID),
                        unitId = sqlite.getIntValue(statement, BarcodeColumn.UNITID),
                        defQuantity = sqlite.getDoubleValue(statement, BarcodeColumn.DEFQUANTITY),
                        description = sqlite.getStringValue(statement, BarcodeColumn.DESCRIPTION)
                    )
                )
            }
        } catch (ex: Exception) {
            logException(ex)
        } finally {
            closeStatement(statement)
        }
        return barcodes
    }

    private fun logException(ex: Exception?) {
        val message = "${ex?.message ?: "empty Exception"}"
        Log.e("rep", message)
    }

    /**
     * Indexes follow the order of the select list, and reordering one without the other mixes up
     * fields.
     */
    private object BarcodeColumn {
        const val ID = 0
        const val WARID = 1
        const val BARCODE = 2
        const val PRODUCTID = 3
        const val UNITID = 4
        const val DEFQUANTITY = 5
        const val DESCRIPTION = 6
    }

    /**
     * Only positive handles are closed, and the initial 0 is skipped.
     */
    private fun closeStatement(statement: Long) {
        if (statement > 0)
            sqlite.closeStatement(statement)
    }
}
