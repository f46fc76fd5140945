/*
 * Opens an external maps app for one place, either searching for an address or coordinates, or
 * starting navigation to coordinates. Address parts come from the constructor or the setters,
 * while coordinates come only from the setters. Both intents start from the application context,
 * so they carry FLAG_ACTIVITY_NEW_TASK.
 */
package pl.zallatia.android.wapromobile.utils.manager

import ZallaTia.Common.Exception.ExceptionHandler

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Toast

import pl.zallatia.android.wapromobile.Application

class GeoManager(_street: String?, _postCode: String?, _city: String?, _houseNumber: String?) {
    /**
     * Coordinates are kept as text and placed into the URIs as given. localize uses them instead
     * of the address only when both are non-null.
     */
    private var _latitude: String? = null
    private var _longitude: String? = null
    private var _house = _houseNumber
    private var _street = _street
    private var _city = _city
    private var _postCode = _postCode

    /**
     * Builds a google.navigation URI from the coordinates. Unlike localize, it catches nothing, so
     * an ActivityNotFoundException reaches the caller when no app handles the URI.
     */
    fun navigate() {
        val gmmIntentUri = "google.navigation:q=$_latitude,$_longitude"
        val parseUri = Uri.parse(gmmIntentUri)
        val mapIntent = Intent(Intent.ACTION_VIEW)
        mapIntent.data = parseUri
        mapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        mapIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        Application.getInstance().application.startActivity(mapIntent)
    }

    fun setCity(city: String?) {
        _city = city
    }

    fun setHouseNumber(houseNumber: String?) {
        _house = houseNumber
    }

    fun setLatitude(latitude: String?) {
        _latitude = latitude
    }

    fun setLongitude(longitude: String?) {
        _longitude = longitude
    }

    fun setPostalCode(postCode: String?) {
        _postCode = postCode
    }

    fun setStreet(street: String?) {
        _street = street
    }

    /**
     * Shows a place with a geo query: the coordinates when both are set, otherwise the non-null
     * address parts in the order street, house, city, postal code. For example, street "Polna",
     * house "5", city "Kraków" and no postal code give "geo:0,0?q=Polna 5, Kraków". Only null is
     * checked, so empty strings are still appended.
     */
    fun localize() {
        val stringBuilder = StringBuilder()
        stringBuilder.append("geo:0,0?q=")
        if (_latitude != null && _longitude != null) {
            stringBuilder.append(_latitude)
            stringBuilder.append(", ")
            stringBuilder.append(_longitude)
        } else {
            // Tracks whether anything was written yet, so a separator goes only between parts and
            // never before the first one.
            var needsSeparation = false
            if (_street != null) {
                stringBuilder.append(_street)
                needsSeparation = true
            }
            if (_house != null) {
                if (needsSeparation) stringBuilder.append(" ")
                stringBuilder.append(_house)
                needsSeparation = true
            }
            if (_city != null) {
                if (needsSeparation) stringBuilder.append(", ")
                stringBuilder.append(_city)
                needsSeparation = true
            }
            if (_postCode != null) {
                if (needsSeparation) stringBuilder.append(", ")
                stringBuilder.append(_postCode)
            }
        }
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(stringBuilder.toString())
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            Application.getInstance().application.startActivity(intent)
        } catch (except: ActivityNotFoundException) {
            Toast.makeText(
                Application.getInstance().application.baseContext,
                NoMapsErrorText,
                Toast.LENGTH_SHORT
            ).show()
        } catch (other: Exception) {
            // Any other failure goes to the shared exception handler.
            ExceptionHandler.handleException(other)
        }
    }

    companion object {
        private const val NoMapsErrorText = "Brak aplikacji do obsługi map."
    }
}
