/*
 * Builds a pie chart section from a list of chart items. The constructor copies the items, fills
 * in missing colors from a palette and totals the absolute counts. getView renders a PieChart once
 * into a bitmap and lays it out beside a scrolling legend inside a RelativeLayout. The layout
 * rules depend on orientation: in portrait the chart is centered at the top with the legend below
 * it, and in landscape the chart is on the left, vertically centered, with the legend to its
 * right. OnOrientationChange rewrites those rules on the views kept from getView, so getView must
 * run first.
 */
package pl.zallatia.android.wapromobile.charts.controls

import ZallaTia.Controls.DisplayMeasure
import ZallaTia.Controls.Panel

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.text.SpannableString
import android.text.style.StyleSpan
import android.view.Display
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView

import kotlin.math.abs
import kotlin.math.min

import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.charts.PalletColorGenerator

class PieChartView : IChartView {

    private val _context: Context
    private val _orientation: Int
    /**
     * Holds new copies of the input items, so filling in missing colors never changes the caller's
     * objects.
     */
    private val _chartDetails: MutableList<ChartDetailsItem> = mutableListOf()
    /**
     * Sum of the absolute counts of all items. It is built in the constructor, handed to the chart
     * with the items, and stays 0 for an empty list.
     */
    private var _maxCount = 0
    /**
     * Set by getView and reused by OnOrientationChange. It is null until getView has run.
     */
    private var _chartLayout: LinearLayout? = null
    private var _scrollView: ScrollView? = null
    /**
     * Side length in pixels of the square chart bitmap, fixed at construction from the display's
     * smaller dimension.
     */
    private val _chartSize: Int

    constructor(context: Context, chartDetails: List<ChartDetailsItem>, orientation: Int, display: Display) {
        _context = context
        _orientation = orientation

        val dm = DisplayMeasure.getInstance()
        // For example, on a 1080 by 1920 display the chart side is 1080 minus the scaled value of
        // 100.
        _chartSize = min(display.width, display.height) - dm.scalePixelLength(100)

        // The palette is created for the item count and is only consulted for items whose color is
        // 0.
        val palletColorGenerator = PalletColorGenerator(chartDetails.size)

        for (i in 0 until chartDetails.size) {
            val details = chartDetails[i].Count
            val chartDetailsItem = ChartDetailsItem()
            chartDetailsItem.Count = details
            chartDetailsItem.Label = chartDetails[i].Label
            chartDetailsItem.Percent = chartDetails[i].Percent
            // A color of 0 counts as unset and takes the palette color for the 1-based position,
            // so the third item (i = 2) gets getColor(3). Any other color value is kept as given.
            chartDetailsItem.Color = if (chartDetails[i].Color == 0) palletColorGenerator.getColor(i + 1)
            else chartDetails[i].Color

            _chartDetails.add(chartDetailsItem)
            // Absolute values are added, so negative counts still increase the total: counts 5, -3
            // and 2 give 10.
            _maxCount += abs(details)
        }
    }

    /**
     * Creates a new view tree on every call and replaces the stored chart layout and scroll view
     * references with the new ones.
     */
    override fun getView(): View {
        val dm = DisplayMeasure.getInstance()
        val mBitmap = Bitmap.createBitmap(_chartSize, _chartSize, Bitmap.Config.ARGB_8888)

        // The PieChart is never attached to the layout. It is only drawn into the bitmap, so the
        // ImageView shows a fixed image of it.
        val chart = PieChart(_context)
        chart.setLayoutParams(LayoutParams(_chartSize, _chartSize))
        chart.setGeometry(_chartSize, _chartSize, dm.scalePixelLength(10), dm.scalePixelLength(10), dm.scalePixelLength(10), dm.scalePixelLength(10))
        chart.setSkinParams(BackgroundColor)

        chart.setData(_chartDetails, _maxCount)
        chart.invalidate()
        // render the chart once into a bitmap shown by an ImageView
        chart.draw(Canvas(mBitmap))

        val chartView = ImageView(_context)
        val chartViewLayoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
        chartView.setLayoutParams(chartViewLayoutParams)
        chartView.setBackgroundColor(0)
        chartView.setImageBitmap(mBitmap)

        chartView.setId(_CHART_ID)

        val pieChartLayout = RelativeLayout(_context)
        val pieChartLayoutParams = RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT)
        pieChartLayout.setLayoutParams(pieChartLayoutParams)
        _chartLayout = LinearLayout(_context)
        // The legend's BELOW and RIGHT_OF rules anchor to this id, so this container must keep it
        // while it is a child of pieChartLayout.
        _chartLayout!!.setId(_CHART_ID)

