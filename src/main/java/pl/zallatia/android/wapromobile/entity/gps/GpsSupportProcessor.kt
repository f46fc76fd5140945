/*
 * Runs one GpsSupport job and cleans up after it. process starts the job with an internal
 * callback. When the job completes, that callback first calls the optional caller callback. It
 * then unregisters this processor from a BaseActivity context and drops the GpsSupport, so each
 * processor runs its job at most once.
 */
package pl.zallatia.android.wapromobile.entity.gps

import pl.zallatia.android.wapromobile.activity.BaseActivity

class GpsSupportProcessor {

    private var _gpsSupport: GpsSupport?
    private var _isProcessing = false
    private var _gpsJobComplete2: GpsJobComplete? = null
    private val _gpsJobComplete = object : GpsJobComplete {
        override fun complete() {
            if (_gpsJobComplete2 != null) {
                _gpsJobComplete2!!.complete()
            }
            afterDone()
        }
    }

    constructor(gpsSupport: GpsSupport) {
        _gpsSupport = gpsSupport
    }

    /**
     * A second call while the job is running is ignored; after completion _gpsSupport is null, so
     * this does nothing.
     */
    fun process() {
        if (!_isProcessing) {
            processCurrent()
        }
    }

    private fun processCurrent() {
        if (_gpsSupport != null) {
            _isProcessing = true
            _gpsSupport!!.setGpsJobComplete(_gpsJobComplete)
            _gpsSupport!!.process()
        }
    }

    private fun afterDone() {
        if (_gpsSupport != null) {
            val context = _gpsSupport!!.getContext()
            if (context != null && context is BaseActivity) {
                context.removeGpsSupport(this)
            }
            _isProcessing = false
            _gpsSupport = null
        }
    }

    fun clearContext() {
        if (_gpsSupport != null) {
            _gpsSupport!!.setContext(null)
        }
    }

    fun setGpsJobComplete(gpsJobComplete: GpsJobComplete?) {
        _gpsJobComplete2 = gpsJobComplete
    }
}
