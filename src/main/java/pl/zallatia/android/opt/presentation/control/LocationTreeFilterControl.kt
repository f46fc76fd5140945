/*
 * Builds a cascading location filter as a vertical stack of combo boxes, one per path depth, fed
 * by a map from joined parent segments to child names. Choosing an entry at one level removes
 * every deeper combo and appends a combo holding the children of the joined selection. combos and
 * levelNames grow and shrink together, and userSelectedLevels records which levels the user
 * actually picked. The filter value is the joined path read from level 0 down to the first level
 * that is unpicked, shows the placeholder or is out of range.
 */
package pl.zallatia.android.opt.presentation.control

import ZallaTia.Common.IControl
import ZallaTia.Common.Layout.Unit
import ZallaTia.Common.Repository.RepositoryIdentity
import ZallaTia.Controls.ComboBox.ComboBox
import ZallaTia.Controls.ComboBox.ComboBoxContentFactory
import ZallaTia.Controls.DisplayMeasure
import ZallaTia.Controls.MultiRowList.Filter.ICustomFilter
import ZallaTia.Data.Data
import ZallaTia.Data.DataColumn
import ZallaTia.Data.DataColumnCollection
import ZallaTia.Data.DataTable
import ZallaTia.Data.IData
import ZallaTia.DataSource.DataSource
import ZallaTia.DataSource.IDataSource

import android.content.Context
import android.view.View
import android.widget.LinearLayout

import java.util.UUID

/**
 * Filtr drzewa lokalizacji z wieloma listami rozwijanymi (po jednej na kazdy poziom sciezki
 * rozdzielanej znakiem '\'). Kolejny poziom pojawia sie po wybraniu elementu na poprzednim i
 * zawiera tylko dzieci wybranego elementu. Wartosc filtra to wybrane segmenty polaczone znakiem '\'.
 */
