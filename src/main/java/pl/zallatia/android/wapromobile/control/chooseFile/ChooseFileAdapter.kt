/*
 * Adapts a list of FolderLayout.Item for a list view. Each row is inflated from R.layout.row and
 * shows the item's name on a white background. It also gets a left icon from BinaryService, chosen
 * by whether the path is a directory or has .xml in its name. Rows are recycled through a
 * ViewHolder kept in the view's tag.
 */
package pl.zallatia.android.wapromobile.control.chooseFile

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import java.io.File

import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.utils.BinaryService

class ChooseFileAdapter(private val _context: Activity, private val _item: List<FolderLayout.Item>) : BaseAdapter() {
    override fun getCount(): Int {
        return _item.size
    }

    override fun getItem(position: Int): Any? {
        return _item[position]
    }

    override fun getItemId(position: Int): Long {
        return 0
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {
        var convertView = convertView
        var holder: ViewHolder? = null
        if (convertView == null) {
            val inflater = _context.layoutInflater
            convertView = inflater.inflate(R.layout.row, null)
            holder = ViewHolder()
            holder.row = convertView.findViewById<TextView>(R.id.rowtext)
            holder.row!!.setPadding(10, 15, 10, 15)
            convertView.tag = holder
        } else {
            holder = convertView.tag as ViewHolder
        }
        val obj: FolderLayout.Item = getItem(position) as FolderLayout.Item
        // The item's path must be non-null here; a null path throws.
        val file = File(obj.path!!)
        holder.row!!.text = obj.name
        holder.row!!.setBackgroundColor(Color.WHITE)
        holder.row!!.compoundDrawablePadding = 15
        // set icon
        try {
            var bitmapDrawable: BitmapDrawable? = null
            if (!file.isDirectory) {
                val name = file.name
                // Matches ".xml" anywhere in the name, so "a.xml.bak" also takes bitmap 402;
                // directories take 401 and all other files 403.
                if (name.contains(".xml")) {
                    bitmapDrawable = BitmapDrawable(BinaryService.getInstance().getBitmap(402))
                } else {
                    bitmapDrawable = BitmapDrawable(BinaryService.getInstance().getBitmap(403))
                }
            } else {
                bitmapDrawable = BitmapDrawable(BinaryService.getInstance().getBitmap(401))
            }
            // Bounds are needed because setCompoundDrawables draws with the drawable's own bounds
            // rather than its intrinsic size.
            bitmapDrawable!!.setBounds(0, 0, bitmapDrawable.bitmap.width, bitmapDrawable.bitmap.height)
            holder.row!!.setCompoundDrawables(bitmapDrawable, null, null, null)
        } catch (e: Exception) {
            // On failure the row keeps whatever icon it had, which for a recycled row is the
            // previous item's icon.
            e.printStackTrace()
        }
        return convertView
    }

    /**
     * Caches the row's TextView so reused views skip findViewById.
     */
    class ViewHolder {
        var row: TextView? = null
    }
}
