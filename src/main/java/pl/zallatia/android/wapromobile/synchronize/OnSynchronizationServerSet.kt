/*
 * Receives the server chosen in the config dialog, which calls it only with a non-null server.
 */
package pl.zallatia.android.wapromobile.synchronize

interface OnSynchronizationServerSet {
    @Throws(Exception::class)
    fun serverSet(info: SynchronizationServerInfo)
}
