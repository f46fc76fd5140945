/*
 * Builds the dropdown filter controls used by list screens, one factory method per filter kind,
 * each returning a new ComboBox. Every method applies the same setup: a full-width, labelled combo
 * in dialog mode with a list-style manager, then tells the manager which column to show and which
 * to return as the value. Items then come from one of two paths: createComboFilter loads a
 * repository-backed DataSource, and the others fill an in-memory two-column DataTable, wrap it in
 * Data and set it on an empty DataSource before giving it to the manager. No state is kept between
 * calls; only createProductTypeFilter reads shared data, from the CachedDictionaryManager
 * singleton.
 */
package pl.zallatia.android.wapromobile.activity.filter

import ZallaTia.Common.Exception.LibraryException
import ZallaTia.Common.Repository.RepositoryIdentity
import ZallaTia.Controls.ComboBox.ComboBox
import ZallaTia.Controls.ComboBox.ComboBoxContentFactory
import ZallaTia.Data.Data
import ZallaTia.Data.DataColumn
import ZallaTia.Data.DataColumnCollection
import ZallaTia.Data.DataTable
import ZallaTia.Data.IData
import ZallaTia.DataSource.DataSource

import android.content.Context
import android.view.ViewGroup
import android.widget.LinearLayout

import kotlin.jvm.JvmStatic

import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.cacheddictionary.CachedDictionaryManager
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.entity.dictionary.ProductType
import pl.zallatia.android.wapromobile.repository.DataSourceProvider
import pl.zallatia.android.wapromobile.repository.RepositoryType

object BusinessFilterFactory {


    @JvmStatic
    @Throws(LibraryException::class, Exception::class)
    fun createComboFilter(
        context: Context,
        repositoryType: RepositoryType,
        labelText: String,
        displayColumnMapping: String,
        valueColumnMapping: String,
    ): ComboBox {
        // The combo is filled from a repository chosen by repositoryType; the caller's display and
        // value mappings must name columns of that repository's rows.
        val comboBox = ComboBox(context)
        comboBox.layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        comboBox.setLabelText(labelText)
        comboBox.setDialogMode(true)
        comboBox.isEnabled = true
        val manager = comboBox.getManager()
        // The !! throws NullPointerException if the combo has no manager, so every factory method
        // here depends on ComboBox creating one.
        manager!!.setListType(ComboBoxContentFactory.ListType.List)
        manager.setColumnMapping(displayColumnMapping)
        manager.setValueMapping(valueColumnMapping)
        val dataSourceProvider = DataSourceProvider()
        // The repository is picked by the enum's value, wrapped in a RepositoryIdentity.
        val repID = RepositoryIdentity(repositoryType.value)
        val dataSource = DataSource(repID, 1, dataSourceProvider, null, null)
        // load() is called before the manager gets the source and is not wrapped in try/catch, so
        // any exception it throws leaves this method and no combo is returned.
        dataSource.load()
        manager.setDataSource(dataSource)
        return comboBox
    }

    @JvmStatic
    @Throws(LibraryException::class, Exception::class)
    fun createCustomerTypeFilter(
        context: Context,
        labelText: String,
        columnMapping: String,
        valueMapping: String,
    ): ComboBox {
        val comboBox = ComboBox(context)
        comboBox.layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        comboBox.setLabelText(labelText)
        comboBox.setDialogMode(true)
        comboBox.isEnabled = true
        val manager = comboBox.getManager()
        manager!!.setListType(ComboBoxContentFactory.ListType.List)
        manager.setColumnMapping(columnMapping)
        manager.setValueMapping(valueMapping)
        // The table's columns are fixed to Name and CustomerTypeId, so the caller's columnMapping
        // and valueMapping are only useful if they name these two.
        val dt = DataTable()
        val columns = DataColumnCollection()
        columns.add(DataColumn("Name"))
        columns.add(DataColumn("CustomerTypeId"))
        dt.loadColumns(columns)
        // Two fixed rows: the first label maps to value 1 and the second to value 2, so a
        // selection yields 1 or 2 and never 0.
        dt.loadDataRow(arrayOf("Odbiorca",1))
        dt.loadDataRow(arrayOf("Dostawca",2))
        val data = Data(dt)
        // The source gets identity 0, a second argument of 0 and no provider; its rows come only
        // from setItems below, not from a repository load.
        val dataSource = DataSource(RepositoryIdentity(0), 0, null, null, null)
        // Items are set before setDataSource so the manager receives a source that already holds
        // its rows.
        dataSource.setItems(data as IData)
        manager.setDataSource(dataSource)
        return comboBox
    }

