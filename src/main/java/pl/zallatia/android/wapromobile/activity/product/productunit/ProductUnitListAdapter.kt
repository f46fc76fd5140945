/*
 * Adapts a list of ProductUnit objects to list rows that show the name, a yes/no divisible text
 * and the conversion rate. Row views are reused through a ViewHolder kept in each row's tag. Units
 * in the Deleted state are drawn with struck-through names on gray, and the row at markedPosition
 * gets a light blue highlight that overrides that color. setMarkedPosition updates the highlight
 * and asks the list to redraw.
 */
package pl.zallatia.android.wapromobile.activity.product.productunit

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
import androidx.annotation.ColorInt
import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.WaproDictionary
import pl.zallatia.android.wapromobile.entity.product.ProductUnit

class ProductUnitListAdapter
    (private val _context: Activity, var _unitList: List<ProductUnit>) : BaseAdapter()
{
    // Holds -1 when no row is marked; the init block sets that starting value.
    private var markedPosition: Int = 0

    init {
        markedPosition = -1
    }

    override fun getCount(): Int {
        return _unitList.size
    }

    // A position past the end returns null instead of throwing; getView then leaves the row's
    // texts and background unchanged.
    override fun getItem(position: Int): Any? {
        return when {
            position < _unitList.size -> _unitList[position]
            else -> null
        }
    }

    // Every row reports id 0, so ids cannot tell rows apart.
    override fun getItemId(position: Int): Long {

        // wartość pozycji nie musi być unikalna
        return 0
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val viewHolder: ProductUnitListAdapter.ViewHolder
        var row = convertView

        if (row == null) {
            val inflater = _context.layoutInflater
            row = inflater.inflate(R.layout.product_unit_list_row, null)

            viewHolder = ProductUnitListAdapter.ViewHolder()
            viewHolder.name = row!!.findViewById(R.id.textViewUnitName)
            viewHolder.divisable = row.findViewById(R.id.textViewDivisable)
            viewHolder.conversionRate = row.findViewById(R.id.textViewConversionRate)
            row.tag = viewHolder

        } else {
            // A recycled row already carries its holder in the tag, so its views are not looked up
            // again.
            viewHolder = row.tag as ProductUnitListAdapter.ViewHolder
        }
        val item = getItem(position) as ProductUnit?
        if (item != null) {
            viewHolder.name!!.text = item.name
            // A divisible value of true shows the dictionary's yes text; false or null shows the
            // R.string.NIE resource text.
            viewHolder.divisable!!.text = if (item.divisible == true) WaproDictionary.YesButtonText else _context.resources.getString(R.string.NIE)
            viewHolder.conversionRate!!.text = if (item.conversionRate != null) item.conversionRate!!.toString() else ""

            val isDeleted = item.state === EntityState.Deleted
            // The strike-through flag is both set and cleared, because a recycled row may still
            // carry the flag from the unit it showed before.
            if (isDeleted) {
                viewHolder.name!!.paintFlags = viewHolder.name!!.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            } else {
                viewHolder.name!!.paintFlags = viewHolder.name!!.paintFlags and (Paint.STRIKE_THRU_TEXT_FLAG.inv())
            }

            val defaultRowBackgroundColor = if(isDeleted) DELETE_ROW_BACKGROUND_COLOR else DEFAULT_ROW_BACKGROUND_COLOR
            setupRowBackground(defaultRowBackgroundColor, position, row)
        }

        return row
    }

    // Passing -1 removes the highlight; notifyDataSetChanged makes getView recolor every visible
    // row.
    fun setMarkedPosition(position: Int) {
        markedPosition = position

        this.notifyDataSetChanged() // odświeżenie listy
    }


    private fun setupRowBackground(@ColorInt backgroundColor: Int, position: Int, row: View?) {
        var backgroundColor = backgroundColor
        // The marked row wins over the deleted color. For example, with markedPosition 2, row 2 is
        // light blue even if its unit is deleted.
        if (this.markedPosition != -1 && this.markedPosition == position) {
            backgroundColor = MARKED_ROW_BACKGROUND_COLOR
        }

        val unfocusedBackground = ColorDrawable(backgroundColor)
        // Null means the pressed-and-not-focused state draws no background.
        val focusedBackground = null

        val rowBackgroundDrawable = createRowBackgroundDrawable(unfocusedBackground, focusedBackground)
        row!!.background = rowBackgroundDrawable

        row.setPadding(0, ROW_TOP_PADDING, 0, ROW_BOTTOM_PADDING)
    }

    // StateListDrawable uses the first state set that matches. The empty set matches every state,
    // so it has to be added last as the fallback.
    private fun createRowBackgroundDrawable(backgroundDrawable: Drawable, selectorDrawable: Drawable?): Drawable {
        val stateListDrawable = StateListDrawable()
        stateListDrawable.addState(intArrayOf(android.R.attr.state_pressed, -android.R.attr.state_focused), selectorDrawable)

        stateListDrawable.addState(intArrayOf(), backgroundDrawable)

        return stateListDrawable
    }

    class ViewHolder {
        var name: TextView? = null
        var divisable: TextView? = null
        var conversionRate: TextView? = null
    }

    companion object {
        private val MARKED_ROW_BACKGROUND_COLOR = Color.rgb(182, 217, 255)
        /**
         * Scaled through DisplayMeasure once, when the companion object is first loaded.
         */
        private val ROW_TOP_PADDING = DisplayMeasure.getInstance().scalePixelLength(10)
        private val ROW_BOTTOM_PADDING = DisplayMeasure.getInstance().scalePixelLength(10)
        @ColorInt
        private val DEFAULT_ROW_BACKGROUND_COLOR = Color.TRANSPARENT
        @ColorInt
        private val DELETE_ROW_BACKGROUND_COLOR = Color.GRAY
    }

}
