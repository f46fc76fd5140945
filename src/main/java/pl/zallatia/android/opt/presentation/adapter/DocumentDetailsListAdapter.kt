/*
 * Adapts a DocumentModel to list rows for products and document lines, optionally filtered by a
 * specification. refresh walks every model entry and keeps those the specification accepts as
 * ProductItem rows with product id, quantity and any DocumentDetail. It frees each fetched model.
 * getView maps a visible position back to a model index and fetches that model. It fills name,
 * catalog index, prices, stock and quantity, colours the row, and frees the model again.
 */
package pl.zallatia.android.opt.presentation.adapter

import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Common.ValueFormatter
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.TextView
import pl.zallatia.android.opt.domain.model.DocumentDetailModel
import pl.zallatia.android.opt.domain.model.DocumentModel
import pl.zallatia.android.opt.domain.service.DocumentDetailService
import pl.zallatia.android.opt.tools.specification.Specification
import pl.zallatia.android.wapromobile.entity.document.DocumentDetail

/**
 * Rows of the document-lines editor: the model's product rows and detail rows that pass the
 * specification. Each visible row is a ProductItem; detail rows keep their DocumentDetail, so a
 * row still finds its model index after products are added or details re-sorted.
 */
class DocumentDetailsListAdapter(
    private val context: Context,
    private val documentModel: DocumentModel,
    private val documentDetailService: DocumentDetailService
) : BaseAdapter() {

    /**
     * id is the product id, or -1 without one; qty is the line's user quantity, or 0.0 for rows
     * without a line.
     */
    class ProductItem(val id: Int, val qty: Double) {
        var detail: DocumentDetail? = null
    }

    var list: MutableList<ProductItem> = ArrayList()
        private set
    var specification: Specification<DocumentDetailModel>? = null
        private set
    /**
     * -1 means none. Both hold visible positions, and refresh does not reset them.
     */
    private var selectedPosition = -1
    private var markedPosition = -1

    fun getmDocumentModel(): DocumentModel = documentModel

    fun setSpecification(spec: Specification<DocumentDetailModel>?) {
        specification = spec
        refresh()
    }

    /** Rebuilds the visible rows from the model with the current specification. */
    fun refresh() {
        val rows = ArrayList<ProductItem>()
        for (index in 0 until documentModel.getCount()) {
            val model = documentModel.getDocumentDetailModel(index)
            // A null specification gives null, which is != false, so every model passes.
            if (specification?.isSatisfiedBy(model) != false) {
                val hasDetail = model.hasDocumentDetail()
                val item = ProductItem(model.product?.getProductId() ?: -1,
                    if (hasDetail) model.documentDetail?.getUserQuantity()?.toDouble() ?: 0.0 else 0.0)
                if (hasDetail) item.detail = model.documentDetail
                rows.add(item)
            }
            // Each fetched model is handed back through free once its values are copied; the EMPTY
            // instance is skipped.
            if (model !== DocumentDetailModel.EMPTY) documentModel.free(model)
        }
        list = rows
        notifyDataSetChanged()
    }

    fun updateDetailList(items: MutableList<ProductItem>) {
        list = items
        notifyDataSetChanged()
    }

    /** Model index of the row at position, -1 when the row is no longer in the model. */
    fun getModelIndex(position: Int): Int {
        val item = list[position]
        val products = documentModel.products ?: emptyList()
        val detail = item.detail
        if (detail != null) {
            // Details are matched by identity, so a replaced detail object counts as gone and
            // gives -1.
            val detailIndex = documentModel.details?.indexOfFirst { it === detail } ?: -1
            // Products come first in model indexes and details follow: with 3 products, the second
            // detail has index 4.
            return if (detailIndex < 0) -1 else products.size + detailIndex
        }
        // Product rows match by product id, so the first product with that id wins.
        return products.indexOfFirst { it.getProductId() == item.id }
    }

    /** Visible position of the row with the given model index, -1 when it is filtered out. */
    fun getPosition(modelIndex: Int): Int {
        for (position in list.indices) if (getModelIndex(position) == modelIndex) return position
        return -1
    }

    fun setSelectedPosition(position: Int) {
        selectedPosition = position
        notifyDataSetChanged()
    }

    fun setMarkedPosition(position: Int) {
        markedPosition = position
        notifyDataSetChanged()
    }

    override fun getCount(): Int = list.size

    override fun getItem(position: Int): Any = documentModel.getDocumentDetailModel(getModelIndex(position))

    /**
     * Rows of one product share an item id, and rows without a product share -1.
     */
    override fun getItemId(position: Int): Long = list[position].id.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // A recycled LinearLayout is reused as is, so its children 0 to 2 must be the name, info
        // and quantity views that createRow adds.
        val row = convertView as? LinearLayout ?: createRow()
        val model = getItem(position) as DocumentDetailModel
        val product = model.product
        val name = row.getChildAt(0) as TextView
        val info = row.getChildAt(1) as TextView
        val quantity = row.getChildAt(2) as TextView
        name.text = product?.fullNameKt ?: ""
        val text = StringBuilder()
        product?.catalogIndexKt?.let { text.append(it) }
        try {
            // prepareData runs before price, stock and unit are read. A failure leaves the info
            // text as built so far and goes to ExceptionHandler.
            documentDetailService.prepareData(model, 0.0)
            val price = documentDetailService.price
            text.append("  ").append(ValueFormatter.formatDoubleValue(price.getNetPrice(), ValueFormatter.CurrencyFormat))
                .append(" / ").append(ValueFormatter.formatDoubleValue(price.getGrossPrice(), ValueFormatter.CurrencyFormat))
                .append(' ').append(documentModel.currencySign)
            documentDetailService.free(price)
            text.append("  Stan: ").append(ValueFormatter.formatDoubleValue(documentDetailService.getAvailableStock(), ValueFormatter.NumericFormat))
        } catch (ex: Exception) {
            ExceptionHandler.handleException(ex)
        }
        info.text = text
        val detail = model.documentDetail
        // Rows without a line get empty text so that a recycled view drops an old quantity.
        quantity.text = if (model.hasDocumentDetail() && detail != null)
            "Ilość: " + (detail.getUserQuantityText() ?: "") + " " + (documentDetailService.unit?.name ?: "")
        else ""
        // The case order sets priority: marked, then selected, then a flagged line, then any line.
        // Other rows get transparent, which also clears a recycled colour.
        row.setBackgroundColor(when {
            position == markedPosition -> Color.rgb(255, 236, 179)
            position == selectedPosition -> Color.rgb(207, 226, 243)
            model.hasDocumentDetail() && detail?.isFlag() == true -> Color.rgb(253, 236, 236)
            model.hasDocumentDetail() -> Color.rgb(231, 245, 231)
            else -> Color.TRANSPARENT
        })
        // The model is freed last, after every read of it and its detail.
        if (model !== DocumentDetailModel.EMPTY) documentModel.free(model)
        return row
    }

    private fun createRow(): LinearLayout {
        val row = LinearLayout(context)
        row.orientation = LinearLayout.VERTICAL
        row.setPadding(16, 10, 16, 10)
        val name = TextView(context)
        name.setTypeface(name.typeface, Typeface.BOLD)
        row.addView(name)
        row.addView(TextView(context))
        val quantity = TextView(context)
        quantity.setTextColor(Color.rgb(0, 100, 0))
        row.addView(quantity)
        return row
    }
}
