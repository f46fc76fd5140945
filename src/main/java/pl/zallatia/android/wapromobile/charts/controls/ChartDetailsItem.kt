package pl.zallatia.android.wapromobile.charts.controls

/** One chart series value: label, count drawn, percent shown in the legend and colour (0 = palette). */
class ChartDetailsItem {
    var Label: String? = null
    var Count: Int = 0
    var Percent: Double? = null
    var Color: Int = 0
}
