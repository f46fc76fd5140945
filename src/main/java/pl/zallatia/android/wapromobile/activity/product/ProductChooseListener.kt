/*
 * Click handler that hands choose-mode flags to the product list through the application's
 * container data, keyed by the list's window type. It then starts that list for a result under
 * ProductChooseCode.
 */
package pl.zallatia.android.wapromobile.activity.product

import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityData

import android.app.Activity
import android.content.Context
import android.view.View

import pl.zallatia.android.wapromobile.WaproMobileApplication
import pl.zallatia.android.wapromobile.activity.WindowType
import pl.zallatia.android.wapromobile.entity.EntityType

/**
 * Opens the product list in choose mode, forwarding the caller's context data when present.
 */
class ProductChooseListener(private val context: Context, private val contextData: EntityData?) :
    View.OnClickListener {

    override fun onClick(v: View) {
        val data = EntityData()
        val entity = Entity(EntityType.ProductWarehouse.value)
        data.setValue(entity, "ChooseProductMode", true)
        // ContextData is nested only when the caller supplied one.
        if (contextData != null) {
            data.setValue(entity, "ContextData", contextData)
        }
        // The context must be an Activity, or the cast fails; its application holds the container
        // store and starts the list.
        val application = (context as Activity).application as WaproMobileApplication
        application.addContainerData(WindowType.ProductsList.value, data)
        application.startActivityForResult(context, WindowType.ProductsList, ProductChooseCode)
    }

    companion object {
        const val ProductChooseCode: Int = 10003
    }
}
