/*
 * Shows a customer's orders to producers in a list built in code and, on a row tap, a dialog with
 * one order's details. onCreate builds the layout and attaches the click listener. It takes the
 * columns from ColumnsDataFactory for OrderProducerList and loads that repository with the
 * container data, newest OrderDate first. A tap reaches showOrder through the listener, which
 * reloads the full order by DocumentId and writes its date, lines and remarks into one message.
 */
package pl.zallatia.android.wapromobile.activity.document

import ZallaTia.Common.Entity.EntityData
import ZallaTia.Common.Entity.EntityIdentity
import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Common.Repository.RepositoryIdentity
import ZallaTia.Common.Service.Binary.IBinaryService
import ZallaTia.Common.SortDirection
import ZallaTia.Common.ValueFormatter
import ZallaTia.Controls.Events.OnItemClicked
import ZallaTia.Controls.List.ListType
import ZallaTia.Controls.MultiRowList.MultiRowList

import android.os.Bundle
import android.view.ViewGroup
import android.widget.LinearLayout

import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.WaproMobileApplication
import pl.zallatia.android.wapromobile.activity.BaseListActivity
import pl.zallatia.android.wapromobile.activity.WindowType
import pl.zallatia.android.wapromobile.entity.document.DocumentOrderProducer
import pl.zallatia.android.wapromobile.entity.product.ProductWarehouse
import pl.zallatia.android.wapromobile.repository.ColumnsDataFactory
import pl.zallatia.android.wapromobile.repository.RepositoryType
import pl.zallatia.android.wapromobile.repository.document.DocumentOrderProducerRepository
import pl.zallatia.android.wapromobile.utils.BinaryService

/**
 * The open orders to producers of a customer (CustomerId of the DocumentList entity in the
 * container data), newest first. A row shows the order's lines.
 */
class OrderProducerDocumentListActivity : BaseListActivity() {

    /**
     * The tapped position is not used; showOrder reads the list's selection instead.
     */
    private val _onItemClicked = object : OnItemClicked {
        override fun itemClicked(position: Int) {
            showOrder()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val title = resources.getString(R.string.TileDocumentOrderProducerDescription)
        setWindowTitle(title)
        // This is null when nothing was stored for this window, and it is passed to initializeList
        // as it is.
        val data = (application as WaproMobileApplication).getContainerData(WindowType.OrderProducerDocument.value) as EntityData?
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        setContentView(layout)
        // The list view must exist before the title, listener and initializeList calls below,
        // which all go through _listView.
        _listView = MultiRowList(this, BinaryService.getInstance() as IBinaryService, ListType.Normal, false)
        _listView?.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        layout.addView(_listView)
        _listView?.setTitle(title)
        _listView?.setOnItemClicked(_onItemClicked)
        val factory = ColumnsDataFactory()
        factory.createColumnsData(RepositoryType.OrderProducerList)
        // createColumnsData must run on the factory before columnsData is read here.
        initializeList(RepositoryIdentity(RepositoryType.OrderProducerList.value), 1, factory.columnsData, data)
        sort("OrderDate", SortDirection.Descending)
    }

    private fun showOrder() {
        val row = _listView?.selectedItems?.firstOrNull() ?: return
        try {
            val order = DocumentOrderProducerRepository(null)
                .find(EntityIdentity("DocumentId", row.getValueAsInt("DocumentId"))) as DocumentOrderProducer? ?: return
            val text = StringBuilder()
            // The date line is left out when the order has no date.
            order.getOrderDate()?.let { text.append(ValueFormatter.formatDateValue(it, "DS")).append('\n') }
            for (detail in order.getDetailList() ?: emptyList()) {
                val name = detail.getProductUniqueId()?.let { ProductWarehouse.find(it)?.product?.name } ?: ""
                // A line whose product is unknown, or that has no product id, shows an empty name
                // before its quantity.
                text.append("\n").append(name).append(": ").append(ValueFormatter.getStringValue(detail.getQuantity(), "N2"))
            }
            // Remarks follow after a blank line, and only when they are not empty.
            if (!order.getRemarks().isNullOrEmpty()) text.append("\n\n").append(order.getRemarks())
            // The order's producer number is the dialog title.
            showMessageDialog(order.getNumOrderProd(), text)
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }
    }
}
