/*
 * Maps integer report request status codes to enum constants; getType scans the constants in
 * declaration order and returns KNotRequested for any code that matches none of them.
 */
package pl.zallatia.android.wapromobile.repository.report

enum class RepRequestStatus(val value: Int) {
    KNotRequested(0),
    KRequested(1),
    KWaiting(2),
    KReady(3);

    companion object {
        @JvmStatic
        fun getType(value: Int): RepRequestStatus {
            var result = KNotRequested
            for (i in values().indices) {
                if (values()[i].value == value) {
                    result = values()[i]
                    break
                }
            }
            return result
        }
    }
}
