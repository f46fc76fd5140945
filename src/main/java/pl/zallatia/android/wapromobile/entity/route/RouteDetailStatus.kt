package pl.zallatia.android.wapromobile.entity.route

import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.R

/**
 * Each description is read from string resources when the enum is first used. Application.instance
 * must already be set at that point, and the text keeps the language that was active then.
 */
enum class RouteDetailStatus(val value: Int, val description: String) {
    /// <summary>
    /// The visit has not been commenced.
    /// </summary>
    NotCommenced(0, Application.instance!!.application.resources.getString(R.string.RouteDetailStatusNotCommenced)),

    /// <summary>
    /// The visit has been commenced but not finished.
    /// </summary>
    Commenced(1, Application.instance!!.application.resources.getString(R.string.RouteDetailStatusCommenced)),

    /// <summary>
    /// The visit has been commenced and finished.
    /// </summary>
    Finished(2, Application.instance!!.application.resources.getString(R.string.RouteDetailStatusFinished)),

    /// <summary>
    /// The section is locked.
    /// </summary>
    LockNoVisit(3, Application.instance!!.application.resources.getString(R.string.RouteDetailStatusLockNoVisit)),

    /// <summary>
    /// The section is closed, visit executed off-plan.
    /// </summary>
    ClosedOffPlan(4, Application.instance!!.application.resources.getString(R.string.RouteDetailStatusOffPlan)),

    /// <summary>
    /// New route detail.
    /// </summary>
    New(99, Application.instance!!.application.resources.getString(R.string.RouteDetailStatusNew));

    companion object {

        /**
         * Returns null when no status has this value. The codes are not contiguous: 99 maps to
         * New.
         */
        @JvmStatic
        fun getStatus(value: Int): RouteDetailStatus? {
            for (status in RouteDetailStatus.values()) {
                if (status.value == value) {
                    return status
                }
            }
            return null
        }
    }
}
