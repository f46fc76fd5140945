package pl.zallatia.android.wapromobile.entity.gps

/**
 * Place with the accuracy (in metres) it was read with.
 */
class Coordinate(var latitude: Float?, var longitude: Float?, var ratio: Int?)
