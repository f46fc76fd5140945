/*
 * Lists barcodes similar to a pattern from the container data and narrows them with a quick search
 * box. onCreate reads the choose flag and the pattern, puts a search view over a list, loads the
 * similar barcodes once, then calls search with empty text. Each search keeps the barcodes that
 * satisfy the or of the two specifications built from the text, replaces the adapter and shows the
 * count as the subtitle. shown holds the rows on screen, so a tap maps back to its Barcode.
 */
package pl.zallatia.android.opt.presentation.activity

import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityData
import ZallaTia.Common.Exception.ExceptionHandler
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ListView
import pl.zallatia.android.opt.domain.model.Barcode
import pl.zallatia.android.opt.domain.specifications.BarcodeBarcodeSpecification
import pl.zallatia.android.opt.domain.specifications.BarcodeDescriptionSpecification
import pl.zallatia.android.opt.presentation.control.OnSearchListener
import pl.zallatia.android.opt.presentation.control.QuickSearchView
import pl.zallatia.android.opt.repository.BarcodeRepository
import pl.zallatia.android.wapromobile.WaproMobileApplication
import pl.zallatia.android.wapromobile.activity.WindowType
import pl.zallatia.android.wapromobile.entity.EntityType

/**
 * Barcodes like the one in the ContextData (a scan that found nothing). In choose mode a tapped
 * row returns its code as the "Barcode" extra with RESULT_OK.
 */
class BarcodeListActivity : pl.zallatia.android.wapromobile.activity.BaseActivity() {
    private var chooseBarcodeMode = false
    private var barcodes: List<Barcode> = emptyList()
    private var shown: List<Barcode> = emptyList()
    private lateinit var listView: ListView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setWindowTitle("Kody kreskowe")
        setDisplayHomeAsUpEnabled(true)
        var pattern = ""
        try {
            val data = (application as WaproMobileApplication).getContainerData(WindowType.BarcodesList.value) as EntityData?
            val entity = Entity(EntityType.Barcode.value)
            // Missing data or a missing flag leaves choose mode off, and then taps do nothing.
            chooseBarcodeMode = data?.getValue(entity, "ChooseBarcodeMode") as Boolean? ?: false
            val contextData = data?.getValue(entity, "ContextData") as EntityData?
            pattern = contextData?.getValue(entity, "Barcode") as String? ?: ""
        } catch (ex: Exception) {
            ExceptionHandler.handleException(ex)
        }
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        val searchView = QuickSearchView(this)
        searchView.setOnSearchListener(object : OnSearchListener {
            override fun onSearch(text: String) = search(text)
        })
        layout.addView(searchView)
        listView = ListView(this)
        listView.setOnItemClickListener { _, _, position, _ ->
            if (chooseBarcodeMode) {
                // shown is indexed here because positions refer to the filtered rows, not to
                // barcodes.
                setResult(RESULT_OK, Intent().putExtra("Barcode", shown[position].barcode))
                finish()
            }
        }
        // Height 0 with weight 1 lets the list take the space left under the search view.
        layout.addView(listView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(layout)
        // The repository is queried once here, and each search then filters this list in memory.
        barcodes = BarcodeRepository(pattern).getAlikeBarcodesList()
        search("")
    }

    private fun search(text: String) {
        val spec = BarcodeBarcodeSpecification(text).or(BarcodeDescriptionSpecification(text))
        shown = barcodes.filter { spec.isSatisfiedBy(it) }
        // An empty description shows the barcode alone; otherwise two spaces separate the code and
        // the description.
        listView.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1,
            shown.map { if (it.description.isEmpty()) it.barcode else it.barcode + "  " + it.description })
        setSubtitle(shown.size.toString())
    }
}
