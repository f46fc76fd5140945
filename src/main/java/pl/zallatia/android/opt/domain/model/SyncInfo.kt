/*
 * Mutable holder for an id, start and end dates, byte counts, a result and an auto flag.
 */
package pl.zallatia.android.opt.domain.model

import java.util.Date

class SyncInfo(var id: Int, var dateBegin: Date, var dateEnd: Date, var bytesUpload: Int,
                    var bytesDownload:Int, var syncResult:Int, var isAuto:Boolean) {
}
