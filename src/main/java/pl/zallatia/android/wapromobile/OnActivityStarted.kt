/*
 * Callback that reports the id of the container an activity was added to.
 */
package pl.zallatia.android.wapromobile

interface OnActivityStarted {
    fun activityAdded(containerId: Int)
}
