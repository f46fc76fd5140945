/*
 * Receives replication progress and error messages. ExecSynchronizeTask ignores any exception this
 * callback throws.
 */
package pl.zallatia.android.wapromobile.synchronize

import ZallaTia.Replication.ReplicationInfo

interface OnUpdateProgress {
    @Throws(Exception::class)
    fun onUpdate(info: ReplicationInfo?)
}
