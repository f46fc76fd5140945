/*
 * Renders a replication log table, one SyncInfo per row, by building a new TextView for every cell
 * in getCellView. Column 0 shows a status icon, column 1 the end date, and columns 2 and 3 the
 * uploaded and downloaded byte counts. Any other column gets no view.
 */
package pl.zallatia.android.opt.presentation.adapter

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat

import de.codecrafters.tableview.TableDataAdapter

import java.text.SimpleDateFormat

import pl.zallatia.android.opt.domain.model.SyncInfo
import pl.zallatia.android.wapromobile.R

class ReplicationLogsTableAdapter(context: Context, data: List<SyncInfo>) : TableDataAdapter<SyncInfo>(context, data) {

    override fun getCellView(rowIndex: Int, columnIndex: Int, parentView: ViewGroup): View? {

        val textView = TextView(context)
        textView.setPadding(0, 20, 0, 20)

        when (columnIndex) {
            0 -> {
                val syncInfo = getItem(rowIndex)
                // A missing row or result counts as 0, which selects a green icon; any nonzero
                // result selects red, and isAuto picks the automatic-replication variant.
                val syncResult = syncInfo?.syncResult ?: 0
                val hasAutomaticReplication = getItem(rowIndex)?.isAuto ?: false

                val icon = when(syncResult) {
                    0 -> if(hasAutomaticReplication) R.drawable.ic_autoreplication_green_24dp else R.drawable.ic_replication_green_24dp
                    else -> if(hasAutomaticReplication) R.drawable.ic_autoreplication_red_24dp else R.drawable.ic_replication_red_24dp
                }

                textView.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(context, icon), null, null, null)
                // Replaces the vertical padding set above, so icon cells get horizontal padding
                // only.
                textView.setPadding(10, 0, 5, 0)
                textView.gravity = Gravity.CENTER
            }
            1 -> {
                // A new formatter is built for each cell, in the default locale, giving
                // day/month/year with 24-hour time.
                val formatter = SimpleDateFormat("dd/MM/yyyy HH:mm")
                textView.text = formatter.format(getItem(rowIndex)?.dateEnd)
                textView.gravity = Gravity.CENTER
            }
            2 -> {
                textView.text = (getItem(rowIndex)?.bytesUpload ?: 0).toString()
                textView.gravity = Gravity.CENTER
            }
            3 -> {
                textView.text = (getItem(rowIndex)?.bytesDownload ?: 0).toString()
                textView.gravity = Gravity.CENTER
            }
            else -> {
                // Columns beyond 3 return no view.
                return null
            }
        }

        return textView
    }
}
