/*
 * Provides a collapsible quick-search bar: a single-line text box with a left search icon, a right
 * erase icon and a cancel button, framed by two one-pixel lines. Each edit goes through a
 * TextWatcher that keeps the previous and current text. canSearch then decides whether the minimum
 * length was crossed or the text changed, and the result goes to the OnSearchListener. Empty text
 * is reported at once and other text after a 150 ms debounce. Changing the bar's visibility also
 * shows or hides its children and the soft keyboard, and setBackgroundStyle recolours the bar for
 * the Yellow or Blue style.
 */
package pl.zallatia.android.opt.presentation.control

import ZallaTia.Common.Color.ColorManager
import ZallaTia.Controls.Buttons.Button
import ZallaTia.Controls.DisplayMeasure
import ZallaTia.Controls.MultiRowList.SlidingDrawerStyle
import ZallaTia.Controls.Panel
import ZallaTia.Controls.TextBox.Style
import ZallaTia.Controls.TextBox.TextBox

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout

import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.cacheddictionary.ParameterManager
import pl.zallatia.android.wapromobile.entity.parameter.ParameterType

class QuickSearchView(context: Context) : LinearLayout(context) {
    private var onSearchListener: OnSearchListener? = null
    private val _panelLayout: Panel
    private val topHorizontalLine: LinearLayout
    private val bottomHorizontalLine: LinearLayout
    protected var inputMethodManager: InputMethodManager
    private var currentStyle = SlidingDrawerStyle.Blue
    private var cancelButton: Button? = null
    private var textView: TextBox? = null
    /**
     * Minimum text length that counts as a search term; init reads it from ParameterManager and
     * keeps it at 1 or more.
     */
    private var minCharsToSearch = 1

    /**
     * Text as of the latest watcher pass and the one before it, which canSearch compares. Both are
     * updated only while an OnSearchListener is set.
     */
    private var currentText = ""
    private var lastText = ""

    /**
     * Lengths cached next to currentText and lastText. textLength exposes currentTextLength, so it
     * stays 0 until a listener is set and text is typed.
     */
    private var currentTextLength: Int = 0
    private var lastTextLength: Int = 0

    /**
     * Bound to the main looper, so the delayed search runs on the UI thread.
     */
    private var debounceHandler = Handler(Looper.getMainLooper())
    /**
     * Pending delayed search. Each qualifying edit removes it before posting its own, so only the
     * last edit within the delay reaches the listener.
     */
    private var debounceRunnable: Runnable? = null

    /**
     * Gets onFocusChange(v, true) on every touch of the text box, not from real focus events.
     */
    private var mOnFocusChangeListener: OnFocusChangeListener? = null

    /**
     * Set through setCancelButtonOnClickListener; while it is null, the cancel button only clears
     * and hides the bar.
     */
    private var cancelButtonOnClickListener: View.OnClickListener? = null

    /**
     * Setting any click listener makes the layout clickable, so taps on the bar itself are
     * consumed instead of reaching views beneath it; the body does nothing.
     */
    private val onLayoutClickListener = View.OnClickListener { v ->
        // Ignorowanie
    }

