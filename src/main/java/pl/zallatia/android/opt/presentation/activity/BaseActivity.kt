/*
 * Base activity that asks for a custom window title in onCreate and, each time a layout is set,
 * installs the title_bar layout and keeps its left and right text views. requestWindowFeature must
 * be called before any content is set, so subclasses must call super.onCreate before
 * setContentView. The title setters do nothing when the feature was refused or a view was not
 * found.
 */
package pl.zallatia.android.opt.presentation.activity

import android.app.Activity
import android.os.Bundle
import android.view.Window
import android.view.WindowManager
import android.widget.TextView

import pl.zallatia.android.wapromobile.R

open class BaseActivity() : Activity() {
    private var toolbarLeftTitle: TextView? = null
    private var tollbarRightTitle: TextView? = null
    private var customTitleSupported: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Records whether the window granted the custom title; every title method checks this
        // flag.
        customTitleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE)
    }

    override fun setContentView(layoutResID: Int) {
        super.setContentView(layoutResID)
        // The title bar is built right after the content, so each setContentView call finds the
        // title views again.
        createTitleBar()
    }

    protected fun showKeyboard(state: Boolean) {
        // true keeps the soft keyboard always visible and false keeps it always hidden.
        getWindow().setSoftInputMode(if (state) WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE else WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
    }

    protected fun createTitleBar() {
        if (customTitleSupported) {
            getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar)
            toolbarLeftTitle = findViewById(R.id.titleTvLeft) as TextView?
            tollbarRightTitle = findViewById(R.id.titleTvRight) as TextView?
        }
    }

    protected fun isCustomTitleSupported(): Boolean {
        return customTitleSupported
    }

    protected fun setLeftTitleText(text: String) {
        if (isCustomTitleSupported()) {
            if (toolbarLeftTitle != null) {
                if (toolbarLeftTitle != null) {
                    toolbarLeftTitle!!.setText(text)
                }
            }
        }
    }

    protected fun setRightTitleText(text: String) {
        if (isCustomTitleSupported()) {
            if (tollbarRightTitle != null) {
                if (tollbarRightTitle != null) {
                    tollbarRightTitle!!.setText(text)
                }
            }
        }
    }
}
