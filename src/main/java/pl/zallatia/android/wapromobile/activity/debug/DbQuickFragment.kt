/*
 * Lets the user pick a table from a spinner and shows its first rows below. onCreateView loads the
 * table names and wires the spinner's selection to show, which queries the table and renders it
 * into the scroll view. selectTable can be called by the schema page before the view exists; the
 * name is then kept in _pendingTable and applied at the end of onCreateView.
 */
package pl.zallatia.android.wapromobile.activity.debug

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView

import androidx.fragment.app.Fragment

/** Inspector page: pick a table and see its first rows. */
class DbQuickFragment : Fragment() {
    private var _tables: List<String> = emptyList()
    private var _spinner: Spinner? = null
    private var _content: ScrollView? = null
    private var _pendingTable: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val layout = LinearLayout(context)
        layout.orientation = LinearLayout.VERTICAL
        val spinner = Spinner(context)
        // A failed lookup gives an empty spinner rather than an error.
        _tables = try { DbInspectorData.tableNames(context) } catch (e: Exception) { emptyList() }
        spinner.adapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, _tables)
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // Positions index _tables, the same list the adapter was given.
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) = show(_tables[position])
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        val content = ScrollView(context)
        layout.addView(spinner)
        layout.addView(content, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        _spinner = spinner
        _content = content
        // Applied last, once _spinner and _content are set, so selectTable takes its normal path.
        _pendingTable?.let { selectTable(it) }
        return layout
    }

    /** Shows the given table (called by the schema page through the activity). */
    fun selectTable(tableName: String) {
        val spinner = _spinner
        if (spinner == null) {
            _pendingTable = tableName
            return
        }
        _pendingTable = null
        val index = _tables.indexOf(tableName)
        // When the table is in the list and not yet selected, changing the selection lets the
        // listener call show. When it is already selected, so no selection event comes, or not in
        // the list, show runs directly.
        if (index >= 0 && spinner.selectedItemPosition != index) spinner.setSelection(index) else show(tableName)
    }

    private fun show(tableName: String) {
        val content = _content ?: return
        val context = content.context
        content.removeAllViews()
        content.addView(try {
            // Double quotes in the name are doubled so it stays one quoted identifier; for
            // example, a"b becomes "a""b". The limit matches the row cap in query.
            DbInspectorData.render(context, DbInspectorData.query(context, "select * from \"${tableName.replace("\"", "\"\"")}\" limit ${DbInspectorData.RowLimit}"))
        } catch (e: Exception) {
            // The error message is shown in place of the table.
            TextView(context).apply { text = e.message ?: e.toString() }
        })
    }
}
