/*
 * Refreshes the transfer labels on a timer. Each tick reads the byte counter for the current
 * direction, shows the change since the last tick as a speed and shows the running total.
 */
package pl.zallatia.android.wapromobile.synchronize

import ZallaTia.Common.SizeCalculator

class SynchronizeViewRunnable(val view: SynchronizeView) : Runnable {
    override fun run() {
        if (view._info != null) {
            val currentBytes = if (view._isDownloadMode)
                view._info!!.bytesReceived
            else
                view._info!!.bytesSent

            // Only growth updates the labels: with prevBytes 1000 and currentBytes 3048, 2048
            // bytes are shown as the speed.
            if (currentBytes > view.prevBytes) {
                val size = currentBytes - view.prevBytes
                view.prevBytes = currentBytes

                val dataSpeed = SizeCalculator.byteToDisplayByteWithUnit(size)

                val speed = dataSpeed[0] + " " + dataSpeed[1] + "/s"

                view._lastReplicationDateLabel?.text = speed

                val data = SizeCalculator.byteToDisplayByte(currentBytes)

                if (view._isDownloadMode) {
                    view._downloadBytesLabel?.text = data
                } else {
                    view._uploadBytesLabel?.text = data
                }
            }
        }
        // The task reposts itself every 2000 ms whether or not _info exists, so it keeps running
        // until its callbacks are removed from _handler.
        view._handler.postDelayed(this, 2000)
    }
}
