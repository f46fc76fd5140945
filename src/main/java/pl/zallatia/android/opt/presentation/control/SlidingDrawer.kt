/*
 * Stacks a search panel above a scrolled content area in a vertical layout and shows or hides the
 * content on request. Both areas start hidden. setSearchPanelView and addContentView each replace
 * the single child of their area, and setSearchPanelVisibility makes the panel appear. setOpen
 * switches the content's visibility, can fade it in, and tells the registered listener before
 * opening and after each change; handlerHeight reports how much room the panel takes.
 */
package pl.zallatia.android.opt.presentation.control

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView

/**
 * A drawer at the top of a list screen: an optional search panel is always shown, the content
 * (a filter view) slides open below it.
 */
class SlidingDrawer(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    /**
     * Callbacks from setOpen: before-open runs while isOpen is still false, the other two after
     * isOpen and the content's visibility have changed.
     */
    interface OnSlidingDrawerListener {
        fun onSlidingDrawerBeforeOpen(slidingDrawer: SlidingDrawer)
        fun onSlidingDrawerOpened(slidingDrawer: SlidingDrawer)
        fun onSlidingDrawerClosed(slidingDrawer: SlidingDrawer)
    }

    private val searchPanel = FrameLayout(context)
    private val content = ScrollView(context)
    private var listener: OnSlidingDrawerListener? = null

    var isOpen = false
        private set

    /** Height of the part shown while the drawer is closed (the search panel). */
    val handlerHeight: Int
        get() {
            // A hidden panel takes no room, so the height stays 0 until setSearchPanelVisibility
            // makes it visible.
            if (searchPanel.visibility != View.VISIBLE) return 0
            if (searchPanel.height > 0) return searchPanel.height
            // Before the first layout the height is 0, so the panel is measured with no
            // constraints to get its natural height.
            searchPanel.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
            return searchPanel.measuredHeight
        }

    init {
        orientation = VERTICAL
        searchPanel.visibility = View.GONE
        content.visibility = View.GONE
        addView(searchPanel, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        addView(content, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    fun setOnSlidingDrawerListener(listener: OnSlidingDrawerListener?) {
        this.listener = listener
    }

    /**
     * The content ScrollView holds one child, so the old one is removed first; the view is also
     * taken off any earlier parent, which addView would otherwise reject.
     */
    fun addContentView(view: View) {
        content.removeAllViews()
        (view.parent as? ViewGroup)?.removeView(view)
        content.addView(view)
    }

    fun setSearchPanelView(view: View) {
        searchPanel.removeAllViews()
        (view.parent as? ViewGroup)?.removeView(view)
        searchPanel.addView(view)
    }

    fun setSearchPanelVisibility(visibility: Int) {
        searchPanel.visibility = visibility
        for (i in 0 until searchPanel.childCount) searchPanel.getChildAt(i).visibility = visibility
    }

    fun setOpen(open: Boolean, animate: Boolean) {
        // A call with the current state does nothing and fires no callbacks.
        if (open == isOpen) return
        if (open) listener?.onSlidingDrawerBeforeOpen(this)
        isOpen = open
        // Stops a fade still running from an earlier open so it cannot finish after a close.
        content.animate().cancel()
        if (open) {
            content.visibility = View.VISIBLE
            // Full alpha is restored first, so an open without animation is never left transparent
            // by an interrupted fade.
            content.alpha = 1f
            if (animate) {
                content.alpha = 0f
                content.animate().alpha(1f).setDuration(ANIMATION_DURATION)
            }
            listener?.onSlidingDrawerOpened(this)
        } else {
            // Closing is immediate, with no fade out.
            content.visibility = View.GONE
            listener?.onSlidingDrawerClosed(this)
        }
    }

    companion object {
        private const val ANIMATION_DURATION = 250L
    }
}
