/*
 * Maps integer codes to server document delete modes. getType scans the constants and returns the
 * one whose code matches, or None for any unknown code; for example, 7 gives None.
 */
package pl.zallatia.android.wapromobile.activity.document

enum class SrvDocDelMode(val value: Int) {

    DeleteAll(0),
    DeleteMc1(1),
    DeleteMc2(2),
    DeleteMc3(3),
    None(4);

    companion object {

        @JvmStatic
        fun getType(value: Int): SrvDocDelMode {
            var ret = None
            for (type in SrvDocDelMode.values()) {
                if (type.value == value) {
                    ret = type
                    break
                }
            }

            return ret
        }
    }
}
