package pl.zallatia.android.wapromobile.activity.document

import ZallaTia.Controls.ContextMenu.ContextMenu
import ZallaTia.Controls.ContextMenu.ContextMenuItem
import ZallaTia.Controls.Events.OnItemClicked
import android.content.Context

/**
 * Submenu shown when a single offer is copied: continue the offer or start a new one. The click
 * handlers are read at click time, so they may be set after the menu is built.
 */
class ChooseOfferCopyManager {
    private var _onContinueOfferClick: OnItemClicked? = null
    private var _onNewOfferClick: OnItemClicked? = null

    fun createSubContextMenu(context: Context): ContextMenu {
        val menu = ContextMenu(context)
        addItem(context, menu, "Kontynuuj ofertę") { _onContinueOfferClick?.itemClicked(it) }
        addItem(context, menu, "Nowa oferta") { _onNewOfferClick?.itemClicked(it) }
        return menu
    }

    fun setOnContinueOfferClick(listener: OnItemClicked?) { _onContinueOfferClick = listener }

    fun setOnNewOfferClick(listener: OnItemClicked?) { _onNewOfferClick = listener }

    private fun addItem(context: Context, menu: ContextMenu, text: String, click: OnItemClicked) {
        val item = ContextMenuItem(context)
        item.setText(text)
        item.setTextSize(BaseListDocumentActivity.CONTEXT_MENU_ITEM_TEXT_SIZE)
        item.setOnItemClicked(click)
        menu.addControl(item, null)
    }
}
