package pl.zallatia.android.wapromobile.entity.gps

/**
 * One location reading to take: its kind and whether the user confirms it.
 */
class GeoloactionDefinition {
    var geolocationType: GeolocationType? = null
    var geolocationModeId: GeolocationMode? = null
}
