/*
 * Shows a list of items as rows, each with an icon and a line of text. Items are appended with
 * addItem, and the list redraws only after refreshAdapter notifies it. getView reuses a recycled
 * row when the list passes one in. Otherwise createRowLayout builds a new row and stores its child
 * views in a ViewHolder kept in the row's tag. fillItem then reads that holder back and binds the
 * item at the given position.
 */
package pl.zallatia.android.wapromobile.activity.document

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

class DocumentTypeListAdapter(private val _context: Context) : BaseAdapter() {
    class ViewHolder {
        var imageView: ImageView? = null
        var label: Label? = null
    }

    private val _items: MutableList<Item> = ArrayList<Item>()

    /**
     * Adding does not notify the list, so call refreshAdapter afterwards or the new row stays
     * hidden.
     */
    fun addItem(item: Item) {
        _items.add(item)
    }

    fun refreshAdapter() {
        this.notifyDataSetChanged()
    }

    override fun getItem(index: Int): Any {
        return _items[index]
    }

    /**
     * A recycled view is assumed to be a row built by createRowLayout, because fillItem casts its
     * tag to ViewHolder and another view type would fail there.
     */
    override fun getView(index: Int, contentView: View?, parent: ViewGroup): View {
        var rowLayout = contentView as LinearLayout?

        if (contentView == null)
            rowLayout = createRowLayout()

        fillItem(rowLayout!!, index)

        return rowLayout
    }

    override fun getCount(): Int {
        return _items.size
    }

    private fun createRowLayout(): LinearLayout {
        val rowLayout = LinearLayout(_context)
        rowLayout.gravity = Gravity.CENTER_VERTICAL
        rowLayout.setPadding(0, RowPadding, 0, RowPadding)
        val imageView = ImageView(_context)
        imageView.setPadding(IconPadding, 0, IconPadding, 0)
        val label = Label(_context)
        label.setTextColor(Color.BLACK)
        label.setTextSize(TextSize)
        rowLayout.addView(imageView)
        rowLayout.addView(label)
        val holder = ViewHolder()
        holder.imageView = imageView
        holder.label = label
        // fillItem reads the child views back through this tag instead of searching the row, and a
        // row without it would break the cast.
        rowLayout.tag = holder
        return rowLayout
    }

    private fun fillItem(rowLayout: LinearLayout, index: Int) {

            val item = _items[index]

            val holder = rowLayout.tag as ViewHolder
            holder.imageView!!.setImageDrawable(item.icon)
            holder.label!!.setText(item.text)


    }

    /**
     * The id is just the position, so ids are not stable when items are added.
     */
    override fun getItemId(id: Int): Long {
        return id.toLong()
    }

    class Item {
        @JvmField
        var icon: Drawable? = null
        @JvmField
        var text: String? = null
    }

    companion object {
        private const val TextSize = 20f
        private const val RowPadding = 20
        private const val IconPadding = 15
    }
}
