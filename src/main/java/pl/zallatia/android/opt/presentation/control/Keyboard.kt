/*
 * Builds an on-screen keypad from four rows of keys added to this LinearLayout, and turns each key
 * press into a KeyEvent for one target view. Construction runs initialize() once, which picks the
 * decimal separator and its keycode from the default locale before the rows are built. Every
 * digit, decimal, delete and function key shares mKeyClickListener, which hands the key's code to
 * sendKeyboardEvent. Presses do nothing until setCurrentView has supplied a target, and they are
 * dropped while that target is disabled.
 */
package pl.zallatia.android.opt.presentation.control

import ZallaTia.Controls.DisplayMeasure
import ZallaTia.Controls.Keyboard.Key
import ZallaTia.Controls.Keyboard.OnKeyClickListener
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.LinearLayout
import androidx.core.content.res.ResourcesCompat
import java.text.DecimalFormatSymbols
import java.util.Locale
import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.utils.BinaryService

class Keyboard(context: Context, attrs: AttributeSet?): LinearLayout(context, attrs) {

    constructor(context: Context) : this(context, null)

    companion object{
        private val ROW_PADDING = DisplayMeasure.getInstance().scalePixelLength(4)
        private val SIDE_PADDING = DisplayMeasure.getInstance().scalePixelLength(5)
        private val TOP_PADDING = DisplayMeasure.getInstance().scalePixelLength(4)
    }

    /**
     * Target of every key event; it stays null until setCurrentView is called, and while it is
     * null every key press is ignored.
     */
    private var mCurrentView: View? = null
    /**
     * The locale's decimal separator and the keycode sent for it are both filled in by
     * initialize(), before the decimal key is built from them.
     */
    private var mDecimalSeparator : String? = null
    private var mDecimalKeycode = 0

    /**
     * Single listener shared by the keys; it forwards each key's code unchanged.
     */
    private val mKeyClickListener = OnKeyClickListener { keyCode ->
        sendKeyboardEvent(keyCode)
    }

    /**
     * May be called again at any time to redirect later presses; only the latest view receives
     * events.
     */
    fun setCurrentView(view: View) {
        mCurrentView = view
    }

    /**
     * Builds a fresh ACTION_DOWN event for each press and dispatches it directly to the target
     * view. When no view is set, or the view is disabled, the press has no effect.
     */
    private fun sendKeyboardEvent(keyCode: Int){
        mCurrentView?.let{
            if (it.isEnabled) {
                val event = KeyEvent(KeyEvent.ACTION_DOWN, keyCode)
                mCurrentView?.dispatchKeyEvent(event)
            }
        }
    }

    private fun initialize(){
        if(mDecimalSeparator == null){
            val locale = Locale.getDefault()
            val dfs = DecimalFormatSymbols(locale)
            mDecimalSeparator = dfs.decimalSeparator.toString()
            // 55 = KEYCODE_COMMA, 56 = KEYCODE_PERIOD
            mDecimalKeycode = if(mDecimalSeparator == ","){
                55
            }
            else{
                56
            }
        }

        // The keyboard fills the parent's width, its height wraps the rows, and the rows are
        // centred horizontally.
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        gravity = Gravity.CENTER_HORIZONTAL
        // Row order follows the addView calls: special keys, digits 1 to 5 with delete, digits 6
        // to 0 with the decimal key, then function keys.
        addView(buildSpecialRow())
        var row = buildNumericRow(1, 5)
        row.addView(deleteKey())
        addView(row)
        row = buildNumericRow(6, 10)
        row.addView(periodKey())
        addView(row)
        addView(buildFunctionRow())
        // Setting a listener makes the layout clickable, so touches on gaps between keys are
        // consumed here instead of reaching views behind the keyboard.
        setOnClickListener(mLayoutOnClickListener)
    }

    private val mLayoutOnClickListener = OnClickListener { }

    private val mContext: Context = context
    /**
     * This block must stay below mKeyClickListener, mLayoutOnClickListener and mContext. Kotlin
     * runs property initializers and init blocks in source order, so moving it up would run
     * initialize() while those are still unset.
     */
    init{
        initialize()
    }

