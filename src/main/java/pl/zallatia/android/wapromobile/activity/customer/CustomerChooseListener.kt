/*
 * Opens the customer list in choose mode when a view is clicked. It builds entity data flagged
 * ChooseCustomerMode and adds the caller's context data when given. It then stores this in the
 * application container under the customer list window type and launches that window for a result
 * tagged with CustomerChooseCode.
 */
package pl.zallatia.android.wapromobile.activity.customer

import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityData

import android.app.Activity
import android.content.Context
import android.view.View

import pl.zallatia.android.wapromobile.WaproMobileApplication
import pl.zallatia.android.wapromobile.activity.WindowType
import pl.zallatia.android.wapromobile.entity.EntityType

class CustomerChooseListener(private val context: Context, private val contextData: EntityData?) :
    View.OnClickListener {

    override fun onClick(v: View) {
        val data = EntityData()
        val entity = Entity(EntityType.Customer.value)
        data.setValue(entity, "ChooseCustomerMode", true)
        if (contextData != null) {
            data.setValue(entity, "ContextData", contextData)
        }
        // The context must be an Activity, or this cast throws.
        var application = (context as Activity).application as WaproMobileApplication
        application.addContainerData(WindowType.CustomersList.value, data)
        application.startActivityForResult(
            context,
            WindowType.CustomersList,
            CustomerChooseCode
        )
    }

    companion object {
        /**
         * Request code that identifies this choose request when its result comes back.
         */
        const val CustomerChooseCode: Int = 10001
    }
}
