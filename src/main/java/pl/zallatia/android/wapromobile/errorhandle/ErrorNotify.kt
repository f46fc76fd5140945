/*
 * Implements IErrorNotify by starting ErrorActivity from the application context and passing the
 * title and message as intent extras. The one-argument form passes a null title.
 */
package pl.zallatia.android.wapromobile.errorhandle

import ZallaTia.Common.Exception.IErrorNotify
import android.content.Intent
import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.WaproMobileApplication
import pl.zallatia.android.wapromobile.activity.error.ErrorActivity

class ErrorNotify : IErrorNotify {

    override fun showErrorNotification(message: String?) {
        showErrorNotification(null, message)
    }

    override fun showErrorNotification(title: String?, message: String?) {

        val application: WaproMobileApplication? = Application.getInstance().application
        // The cast requires a non-null application; if the instance is null, the cast throws.
        val intent = Intent(application as android.app.Application, ErrorActivity::class.java)
        // NEW_TASK is needed to start an activity from a non-Activity context. It is assigned
        // before CLEAR_TOP is added because the assignment replaces any earlier flags.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Both extras are put even when null, under the companion key constants.
        intent.putExtra(ErrorTitle, title)
        intent.putExtra(ErrorMessage, message)
        application.startActivity(intent)
    }

    companion object {
        const val ErrorTitle = "ErrorTitle"
        const val ErrorMessage = "ErrorMessage"
    }
}
