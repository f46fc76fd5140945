/*
 * Lists every table in sqlite_master, with its CREATE statement below its bold name. Tapping a
 * name asks the hosting DbInspectorActivity to open that table on the quick page; in any other
 * host activity the tap does nothing. A query error replaces the list with its message.
 */
package pl.zallatia.android.wapromobile.activity.debug

import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.fragment.app.Fragment

/** Inspector page: the tables with their definitions; a table name opens it on the quick page. */
class DbSchemaFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val layout = LinearLayout(context)
        layout.orientation = LinearLayout.VERTICAL
        try {
            // Rows come in name order; row[0] is the table name and row[1] its definition, or the
            // text NULL when the definition is null.
            for (row in DbInspectorData.query(context, "select name, sql from sqlite_master where type = 'table' order by name").rows) {
                layout.addView(TextView(context).apply {
                    text = row[0]
                    setTypeface(null, Typeface.BOLD)
                    setPadding(12, 16, 12, 4)
                    setOnClickListener { (activity as? DbInspectorActivity)?.navigateToQuick(row[0]) }
                })
                layout.addView(TextView(context).apply {
                    text = row[1]
                    setPadding(24, 0, 12, 8)
                })
            }
        } catch (e: Exception) {
            layout.addView(TextView(context).apply { text = e.message ?: e.toString() })
        }
        return ScrollView(context).apply { addView(layout) }
    }
}
