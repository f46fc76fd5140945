/*
 * Draws a vertical strip of index letters, a hash mark followed by A to Z, and scrolls an attached
 * list to the position its adapter reports for the letter touched. onDraw spaces the entries
 * evenly below a fixed top offset. detectClickedIndex walks the same spacing from readSpaceValue
 * to turn a touch's y into an entry, so the two must stay in step. The chosen letter is kept in
 * _lastIndex and drawn white on a filled circle, which is larger while a finger is down. The
 * constructor decides the search: a MultiRowList by its sort field, direction and a default-locale
 * Collator, or a plain ListView by the Name field through IIndexSearch.
 */
package pl.zallatia.android.wapromobile.control

import ZallaTia.Common.Color.ColorManager
import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Controls.DisplayMeasure
import ZallaTia.Controls.MultiRowList.Adapter.DataTableAdapter
import ZallaTia.Controls.MultiRowList.MultiRowList

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ListView

import java.text.Collator
import java.util.Locale

import pl.zallatia.android.opt.presentation.adapter.IIndexSearch
import pl.zallatia.android.wapromobile.R

class IndexPanel : LinearLayout, View.OnTouchListener {
    private val rect = Rect()
    private var _defaultTextSize: Float = 0.toFloat()
    private var _indexList: ArrayList<String>? = null
    private var _fontPaint: Paint? = null
    private var _circlePaint: Paint? = null
    /**
     * Circle sizes in pixels; initPaintObjects replaces these starting values based on screen
     * height.
     */
    private var radius = 12
    private var pressedRadius = 24
    private val xoffset = DisplayMeasure.getInstance().scalePixelLength(8)
    private val yoffset = DisplayMeasure.getInstance().scalePixelLength(8)
    /**
     * Letter last chosen by touch; it is drawn highlighted, and a repeat touch on it is ignored.
     */
    private var _lastIndex: String? = null
    private var isPressed: Boolean = false

    private var _rowList: MultiRowList? = null
    private var _collator: Collator? = null
    /**
     * Baseline of the first entry; touches above it pick the first entry.
     */
    private val _startPoint = DisplayMeasure.getInstance().scalePixelLength(20).toFloat()
    private val _defaultFontColor = 1713512994
    private var _listView: ListView? = null

    constructor(context: Context, rowList: MultiRowList) : super(context) {
        _rowList = rowList
        _collator = Collator.getInstance(Locale.getDefault())
        init()
    }

    constructor(context: Context, view: ListView?) : super(context) {
        _listView = view
        _collator = null
        init()
    }

    private fun init() {
        initIndexList()
        initPaintObjects()
        setOnTouchListener(this)
    }

    protected fun initIndexList() {

        _indexList = ArrayList()
        // Gives 27 entries, each stored as a one-character string.
        val alpha = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ"
        for (i in 0 until alpha.length) {
            _indexList!!.add("" + alpha[i])
        }
    }

