/*
 * Contract for a chart: supply its root view, and react to a new screen orientation.
 */
package pl.zallatia.android.wapromobile.charts.controls

import android.view.View

interface IChartView {
    fun getView(): View

    fun OnOrientationChange(orientation: Int)
}