    @JvmStatic
    @Throws(LibraryException::class, Exception::class)
    fun createAvailableFilter(
        context: Context,
        labelText: String,
        columnMapping: String,
        valueMapping: String,
    ): ComboBox {
        val comboBox = ComboBox(context)
        comboBox.layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        comboBox.setLabelText(labelText)
        comboBox.setDialogMode(true)
        comboBox.isEnabled = true
        val manager = comboBox.getManager()
        manager!!.setListType(ComboBoxContentFactory.ListType.List)
        manager.setColumnMapping(columnMapping)
        manager.setValueMapping(valueMapping)
        // The column pair is Name and Available; the mappings passed in should match these names.
        val dt = DataTable()
        val columns = DataColumnCollection()
        columns.add(DataColumn("Name"))
        columns.add(DataColumn("Available"))
        dt.loadColumns(columns)
        // Only one row is added, with value 0, so the dropdown offers a single choice.
        dt.loadDataRow(arrayOf("Towary na stanie",0))
        val data = Data(dt)
        val dataSource = DataSource(RepositoryIdentity(0), 0, null, null, null)
        dataSource.setItems(data as IData)
        manager.setDataSource(dataSource)
        return comboBox
    }

    @JvmStatic
    @Throws(LibraryException::class, Exception::class)
    fun createActivePromotionFilter(
        context: Context,
        labelText: String,
        columnMapping: String,
        valueMapping: String,
    ): ComboBox {
        val comboBox = ComboBox(context)
        comboBox.layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        comboBox.setLabelText(labelText)
        comboBox.setDialogMode(true)
        comboBox.isEnabled = true
        val manager = comboBox.getManager()
        manager!!.setListType(ComboBoxContentFactory.ListType.List)
        manager.setColumnMapping(columnMapping)
        manager.setValueMapping(valueMapping)
        // Same two-column pattern as the other fixed lists, with ActivePromotion as the value
        // column.
        val dt = DataTable()
        val columns = DataColumnCollection()
        columns.add(DataColumn("Name"))
        columns.add(DataColumn("ActivePromotion"))
        dt.loadColumns(columns)
        // A single row whose value is 0; there is no second option to pick.
        dt.loadDataRow(arrayOf("Aktywne promocje"
            ,0))
        val data = Data(dt)
        val dataSource = DataSource(RepositoryIdentity(0), 0, null, null, null)
        dataSource.setItems(data as IData)
        manager.setDataSource(dataSource)
        return comboBox
    }

    @JvmStatic
    @Throws(LibraryException::class, Exception::class)
    fun createProductTypeFilter(
        context: Context,
        labelText: String,
        columnMapping: String,
        valueMapping: String,
    ): ComboBox {
        val comboBox = ComboBox(context)
        comboBox.layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        comboBox.setLabelText(labelText)
        comboBox.setDialogMode(true)
        comboBox.isEnabled = true
        val manager = comboBox.getManager()
        manager!!.setListType(ComboBoxContentFactory.ListType.List)
        manager.setColumnMapping(columnMapping)
        manager.setValueMapping(valueMapping)
        val dt = DataTable()
        val columns = DataColumnCollection()
        columns.add(DataColumn("Name"))
        columns.add(DataColumn("ProductTypeId"))
        dt.loadColumns(columns)
        // Rows come from the cached ProductType dictionary, in the dictionary's own index order.
        val cdm = CachedDictionaryManager.getInstance()
        val dictionary = cdm.getDictionary(EntityType.ProductType)
        // A missing dictionary gives a count of 0, so the loop is skipped and the combo is created
        // with columns but no rows.
        val count = if (dictionary != null) dictionary.size() else 0
        for (i in 0 until count) {
            // The !! is only reached when the dictionary was non-null, because count is 0
            // otherwise; the cast throws ClassCastException if an entry is not a ProductType. With
            // three entries the rows are filled from valueAt(0), valueAt(1) and valueAt(2).
            val productType = dictionary!!.valueAt(i) as ProductType
            // Each row shows the type's name and returns its productTypeId, so selections carry
            // dictionary ids rather than positions.
            dt.loadDataRow(arrayOf(productType.name,productType.productTypeId))
        }
        val data = Data(dt)
        val dataSource = DataSource(RepositoryIdentity(0), 0, null, null, null)
        dataSource.setItems(data as IData)
        manager.setDataSource(dataSource)
        return comboBox
    }

    @JvmStatic
    @Throws(LibraryException::class, Exception::class)
    fun createLocalisationFilter(
        context: Context,
        labelText: String,
        locValues: List<String>,
    ): ComboBox {
        val comboBox = ComboBox(context)
        comboBox.layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        comboBox.setLabelText(labelText)
        comboBox.setDialogMode(true)
        comboBox.isEnabled = true
        val manager = comboBox.getManager()
        manager!!.setListType(ComboBoxContentFactory.ListType.List)
        // Mappings are fixed here, unlike the other methods, and match the table's Name and LocIdx
        // columns created below.
        manager.setColumnMapping("Name")
        manager.setValueMapping("LocIdx")
        val dt = DataTable()
        val columns = DataColumnCollection()
        columns.add(DataColumn("Name"))
        columns.add(DataColumn("LocIdx"))
        dt.loadColumns(columns)
        // Each value is its position in locValues, starting at 0: for ["A", "B", "C"] the rows are
        // A→0, B→1, C→2.
        var idx = 0
        // Duplicate strings still get distinct indices, and an empty list gives a combo with no
        // rows; the caller must map a selected index back into the same list.
        for (value in locValues) {
            dt.loadDataRow(arrayOf(value, idx++))
        }
        val data = Data(dt)
        val dataSource = DataSource(RepositoryIdentity(0), 0, null, null, null)
        dataSource.setItems(data as IData)
        manager.setDataSource(dataSource)
        return comboBox
    }

