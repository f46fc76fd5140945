/*
 * Offers a multi-select list of text values that a list filter can use as its value. Each
 * beforeShow pulls fresh values from visibleValuesProvider, cleans and sorts them, drops
 * selections that no longer appear and rebuilds the ChoiceListRow list. The adapter and its click
 * listener are created on the first call and are only given new rows afterwards. mSelectedValues
 * is the value itself, while the rows' selected flags mirror it for display, so row clicks and
 * clearValue update both, whereas setValue updates only the set until the next beforeShow.
 */
package pl.zallatia.android.opt.presentation.control

import ZallaTia.Common.IControl
import ZallaTia.Common.Layout.Unit
import ZallaTia.Controls.ChoiceList.ChoiceList
import ZallaTia.Controls.ChoiceList.ChoiceListCollectionAdapter
import ZallaTia.Controls.ChoiceList.ChoiceListRow
import ZallaTia.Controls.DisplayMeasure
import ZallaTia.Controls.MultiRowList.Filter.ICustomFilter
import ZallaTia.Controls.ScrollPanel
import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import java.text.Collator
import java.util.UUID

class ProductProducerFilterControl(
    context: Context,
    private val headerText: String,
    private val visibleValuesProvider: () -> List<String?>
) : RelativeLayout(context), IControl, ICustomFilter {
    private val _objectId: UUID = UUID.randomUUID()
    private val mScrollPanel = ScrollPanel(context)
    private val mListView = ChoiceList(context)
    /**
     * Kept in insertion order, which is the order getValue and getTextValue report; matching
     * elsewhere ignores case, but the set itself does not.
     */
    private val mSelectedValues = linkedSetOf<String>()
    private var mRows: MutableList<ChoiceListRow> = mutableListOf()
    private var mAdapter: ChoiceListCollectionAdapter<ChoiceListRow>? = null

    init {
        mListView.layoutParams = LinearLayout.LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT,
            1f
        )
        mScrollPanel.addView(mListView)
        mScrollPanel.layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
        )
        addView(mScrollPanel)
    }

    /**
     * Must run before the list shows rows. For provider values b, A, null, empty and a, the null
     * and empty entries are dropped, a is a duplicate of A, and the PRIMARY Collator sort, which
     * ignores case, gives A then b.
     */
    override fun beforeShow() {
        // First occurrence of each case-insensitive value wins
        val displayValues = visibleValuesProvider()
            .asSequence()
            .mapNotNull { value -> value?.takeIf { it.isNotEmpty() } }
            .distinctBy { value -> value.lowercase() }
            .sortedWith(Collator.getInstance().apply { strength = Collator.PRIMARY })
            .toList()

        // Selections whose value is gone from the provider are forgotten, matched without regard
        // to case.
        mSelectedValues.retainAll { selected ->
            displayValues.any { it.equals(selected, ignoreCase = true) }
        }

        mRows = ArrayList(displayValues.size)
        displayValues.forEachIndexed { index, value ->
            val row = ChoiceListRow(index, value)
            // Matching ignores case, so a selection stored as abc still ticks a row shown as ABC.
            row.setSelected(mSelectedValues.any { it.equals(value, ignoreCase = true) })
            mRows.add(row)
        }

        val adapter = mAdapter
        if (adapter == null) {
            mAdapter = ChoiceListCollectionAdapter(context, mRows, 2)
            mAdapter?.setOnItemClickListener { _, _, position, _ ->
                val row = mRows[position]
                val nextSelected = !row.isSelected
                row.setSelected(nextSelected)
                val value = row.getDisplayValue()
                if (nextSelected) {
                    mSelectedValues.add(value!!)
                } else {
                    // Removal ignores case, so every stored spelling of the value goes.
                    mSelectedValues.removeAll { it.equals(value, ignoreCase = true) }
                }
                mAdapter?.notifyDataSetChanged()
            }
            mListView.adapter = mAdapter
        } else {
            // Later calls reuse the adapter and its listener and only hand over the new rows.
            adapter.setDataSource(mRows)
            adapter.notifyDataSetChanged()
        }
    }

    override fun getObjectId(): UUID = _objectId

    override fun getControlHeight(): Unit {
        return Unit(Math.round(measuredHeight / DisplayMeasure.getInstance().density))
    }

    override fun getControlParent(): IControl? {
        return parent as? IControl
    }

    override fun getControlWidth(): Unit {
        return Unit(Math.round(measuredWidth / DisplayMeasure.getInstance().density))
    }

    override fun getValue(): Any? {
        if (mSelectedValues.isNotEmpty()) {
            // Returns a copy, so callers cannot change the selection through it; null when nothing
            // is selected.
            return ArrayList(mSelectedValues)
        }

        return null
    }

    override fun setValue(value: Any?) {
        mSelectedValues.clear()
        // A value that is not a List leaves the selection empty; rows keep their old flags until
        // the next beforeShow.
        val values = value as? List<String>
        if (values != null) {
            mSelectedValues.addAll(values)
        }
    }

    override fun setVisible(visible: Boolean) {
        setVisibility(if (visible) View.VISIBLE else View.GONE)
    }

    override fun getHeaderText(): String = headerText

    override fun getTextValue(): CharSequence? {
        return if (mSelectedValues.isNotEmpty()) mSelectedValues.joinToString(", ") else null
    }

    override fun clearValue(obj: Any?) {
        mSelectedValues.clear()
        // Rows are cleared too, so the list redraws at once without waiting for beforeShow.
        mRows.forEach { it.setSelected(false) }
        mAdapter?.notifyDataSetChanged()
    }

    override fun getMinHeightAsUnit(): Unit? = null

    override fun getMinWidthAsUnit(): Unit? = null

    /**
     * Always reports enabled, and setEnabled below ignores its argument.
     */
    override fun isEnabled(): Boolean = true

    override fun isVisible(): Boolean = visibility == View.VISIBLE

    override fun setCanBeEnabled(canBeEnabled: Boolean) {}

    override fun setEnabled(enabled: Boolean) {}

    override fun setHardEnabled(enabled: Boolean?) {}

    override fun setHardVisible(visible: Boolean?) {}

    override fun setMinHeight(minHeight: Unit) {}

    override fun setMinWidth(minWidth: Unit) {}

    override fun setOnEnabledChanged(enabledChanged: IControl.OnEnabledChanged) {}

    override fun setOnVisibleChanged(visibleChanged: IControl.OnVisibleChanged) {}

    override fun validate(): Boolean = true
}
