/*
 * A dialog click handler that performs the activity's default back navigation only when
 * handleBackKey returns true, and always reports the click as handled.
 */
package pl.zallatia.android.wapromobile.activity.common

import ZallaTia.Controls.Dialog.OnClickListener
import android.view.View

public class ConfigurationActivityOnBackPressedListener : OnClickListener {

    private lateinit var activity: ConfigurationActivity

    constructor(activity: ConfigurationActivity) {
        this.activity = activity
    }

    override fun onClick(v: View): Boolean {

        if(activity.handleBackKey()) {
            activity.onBackPressed()
        }
        return true;
    }
}
