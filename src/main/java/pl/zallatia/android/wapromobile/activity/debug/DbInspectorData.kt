/*
 * Runs SQL against the app's database named by Configuration and turns results into a table view
 * shared by the inspector pages. query decides from the statement's first word whether to read
 * rows or only execute, and copies at most RowLimit rows into a Result of strings. tableNames and
 * the schema page read sqlite_master through it, and render builds one text cell per value with a
 * bold header row.
 */
package pl.zallatia.android.wapromobile.activity.debug

import ZallaTia.Data.DataColumnCollection
import ZallaTia.Data.SqlClient.DataBaseManager
import ZallaTia.Data.SqlClient.IDbConnector

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView

import pl.zallatia.android.wapromobile.Configuration

/** Reads the app's database for the inspector pages and shows query results as a table. */
internal object DbInspectorData {
    /** Rows shown at most for one query. */
    const val RowLimit = 200

    /**
     * Column names and row values as text; each row has one value per column, and database nulls
     * appear as the text NULL.
     */
    class Result(val columns: List<String>, val rows: List<List<String>>)

    /**
     * Looked up again through the application context on every call.
     */
    private fun connector(context: Context): IDbConnector =
        DataBaseManager.getInstance(context.applicationContext).getDbManager(Configuration.databaseName).dbConnector

    fun tableNames(context: Context): List<String> =
        query(context, "select name from sqlite_master where type = 'table' order by name").rows.map { it[0] }

    /** Runs a statement; one that returns no rows (not a select, pragma or with) gives an empty result. */
    fun query(context: Context, sql: String): Result {
        val text = sql.trim()
        // The first word is taken after trimming and is lowercased, so "  SELECT *" and
        // "select\n*" both count as a select. Text that begins with a comment or a parenthesis has
        // a different first word and takes the non-query path.
        val first = text.takeWhile { !it.isWhitespace() }.lowercase()
        if (first != "select" && first != "pragma" && first != "with") {
            connector(context).executeNonQuery(text)
            // No columns is what DbSqlFragment takes to mean a statement that ran without
            // returning rows.
            return Result(emptyList(), emptyList())
        }
        val reader = connector(context).executeReader(text)
        try {
            val columns = DataColumnCollection()
            val count = reader.getColumns(columns)
            val rows = ArrayList<List<String>>()
            // Reading stops after RowLimit rows even if the reader has more, so a 500-row result
            // shows 200.
            while (rows.size < RowLimit && reader.nextResult())
                rows.add((0 until count).map { if (reader.isDBNull(it)) "NULL" else reader.getValue(it).toString() })
            return Result((0 until count).map { columns.get(it).name }, rows)
        } finally {
            // Closed in finally, so a failing column or value read does not leave the reader open.
            reader.close()
        }
    }

    fun render(context: Context, result: Result): View {
        val table = TableLayout(context)
        fun row(cells: List<String>, header: Boolean) {
            val tableRow = TableRow(context)
            for (cell in cells) tableRow.addView(TextView(context).apply {
                text = cell
                // Padding is given in pixels, not dp.
                setPadding(12, 6, 12, 6)
                setTextColor(Color.BLACK)
                if (header) setTypeface(null, Typeface.BOLD)
            })
            table.addView(tableRow)
        }
        row(result.columns, true)
        result.rows.forEach { row(it, false) }
        // The table scrolls sideways here; vertical scrolling comes from the ScrollView each page
        // puts it in.
        return HorizontalScrollView(context).apply { addView(table) }
    }
}