    /**
     * Adds one text key for each value from firstKey to lastKey inclusive, and each key sends its
     * digit's keycode.
     */
    private fun buildNumericRow(firstKey: Int, lastKey: Int) : LinearLayout{
        val row = LinearLayout(mContext)
        row.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)

        // digit keycodes start at KEYCODE_0 (7); 10 wraps to 0
        for (i in firstKey..lastKey){
            // Example: 6..10 gives digits 6, 7, 8, 9, 0 with keycodes 13, 14, 15, 16, 7, and 1..5
            // gives keycodes 8 to 12.
            val digit = i % 10
            val b = Key(mContext, digit + 7, Key.KeyView.Text, Key.KeyType.Numeric)
            b.setText(digit.toString())
            b.setOnKeyClickListener(mKeyClickListener)
            row.addView(b)
        }
        return row
    }

    private fun emptyKey() : Key{
        return Key(mContext, mDecimalKeycode, Key.KeyView.Text, Key.KeyType.Function, Key.KeyBackgroundStyle.Seconary)
    }

    private fun downKey() : Key{
        val key = Key(mContext, KeyEvent.KEYCODE_PAGE_DOWN, Key.KeyView.Image, Key.KeyType.Function, Key.KeyBackgroundStyle.Seconary)
        val binary = BinaryService.getInstance()
        val img = ResourcesCompat.getDrawable(mContext.resources, R.drawable.ico_step_down, null)
        // The drawable is forced non-null, so a missing resource throws here. mutate() gives this
        // key its own drawable state, so the white tint does not alter other users of the same
        // resource.
        key.setImage(binary.setTint(img!!.mutate(), Color.WHITE))
        key.setOnKeyClickListener(mKeyClickListener)
        return key
    }

    private fun upKey() : Key{
        val key = Key(mContext, KeyEvent.KEYCODE_PAGE_UP, Key.KeyView.Image, Key.KeyType.Function, Key.KeyBackgroundStyle.Seconary)
        val binary = BinaryService.getInstance()
        val img = ResourcesCompat.getDrawable(mContext.resources, R.drawable.ico_step_up, null)
        key.setImage(binary.setTint(img!!.mutate(), Color.WHITE))
        key.setOnKeyClickListener(mKeyClickListener)
        return key
    }

    /**
     * Sends the locale-chosen keycode and shows the locale's separator, so on a comma locale the
     * key reads ',' and sends 55.
     */
    private fun periodKey() : Key{
        val key = Key(mContext, mDecimalKeycode, Key.KeyView.Text, Key.KeyType.Function, Key.KeyBackgroundStyle.Seconary)
        key.setText(mDecimalSeparator)
        key.setOnKeyClickListener(mKeyClickListener)
        return key
    }

    /**
     * Sends KEYCODE_DEL and is appended after digit 5 in the first numeric row.
     */
    private fun deleteKey() : Key{
        val button = Key(mContext, KeyEvent.KEYCODE_DEL, Key.KeyView.Image, Key.KeyType.Function, Key.KeyBackgroundStyle.Seconary)
        val binary = BinaryService.getInstance()
        val img = ResourcesCompat.getDrawable(mContext.resources, R.drawable.ico_backspace, null)
        button.setImage(binary.setTint(img!!.mutate(), Color.WHITE))
        button.setOnKeyClickListener(mKeyClickListener)
        return button
    }

    /**
     * Four keys send the F, S, SEARCH and E keycodes. Unlike the other non-digit keys, they are
     * built without a background style argument.
     */
    private fun buildFunctionRow(): LinearLayout {
        val row = LinearLayout(mContext)
        row.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)

        val resources = mContext.resources
        // Filter
        run {
            val b = Key(mContext, KeyEvent.KEYCODE_F, Key.KeyView.Image, Key.KeyType.Function)
            val binary = BinaryService.getInstance()
            val img = ResourcesCompat.getDrawable(resources, R.drawable.ico_filter, null)
            b.setImage(binary.setTint(img!!.mutate(), Color.WHITE))
            b.setOnKeyClickListener(mKeyClickListener)
            row.addView(b)
        }

        // Sort
        run {
            val b = Key(mContext, KeyEvent.KEYCODE_S, Key.KeyView.Image, Key.KeyType.Function)
            val binary = BinaryService.getInstance()
            val img = ResourcesCompat.getDrawable(resources, R.drawable.ico_sort, null)
            b.setImage(binary.setTint(img!!.mutate(), Color.WHITE))
            b.setOnKeyClickListener(mKeyClickListener)
            row.addView(b)
        }

        // Search
        run{
            val b = Key(mContext, KeyEvent.KEYCODE_SEARCH, Key.KeyView.Image, Key.KeyType.Function)
            val binary = BinaryService.getInstance()
            val img = ResourcesCompat.getDrawable(resources, R.drawable.ico_search, null)
            b.setImage(binary.setTint(img!!.mutate(), Color.WHITE))
            b.setOnKeyClickListener(mKeyClickListener)
            row.addView(b)
        }

        // Erase
        run {
            val b = Key(mContext, KeyEvent.KEYCODE_E, Key.KeyView.Image, Key.KeyType.Function)
            val binary = BinaryService.getInstance()
            val img = ResourcesCompat.getDrawable(resources, R.drawable.ico_erase, null)
            b.setImage(binary.setTint(img!!.mutate(), Color.WHITE))
            b.setOnKeyClickListener(mKeyClickListener)
            row.addView(b)
        }

        return row
    }

    /**
     * Six keys: more, +1, -1, page up, page down and close, each reporting its own keycode through
     * the shared listener.
     */
    private fun buildSpecialRow() : LinearLayout{
        val row = LinearLayout(mContext)
        row.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        val resources = mContext.resources

        // Button with three dots
        run {
            val b = Key(mContext, KeyEvent.KEYCODE_D, Key.KeyView.Image, Key.KeyType.Function, Key.KeyBackgroundStyle.Seconary)
            val binary = BinaryService.getInstance()
            val img = ResourcesCompat.getDrawable(resources, R.drawable.ico_more_horizontal, null)
            b.setImage(binary.setTint(img!!.mutate(), Color.WHITE))
            b.setOnKeyClickListener(mKeyClickListener)
            row.addView(b)
        }
        // 1 unit more
        run{
            // The +1 and -1 keys only send the numpad add and subtract keycodes; this class does
            // no arithmetic with them.
            val b = Key(mContext, KeyEvent.KEYCODE_NUMPAD_ADD, Key.KeyView.Text, Key.KeyType.Function, Key.KeyBackgroundStyle.Seconary)
            b.setText("+1")
            b.setOnKeyClickListener(mKeyClickListener)
            row.addView(b)
        }
        // 1 unit less
        run{
            val b = Key(mContext, KeyEvent.KEYCODE_NUMPAD_SUBTRACT, Key.KeyView.Text, Key.KeyType.Function, Key.KeyBackgroundStyle.Seconary)
            b.setText("-1")
            b.setOnKeyClickListener(mKeyClickListener)
            row.addView(b)
        }
        // up/down
        row.addView(upKey())
        row.addView(downKey())
        // cancel
        run {
            // Cancel sends KEYCODE_MEDIA_CLOSE like any other key; the keyboard itself does not
            // hide or reset anything.
            val b = Key(mContext, KeyEvent.KEYCODE_MEDIA_CLOSE, Key.KeyView.Image, Key.KeyType.Function, Key.KeyBackgroundStyle.Seconary)
            val binary = BinaryService.getInstance()
            val img = ResourcesCompat.getDrawable(resources, R.drawable.ico_cancel, null)
            b.setImage(binary.setTint(img!!.mutate(), Color.WHITE))
            b.setOnKeyClickListener(mKeyClickListener)
            row.addView(b)
        }
        return row
    }
}
