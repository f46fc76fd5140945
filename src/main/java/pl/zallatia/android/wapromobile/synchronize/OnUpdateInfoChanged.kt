/*
 * Callback notified with a version string that returns a Boolean answer to its caller.
 */
package pl.zallatia.android.wapromobile.synchronize

interface OnUpdateInfoChanged {
    @Throws(Exception::class)
    fun infoChanged(version: String): Boolean
}
