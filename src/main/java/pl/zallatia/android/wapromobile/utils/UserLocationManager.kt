/*
 * One shared instance collects listeners and runs a single location request at a time on the main
 * looper. Enabled GPS and network providers are asked for updates every second, and a 60-second
 * timer ends the request. finish is the single exit: it stops updates and the timer, empties the
 * listener list and then calls each listener that was waiting. initialize must come before
 * getLocation, or the listeners get noLocationAvailable at once.
 */
package pl.zallatia.android.wapromobile.utils

import ZallaTia.Common.Exception.ExceptionHandler
import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper

/**
 * Reads the device position once for its listeners. A reading is accepted when its accuracy is
 * within the minimal accuracy (metres, 0 = any); with no provider, no permission or no accepted
 * reading within the timeout the listeners get noLocationAvailable. Either way they are removed.
 */
class UserLocationManager private constructor() {
    /**
     * Stays null until initialize is called.
     */
    private var _locationManager: LocationManager? = null
    /**
     * Metres. A value of 0 or less accepts any reading.
     */
    private var _minimalAccuracy = 0
    private val _listeners = ArrayList<OnLocationChanged>()
    private val _handler = Handler(Looper.getMainLooper())
    /**
     * True from the request for updates until stopListening. It blocks a second request and keeps
     * removeUpdates from running when no request was made.
     */
    private var _isListening = false

    private val _timeout = Runnable { finish(null) }

    private val _locationListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            // For example, with a minimal accuracy of 50, a 30 m reading ends the request. An 80 m
            // reading, or one without an accuracy, is ignored and waiting goes on.
            if (_minimalAccuracy <= 0 || (location.hasAccuracy() && location.accuracy <= _minimalAccuracy)) finish(location)
        }

        @Deprecated("Deprecated in Java")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
        }

        override fun onProviderEnabled(provider: String) {
        }

        override fun onProviderDisabled(provider: String) {
        }
    }

    fun initialize(context: Context) {
        _locationManager = context.applicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager?
    }

    fun setMinimalAccuracyValue(value: Int) {
        _minimalAccuracy = value
    }

    /**
     * A listener is kept at most once, so it gets each result only once.
     */
    fun addOnLocationChanged(listener: OnLocationChanged) {
        if (!_listeners.contains(listener)) _listeners.add(listener)
    }

    /**
     * Unlike abortListenLocationChanged, this does not stop a running request even when no
     * listener is left.
     */
    fun removeOnLocationCahngedListener(listener: OnLocationChanged) {
        _listeners.remove(listener)
    }

    /** Removes the listener and stops reading when nobody waits any more. */
    fun abortListenLocationChanged(listener: OnLocationChanged) {
        _listeners.remove(listener)
        if (_listeners.isEmpty()) stopListening()
    }

    /** Starts one reading; the result goes to the listeners added before. */
    @SuppressLint("MissingPermission")
    fun getLocation() {
        // A running request is not restarted; listeners added meanwhile get its result.
        if (_isListening) return
        val manager = _locationManager
        // Only enabled GPS and network providers are used, and any other provider is dropped.
        val providers = manager?.getProviders(true)?.filter { it == LocationManager.GPS_PROVIDER || it == LocationManager.NETWORK_PROVIDER }
        if (manager == null || providers.isNullOrEmpty()) {
            finish(null)
            return
        }
        try {
            _isListening = true
            // Updates come every 1000 ms with no minimum distance and are delivered on the main
            // looper, the same thread as the timeout.
            for (provider in providers) manager.requestLocationUpdates(provider, 1000L, 0f, _locationListener, Looper.getMainLooper())
            _handler.postDelayed(_timeout, LocationTimeout)
        } catch (ex: SecurityException) {
            ExceptionHandler.handleException(ex)
            finish(null)
        }
    }

    private fun stopListening() {
        _handler.removeCallbacks(_timeout)
        if (_isListening) _locationManager?.removeUpdates(_locationListener)
        _isListening = false
    }

    private fun finish(location: Location?) {
        stopListening()
        // Copying and then clearing lets a listener add itself again or start a new request from
        // its callback without changing the list being walked.
        val listeners = ArrayList(_listeners)
        _listeners.clear()
        for (listener in listeners) {
            if (location != null) listener.locationChanged(location) else listener.noLocationAvailable()
        }
    }

    companion object {
        /**
         * Milliseconds to wait for an accepted reading before the listeners get
         * noLocationAvailable.
         */
        private const val LocationTimeout = 60000L
        private val _instance = UserLocationManager()

        @JvmStatic
        fun getInstance(): UserLocationManager = _instance
    }
}
