/*
 * Click handler that opens the price list for choosing a price. It always stores a true
 * ChoosePriceMode flag under the PriceList container key first. Only when contextData is present
 * does it store that data under the Product key and start the PriceList window for a result tagged
 * with PriceChooseCode. With null contextData the flag is still stored, but no window starts.
 */
package pl.zallatia.android.wapromobile.activity.product.price

import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityData
import android.app.Activity
import android.content.Context
import android.view.View
import pl.zallatia.android.wapromobile.WaproMobileApplication
import pl.zallatia.android.wapromobile.activity.WindowType
import pl.zallatia.android.wapromobile.entity.EntityType

class PriceChooseListener(
    context: Context,
    contextData: EntityData?
) : View.OnClickListener {
    private val context: Context = context
    private val contextData: EntityData? = contextData

    override fun onClick(v: View) {
        val data = EntityData()
        data.setValue(Entity(EntityType.ProductWarehouse.value), "ChoosePriceMode", true)
        val application = (context as Activity).application as WaproMobileApplication
        application.addContainerData(WindowType.PriceList.value, data)

        if (contextData == null) {
            return
        }

        application.addContainerData(WindowType.Product.value, contextData)
        application.startActivityForResult(context, WindowType.PriceList, PriceChooseCode)
    }

    companion object {
        /**
         * Request code passed with the launch, so the returned result can be matched to this
         * chooser.
         */
        const val PriceChooseCode = 10002
    }
}
