/*
 * Presents a chosen product's name as a custom list filter. setSelectedProduct stores the name and
 * shows it in the single text view, and getValue and getTextValue report it back to the filter.
 * Before the filter is shown, beforeShow opens the product chooser on the hosting activity.
 * Clearing empties the name and then runs the optional clear callback. Enabled state is kept in a
 * field, and most sizing and listener members of IControl return null or do nothing.
 */
package pl.zallatia.android.wapromobile.activity.document

import ZallaTia.Common.IControl
import ZallaTia.Controls.MultiRowList.Filter.ICustomFilter
import android.app.Activity
import android.content.Context
import android.widget.LinearLayout
import android.widget.TextView
import java.util.UUID
import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.activity.product.ProductChooseListener

class ProductChooseFilter(context: Context) : LinearLayout(context), ICustomFilter, IControl {
    /**
     * Random identity created once per instance and returned by getObjectId.
     */
    private val _guid = UUID.randomUUID()
    private var _filterId = 0
    private var _selectedProductName: String? = null
    private var _onClear: Runnable? = null
    private var _enabled = true
    private val _nameView = TextView(context)

    init {
        _nameView.setPadding(16, 8, 16, 8)
        addView(_nameView)
    }

    fun setSelectedProduct(name: String?) {
        _selectedProductName = name
        // A null name shows as an empty text view, and getTextValue returns an empty string for
        // it.
        _nameView.text = name ?: ""
    }

    fun setOnClear(onClear: Runnable?) {
        _onClear = onClear
    }

    override fun getHeaderText(): String {
        return context.getString(R.string.HistoryDocProductFilter)
    }

    /**
     * These override View's id accessors, so the number lives only in _filterId and the view's own
     * id is never set.
     */
    override fun setId(id: Int) { _filterId = id }
    override fun getId(): Int = _filterId

    override fun getTextValue(): CharSequence = _selectedProductName ?: ""

    /**
     * The argument is ignored: any clear empties the selection first and then notifies the
     * callback, if one is set.
     */
    override fun clearValue(value: Any?) {
        setSelectedProduct(null)
        _onClear?.run()
    }

    override fun getValue(): Any? = _selectedProductName

    override fun isEnabled(): Boolean = _enabled
    /**
     * super is not called, so the view's own enabled state stays unchanged; only this flag
     * changes.
     */
    override fun setEnabled(enabled: Boolean) { _enabled = enabled }

    override fun beforeShow() {
        // The context must be an Activity, otherwise the cast throws. This filter is passed as the
        // clicked view.
        ProductChooseListener(context as Activity, null).onClick(this)
    }

    override fun getObjectId() = _guid
    override fun isVisible() = visibility == VISIBLE
    override fun setVisible(visible: Boolean) { visibility = if (visible) VISIBLE else GONE }
    /**
     * A null argument leaves the current visibility, or the enabled flag below, unchanged.
     */
    override fun setHardVisible(visible: Boolean?) { if (visible != null) setVisible(visible) }
    override fun setHardEnabled(enabled: Boolean?) { if (enabled != null) _enabled = enabled }
    override fun getControlParent(): IControl? = null
    override fun getControlWidth(): ZallaTia.Common.Layout.Unit? = null
    override fun getControlHeight(): ZallaTia.Common.Layout.Unit? = null
    override fun getMinWidthAsUnit(): ZallaTia.Common.Layout.Unit? = null
    override fun getMinHeightAsUnit(): ZallaTia.Common.Layout.Unit? = null
    override fun setMinWidth(width: ZallaTia.Common.Layout.Unit?) {}
    override fun setMinHeight(height: ZallaTia.Common.Layout.Unit?) {}
    override fun setCanBeEnabled(set: Boolean) {}
    override fun setOnEnabledChanged(onEnabledChanged: IControl.OnEnabledChanged?) {}
    override fun setOnVisibleChanged(onVisibleChanged: IControl.OnVisibleChanged?) {}
    override fun setBackgroundColor(backgroundColor: Int) { super.setBackgroundColor(backgroundColor) }
    override fun validate(): Boolean = true
    override fun setValue(value: Any?) {}
}
