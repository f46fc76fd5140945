/*
 * Keeps one shared holder of three GPS limits and turns them into GpsSupport objects for a given
 * execution point. getInstance creates the instance once under double-checked locking, then
 * reloads the limits on every call. It reports any load failure to ExceptionHandler instead of
 * throwing. clear() nulls the limits until the next getInstance reloads them.
 */
package pl.zallatia.android.wapromobile.entity.gps

import ZallaTia.Common.Exception.ExceptionHandler

class GpsSupportManager {

    private var _maxCorrectDistance: Int? = null
    private var _maxGeolocalizationAccuracy: Int? = null
    private var _maxVerificationAccuracy: Int? = null

    private constructor() {
    }

    companion object {

        /**
         * Volatile so that a thread skipping the lock still sees a fully built instance.
         */
        @Volatile private var _instance: GpsSupportManager? = null

        @JvmStatic
        fun getInstance(): GpsSupportManager {
            if (_instance == null) {
                synchronized(GpsSupportManager::class.java) {
                    if (_instance == null) {
                        _instance = GpsSupportManager()
                    }
                }
            }

            if (_instance != null) {
                try {
                    _instance!!.loadParameters()
                } catch (e: Exception) {
                    ExceptionHandler.handleException(e)
                }
            }
            return _instance ?: GpsSupportManager()
        }
    }

    fun getMaxCorrectDistance(): Int? {
        return _maxCorrectDistance
    }

    fun getMaxGeolocalizationAccuracy(): Int? {
        return _maxGeolocalizationAccuracy
    }

    fun getMaxVerificationAccuracy(): Int? {
        return _maxVerificationAccuracy
    }

    /**
     * Reads the limits at call time, so after clear() without a new getInstance the GpsSupport
     * gets nulls.
     */
    fun getGpsSupport(geolocationExecutionPoint: GeolocationExecutionPoint): GpsSupport {
        val gpsSupport = GpsSupport(getMaxCorrectDistance(), getMaxGeolocalizationAccuracy(), getMaxVerificationAccuracy())
        gpsSupport.geolocationExecutionPointId = geolocationExecutionPoint.getValue()
        return gpsSupport
    }

    private fun loadParameters() {
        _maxCorrectDistance = 0
        _maxGeolocalizationAccuracy = 0
        _maxVerificationAccuracy = 0
    }

    fun clear() {
        _maxCorrectDistance = null
        _maxGeolocalizationAccuracy = null
        _maxVerificationAccuracy = null
    }
}
