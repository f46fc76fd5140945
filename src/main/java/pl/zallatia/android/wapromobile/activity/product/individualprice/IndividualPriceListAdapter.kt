/*
 * Binds a list of IndividualPrice entries to rows of the product_price_list_row layout, with one
 * row per entry. getView reuses a recycled row when there is one, or inflates a new row and stores
 * its five text views in a ViewHolder kept in the view's tag. It then fills the row: the title and
 * label pair depend on whether the source type is the customer card type, and the net and gross
 * values are rounded to two places. Deleted entries get a strikethrough name and a gray
 * background. The position set through setMarkedPosition overrides the background with a light
 * blue color and redraws every row.
 */
package pl.zallatia.android.wapromobile.activity.product.individualprice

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
import pl.zallatia.android.wapromobile.entity.dictionary.IndividualPrice
import pl.zallatia.android.wapromobile.entity.sku.PriceSourceType

class IndividualPriceListAdapter : BaseAdapter {

    /**
     * getCount and getItem read this list directly; replacing it does not call
     * notifyDataSetChanged.
     */
    var _priceList: List<IndividualPrice>
    private val _context: Activity
    /**
     * -1 means no row is marked; setupRowBackground compares each bound position against this
     * value.
     */
    private var markedPosition: Int = -1 // pozycja zaznaczonego elementu listy
    
    constructor(context: Activity, priceList : List<IndividualPrice>) : super() {
            this._context = context
            _priceList = priceList
    }

    /**
     * Fields are null only until the inflate branch of getView sets them.
     */
    class ViewHolder(){
        var name: TextView? = null
        var sourceName: TextView? = null
        var source: TextView? = null
        var net: TextView? = null
        var gross: TextView? = null
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView
        val holder: ViewHolder
        // No row to recycle, so a new one is inflated with a null parent. The else branch relies
        // on every row's tag having been set here.
        if (convertView == null) {
            val inflator = _context.layoutInflater
            convertView = inflator.inflate(R.layout.product_price_list_row, null)
            holder = ViewHolder()
            holder.name = convertView!!.findViewById(R.id.textViewPriceName)
            holder.sourceName = convertView!!.findViewById(R.id.textViewIsDefaultName)
            holder.source = convertView!!.findViewById(R.id.textViewDefault)
            holder.net = convertView!!.findViewById(R.id.textViewNet)
            holder.gross = convertView!!.findViewById(R.id.textViewGross)
            convertView.tag = holder
        } else {
            holder = convertView!!.tag as ViewHolder
        }
        // getItem returns null past the end of the list; such a row is returned unchanged and
        // keeps any text from its previous binding.
        val priceElement = getItem(position) as IndividualPrice?
        if (priceElement != null) {
            // Any source type other than AppCardCustomer is shown as a customer-group price, with
            // the group name as its source.
            val isCustPrice = priceElement.sourceType == PriceSourceType.AppCardCustomer.value
            holder.name!!.text = if (isCustPrice) CUST_PRICE else CUST_GROUP_PRICE
            holder.sourceName!!.text = if (isCustPrice) CUSTOMER_LABEL else CUSTOMER_GROUP_LABEL
            holder.source!!.text = if (isCustPrice) priceElement.customerName else priceElement.custGroupName
            // Only priceProductMode == true picks the WithProductPrice values; both false and null
            // use the plain prices. A null price is rounded as 0.0.
            val tmpNetPrice = if (priceElement.priceProductMode == true) priceElement.netPriceWithProductPrice else priceElement.netPrice
            val tmpGrossPrice = if (priceElement.priceProductMode == true) priceElement.grossPriceWithProductPrice else priceElement.grossPrice
            holder.net!!.text = SysUtils.zaokr(tmpNetPrice?.toDouble() ?: 0.0,2).toString()
            holder.gross!!.text = SysUtils.zaokr(tmpGrossPrice?.toDouble() ?: 0.0,2).toString()
            // Both branches set the flag explicitly because a recycled row may still carry the
            // strikethrough from a deleted entry.
            val shouldDeleteBeVisualized = priceElement.state == EntityState.Deleted
            if(shouldDeleteBeVisualized){
                holder.name!!.paintFlags = holder.name!!.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            } else {
                holder.name!!.paintFlags = holder.name!!.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
            }
            setupRowBackground(if (shouldDeleteBeVisualized) DELETE_ROW_BACKGROUND_COLOR else DEFAULT_ROW_BACKGROUND_COLOR, position, convertView) // ustawienie koloru wiersza
        }
        return convertView
    }

    override fun getCount(): Int {
        return this._priceList.size
    }

    /**
     * Positions at or past the end return null instead of throwing; negative positions are not
     * checked and reach get.
     */
    override fun getItem(position: Int): Any? {
        if (position < this._priceList.size)
        {
            return this._priceList!!.get(position)
        }
        else
        {
            return null
        }
    }

    /**
     * Every row reports id 0, so ids cannot tell rows apart.
     */
    override fun getItemId(position: Int): Long {
        return 0
    }

    /**
     * Passing -1 clears the mark; all rows are rebound so the old marked row loses its color.
     */
    fun setMarkedPosition(position: Int) {  // ustawienie oznaczenia na wybranym elemencie
        markedPosition = position
        notifyDataSetChanged()
    }

    /**
     * The marked color wins over the deleted gray. With markedPosition 3 and row 3 deleted, the
     * row is light blue. The padding is reapplied on every bind.
     */
    private fun setupRowBackground(color: Int, position: Int, view: View)  {  // ustawienie background'u(koloru wiersza)
        val markedElementColor = if (markedPosition != -1 && markedPosition == position) MARKED_ROW_BACKGROUND_COLOR else color
        val backgroundColor = ColorDrawable(markedElementColor)
        val background = createRowBackgroundDrawable(backgroundColor, null)
        view.background = background // ustawienie koloru/tła
        view.setPadding(0, ROW_TOP_PADDING, 0, ROW_BOTTOM_PADDING)
    }

    /**
     * StateListDrawable uses the first state set that matches. The empty set matches any state, so
     * it must be added last or the pressed entry would never apply.
     */
    private fun createRowBackgroundDrawable(backgroundDrawable: Drawable, selectorDrawable: Drawable?): Drawable {
        val drawable = StateListDrawable()
        drawable.addState(
            intArrayOf(
                android.R.attr.state_pressed,
                -android.R.attr.state_focused
            ), selectorDrawable
        )
        drawable.addState(intArrayOf(), backgroundDrawable)
        return drawable
    }

    companion object {
        private const val CUSTOMER_LABEL = "Kontrahent:"
        private const val CUST_PRICE = "Cena indywidualna kontrahenta"
        private const val CUST_GROUP_PRICE = "Cena indywidualna grupy kontrahenta"
        private const val CUSTOMER_GROUP_LABEL = "Grupa kontrahenta:"
        private const val DEFAULT_ROW_BACKGROUND_COLOR = Color.TRANSPARENT
        private val MARKED_ROW_BACKGROUND_COLOR = Color.rgb(182, 217, 255) // zaznaczonej linijki
        /**
         * Scaled once, when the companion object is first initialized.
         */
        private val ROW_TOP_PADDING = DisplayMeasure.getInstance().scalePixelLength(10);
        private val ROW_BOTTOM_PADDING = DisplayMeasure.getInstance().scalePixelLength(10);
        private val DELETE_ROW_BACKGROUND_COLOR = Color.GRAY
    }
}