    @JvmStatic
    @Throws(Exception::class)
    fun createFavouriteFilter(
        context: Context,
        labelText: String,
        columnMapping: String,
        valueMapping: String,
    ): ComboBox {
        val comboBox = ComboBox(context)
        comboBox.layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        comboBox.setLabelText(labelText)
        comboBox.setDialogMode(true)
        comboBox.isEnabled = true
        val manager = comboBox.getManager()
        manager!!.setListType(ComboBoxContentFactory.ListType.List)
        manager.setColumnMapping(columnMapping)
        manager.setValueMapping(valueMapping)
        val dt = DataTable()
        val columns = DataColumnCollection()
        columns.add(DataColumn("Name"))
        columns.add(DataColumn("Favourite"))
        dt.loadColumns(columns)
        // Labels are resource strings, so they follow the app's current language, while the values
        // stay fixed: Yes returns 1 and No returns 0.
        dt.loadDataRow(arrayOf(context.resources.getString(R.string.Yes),1))
        dt.loadDataRow(arrayOf(context.resources.getString(R.string.No),0))
        val data = Data(dt)
        val dataSource = DataSource(RepositoryIdentity(0), 0, null, null, null)
        dataSource.setItems(data as IData)
        manager.setDataSource(dataSource)
        return comboBox
    }

    @JvmStatic
    @Throws(Exception::class)
    fun createLoyaltyParticipationFilter(
            context: Context,
            labelText: String,
            columnMapping: String,
            valueMapping: String,
    ): ComboBox {
        val comboBox = ComboBox(context)
        comboBox.layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        comboBox.setLabelText(labelText)
        comboBox.setDialogMode(true)
        comboBox.isEnabled = true
        val manager = comboBox.getManager()
        manager!!.setListType(ComboBoxContentFactory.ListType.List)
        manager.setColumnMapping(columnMapping)
        manager.setValueMapping(valueMapping)
        // Four options with values 0 to 3 share the LoyaltyFilter value column; callers read the
        // selected number, not the label.
        val dt = DataTable()
        val columns = DataColumnCollection()
        columns.add(DataColumn("Name"))
        columns.add(DataColumn("LoyaltyFilter"))
        dt.loadColumns(columns)
        // Not-participant is listed first with value 0, then participant with 1, followed by the
        // two loyalty mode entries with 2 and 3.
        dt.loadDataRow(arrayOf(context.resources.getString(R.string.LoyaltyFilterNotParticipant), 0))
        dt.loadDataRow(arrayOf(context.resources.getString(R.string.LoyaltyFilterParticipant), 1))
        dt.loadDataRow(arrayOf(context.resources.getString(R.string.LoyalModeAllowed), 2))
        dt.loadDataRow(arrayOf(context.resources.getString(R.string.LoyalModePointsOnly), 3))
        val data = Data(dt)
        val dataSource = DataSource(RepositoryIdentity(0), 0, null, null, null)
        dataSource.setItems(data as IData)
        manager.setDataSource(dataSource)
        return comboBox
    }

    @JvmStatic
    @Throws(Exception::class)
    fun createCustomerLoyaltyFilter(
            context: Context,
            labelText: String,
            columnMapping: String,
            valueMapping: String,
    ): ComboBox {
        // Same LoyaltyFilter column as createLoyaltyParticipationFilter, but with only the two
        // participation options.
        val comboBox = ComboBox(context)
        comboBox.layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        comboBox.setLabelText(labelText)
        comboBox.setDialogMode(true)
        comboBox.isEnabled = true
        val manager = comboBox.getManager()
        manager!!.setListType(ComboBoxContentFactory.ListType.List)
        manager.setColumnMapping(columnMapping)
        manager.setValueMapping(valueMapping)
        val dt = DataTable()
        val columns = DataColumnCollection()
        columns.add(DataColumn("Name"))
        columns.add(DataColumn("LoyaltyFilter"))
        dt.loadColumns(columns)
        // Here the participant row comes first with value 1 and not-participant second with 0, the
        // reverse of the order used by createLoyaltyParticipationFilter; the values per label are
        // unchanged.
        dt.loadDataRow(arrayOf(context.resources.getString(R.string.LoyaltyFilterParticipant), 1))
        dt.loadDataRow(arrayOf(context.resources.getString(R.string.LoyaltyFilterNotParticipant), 0))
        val data = Data(dt)
        // As in the other in-memory filters, the source is built with identity 0 and no provider
        // and gets its rows only through setItems.
        val dataSource = DataSource(RepositoryIdentity(0), 0, null, null, null)
        dataSource.setItems(data as IData)
        manager.setDataSource(dataSource)
        return comboBox
    }
}