    init {
        try {
            // A null parameter or any exception while reading it falls back to 1. The check below
            // raises 0 or negative values to 1 as well.
            val minLengthPreference = ParameterManager.getInteger(ParameterType.AutoFilterByTextMinLength)
            minCharsToSearch = minLengthPreference ?: 1
        } catch (e: Exception) {
            minCharsToSearch = 1
        }
        if (minCharsToSearch < 1) {
            minCharsToSearch = 1
        }

        LayoutInflater.from(context).inflate(R.layout.search_view, this)
        setOnClickListener(onLayoutClickListener)
        setBackgroundColor(ColorManager.BackgroundGrayColor)

        _panelLayout = findViewById<Panel>(R.id.searchPanel)!!

        topHorizontalLine = findViewById<LinearLayout>(R.id.topHorizontalLine)!!
        bottomHorizontalLine = findViewById<LinearLayout>(R.id.bottomHorizontalLine)!!

        topHorizontalLine!!.setBackgroundColor(ColorManager.BackgroundGrayColor)
        // Both lines are forced to full width and one pixel high, whatever the inflated layout
        // specified.
        topHorizontalLine!!.setLayoutParams(LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1))
        bottomHorizontalLine!!.setBackgroundColor(ColorManager.BackgroundGrayColor)
        bottomHorizontalLine!!.setLayoutParams(LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1))

        textView = TextBox(context)
        textView!!.setSingleLine()
        textView!!.style = Style.Mini
        textView!!.setPadding(HorizontalPadding, 5, HorizontalPadding, 5)
        textView!!.setTypeface(Typeface.BOLD)
        textView!!.textSize = 15f
        textView!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            // Runs only while an OnSearchListener is set, so edits made before setOnSearchListener
            // leave currentText and lastText untouched.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (onSearchListener != null) {
                    // Edits that remove and insert the same number of characters are skipped
                    // unless they change the text, as an equal-length replacement does.
                    if (before != count || s.toString() != currentText) {
                        // Moves the old current values into last before the new text is read from
                        // the widget.
                        lastText = currentText
                        lastTextLength = currentTextLength
                        currentText = textView!!.getText().toString()
                        currentTextLength = currentText.length

                        // Example with minCharsToSearch 3: "ab" to "abc" searches "abc", "abc" to
                        // "ab" searches the empty text, "a" to "ab" searches nothing, and "abc" to
                        // "abd" searches "abd".
                        if (canSearch()) {
                            val searchText = getSearchText()
                            // Zatrzymaj debounce handler jeśli istnieje
                            debounceRunnable?.let { debounceHandler.removeCallbacks(it) }

                            // Emptying the box searches at once, without waiting for the debounce.
                            if (currentTextLength == 0) {
                                onSearchListener?.onSearch(searchText)
                            } else {
                                // searchText is captured when the runnable is built, so the
                                // delayed call reports the text of this edit.
                                val runnable = Runnable {
                                    onSearchListener?.onSearch(searchText)
                                }
                                debounceHandler.postDelayed(runnable, DEBOUNCE_DELAY_MS)
                                debounceRunnable = runnable
                            }
                        }
                    }
                }
            }

            // Shows the erase icon only while the box holds text. It runs for every edit, with or
            // without a listener.
            override fun afterTextChanged(s: Editable) {
                // check Empty
                setRightDrawableVisiblity(if (s.length == 0) View.GONE else View.VISIBLE)
            }
        })
        textView!!.setOnTouchListener(object : View.OnTouchListener {
            // Touch tolerance in pixels added around each icon's hit area: 20, scaled by
            // DisplayMeasure.
            var fuzz = DisplayMeasure.getInstance().scalePixelLength(20)
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    val editText = v as EditText
                    val drawables = editText.getCompoundDrawables()
                    // Index 2 of getCompoundDrawables is the right drawable, which
                    // setRightDrawableVisiblity sets only while text is present.
                    val now = drawables[2]
                    if (now != null) {
                        val x = event.getX().toInt()
                        val y = event.getY().toInt()
                        val left = editText.getRight() - now!!.getBounds().width()
                        // A hit needs x between the icon's left edge and the right padding edge,
                        // and y inside the padded height, each range widened by fuzz on both
                        // sides.
                        if (x >= left - fuzz && x <= editText.getRight() - editText.getPaddingRight() + fuzz && y >= editText.getPaddingTop() - fuzz && y <= editText.getHeight() - editText.getPaddingBottom() + fuzz) {
                            // Clear text
                            textView!!.setText(EMPTY_TEXT)
                            // setText above also passes through the text watcher, which reports an
                            // empty search itself when the previous text met the minimum length.
                            if (onSearchListener != null) {
                                onSearchListener!!.onSearch(EMPTY_TEXT)
                            }
                        }
                    }
                    // Index 0 is the left search icon, always set. Tapping it repeats the search
                    // with currentText at once, with no minimum-length check and no debounce.
                    val prev = drawables[0]
                    if (prev != null) {
                        val x = event.getX().toInt()
                        val y = event.getY().toInt()
                        val right = prev!!.getBounds().width()
                        if (x <= right + fuzz && y >= editText.getPaddingTop() - fuzz && y <= editText.getHeight() - editText.getPaddingBottom() + fuzz) {
                            if (onSearchListener != null) {
                                onSearchListener!!.onSearch(currentText)
                            }
                        }
                    }
                }
                // Called with true on every touch event, whatever its action, while a focus
                // listener is set.
                if (mOnFocusChangeListener != null) {
                    mOnFocusChangeListener!!.onFocusChange(v, true)
                }
                // Returning false lets the text box still handle the touch, so cursor placement
                // and focus work as usual.
                return false
            }
        })
        _panelLayout.addView(textView,
                LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayMeasure.getInstance().scalePixelLength(44),
                        1.0f))

        cancelButton = Button(context)
        cancelButton!!.setOnClickListener(object : OnClickListener {
            override fun onClick(v: View) {
                // clear empties the text and hides the bar. The empty search and the external
                // callback run only when a cancel listener is set.
                clear()
                if (cancelButtonOnClickListener != null) {
                    if (onSearchListener != null) {
                        onSearchListener!!.onSearch(EMPTY_TEXT)
                    }
                    cancelButtonOnClickListener!!.onClick(v)
                }
            }
        })
        cancelButton!!.setText(getResources().getString(R.string.anuluj))
        _panelLayout.addView(cancelButton)

        // Must be assigned before updateViewsVisibility below, which uses it through showKeyboard.
        inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // The bar starts with its text box and cancel button hidden and the keyboard closed.
        updateViewsVisibility(View.GONE)
        setRightDrawableVisiblity(View.GONE)
        // currentStyle starts as Blue, so this call sees a different style and applies the Yellow
        // colours; with equal styles it would return without painting.
        setBackgroundStyle(SlidingDrawerStyle.Yellow)
    }

    fun setOnSearchListener(listener: OnSearchListener) {
        this.onSearchListener = listener
    }

    /**
     * Length from the last watcher pass, not read from the widget.
     */
    val textLength: Int
        get() = currentTextLength

    /**
     * True when the length crosses minCharsToSearch upward or downward, or stays at or above it
     * with changed text. Edits that stay below the minimum never search.
     */
    private fun canSearch(): Boolean {
        return (lastTextLength < minCharsToSearch && currentTextLength >= minCharsToSearch)
                || (lastTextLength >= minCharsToSearch && currentTextLength < minCharsToSearch)
                || (lastTextLength >= minCharsToSearch && currentTextLength >= minCharsToSearch
                && lastText.compareTo(currentText) != 0)
    }

    /**
     * Text below the minimum is reported as the empty text, so shortening below the threshold
     * sends "".
     */
    private fun getSearchText(): String {
        return if (currentTextLength >= minCharsToSearch) {
            currentText
        } else EMPTY_TEXT
    }

    /**
     * Setting empty text runs the watcher, which may report an empty search. setVisibility then
     * hides the children and closes the keyboard.
     */
    fun clear() {
        textView!!.setText(EMPTY_TEXT)
        setVisibility(View.GONE)
    }

    /**
     * Clearing and then restoring the text makes the watcher see two edits. With minCharsToSearch
     * 1 and text "abc", it reports "" at once and "abc" after the debounce. Text shorter than the
     * minimum produces no search.
     */
    fun searchAgain() {
        val text = textView!!.getText().toString()
        textView!!.setText(EMPTY_TEXT)
        textView!!.setText(text)
    }

    fun setEditTextOnFocusChangeListener(focusChangeListener: OnFocusChangeListener) {
        mOnFocusChangeListener = focusChangeListener
    }

    /**
     * The children and the keyboard are updated before the bar's own visibility.
     */
    override fun setVisibility(visibility: Int) {
        updateViewsVisibility(visibility)
        super.setVisibility(visibility)
    }

    fun setCancelButtonOnClickListener(clickListener: View.OnClickListener) {
        this.cancelButtonOnClickListener = clickListener
    }

    /**
     * Read straight from the widget, so it is current even when no listener is set.
     */
    val text: String
        get() = textView!!.getText().toString()

    /**
     * VISIBLE requests focus for the text box and toggles the soft keyboard. Any other value,
     * including INVISIBLE, hides the keyboard.
     */
    protected fun updateViewsVisibility(visibility: Int) {
        textView!!.setVisibility(visibility)
        cancelButton!!.setVisibility(visibility)
        if (visibility == View.VISIBLE) {
            textView!!.requestFocus()
            showKeyboard(true)
        } else {
            showKeyboard(false)
        }
    }

    /**
     * true toggles the soft keyboard rather than forcing it shown, and false hides it; both use
     * the text box's window token.
     */
    fun showKeyboard(value: Boolean) {
        if (value) {
            inputMethodManager.toggleSoftInputFromWindow(textView!!.getWindowToken(), 0, 1)
        } else {
            inputMethodManager.hideSoftInputFromWindow(textView!!.getWindowToken(), 0)
        }
    }

    /**
     * The search icon stays on the left in both branches; only the right erase icon is added or
     * removed, with the same 1-pixel drawable padding.
     */
    protected fun setRightDrawableVisiblity(visibility: Int) {
        if (visibility == View.VISIBLE) {
            textView!!.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ico_search, 0, R.drawable.ico_erase, 0)
            textView!!.setCompoundDrawablePadding(1)
        } else {
            textView!!.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ico_search, 0, 0, 0)
            textView!!.setCompoundDrawablePadding(1)
        }
    }

    fun setBackgroundStyle(style: SlidingDrawerStyle?) {
        // Null or an unchanged style is ignored. A style other than Yellow or Blue is stored as
        // current without changing any colour.
        if (style != null && currentStyle !== style) {
            currentStyle = style
            when (style) {
                SlidingDrawerStyle.Yellow -> {
                    setBackgroundColor(YellowBackgroundColor)
                    topHorizontalLine!!.setBackgroundColor(YellowTopLineColor)
                    bottomHorizontalLine!!.setBackgroundColor(YellowBottomLineColor)
                }
                SlidingDrawerStyle.Blue -> {
                    setBackgroundColor(BlueBackgroundColor)
                    topHorizontalLine!!.setBackgroundColor(BlueTopLineColor)
                    bottomHorizontalLine!!.setBackgroundColor(BlueBottomLineColor)
                }
                else -> {}
            }
        }
    }

    companion object {
        private val ANULUJ_TEXT = "Anuluj"
        private val EMPTY_TEXT = ""
        /**
         * Delay in milliseconds between the last qualifying non-empty edit and the search call.
         */
        private val DEBOUNCE_DELAY_MS: Long = 150
        /**
         * Scaled once, when the companion is initialised, and used as the text box's left and
         * right padding.
         */
        private val HorizontalPadding = DisplayMeasure.getInstance().scalePixelLength(10)
        private val BlueBackgroundColor = Color.rgb(11, 42, 85)
        private val YellowBackgroundColor = Color.rgb(255, 235, 178)
        private val BlueTopLineColor = Color.rgb(4, 17, 34)
        private val BlueBottomLineColor = Color.rgb(36, 64, 102)
        private val YellowTopLineColor = Color.rgb(181, 136, 4)
        private val YellowBottomLineColor = Color.rgb(255, 255, 255)
    }
}
