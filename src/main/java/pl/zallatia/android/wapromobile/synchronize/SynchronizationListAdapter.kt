/*
 * Adapter that shows one icon and one text per row. Each row is built in code as a LinearLayout
 * holding an ImageView and a Label. A ViewHolder kept in the layout's tag lets getView reuse a
 * recycled row and only rebind its icon and text. After addItem, refreshAdapter must be called so
 * attached views are told of the change.
 */
package pl.zallatia.android.wapromobile.synchronize

import ZallaTia.Controls.ImageView
import ZallaTia.Controls.Label

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.LinearLayout

class SynchronizationListAdapter(private val _context: Context) : BaseAdapter() {

    /**
     * Passed to setPadding, so the row and icon paddings are in pixels.
     */
    private val RowPadding = 20
    private val IconPadding = 15
    private val TextSize = 20f

    private val _items = ArrayList<Item>()

    class Item {
        @JvmField
        var icon: Drawable? = null
        @JvmField
        var text: String? = null
    }

    class ViewHolder {
        var imageView: ImageView? = null
        var label: Label? = null
    }

    fun addItem(item: Item) {
        _items.add(item)
    }

    fun refreshAdapter() {
        notifyDataSetChanged()
    }

    override fun getCount(): Int {
        return _items.size
    }

    override fun getItem(index: Int): Any {
        return _items[index]
    }

    /**
     * Returns the position as the id, so ids shift when items are inserted before a row.
     */
    override fun getItemId(id: Int): Long {
        return id.toLong()
    }

    override fun getView(index: Int, convertView: View?, parent: ViewGroup): View? {
        var tmpLayout: LinearLayout? = null

        // Reuse relies on the recycled layout having come from createRowLayout, because fillItem
        // casts its tag to ViewHolder.
        if (convertView is LinearLayout)
            tmpLayout = convertView

        if (tmpLayout == null) {
            tmpLayout = createRowLayout()
        }

        fillItem(tmpLayout, index)

        return tmpLayout
    }

    private fun fillItem(tmpLayout: LinearLayout, index: Int) {
        val item = _items[index]

        val holder = tmpLayout.tag as ViewHolder

        if (holder.imageView != null)
            holder.imageView?.setImageDrawable(item.icon)

        if (holder.label != null)
            holder.label?.text = item.text
    }

    /**
     * The icon is added before the label, so it sits to the left of the text.
     */
    private fun createRowLayout(): LinearLayout {
        val tmpLayout = LinearLayout(_context)
        tmpLayout.gravity = Gravity.CENTER_VERTICAL
        tmpLayout.setPadding(0, RowPadding, 0, RowPadding)

        val imageView = ImageView(_context)
        imageView.setPadding(IconPadding, 0, IconPadding, 0)

        val label = Label(_context)
        label.setTextColor(Color.BLACK)
        label.textSize = TextSize

        tmpLayout.addView(imageView)
        tmpLayout.addView(label)

        val holder = ViewHolder()
        holder.imageView = imageView
        holder.label = label

        tmpLayout.tag = holder

        return tmpLayout
    }
}
