/*
 * Lists past sales documents for the customer or product named in the container data stored under
 * the HistoryDocument key. A chosen document either opens its lines or, in add-positions mode, has
 * its products sent back to the caller. onCreate reads the mode and a subtitle from that data,
 * builds one name column and two money columns, and hides the new and delete menu items. It then
 * loads the HistoryDocumentList repository with the same data, newest IssueDate first. showCard
 * acts on the first selected row, and summarize totals net and gross over the rows that pass the
 * current filter.
 */
package pl.zallatia.android.wapromobile.activity.document

import ZallaTia.Common.ColumnAttribute
import ZallaTia.Common.ColumnType
import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityData
import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Common.FieldType
import ZallaTia.Common.Repository.RepositoryIdentity
import ZallaTia.Common.SortDirection
import ZallaTia.Controls.ColumnAttributeType

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.WaproMobileApplication
import pl.zallatia.android.wapromobile.activity.WindowType
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.repository.RepositoryType
import pl.zallatia.android.wapromobile.repository.document.HistoryDocRepository

/**
 * Past sales documents (dbo_HistoryDoc), for a customer (CustomerId) and/or a product
 * (ProductUniqueId) of the DocumentList entity in the container data. A document opens its lines;
 * in AddPositionsMode it is chosen instead, and the products of its lines go back to the caller
 * as the extra h_product_unique_ids (an int array) with RESULT_OK.
 */
class HistoryDocumentListActivity : BaseListDocumentActivity() {
    /**
     * Set once in onCreate from AddPositionsMode. It decides whether showCard returns product ids
     * or opens the document.
     */
    private var _addPositionsMode = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val title = resources.getString(R.string.HistoryDocListTitle)
        setWindowTitle(title)
        _activityName = "HistoryDocumentListActivity"
        try {
            val entity = Entity(EntityType.DocumentList.value)
            val data = (application as WaproMobileApplication).getContainerData(WindowType.HistoryDocument.value) as EntityData?
            var subtitle: String? = null
            if (data != null) {
                // A missing or null flag counts as false, because the nullable Boolean is compared
                // with true.
                _addPositionsMode = data.getValue(entity, "AddPositionsMode") as Boolean? == true
                // The customer name wins over the product name. With neither, the subtitle stays
                // null and is not shown.
                subtitle = (data.getValue(entity, "CustomerName") ?: data.getValue(entity, "ProductName")) as String?
            }
            _columnsCreator.addTextColumn("Name", resources.getString(R.string.TDContractorHeader), 3, FieldType.String,
                -1, "Number", false, false, null, null, 0, false, true, null, ColumnType.ChooseFromTheList)
                .columnAttributes.add(ColumnAttribute(ColumnAttributeType.Weight.value, "1.0"))
            // The two money columns differ only in field name, header and the third argument (2
            // for net, 3 for gross).
            for ((name, header, level) in listOf(Triple("WorthNet", R.string.TDNettoHeader, 2), Triple("WorthGross", R.string.TDBruttoHeader, 3))) {
                _columnsCreator.addTextColumn(name, resources.getString(header), level, FieldType.Decimal,
                    -1, "Number", true, false, null, 8.0f, 1, false, false, "C")
                    .columnAttributes.apply {
                        add(ColumnAttribute(ColumnAttributeType.HorizontalGravity.value, "5"))
                        add(ColumnAttribute(ColumnAttributeType.Weight.value, "1.0"))
                    }
            }
            setVisibleNewMenuItem(false)
            setVisibleDeleteDocServMenuItem(false)
            // The container data, which may be null, is passed to the list as it came.
            initializeList(RepositoryIdentity(RepositoryType.HistoryDocumentList.value), 1, _columnsCreator.columnsData, data)
            _listView?.setTitle(title)
            if (!subtitle.isNullOrEmpty()) setSubtitle(subtitle)
            // Sorting comes after initializeList, so the loaded rows show newest first.
            sort("IssueDate", SortDirection.Descending)
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }
    }

    override fun showCard() {
        // Only the first selected row is used. With no list or no selection nothing happens.
        val row = _listView?.selectedItems?.firstOrNull() ?: return
        try {
            val historyDocId = row.getValueAsInt("HistoryDocId")
            if (_addPositionsMode) {
                // Lines without a product are dropped and repeats removed. For example, lines with
                // ids 7, null, 7 and 9 give [7, 9].
                val ids = HistoryDocRepository().loadDetailCollection(historyDocId).mapNotNull { it.productUniqueId }.distinct()
                // The caller gets the ids as an int array under HistoryProductUniqueIds, and this
                // window closes without opening anything.
                setResult(Activity.RESULT_OK, Intent().putExtra(HistoryProductUniqueIds, ids.toIntArray()))
                finish()
                return
            }
            // The history document's id is stored as TradeDocumentId of the DocumentList entity
            // before the detail window starts, so the data is in place when it opens.
            val data = EntityData()
            data.setValue(Entity(EntityType.DocumentList.value), "TradeDocumentId", historyDocId)
            val application = application as WaproMobileApplication
            application.addContainerData(WindowType.WarehouseDocDetailList.value, data)
            application.startActivity(WindowType.WarehouseDocDetailList)
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }
    }

    /**
     * Only rows passing the current filter are summed, and a null value adds 0. With net 10.00 and
     * 2.50 on two rows the net line reads 12.50. If both totals are 0, for example on an empty
     * list, null is returned.
     */
    override fun summarize(): CharSequence? {
        var net = 0.0
        var gross = 0.0
        val rows = _listView?.dataSource?.items?.data?.rows ?: return null
        for (r in rows.filteredIterator()) {
            net += r.getValueAsDouble("WorthNet") ?: 0.0
            gross += r.getValueAsDouble("WorthGross") ?: 0.0
        }
        return if (net == 0.0 && gross == 0.0) null else String.format(
            "%s: %.2f\n%s: %.2f", resources.getString(R.string.strNetto), net, resources.getString(R.string.strBrutto), gross)
    }

    /**
     * Deleting is not offered here, since its menu item is hidden in onCreate, so no query text is
     * built.
     */
    override fun PrepareSrvDocDelQuery(aMode: SrvDocDelMode): String = ""

    companion object {
        /**
         * The extra key under which showCard returns the product ids.
         */
        const val HistoryProductUniqueIds = "h_product_unique_ids"
    }
}
