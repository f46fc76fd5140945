/*
 * Receives the outcome of one location request: either a position or no location.
 */
package pl.zallatia.android.wapromobile.utils

import android.location.Location

interface OnLocationChanged {
    fun locationChanged(location: Location)

    fun noLocationAvailable()
}
