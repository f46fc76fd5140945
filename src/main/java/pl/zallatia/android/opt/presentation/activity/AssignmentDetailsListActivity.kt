/*
 * Lists the products assigned to a document's lines, totalled per product, with the row count as
 * the subtitle. onCreate reads the document and the assignment kind from the application's
 * container data. summarize builds one label-and-amount string per product, and an ArrayAdapter
 * shows them. A missing document gives an empty list, and any exception is passed to
 * ExceptionHandler.
 */
package pl.zallatia.android.opt.presentation.activity

import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityData
import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Common.ValueFormatter
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import pl.zallatia.android.opt.repository.AssignmentRepository
import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.WaproMobileApplication
import pl.zallatia.android.wapromobile.activity.WindowType
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.entity.document.Document

/**
 * Sums, for the lines of the document in the container data, the products assigned to them:
 * bundle parts (assignment type 'T') when AssType is 2, deposits (the other types) when it is 1.
 */
class AssignmentDetailsListActivity : pl.zallatia.android.wapromobile.activity.BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.assignment_list_opt)
        setDisplayHomeAsUpEnabled(true)
        try {
            val data = (application as WaproMobileApplication).getContainerData(WindowType.AssignmentDetailsList.value) as EntityData?
            val entity = Entity(EntityType.Document.value)
            val document = data?.getValue(entity, "Document") as Document?
            val bundles = data?.getValue(entity, "AssType") as Int? == BUNDLE_ASS_TYPE
            setWindowTitle(if (bundles) "Komplety" else "Kaucje")
            val rows = if (document != null) summarize(document, bundles) else emptyList()
            findViewById<ListView>(R.id.listViewAssignments)!!.adapter =
                ArrayAdapter(this, android.R.layout.simple_list_item_1, rows)
            setSubtitle(rows.size.toString())
        } catch (ex: Exception) {
            ExceptionHandler.handleException(ex)
        }
    }

    private fun summarize(document: Document, bundles: Boolean): List<String> {
        // LinkedHashMap keeps products in the order they are first met, and that becomes the list
        // order.
        val amounts = LinkedHashMap<Int, Double>()
        val labels = HashMap<Int, String>()
        for (detail in document.getDocumentDetailsList()) {
            val quantity = detail.getUserQuantity()?.toDouble() ?: 0.0
            // Lines without a product are skipped, and so are lines whose quantity is null or 0.
            val productId = detail.productOpt?.getProductId() ?: continue
            if (quantity == 0.0) continue
            for ((assignment, name) in AssignmentRepository(productId).getData()) {
                // Type T passes only for bundles, and every other type passes only for deposits.
                if ((assignment.type == BUNDLE_TYPE) != bundles) continue
                val id = assignment.productAssignedId
                // Amounts add up over lines: amount 2 on a line of quantity 3, plus amount 2 at
                // quantity 1.5, gives 9.0.
                amounts[id] = (amounts[id] ?: 0.0) + assignment.amount * quantity
                // The last assignment seen sets the label, and a null unit shows as [].
                labels[id] = name + " [" + (assignment.unit ?: "") + "]"
            }
        }
        return amounts.map { (id, amount) -> labels[id] + ": " + ValueFormatter.formatDoubleValue(amount, ValueFormatter.NumericFormat) }
    }

    companion object {
        private const val BUNDLE_ASS_TYPE = 2
        private const val BUNDLE_TYPE = "T"
    }
}