    private fun initPaintObjects() {
        // Paints are created once, so later calls from onSizeChanged only reset the text size and
        // radii.
        if (_fontPaint == null) {
            _fontPaint = Paint(Paint.ANTI_ALIAS_FLAG)
            _fontPaint!!.textAlign = Paint.Align.CENTER
            _fontPaint!!.color = _defaultFontColor
        }
        val wm = context
                .getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val height = wm.defaultDisplay.height

        // Uses the raw pixel height of the default display: below 1000 px gets the small text size
        // with radii of 8 and 16 scaled pixels, otherwise the title size with 12 and 24.
        if (height < 1000) {
            _defaultTextSize = resources.getDimension(R.dimen.listSmallItemTextSize)
            radius = DisplayMeasure.getInstance().scalePixelLength(8)
            pressedRadius = DisplayMeasure.getInstance().scalePixelLength(16)
        } else {
            _defaultTextSize = resources.getDimension(R.dimen.listTitleItemTextSize)
            radius = DisplayMeasure.getInstance().scalePixelLength(12)
            pressedRadius = DisplayMeasure.getInstance().scalePixelLength(24)
        }


        if (_circlePaint == null) {
            _circlePaint = Paint(Paint.ANTI_ALIAS_FLAG)
            _circlePaint!!.color = ColorManager.ColorPrimary
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        initPaintObjects()
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.getClipBounds(rect)
        val spaceValue = readSpaceValue()
        val xPosition = canvas.width / 2f
        var yPosition = _startPoint

        for (item in _indexList!!) {
            val text = item
            // Overwrites the clip bounds in rect with this letter's bounds; its left edge shifts
            // the centre of the unpressed circle.
            _fontPaint!!.getTextBounds(text, 0, text.length, rect)
            // Colour and size are reset for each entry because the highlighted entry changes them
            // on the shared paint.
            _fontPaint!!.color = _defaultFontColor
            _fontPaint!!.textSize = _defaultTextSize

            if (text == _lastIndex) {
                _fontPaint!!.color = Color.WHITE
                if (isPressed) {
                    // While pressed, the bubble moves left and up by the offsets and the letter
                    // grows to 22 scaled pixels.
                    canvas.drawCircle(xPosition - xoffset, yPosition - yoffset, pressedRadius.toFloat(), _circlePaint!!)
                    _fontPaint!!.textSize = DisplayMeasure.getInstance().scalePixelLength(22).toFloat()
                    canvas.drawText(text, xPosition - xoffset, yPosition, _fontPaint!!)
                } else {
                    canvas.drawCircle(xPosition + rect.left / 2f, yPosition - radius / 2f, radius.toFloat(), _circlePaint!!)
                    canvas.drawText(text, xPosition, yPosition, _fontPaint!!)
                }
            } else {
                canvas.drawText(text, xPosition, yPosition, _fontPaint!!)
            }
            yPosition = yPosition + spaceValue
        }
    }

    private fun readSpaceValue(): Float {
        // Spreads the entries over the height below the start point, e.g. height 560 and start 20
        // give 540 / 27 + 0.1 = 20.1 per entry.
        return (height - _startPoint) / _indexList!!.size + 0.1f
    }

    private fun detectClickedIndex(eventY: Float, actionId: Int): String? {
        val list = _indexList ?: return null
            if (eventY < 0 || eventY > height) {
                return null
            }

            var posFront = _startPoint
            var counter = 0
            if (eventY < posFront) {
                return list[0]
            }
            val spaceValue = readSpaceValue()

            // Counts steps until the running baseline reaches the touch: with start 20 and step
            // 20.1, y = 65 passes 40.1 and 60.2 and stops at 80.3, so counter 3 picks C.
            while (posFront < eventY) {
                posFront = posFront + spaceValue
                counter++
            }

            // A scroll action picks the next entry down.
            if (actionId == MotionEvent.ACTION_SCROLL) {
                counter++
            }

            // Touches below the last baseline go to the last entry.
            return if (counter < list.size) {
                list[counter]
            } else {
                list[list.size - 1]
            }
    }

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        try {
            if (event.action == MotionEvent.ACTION_UP) {
                isPressed = false
                invalidate()
            } else if (event.action == MotionEvent.ACTION_DOWN) {
                isPressed = true
            }

            val value = detectClickedIndex(event.y, event.action)
            if (value != null) {
                // Keeps the list where it is while the finger stays on the same letter.
                if (value == _lastIndex) {
                    return false
                }
                _lastIndex = value
                scrollToItemName(value)
                invalidate()
            }
        } catch (e: Exception) {
            // Failures, such as an adapter of another type, go to ExceptionHandler instead of
            // escaping from touch dispatch.
            ExceptionHandler.handleException(e)
        }

        // Not consuming the event lets the view's own onTouchEvent still run.
        return false
    }

    private fun scrollToItemName(itemName: String) {

        if (_rowList != null) {
            val listView = _rowList!!.getListView()
            val adapter = listView.customAdapter as DataTableAdapter
            // Searches by the list's current sort field and direction with the collator; a null
            // position leaves the scroll as it is.
            val position = adapter.findDisplayItemPositionByName(_rowList!!.getSortParameters().getSortFieldMapping(), itemName, _rowList!!.getSortParameters().getSortDirection(), _collator)
            if (position != null) {
                listView.setSelection(position)
            }


        } else if (_listView != null) {
            // This adapter must implement IIndexSearch, and the lookup uses the Name field.
            val adapter = _listView!!.adapter as IIndexSearch
            val position = adapter.findDisplayItemPositionByName("Name", itemName)
            if (position != null) {
                _listView!!.setSelection(position)
            }
        }
    }

    companion object {
        /**
         * Exposed as a static field for Java callers; set to 28 scaled pixels when the class is
         * first loaded.
         */
        @JvmField
        val IndexPanelWidth = DisplayMeasure.getInstance().scalePixelLength(28)
    }
}
