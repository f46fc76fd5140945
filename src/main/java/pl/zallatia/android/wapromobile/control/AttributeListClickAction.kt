/*
 * Maps the integer action type stored in a row to a click action, and the codes are not
 * contiguous. getAction scans the entries and returns null for unknown codes.
 */
package pl.zallatia.android.wapromobile.control

enum class AttributeListClickAction(val value: Int) {
    NoAction(0),
    ShowUrl(1),
    Call(2),
    SendEmail(3),
    ShowUrlWithoutCheck(10),
    ShowContact(11);

    companion object {
        @JvmStatic
        fun getAction(value: Int): AttributeListClickAction? {
            val things = values()
            for (item in things) {
                if (item.value == value) {
                    return item;
                }
            }
            return null
        }
    }
}
