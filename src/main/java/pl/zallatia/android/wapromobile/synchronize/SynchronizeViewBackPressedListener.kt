/*
 * Handles the back button for SynchronizeView: returning true consumes the press, and false lets
 * normal back handling run.
 */
package pl.zallatia.android.wapromobile.synchronize

import ZallaTia.Common.OnBackButtonPressed

internal class SynchronizeViewBackPressedListener(
    private val view: SynchronizeView
) : OnBackButtonPressed {
    override fun pressed(): Boolean {
        // Nothing is consumed during replication; a first replication asks through the close
        // dialog instead.
        return if (view._firstReplication && !view._isWhileReplication) {
            view._closeDialog?.show()
            true
        } else if (view.isNeedReplicate && !view._isWhileReplication) {
            view.logout()
            true
        } else
            false
    }
}
