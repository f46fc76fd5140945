/*
 * The constructor copies every input item, fills colour 0 from a palette sized to the item count,
 * and records the largest absolute count. Each getView call builds a new scrolling column: a
 * caption per item, then a row split by layout weights into a coloured bar and an empty remainder.
 */
package pl.zallatia.android.wapromobile.charts.controls

import android.content.Context
import android.graphics.Color
import android.view.Display
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.math.abs
import pl.zallatia.android.wapromobile.charts.PalletColorGenerator

/**
 * Horizontal bar chart: one row per item with its label and percent over a bar whose length is
 * abs(Count) relative to the largest count. Bars are sized by weights, so they follow any width.
 */
class BarChartView(private val _context: Context, chartDetails: List<ChartDetailsItem>, orientation: Int, display: Display) : IChartView {
    private val _items: List<ChartDetailsItem>
    private val _maxCount: Int

    init {
        val palette = PalletColorGenerator(chartDetails.size)
        // Copies rather than edits the callers' items; palette indices start at 1, so item i gets
        // colour i + 1.
        _items = chartDetails.mapIndexed { i, item ->
            ChartDetailsItem().apply {
                Label = item.Label
                Count = item.Count
                Percent = item.Percent
                Color = if (item.Color == 0) palette.getColor(i + 1) else item.Color
            }
        }
        // Largest absolute count; 0 for an empty list.
        _maxCount = _items.maxOfOrNull { abs(it.Count) } ?: 0
    }

    override fun getView(): View {
        val density = _context.resources.displayMetrics.density
        // 8 dp in pixels, used for padding and for the gap below each bar row.
        val padding = (8 * density).toInt()
        val rows = LinearLayout(_context)
        rows.orientation = LinearLayout.VERTICAL
        rows.setPadding(padding, padding, padding, padding)
        for (item in _items) {
            rows.addView(TextView(_context).apply {
                // A null label shows as empty text and a null percent as 0.0.
                text = "${item.Label ?: ""} (${item.Percent ?: 0.0}%)"
                setTextColor(Color.BLACK)
            })
            val barRow = LinearLayout(_context)
            barRow.orientation = LinearLayout.HORIZONTAL
            // Share of the row for this bar: with a maximum of 50, counts 50 and -25 give 1.0 and
            // 0.5; when every count is 0, each share is 0 and each bar has zero width.
            val share = if (_maxCount > 0) abs(item.Count).toFloat() / _maxCount else 0f
            val barHeight = (20 * density).toInt()
            barRow.addView(View(_context).apply { setBackgroundColor(item.Color) },
                LinearLayout.LayoutParams(0, barHeight, share))
            // The spacer takes the rest of the weight, so bar and spacer together always add up to
            // weight 1.
            barRow.addView(View(_context), LinearLayout.LayoutParams(0, barHeight, 1f - share))
            rows.addView(barRow, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { bottomMargin = padding })
        }
        val scrollView = ScrollView(_context)
        scrollView.setBackgroundColor(BackgroundColor)
        scrollView.addView(rows)
        return scrollView
    }

    /** The bars are sized by weights, so a rotation needs no new layout. */
    override fun OnOrientationChange(orientation: Int) {
    }

    companion object {
        private val BackgroundColor = Color.rgb(242, 243, 244)
    }
}
