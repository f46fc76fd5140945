/*
 * Opens the barcode list in choose mode when a question dialog button is clicked, and waits for a
 * result. The request is built as entity data: the choose-mode flag is always set, and the
 * caller's context data is added only when it is present. The data is stored in the application's
 * container under the barcode-list window type. The dialog is closed before the new window starts.
 */
package pl.zallatia.android.wapromobile.activity.customer

import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityData
import ZallaTia.Controls.Dialog.OnClickListener
import android.app.Activity
import android.content.Context
import android.view.View
import pl.zallatia.android.wapromobile.WaproMobileApplication
import pl.zallatia.android.wapromobile.activity.WindowType
import pl.zallatia.android.wapromobile.activity.common.QuestionDialog
import pl.zallatia.android.wapromobile.entity.EntityType

/**
 * The context must be an Activity, because onClick casts it to one to reach the application and to
 * start the window for a result.
 */
class BarcodeChooseListener(
        private val context: Context,
        private val contextData: EntityData?,
        private val dialog: QuestionDialog
) : OnClickListener {


    override fun onClick(v: View): Boolean {
        val details = EntityData()
        val barcodeEnt = Entity(EntityType.Barcode.value)
        details.setValue(barcodeEnt, "ChooseBarcodeMode", true)

        contextData?.let {
            details.setValue(barcodeEnt, "ContextData", contextData)
        }

        dialog.close()

        val application = (context as Activity).application as WaproMobileApplication
        application.addContainerData(WindowType.BarcodesList.value, details)
        application.startActivityForResult(context, WindowType.BarcodesList, BarcodeChooseCode)

        return false
    }

    companion object {
        /**
         * Request code passed when starting the barcode list, so the result can be matched to this
         * request.
         */
        const val BarcodeChooseCode = 100001
    }
}
