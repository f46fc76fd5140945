/*
 * Builds a scrollable list of attribute editors for one document detail. When the view is created,
 * it loads the simple attributes for the card identifier through AttributeBL. For each attribute
 * it creates a DocumentDetailAttributeService tied to the card and detail ids, fills it with the
 * detail's stored value for that attribute when one exists, and adds a
 * DocumentDetailAttributeControl. The services are kept in order and handed out by
 * getAttributeServiceList. Any exception during setup goes to ExceptionHandler, which can leave
 * the view partly built.
 */
package pl.zallatia.android.opt.presentation.control

import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Controls.Panel
import android.content.Context
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import pl.zallatia.android.opt.domain.model.DocumentDetailAttributeService
import pl.zallatia.android.wapromobile.entity.attributes.Attribute
import pl.zallatia.android.wapromobile.entity.attributes.AttributeBL
import pl.zallatia.android.wapromobile.entity.document.AppCardIdentifier
import pl.zallatia.android.wapromobile.entity.document.DocumentDetail

class DocumentDetailAttributeView(context: Context, private val _appCardId: AppCardIdentifier, private val _documentDetail: DocumentDetail): ScrollView(context) {


    //region Pola prywatne

    private var _attributeList: List<Attribute>? = null
    private var _attrServicelList: MutableList<DocumentDetailAttributeService>? = null

    //endregion

    //region Konstruktory

    init {
        try {
            initialize(_appCardId)
            createControlList()
        }
        catch (ex: Exception)
        {
            ExceptionHandler.handleException(ex)
        }
    }

    //endregion

    //region Metody prywatne

    private fun initialize(appCardIdentifier: AppCardIdentifier){

        val attributeBl = AttributeBL(appCardIdentifier)
        _attributeList = attributeBl.simpleAttributes

        // The weight of 1 lets this view take the leftover space when its parent is a
        // LinearLayout.
        val viewParam = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1F)
        this.layoutParams = viewParam
        this.setPadding(10, 10, 10, 10)
    }

    private fun createControlList(){

        var attrPanel = Panel(context)
        attrPanel.orientation = LinearLayout.VERTICAL
        attrPanel.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)

        // A null attribute list is treated as empty, so the view then holds only an empty panel.
        val attributes = _attributeList ?: listOf()
        for (attribute in attributes){

            if(_attrServicelList == null)
                _attrServicelList = mutableListOf()

            val attrService = DocumentDetailAttributeService(_appCardId.value, _documentDetail?.documentDetailId)
            attrService.attribute = attribute
            val attrValues = _documentDetail?.docAttributeValueList
            if(attrValues != null && attrValues.isNotEmpty()) {
                // Matches on attributeId and takes the first hit, so later duplicates are ignored.
                // With no match, the service keeps its default value.
                val item = attrValues.firstOrNull { it.attributeId == attribute.attributeId }
                if(item != null)
                    attrService.attributeValue = item
            }

            _attrServicelList?.add(attrService) ?: run { _attrServicelList = mutableListOf(attrService) }

            // Each control uses the two-argument constructor, so every header here is the gray
            // Header variant and not the document one.
            attrPanel.addView(DocumentDetailAttributeControl(context, attrService), FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

        }
        this.addView(attrPanel)
    }

    /**
     * Returns null when there were no attributes or setup failed before the loop; otherwise the
     * services come in attribute order, one per control.
     */
    fun getAttributeServiceList() : List<DocumentDetailAttributeService>? {
        return _attrServicelList
    }

}
