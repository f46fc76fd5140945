/*
 * Chooses whether a denied access check appends its message (KAccessMsgShow) or stays silent.
 * getType returns KAccessMsgDontShow for any value other than 0.
 */
package pl.zallatia.android.wapromobile.repository.accessDefinition

enum class AccessMsg(val value: Int) {
    KAccessMsgShow(0),
    KAccessMsgDontShow(1);

    companion object {
        @JvmStatic
        fun getType(value: Int): AccessMsg {
            var type = AccessMsg.KAccessMsgDontShow

            val length = values().size
            var ix = 0
            while (ix < length && type == AccessMsg.KAccessMsgDontShow) {
                val type1 = values()[ix]
                if (type1.value == value) {
                    type = type1
                }
                ++ix
            }
            return type
        }
    }
}
