/*
 * Handles the replication button click: after canClickReplButton allows it, it opens whichever
 * step is still missing before synchronization can start.
 */
package pl.zallatia.android.wapromobile.synchronize

import ZallaTia.Common.Exception.ExceptionHandler

import android.view.View

/**
 * Listener kliknięcia w przycisk replikacji.
 */
internal class SynchronizeViewClickListener(private val view: SynchronizeView) : View.OnClickListener {
    override fun onClick(v: View) {
        if (view.canClickReplButton()) {
            try {
                // Order matters: a missing server opens configuration, and a super user without a
                // chosen login gets the user dialog; only then is the old DB connection closed and
                // the sync click run.
                when {
                    view._serverList?.getSelectedServer() == null -> view._configDialog?.show()
                    view.isSuperUser && view._selectedUserLogin == null -> view._userChoiceDialog?.show()
                    else -> {
                        view.closeExistingDbConnection()
                        view._synchClick?.onClick(v)
                    }
                }
            } catch (ex: Exception) {
                ExceptionHandler.handleException(ex)
            }
        }
    }
}
