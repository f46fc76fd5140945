/*
 * A dialog click handler that closes this activity together with all activities below it in the
 * same task, then reports the click as handled.
 */
package pl.zallatia.android.wapromobile.activity.common

import ZallaTia.Controls.Dialog.OnClickListener
import android.view.View

public class ConfigurationActivityOnBackPressedCloseAppListener : OnClickListener {

    private lateinit var activity: ConfigurationActivity

    constructor(activity: ConfigurationActivity) {
        this.activity = activity
    }

    override fun onClick(v: View): Boolean {
        activity.finishAffinity()
        return true;
    }
}