        var haXmlLayoutParams: RelativeLayout.LayoutParams
        // In portrait the chart is a full-width row, centered horizontally at the top. In
        // landscape it wraps the bitmap and is pinned to the left edge, centered vertically. A
        // rule value of -1 is RelativeLayout.TRUE for rules that take no anchor.
        if (_orientation == Configuration.ORIENTATION_PORTRAIT) {
            haXmlLayoutParams = RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT)
            haXmlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, -1)
            haXmlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP)
        } else {
            haXmlLayoutParams = RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT)
            haXmlLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, -1)
            haXmlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
            _chartLayout!!.setLayoutParams(haXmlLayoutParams)
        }

        _chartLayout!!.setLayoutParams(haXmlLayoutParams)
        _chartLayout!!.addView(chartView)
        pieChartLayout.addView(_chartLayout)


        val details = LinearLayout(_context)
        val lParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)

        details.setLayoutParams(lParams)
        details.setOrientation(LinearLayout.VERTICAL)

        val txtLabel = TextView(_context)
        // The bold legend heading comes from resources and is inserted at index 0, so the item
        // rows follow from index 1 onward.
        val labelSpan = SpannableString(_context.getResources().getString(R.string.labelLegend))
        labelSpan.setSpan(StyleSpan(Typeface.BOLD), 0, labelSpan.length, 0)
        txtLabel.setText(labelSpan)
        txtLabel.setPadding(dm.scalePixelLength(18), 10, 0, 10)
        details.addView(txtLabel, 0)

        for (i in 0 until _chartDetails.size) {
            val cd = _chartDetails[i]
            val label = cd.Label + "\n" + cd.Percent + "%"
            // Index i + 1 keeps the rows in item order after the heading. For example, label Rent
            // with Percent 25 shows Rent on one line and 25% below it.
            details.addView(legendPosition(cd.Color, label), i + 1)
        }

        // The legend scrolls, so long item lists stay reachable when they exceed the space beside
        // or below the chart.
        val sv = ScrollView(_context)
        // Both orientations use full width and wrap height; only the anchor rule against the chart
        // container differs.
        var svLayoutParams: RelativeLayout.LayoutParams?
        if (_orientation == Configuration.ORIENTATION_PORTRAIT) {
            svLayoutParams = RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            svLayoutParams.addRule(RelativeLayout.BELOW, _CHART_ID)
        } else {
            svLayoutParams = RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            svLayoutParams.addRule(RelativeLayout.RIGHT_OF, _CHART_ID)
        }
        sv.setLayoutParams(svLayoutParams)
        sv.addView(details)
        _scrollView = sv

        pieChartLayout.addView(_scrollView)

        return pieChartLayout
    }

    /**
     * Builds one legend row: a colored circle swatch followed by the bold black label, placed in a
     * horizontal panel that is wrapped in an outer LinearLayout.
     */
    private fun legendPosition(color: Int, title: String): View {
        val dm = DisplayMeasure.getInstance()
        var legendPosition: View
        val panel = Panel(_context)
        panel.setOrientation(LinearLayout.HORIZONTAL)
        panel.setPadding(dm.scalePixelLength(15), 5, dm.scalePixelLength(8), 0)
        panel.setLayoutParams(LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT))
        panel.setGravity(Gravity.BOTTOM)

        val text = TextView(_context)
        val span = SpannableString(title)
        span.setSpan(StyleSpan(Typeface.BOLD), 0, span.length, 0)

        text.setText(span)
        text.setTextColor(Color.BLACK)
        text.setPadding(dm.scalePixelLength(11), 0, 0, 0)

        val colorLegend = TextView(_context)
        // Fill and border receive the same color here, so the swatch reads as one solid circle.
        colorLegend.setBackgroundDrawable(createCircleDrawable(colorLegend.getResources(), color, color))

        colorLegend.setLayoutParams(LayoutParams(dm.scalePixelLength(28), dm.scalePixelLength(34)))

        panel.addView(colorLegend, 0)
        panel.addView(text, 1)
        val v = LinearLayout(_context)
        var relLayoutParams: RelativeLayout.LayoutParams?
        relLayoutParams = RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT)
        relLayoutParams.addRule(RelativeLayout.ALIGN_LEFT)
        v.setLayoutParams(relLayoutParams)
        v.addView(panel)
        legendPosition = v
        return legendPosition
    }

    /**
     * Draws a circle of Radius into a square bitmap of CircleSquareSize. The circle's center is
     * Radius plus 2 pixels from the left edge and vertically centered; for example, if the scaled
     * sizes were 21 and 7, the center is (9, 10) and the circle spans x 2 to 16.
     */
    private fun createCircleDrawable(res: Resources, fillColor: Int, borderColor: Int): Drawable {
        val bitmap = Bitmap.createBitmap(CircleSquareSize, CircleSquareSize, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        var p = Paint(Paint.ANTI_ALIAS_FLAG)
        p.style = Paint.Style.FILL
        p.color = Color.TRANSPARENT
        p.alpha = 0
        canvas.drawPaint(p)

        p = Paint(Paint.ANTI_ALIAS_FLAG)
        p.style = Paint.Style.FILL
        p.color = fillColor
        canvas.drawCircle((Radius + 2).toFloat(), (CircleSquareSize / 2).toFloat(), Radius.toFloat(), p)

        // The same paint is reused, so the outline keeps the anti-alias flag and the default
        // stroke width.
        p.style = Paint.Style.STROKE
        p.color = borderColor
        canvas.drawCircle((Radius + 2).toFloat(), (CircleSquareSize / 2).toFloat(), Radius.toFloat(), p)

        // With center gravity the bitmap is drawn at its own size in the middle of the swatch view
        // instead of being stretched to fill it.
        val drawable: Drawable = BitmapDrawable(res, bitmap)
        (drawable as BitmapDrawable).gravity = Gravity.CENTER
        return drawable
    }

    /**
     * Only landscape gets the side-by-side layout; any other orientation value, including
     * undefined, gets the stacked layout. Throws if getView has not yet created the two stored
     * views.
     */
    override fun OnOrientationChange(orientation: Int) {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            var haXmlLayoutParams = RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
            haXmlLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, -1)
            haXmlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
            _chartLayout!!.setLayoutParams(haXmlLayoutParams)
            var svLayoutParams: RelativeLayout.LayoutParams?
            svLayoutParams = RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            svLayoutParams.addRule(RelativeLayout.RIGHT_OF, _CHART_ID)
            _scrollView!!.setLayoutParams(svLayoutParams)
        } else {
            var haXmlLayoutParams = RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT)
            haXmlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, -1)
            haXmlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP)
            _chartLayout!!.setLayoutParams(haXmlLayoutParams)
            var svLayoutParams: RelativeLayout.LayoutParams?
            svLayoutParams = RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            svLayoutParams.addRule(RelativeLayout.BELOW, _CHART_ID)
            _scrollView!!.setLayoutParams(svLayoutParams)
        }
    }

    companion object {

        /**
         * This id is shared by the image view and the chart container; the container's copy is the
         * anchor for the legend's position rules.
         */
        private const val _CHART_ID = 1
        private val BackgroundColor = Color.rgb(242, 243, 244)
        /**
         * Computed once when the companion is first initialized, so DisplayMeasure must already be
         * usable at that point.
         */
        private val CircleSquareSize = DisplayMeasure.getInstance().scalePixelLength(21)
        private val Radius = DisplayMeasure.getInstance().scalePixelLength(7)

    }
}
