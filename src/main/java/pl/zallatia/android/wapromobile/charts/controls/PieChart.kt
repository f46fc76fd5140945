/*
 * State comes from three setters: setGeometry for the drawing area and margins, setSkinParams for
 * the background, and setData for the items plus the total every slice is divided by. onDraw
 * paints the background, then draws the pie inside the largest square that fits within the
 * margins, centred there.
 */
package pl.zallatia.android.wapromobile.charts.controls

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import kotlin.math.abs
import kotlin.math.min

/**
 * Pie of the items' counts, each slice abs(Count) / total of the full circle, drawn clockwise from
 * 12 o'clock. It draws into the size given by setGeometry, so it can be drawn before layout.
 */
class PieChart(context: Context) : View(context) {
    private var _width = 0
    private var _height = 0
    /**
     * Margins in the order left, top, right, bottom.
     */
    private val _margins = IntArray(4)
    private var _backgroundColor = 0
    private var _items: List<ChartDetailsItem> = emptyList()
    /**
     * Divisor for every slice; slices fill the circle only when it equals the sum of abs(Count).
     */
    private var _total = 0
    private val _paint = Paint(Paint.ANTI_ALIAS_FLAG)

    fun setGeometry(width: Int, height: Int, left: Int, top: Int, right: Int, bottom: Int) {
        _width = width
        _height = height
        _margins[0] = left
        _margins[1] = top
        _margins[2] = right
        _margins[3] = bottom
    }

    fun setSkinParams(backgroundColor: Int) {
        _backgroundColor = backgroundColor
    }

    fun setData(items: List<ChartDetailsItem>, total: Int) {
        _items = items
        _total = total
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawColor(_backgroundColor)
        // With no positive total only the background is drawn, which also avoids dividing by zero.
        if (_total <= 0) return
        // Side of the pie square: width 400, height 300 and margins of 10 give min(380, 280) =
        // 280, so left is 60 and top is 10.
        val size = min(_width - _margins[0] - _margins[2], _height - _margins[1] - _margins[3]).toFloat()
        val left = _margins[0] + (_width - _margins[0] - _margins[2] - size) / 2
        val top = _margins[1] + (_height - _margins[1] - _margins[3] - size) / 2
        val oval = RectF(left, top, left + size, top + size)
        var start = -90f
        _paint.style = Paint.Style.FILL
        for (item in _items) {
            // Count 25 of a total of 100 sweeps 90 degrees; each slice starts where the previous
            // one ended.
            val sweep = 360f * abs(item.Count) / _total
            _paint.color = item.Color
            canvas.drawArc(oval, start, sweep, true, _paint)
            start += sweep
        }
    }
}
