/*
 * Maps each connection kind to an integer code and back.
 */
package pl.zallatia.android.wapromobile.utils.connection

enum class ConnectionType private constructor(private val _value: Int) {
    NONE(0),
    BLUETOOTH(1),
    WIFI(2);

    @get:JvmName("value")
    val value: Int
        get() = _value

    fun getValue(): Int = value

    companion object {

        @JvmStatic
        fun getType(value: Int): ConnectionType {
            var result: ConnectionType = ConnectionType.NONE
            var i = 0
            while (i < ConnectionType.values().size && result == ConnectionType.NONE) {
                if (ConnectionType.values()[i].value == value) {
                    result = ConnectionType.values()[i]
                }
                ++i
            }

            return result
        }
    }
}
