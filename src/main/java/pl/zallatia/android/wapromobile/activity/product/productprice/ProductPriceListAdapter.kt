/*
 * Binds a list of ProductPrice entries to row views, inflating product_price_list_row once per row
 * and reusing it through a ViewHolder kept in the view's tag. Each row shows the name, a yes or no
 * text for the default flag, and the net and gross prices rounded by SysUtils.zaokr to two places.
 * Rows whose entity is Deleted get a struck-through name and a grey background. setMarkedPosition
 * stores one highlighted index and redraws the list, and the background is rebuilt on every bind
 * so that recycled views pick up the current mark.
 */
package pl.zallatia.android.wapromobile.activity.product.productprice

import ZallaTia.Common.Entity.EntityState
import ZallaTia.Controls.DisplayMeasure

import android.app.Activity
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.SysUtils
import pl.zallatia.android.wapromobile.WaproDictionary
import pl.zallatia.android.wapromobile.entity.dictionary.ProductPrice

class ProductPriceListAdapter(
    private val _context: Activity, priceList: List<ProductPrice>)
    : BaseAdapter() {

    /**
     * Public and replaceable, but assigning a new list does not call notifyDataSetChanged.
     */
    var _priceList = priceList
    /**
     * -1 means no row is highlighted.
     */
    private var markedPosition = -1

    companion object {
        private const val DEFAULT_ROW_BACKGROUND_COLOR = Color.TRANSPARENT
        private val MARKED_ROW_BACKGROUND_COLOR = Color.rgb(182, 217, 255)
        /**
         * Padding is scaled once, when the companion object is first loaded.
         */
        private val ROW_TOP_PADDING = DisplayMeasure.getInstance().scalePixelLength(10)
        private val ROW_BOTTOM_PADDING = DisplayMeasure.getInstance().scalePixelLength(10)

        private const val DELETE_ROW_BACKGROUND_COLOR = Color.GRAY
    }

    override fun getCount(): Int {
        return _priceList.size
    }

    override fun getItem(position: Int): Any? {
        // Positions at or past the end give null; a negative position reaches the list and throws.
        if (position < _priceList.size) {
            return _priceList[position]
        } else {
            return null
        }
    }

    override fun getItemId(position: Int): Long {
        // Every row reports id 0.
        return 0
    }

    override fun getView(position: Int, inputView: View?, parent: ViewGroup): View {
        val view: View
        var holder: ViewHolder

        // A new row is inflated without a parent and its views are looked up once; a recycled row
        // reuses the holder stored in its tag.
        if (inputView == null) {
            val inflater = _context.layoutInflater
            view = inflater.inflate(R.layout.product_price_list_row, null)

            holder = ViewHolder()
            holder.name = view.findViewById<View>(R.id.textViewPriceName) as TextView
            holder.isdefault = view.findViewById<View>(R.id.textViewDefault) as TextView
            holder.net = view.findViewById<View>(R.id.textViewNet) as TextView
            holder.gross = view.findViewById<View>(R.id.textViewGross) as TextView
            view.tag = holder
        } else {
            view = inputView
            holder = view.tag as ViewHolder
        }

        // If the item is null, the view is returned as it is and keeps whatever a recycled row
        // showed before.
        val price = getItem(position) as ProductPrice?
        price?.let {
            holder.name.text = it.name
            val isDefault: String = if (it.isDefault == true) {
                WaproDictionary.YesButtonText
            } else {
                _context.resources.getString(R.string.NIE)
            }
            holder.isdefault.text = isDefault
            // A null price is shown as 0 after rounding.
            holder.net.text =
                SysUtils.zaokr(it.netPrice?.toDouble() ?: 0.0 , 2).toString()
            holder.gross.text =
                SysUtils.zaokr(it.grossPrice?.toDouble() ?: 0.0, 2).toString()
            val isMarkedDelete = it.state == EntityState.Deleted
            if (isMarkedDelete) {
                // The strike-through flag is set or cleared explicitly, because a recycled view
                // may still carry the flag from another row.
                holder.name.paintFlags = holder.name.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            } else {
                holder.name.paintFlags = holder.name.paintFlags and
                        Paint.STRIKE_THRU_TEXT_FLAG.inv()
            }
            // This base colour can still be replaced by the highlight in setupRowBackground, so a
            // marked Deleted row shows blue rather than grey.
            val defaultBackgroundColor = if (isMarkedDelete) {
                DELETE_ROW_BACKGROUND_COLOR
            } else {
                DEFAULT_ROW_BACKGROUND_COLOR
            }
            setupRowBackground(defaultBackgroundColor, position, view)
        }
        return view
    }

    class ViewHolder {
        lateinit var name: TextView
        lateinit var isdefault: TextView
        lateinit var net: TextView
        lateinit var gross: TextView
    }

    fun setMarkedPosition(position: Int) {
        markedPosition = position
        notifyDataSetChanged()
    }

    private fun setupRowBackground(
        defaultBackgroundColor: Int,
        position: Int,
        view: View
    ) {
        var backgroundColor = defaultBackgroundColor
        // For example, with markedPosition 2, row 2 turns light blue and every other row keeps its
        // transparent or grey colour.
        if (markedPosition != -1) {
            if (markedPosition == position) {
                backgroundColor = MARKED_ROW_BACKGROUND_COLOR
            }
        }
        val backgroundDrawable: Drawable = ColorDrawable(backgroundColor)
        view.background = createRowBackgroundDrawable(backgroundDrawable, null)
        view.setPadding(0, ROW_TOP_PADDING, 0, ROW_BOTTOM_PADDING)
    }

    private fun createRowBackgroundDrawable (
        backgroundDrawable: Drawable,
        selectorDrawable: Drawable?
    ) : Drawable {
        val stateList = StateListDrawable()
        // StateListDrawable picks the first matching entry, so the pressed-and-unfocused entry
        // comes before the empty set, which matches every state and serves as the fallback.
        stateList.addState(intArrayOf(android.R.attr.state_pressed, -android.R.attr.state_focused),
            selectorDrawable)
        stateList.addState(intArrayOf(), backgroundDrawable)
        return stateList
    }
}
