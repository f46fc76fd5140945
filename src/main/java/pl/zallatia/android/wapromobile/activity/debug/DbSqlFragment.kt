/*
 * Runs the statement typed in the text box when the button is pressed, on the UI thread. It
 * replaces the result area with a table, a done message or the error text, and relies on query
 * returning no columns for statements it only executes.
 */
package pl.zallatia.android.wapromobile.activity.debug

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.fragment.app.Fragment

/** Inspector page: run a SQL statement and see its rows or the error. */
class DbSqlFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val layout = LinearLayout(context)
        layout.orientation = LinearLayout.VERTICAL
        val sql = EditText(context).apply { hint = "SELECT ..."; minLines = 3 }
        val result = ScrollView(context)
        val run = Button(context).apply { text = "Wykonaj" }
        run.setOnClickListener {
            result.removeAllViews()
            result.addView(try {
                // An empty column list means the statement took the non-query path, so "Wykonano."
                // is shown. A select that finds no rows still has columns and shows only the
                // header.
                val rows = DbInspectorData.query(context, sql.text.toString())
                if (rows.columns.isEmpty()) TextView(context).apply { text = "Wykonano." } else DbInspectorData.render(context, rows)
            } catch (e: Exception) {
                // Shows the exception message, or the exception's text when it has no message.
                TextView(context).apply { text = e.message ?: e.toString() }
            })
        }
        layout.addView(sql)
        layout.addView(run)
        layout.addView(result, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        return layout
    }
}