class LocationTreeFilterControl(
    private val mContext: Context,
    private var prefixMap: Map<String, List<String>>
) : LinearLayout(mContext), IControl, ICustomFilter {

    /**
     * Parallel to levelNames: the list index is the depth, and both lists are trimmed together
     * whenever a level changes.
     */
    private val combos = mutableListOf<ComboBox>()
    private val levelNames = mutableListOf<List<String>>()
    /**
     * A level's selection only counts if it appears here, so a default selection on a freshly
     * filled combo never reaches the prefix.
     */
    private val userSelectedLevels = LinkedHashSet<Int>()
    /**
     * Random per instance and fixed for its lifetime; getObjectId returns it.
     */
    private val _objectId: UUID = UUID.randomUUID()

    init {
        orientation = LinearLayout.VERTICAL
        layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        // The root level uses the "" key; if the map has no root entry, no combo is shown at all.
        buildLevel("")
    }

    /**
     * Zwraca wybrane segmenty polaczone znakiem '\' albo null, gdy nic nie wybrano.
     */
    fun getSelectedPrefix(): String? {
        val parts = mutableListOf<String>()
        for (i in combos.indices) {
            if (!userSelectedLevels.contains(i)) break
            // selectedObject carries the Idx column, where 0 is the placeholder and n points to
            // names[n-1]. A failed cast or an exception yields null and ends the walk.
            val idx = try { combos[i].manager.selectedObject as? Int } catch (e: Exception) { null }
            if (idx == null || idx == 0) break
            val names = levelNames.getOrNull(i) ?: break
            val nameIdx = idx - 1
            if (nameIdx !in names.indices) break
            parts.add(names[nameIdx])
        }
        // For example, picking "Strych" and then "Kamien" gives "Strych\Kamien"; with nothing
        // picked the result is null rather than "".
        return if (parts.isEmpty()) null else parts.joinToString("\\")
    }

    private fun buildLevel(parentKey: String) {
        val names = prefixMap[parentKey]
        // A leaf or an unknown key ends the chain without adding a combo.
        if (names.isNullOrEmpty()) return
        // The new level's index equals the current count, so it becomes the deepest level.
        val levelIndex = combos.size
        levelNames.add(names)
        val spinner = createCombo(names, levelIndex)
        combos.add(spinner)
        addView(spinner)
    }

    /**
     * Same walk as getSelectedPrefix but capped at upToLevelInclusive, and it returns "" instead
     * of null, which is the root key of prefixMap.
     */
    private fun currentParentKey(upToLevelInclusive: Int): String {
        val parts = mutableListOf<String>()
        if (upToLevelInclusive < 0) return ""
        for (i in 0..upToLevelInclusive) {
            if (!userSelectedLevels.contains(i)) break
            val idx = try { combos[i].manager.selectedObject as? Int } catch (e: Exception) { null }
            if (idx == null || idx == 0) break
            val segs = levelNames.getOrNull(i) ?: break
            val segIdx = idx - 1
            if (segIdx !in segs.indices) break
            parts.add(segs[segIdx])
        }
        return parts.joinToString("\\")
    }

    private fun createCombo(names: List<String>, levelIndex: Int): ComboBox {
        val spinner = ComboBox(mContext)
        spinner.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        spinner.setDialogMode(true)
        spinner.isEnabled = true
        val manager = spinner.manager
        manager.setListType(ComboBoxContentFactory.ListType.List)
        manager.setColumnMapping("Name")
        manager.setValueMapping("Idx")
        val dt = DataTable()
        val columns = DataColumnCollection()
        columns.add(DataColumn("Name"))
        columns.add(DataColumn("Idx"))
        dt.loadColumns(columns)
        // Ponizej poziomu 0 pierwsza pozycja oznacza brak wyboru (wartosc 0)
        if (levelIndex > 0) {
            // The placeholder has Idx 0 so it reads as no selection. Level 0 has no placeholder,
            // so its first name gets Idx 1.
            dt.loadDataRow(arrayOf<Any>(PLACEHOLDER_LABEL, 0))
        }
        // Idx is the 1-based position in names, so Idx - 1 indexes this level's entry in
        // levelNames.
        names.forEachIndexed { i, name -> dt.loadDataRow(arrayOf<Any>(name, i + 1)) }
        val data = Data(dt)
        val source = DataSource(RepositoryIdentity(0), 0, null, null, null)
        source.setItems(data as IData)
        manager.setDataSource(source as IDataSource)

        // Sluchacz rejestrowany dopiero po wypelnieniu listy, w kolejnym przebiegu petli komunikatow
        spinner.post {
            // The lambda captures this level's levelIndex and names, so it keeps working after
            // deeper levels are rebuilt.
            spinner.addOnSelectedChanged {
                // Usuniecie wszystkich poziomow ponizej zmienionego
                while (combos.size > levelIndex + 1) {
                    val removed = combos.removeAt(combos.lastIndex)
                    removeView(removed)
                }
                // Trims levelNames to the same length as combos so the shared level indices stay
                // aligned.
                while (levelNames.size > levelIndex + 1) levelNames.removeLastOrNull()
                // Deeper levels lose their picked state, so stale choices cannot leak into the
                // prefix.
                userSelectedLevels.removeAll { it > levelIndex }
                val idx = try { spinner.manager.selectedObject as? Int } catch (e: Exception) { null }
                // Choosing the placeholder (Idx 0) builds nothing. If the level stays marked,
                // getSelectedPrefix still stops here because it breaks on Idx 0.
                if (idx != null && idx > 0 && idx - 1 < names.size) {
                    userSelectedLevels.add(levelIndex)
                    // The key joins the selections up to and including this level, for example
                    // "Strych\Kamien", whose children fill the next combo.
                    buildLevel(currentParentKey(levelIndex))
                }
            }
        }
        return spinner
    }

    /**
     * Przebudowuje drzewo od nowa na podstawie podanej mapy prefiksow.
     */
    fun rebuild(newPrefixMap: Map<String, List<String>>) {
        // Views are detached before the state is cleared; the root is then rebuilt from the new
        // map.
        for (c in combos) removeView(c)
        combos.clear()
        levelNames.clear()
        userSelectedLevels.clear()
        prefixMap = newPrefixMap
        buildLevel("")
    }

    companion object {
        const val FILTER_TITLE = "Lokalizacja (drzewo)"

        private const val PLACEHOLDER_LABEL = "—"

        /**
         * Buduje slownik: klucz = pelny prefix '\\'-segmentowy, wartosc = sortowane unikalne nazwy
         * nastepnego segmentu w tym prefixie. Dla sciezki "Strych\Kamien\--KAM-01" generuje:
         *   ""                           -> [Strych]
         *   "Strych"                     -> [Kamien]
         *   "Strych\Kamien"              -> [--KAM-01]
         */
        fun buildPrefixMap(locationTreePaths: Iterable<String>): Map<String, List<String>> {
            // Linked sets drop duplicate names under one prefix; the order is fixed by sorting
            // below.
            val raw = LinkedHashMap<String, MutableSet<String>>()
            for (path in locationTreePaths) {
                if (path.isEmpty()) continue
                val segs = path.split("\\")
                for (i in segs.indices) {
                    // take(i) yields the parent path of segment i, so the first segment is filed
                    // under "".
                    val prefix = segs.take(i).joinToString("\\")
                    raw.getOrPut(prefix) { linkedSetOf() }.add(segs[i])
                }
            }
            val out = LinkedHashMap<String, List<String>>()
            // Natural String ordering, so the combo order does not follow the input order.
            for ((key, values) in raw) out[key] = values.sorted()
            return out
        }
    }

    /**
     * Does nothing.
     */
    override fun setHardEnabled(value: Boolean?) {}
    override fun setHardVisible(value: Boolean?) {}
    override fun clearValue(value: Any?) {
        // Keeps only the root combo and drops every deeper combo and its names. A failure in
        // clearSelection is ignored.
        for (i in combos.size - 1 downTo 1) {
            val removed = combos.removeAt(i)
            removeView(removed)
        }
        while (levelNames.size > 1) levelNames.removeLastOrNull()
        userSelectedLevels.clear()
        try {
            combos.firstOrNull()?.manager?.clearSelection()
        } catch (e: Exception) { }
    }

    /**
     * Measured pixels divided by density give rounded density-independent units; for example, 300
     * px at density 2.0 gives 150.
     */
    override fun getControlHeight(): Unit = Unit(Math.round(measuredHeight / DisplayMeasure.getInstance().density))
    override fun getControlWidth(): Unit = Unit(Math.round(measuredWidth / DisplayMeasure.getInstance().density))
    override fun getHeaderText(): String = FILTER_TITLE
    override fun getObjectId(): UUID = _objectId
    /**
     * getValue and getTextValue both return the joined prefix, or null when nothing is picked.
     */
    override fun getValue(): Any? = getSelectedPrefix()
    override fun getTextValue(): CharSequence? = getSelectedPrefix()
    override fun validate(): Boolean = true
    override fun setVisible(visible: Boolean) { this.visibility = if (visible) View.VISIBLE else View.GONE }
    override fun isVisible(): Boolean = visibility == View.VISIBLE
    override fun getMinWidthAsUnit(): Unit? = null
    override fun getMinHeightAsUnit(): Unit? = null
    override fun setMinWidth(unit: Unit) {}
    override fun setMinHeight(unit: Unit) {}
    /**
     * Returns the parent only if it implements IControl; otherwise null.
     */
    override fun getControlParent(): IControl? = parent as? IControl
    override fun setOnVisibleChanged(visibleChanged: IControl.OnVisibleChanged) {}
    override fun setOnEnabledChanged(enabledChanged: IControl.OnEnabledChanged) {}
    override fun setValue(value: Any?) {}
    override fun setCanBeEnabled(canBeEnabled: Boolean) {}
    override fun beforeShow() {}
}
