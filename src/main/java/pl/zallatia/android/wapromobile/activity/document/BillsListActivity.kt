/*
 * Shows the open bills of one customer, or of all customers when none is passed in, on two tab
 * pages: receivables and liabilities. A bottom info panel shows the sum of the selected rows and
 * two totals per bill kind taken from BillBL. fillPage makes a page current: it records its list
 * in _currentListView and its key in _currentPageType, which every selection, sum and reload step
 * then reads. The list is initialized on the page's first visit and only refreshed on later ones.
 * In multi-selection mode the calculator menu item turns the selected bills into Bill objects and
 * checks that none is paid. It then hands them, through the application's container data, to the
 * FinDocumentEdit window and sets _isDataChanged, so that onResume reloads the list and the
 * totals.
 */
package pl.zallatia.android.wapromobile.activity.document

import ZallaTia.Common.ColumnsData
import ZallaTia.Common.ControlLayoutInfo
import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityData
import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Common.Exception.LibraryException
import ZallaTia.Common.FilterOperation
import ZallaTia.Common.FilterValue
import ZallaTia.Common.Repository.RepositoryIdentity
import ZallaTia.Common.SortDirection
import ZallaTia.Common.ValueFormatter
import ZallaTia.Controls.BackgroundFactory
import ZallaTia.Controls.BackgroundStyle
import ZallaTia.Controls.DisplayMeasure
import ZallaTia.Controls.Events.OnItemClicked
import ZallaTia.Controls.Events.OnSelectedChanged
import ZallaTia.Controls.Events.OnValueChanged
import ZallaTia.Controls.Label
import ZallaTia.Controls.List.ListType
import ZallaTia.Controls.Menu.MenuItem
import ZallaTia.Controls.MultiRowList.MultiRowList
import ZallaTia.Controls.MultiRowList.Sort.SortParameters
import ZallaTia.Controls.Panel
import ZallaTia.Controls.Tab.Tab
import ZallaTia.Controls.Tab.TabPage
import ZallaTia.Controls.Tab.TabsStyle
import ZallaTia.Controls.VerticalSpacer
import ZallaTia.DataSource.DataSource

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.SpannableString
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.core.content.res.ResourcesCompat

import java.math.BigDecimal
import java.util.ArrayList
import java.util.HashMap

import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.WaproMobileApplication
import pl.zallatia.android.wapromobile.activity.BaseActivity
import pl.zallatia.android.wapromobile.activity.WindowType
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.entity.document.Bill
import pl.zallatia.android.wapromobile.entity.document.BillBL
import pl.zallatia.android.wapromobile.entity.document.DocumentType
import pl.zallatia.android.wapromobile.repository.ColumnsDataFactory
import pl.zallatia.android.wapromobile.repository.DataSourceProvider
import pl.zallatia.android.wapromobile.repository.DocumentContextType
import pl.zallatia.android.wapromobile.repository.RepositoryType
import pl.zallatia.android.wapromobile.repository.accessDefinition.AccessCode
import pl.zallatia.android.wapromobile.repository.accessDefinition.AccessDefinitionRepository
import pl.zallatia.android.wapromobile.repository.accessDefinition.AccessRange
import pl.zallatia.android.wapromobile.repository.query.RepositoryInfoFactory
import pl.zallatia.android.wapromobile.utils.BinaryService

/**
 * Widgets and the per-page state are built in onCreate. Lists fill when a tab is selected and
 * again in onResume, so a page shows data only after one of these runs.
 */
class BillsListActivity : BaseActivity() {
    /**
     * Created by addAccountMenuItem. Its visibility follows isMultiSelectionMode, both there and
     * in handleGetName.
     */
    private var _addAccountMenuItem: MenuItem? = null
    /**
     * List of the page last passed to fillPage, and null until then. The selection sum, the mode
     * toggle, bill collection and reload all act on this list only.
     */
    private var _currentListView: MultiRowList? = null
    /**
     * Cached copy of the mode, updated on each read and write of isMultiSelectionMode.
     */
    private var _currentMultiSelectionMode = false
    /**
     * Column definitions built once in onCreate for the BillsList repository. Both lists use them.
     */
    private var _columnsData: ColumnsData? = null
    /**
     * Key into _pageMultiSelection. onCreate sets it to receivables, and after that only fillPage
     * changes it.
     */
    private var _currentPageType: PageType? = null
    /**
     * Stays null when no customer id was passed in the Bills container data. It is passed
     * unchanged to the list context, to the BillBL totals and to the new financial document.
     */
    private var _customerId: Int? = null
    private var _tab: Tab? = null
    private var _selectionModeItem: MenuItem? = null
    /**
     * Set after FinDocumentEdit is started, so that the next onResume reloads the list and all
     * totals, then cleared there.
     */
    private var _isDataChanged = false

    /**
     * Value labels of the info panel. They stay null until createInfoPanel runs, which is why
     * refreshInfoPanelValue checks each one before writing to it.
     */
    private var firstLabelValue: Label? = null
    private var second1LabelValue: Label? = null
    private var second2LabelValue: Label? = null
    private var third1LabelValue: Label? = null
    private var third2LabelValue: Label? = null

    /**
     * Page keys, used both when adding pages and in currentPage to find the selected one, so the
     * two uses must stay equal.
     */
    private val PageReceivablesName = "RECEIVABLES"
    private val PageLiabilitiesName = "LIABILITIES"

    /**
     * Pages that have already gone through initializeList. Each page is initialized at most once,
     * and later visits only refresh it.
     */
    private val _pagesFilled = ArrayList<PageType>()

    /**
     * Selection mode kept separately for each page. A page with no entry reads as
     * single-selection.
     */
    private var _pageMultiSelection: MutableMap<PageType, Boolean> = HashMap()
    /**
     * Filled in preapareTabPages with one list per page and read through getListView.
     */
    private var _lists: MutableMap<PageType, MultiRowList> = HashMap()


    /**
     * Icons are loaded on demand and kept for the activity's lifetime, so several calls to
     * initializeList load each one only once.
     */
    private var FilterIcon: Drawable? = null
    private var SortIcon: Drawable? = null
    private var SearchIcon: Drawable? = null
    private var icoAccount: Drawable? = null
    /**
     * Icons swapped by handleGetName to show which mode the selection item will switch to.
     */
    private var SetSelectedMode: Drawable? = null
    private var LeaveSelectedMode: Drawable? = null

    /**
     * Toggles the mode of the current page. Any exception goes to ExceptionHandler instead of
     * escaping the click.
     */
    private val _selectionModeItemClick: View.OnClickListener =
        View.OnClickListener {
            try {
                handleSelectionMode()
            } catch (ex: Exception) {
                ExceptionHandler.handleException(ex)
            }
        }

    /**
     * Lets the selection menu item ask for its current name and image, which handleGetName sets
     * from the mode.
     */
    protected val _onGetName: OnValueChanged =
        OnValueChanged {
            handleGetName()
        }


    /**
     * Loads the newly selected page. When neither key reports as selected, currentPage is null and
     * nothing is loaded.
     */
    private val _selectedTabChanged: OnSelectedChanged =
        OnSelectedChanged {
            val currentPage = currentPage
            if (currentPage != null) fillPage(currentPage)
        }
    /**
     * Per-page mode flag. For example, after the receivables page is switched to single selection,
     * selecting liabilities reads true again, because that page keeps its own entry. A missing
     * entry reads as false, and a write while no page is current only updates the cached copy.
     */
    var isMultiSelectionMode: Boolean
        get() {
            val value = _pageMultiSelection[_currentPageType]
            _currentMultiSelectionMode = value != null && value
            return _currentMultiSelectionMode
        }
        set(value) {
            _currentMultiSelectionMode = value

            if (_currentPageType != null) {
                _pageMultiSelection[_currentPageType!!] = value
            }
        }


    /**
     * Builds a financial document from the selection only when the access check for KRozrachunki
     * with range KModyfikacja passes. Otherwise the message the check wrote into errMessage is
     * shown as a toast.
     */
    private val _accountOnClickListener: View.OnClickListener =
        View.OnClickListener {
            try {
                val mAccessDefinitionRepository = AccessDefinitionRepository(null)
                val errMessage = StringBuffer()
                if (mAccessDefinitionRepository.CheckAccessDefinition(
                        AccessCode.KRozrachunki,
                        AccessRange.KModyfikacja,
                        null,
                        errMessage
                    )
                ) {
                    prepareBillsCollection()
                } else {
                    showToast(errMessage.toString())
                }
            } catch (ex: Exception) {
                ExceptionHandler.handleException(ex)
            }
        }


    /**
     * Only multi-selection changes the sum, so only then are the rows redrawn and the first info
     * line recomputed. Clicks do not change the BillBL totals, so those two lines are not
     * recalculated.
     */
    private val itemClicked: OnItemClicked = OnItemClicked {
        if (isMultiSelectionMode) {
            _currentListView?.refreshAdapter()
            refreshInfoPanelValue(false, false)
        }
    }

    /**
     * Both pages start in multi-selection, with receivables current. The customer id must be read
     * before refreshInfoPanelValue(true, true), because the totals are queried for it. createView
     * must come before that refresh, because it creates the labels.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setDisplayHomeAsUpEnabled(true)

        _pageMultiSelection[PageType.RECEIVABLES_PAGE] = true
        _pageMultiSelection[PageType.LIABILITIES_PAGE] = true

        _currentPageType = PageType.RECEIVABLES_PAGE
        _currentMultiSelectionMode = true
        _isDataChanged = false

        //Pobiera id klienta w przypadku, gdy klient jest wybrany
        val waproMobileApplication = this.application as WaproMobileApplication
        val dataInformation: EntityData? =
            waproMobileApplication.getContainerData(WindowType.Bills.getValue()) as EntityData?

        if (dataInformation != null) {
            val entity = Entity(EntityType.DocumentList.getValue())
            // A LibraryException while reading the value is handled and leaves _customerId null.
            if (dataInformation.isEntityValueFromDataCollection("CustomerId", entity)) {
                try {
                    _customerId =
                        dataInformation.getValue(entity, "CustomerId") as Int?
                } catch (ex: LibraryException) {
                    ExceptionHandler.handleException(ex)
                }
            }
        }

        try {
            setWindowTitle(resources.getString(R.string.BillstListTitle))

            // Columns are built once, before createView, because each list receives them later in
            // initializeList.
            val factory: ColumnsDataFactory = ColumnsDataFactory()
            factory.createColumnsData(RepositoryType.BillsList)
            _columnsData = factory.columnsData

            createView()
            // Before any page has been filled, _currentListView is null, so totalSelected returns
            // 0 for the first line, while the second and third lines come from BillBL.
            refreshInfoPanelValue(true, true)
        } catch (ex: Exception) {
            ExceptionHandler.handleException(ex)
        }
    }

    /**
     * The tab is added first and positioned ABOVE the info panel by its id, while the info panel
     * is aligned to the bottom of the same RelativeLayout.
     */
    private fun createView() {
        val layout = RelativeLayout(this)
        layout.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT
        )
        layout.addView(preapareTabPages())
        layout.addView(createInfoPanel())

        setContentView(layout)
    }

    /**
     * Stacks the first line, a spacer and the receivables and liabilities lines at indexes 0 to 3.
     * The wrapper receives _INFOS_ID so that the tab and the menu items can be placed relative to
     * it.
     */
    private fun createInfoPanel(): View {
        val content: Context = this
        val panel = Panel(content)
        panel.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        panel.orientation = LinearLayout.VERTICAL
        panel.background = BackgroundFactory.createBackgroundDrawable(
            content,
            BackgroundStyle.GradientBrightBackground,
            0
        )
        panel.addControl(createFirstLineInfoPanel(), ControlLayoutInfo(0, null))
        panel.addControl(VerticalSpacer(content), ControlLayoutInfo(1, null))
        panel.addControl(createSecondLineInfoPanel(), ControlLayoutInfo(2, null))
        panel.addControl(createThirdLineInfoPanel(), ControlLayoutInfo(3, null))
        val layout = LinearLayout(content)
        val layoutParams = RelativeLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
        layout.layoutParams = layoutParams
        layout.setPadding(0, DisplayMeasure.getInstance().scalePixelLength(5), 0, 0)
        // Must be the same id that preapareTabPages passes to Tab and uses in its ABOVE rule.
        layout.id = _INFOS_ID
        layout.addView(panel)
        return layout
    }

    /**
     * Formats the amount with ValueFormatter's "C" format and appends a space and "zł".
     */
    private fun prepareValueWithCurrencyValue(value: BigDecimal): String {
        return String.format(
            "%s %s",
            ValueFormatter.getStringValue(value, "C"),
            "zł"
        )
    }

    /**
     * Liabilities line. The weights 0.34 for the caption and 0.33 for each value add up to 1, so
     * the three share the row width. third1 gets liabilities[0] and third2 gets liabilities[1] in
     * red.
     */
    private fun createThirdLineInfoPanel(): Panel {
        val context: Context = this
        val panel = Panel(context)
        panel.orientation = LinearLayout.HORIZONTAL
        panel.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        panel.setPadding(
            0,
            0,
            DisplayMeasure.getInstance().scalePixelLength(5),
            DisplayMeasure.getInstance().scalePixelLength(5)
        )
        panel.gravity = Gravity.BOTTOM
        val floatLabel = Label(context)
        floatLabel.layoutParams = LinearLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT,
            0.34f
        )
        floatLabel.setPadding(
            DisplayMeasure.getInstance().scalePixelLength(5),
            0,
            DisplayMeasure.getInstance().scalePixelLength(5),
            0
        )

        floatLabel.setTextColor(LabelTextColor)
        floatLabel.gravity = Gravity.START
        floatLabel.textSize = LabelFontSize
        val text = SpannableString(resources.getString(R.string.InfoThirdLineText))
        // The flag 0 with the range 0 to length makes the whole caption bold.
        text.setSpan(StyleSpan(Typeface.BOLD), 0, text.length, 0)
        floatLabel.text = text
        floatLabel.background = null

        third1LabelValue = Label(context)
        third1LabelValue?.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT,
            0.33f
        )
        third1LabelValue?.gravity = Gravity.END
        third1LabelValue?.background = null
        third1LabelValue?.setTextColor(
            Color.rgb(
                68,
                112,
                161
            )
        )

        third2LabelValue = Label(context)
        third2LabelValue?.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT,
            0.33f
        )
        third2LabelValue?.gravity = Gravity.END
        third2LabelValue?.background = null
        third2LabelValue?.setTextColor(Color.RED)
        panel.addControl(floatLabel, ControlLayoutInfo(0, null))
        panel.addControl(third1LabelValue, ControlLayoutInfo(1, null))
        panel.addControl(third2LabelValue, ControlLayoutInfo(2, null))

        return panel
    }

    /**
     * Receivables line, laid out like the liabilities line but with top padding. second1 gets
     * element 0 of BillBL.totalReceivables and second2 gets element 1 in red.
     */
    private fun createSecondLineInfoPanel(): Panel {
        val context: Context = this
        val panel = Panel(context)
        panel.orientation = LinearLayout.HORIZONTAL
        panel.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        panel.setPadding(
            0,
            DisplayMeasure.getInstance().scalePixelLength(5),
            DisplayMeasure.getInstance().scalePixelLength(5),
            DisplayMeasure.getInstance().scalePixelLength(5)
        )
        panel.gravity = Gravity.BOTTOM
        val floatLabel = Label(context)
        floatLabel.layoutParams = LinearLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT,
            0.34f
        )
        floatLabel.setPadding(
            DisplayMeasure.getInstance().scalePixelLength(5),
            0,
            DisplayMeasure.getInstance().scalePixelLength(5),
            0
        )

        floatLabel.setTextColor(LabelTextColor)
        floatLabel.gravity = Gravity.START
        floatLabel.textSize = LabelFontSize
        val text = SpannableString(resources.getString(R.string.InfoSecondLineText))
        text.setSpan(StyleSpan(Typeface.BOLD), 0, text.length, 0)
        floatLabel.text = text
        floatLabel.background = null


        second1LabelValue = Label(context)
        second1LabelValue?.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT,
            0.33f
        )
        second1LabelValue?.gravity = Gravity.END
        second1LabelValue?.background = null
        second1LabelValue?.setTextColor(
            Color.rgb(
                68,
                112,
                161
            )
        )



        second2LabelValue = Label(context)
        second2LabelValue?.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT,
            0.33f
        )
        second2LabelValue?.gravity = Gravity.END
        second2LabelValue?.background = null
        second2LabelValue?.setTextColor(Color.RED)

        panel.addControl(floatLabel, ControlLayoutInfo(0, null))
        panel.addControl(second1LabelValue, ControlLayoutInfo(1, null))
        panel.addControl(second2LabelValue, ControlLayoutInfo(2, null))
        return panel
    }

    /**
     * Selection-sum line. The caption takes weight 0.35 and the value 0.65, so the sum has most of
     * the width.
     */
    private fun createFirstLineInfoPanel(): Panel {
        val context: Context = this
        val panel = Panel(context)
        panel.orientation = LinearLayout.HORIZONTAL
        panel.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        panel.setPadding(
            0,
            DisplayMeasure.getInstance().scalePixelLength(5),
            DisplayMeasure.getInstance().scalePixelLength(5),
            DisplayMeasure.getInstance().scalePixelLength(5)
        )
        panel.gravity = Gravity.BOTTOM
        val floatLabel = Label(context)
        floatLabel.layoutParams = LinearLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            0.35f
        )
        floatLabel.setPadding(
            DisplayMeasure.getInstance().scalePixelLength(5),
            0,
            DisplayMeasure.getInstance().scalePixelLength(5),
            0
        )

        floatLabel.setTextColor(LabelTextColor)
        floatLabel.gravity = Gravity.START
        floatLabel.textSize = LabelFontSize
        val text = SpannableString(resources.getString(R.string.InfoFirstLineText))
        text.setSpan(StyleSpan(Typeface.BOLD), 0, text.length, 0)
        floatLabel.text = text
        floatLabel.background = null
        firstLabelValue = Label(context)
        firstLabelValue?.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
            0.65f
        )
        firstLabelValue?.setTextColor(Color.BLACK)
        firstLabelValue?.gravity = Gravity.END
        firstLabelValue?.background = null
        panel.addControl(floatLabel, ControlLayoutInfo(0, null))
        panel.addControl(firstLabelValue, ControlLayoutInfo(1, null))
        return panel
    }

    /**
     * The first line is always recomputed from the current selection. The BillBL totals are
     * queried only when their flag is set. Item clicks, mode toggles and page changes pass false
     * and false. onCreate, and onResume after a document was created, pass true and true.
     */
    private fun refreshInfoPanelValue(refreshSecondLine: Boolean, refreshThirdLine: Boolean) {
        if (firstLabelValue != null) {
            val infoValue = BigDecimal(totalSelected())
            val firstValueText =
                SpannableString(prepareValueWithCurrencyValue(infoValue))
            firstValueText.setSpan(StyleSpan(Typeface.BOLD), 0, firstValueText.length, 0)
            firstLabelValue?.text = firstValueText
        }

        if (refreshSecondLine) {
            // Element 0 goes to the blue-text label and element 1 to the red one, so the returned
            // sequence needs at least two elements.
            val rozrachunek = BillBL.totalReceivables(_customerId)
            if (second1LabelValue != null) {
                val sumFirstValueText =
                    SpannableString(prepareValueWithCurrencyValue(rozrachunek[0]))
                sumFirstValueText.setSpan(StyleSpan(Typeface.BOLD), 0, sumFirstValueText.length, 0)
                second1LabelValue?.text = sumFirstValueText
            }

            if (second2LabelValue != null) {
                val sumSecondValueText =
                    SpannableString(prepareValueWithCurrencyValue(rozrachunek[1]))
                sumSecondValueText.setSpan(StyleSpan(Typeface.BOLD), 0, sumSecondValueText.length, 0)
                second2LabelValue?.text = sumSecondValueText
            }
        }

        if (refreshThirdLine) {
            // Same two-element pattern as receivables, but for liabilities.
            val liabilities = BillBL.totalLiabilities(_customerId)
            if (third1LabelValue != null) {
                val sumFirstValueText =
                    SpannableString(prepareValueWithCurrencyValue(liabilities[0]))
                sumFirstValueText.setSpan(StyleSpan(Typeface.BOLD), 0, sumFirstValueText.length, 0)
                third1LabelValue?.text = sumFirstValueText
            }

            if (third2LabelValue != null) {
                val sumSecondValueText =
                    SpannableString(prepareValueWithCurrencyValue(liabilities[1]))
                sumSecondValueText.setSpan(StyleSpan(Typeface.BOLD), 0, sumSecondValueText.length, 0)
                third2LabelValue?.text = sumSecondValueText
            }
        }
    }

    /**
     * Adds WorthToPay over the selected rows of the current list. For example, two selected rows
     * of 100.50 and 20.25 give 120.75. With no current list, or nothing selected, the result is
     * 0.0.
     */
    private fun totalSelected(): Double {
        var total = 0.0
        if (_currentListView != null) {
            val collectionData = _currentListView!!.selectedItems
            val etItem = collectionData
            var it = etItem
            val rowlist = it
            for (rows in rowlist) {
                total += rows.getValueAsDouble("WorthToPay")
            }
        }
        return total
    }


    /**
     * Inicjalizacja obiektu MultiRowList
     */
    fun initializeList(
        listView: MultiRowList,
        identity: RepositoryIdentity,
        sourceId: Int,
        columnsData: ColumnsData?,
        entityData: EntityData
    ) {
        // Reads the mode through _currentPageType, which fillPage sets before it calls this
        // method, so the checkboxes match the page being initialized.
        listView.setMultiChoiceCheckBoxEnabled(isMultiSelectionMode, false)

        val _repositoryInfo = RepositoryInfoFactory()

        var primaryKeyListVal: List<String?>? = null

        // If the lookup fails, the exception is handled and the data source is built with null
        // primary keys.
        try {
            primaryKeyListVal = _repositoryInfo.getPrimaryKeys(identity)
        } catch (ex: LibraryException) {
            ExceptionHandler.handleException(ex)
        }
        val dataProvider: DataSourceProvider = DataSourceProvider()
        val dataSource: DataSource = DataSource(
            identity,
            sourceId,
            dataProvider,
            primaryKeyListVal, null
        )

        // Icons must be loaded here, before they are handed to the list below.
        initializeListMenuItems()

        listView.setFilterIcon(FilterIcon)
        listView.setSortIcon(SortIcon)
        listView.setSearchIcon(SearchIcon)
        listView.showHeader(true)

        // Columns must be added before the data source is set, and the data source before refresh.
        // The refresh loads rows for the CustomerId and Type in entityData. Then the rows are
        // sorted by IssueDate, newest first, and filtered to those whose Paid column equals "0".
        try {
            listView.addColumnCollection(columnsData)
            listView.setDataSource(dataSource)
            listView.refresh(entityData)

            sort(listView, "IssueDate", SortDirection.Descending)
            filter(listView, "Paid", FilterOperation.IsEqualTo, "0")

        } catch (ex: Exception) {
            ExceptionHandler.handleException(ex)
        }
    }


    /**
     * In multi mode the item shows the multi-selection name with the LeaveSelectedMode icon.
     * Otherwise it shows the single-selection name with SetSelectedMode. The add-account item is
     * shown only in multi mode.
     */
    protected fun handleGetName() {

        val name: String
        val _image: Drawable?

        if (isMultiSelectionMode) {
            name = resources.getString(R.string.MultiSelectionMode)
            _image = LeaveSelectedMode
        } else {
            name = resources.getString(R.string.SingleSelectionMode)
            _image = SetSelectedMode
        }
        if (_selectionModeItem != null) {
            _selectionModeItem!!.setName(name)
        }
        if (_selectionModeItem != null) {
            _selectionModeItem!!.setImage(_image)
        }

        if (_addAccountMenuItem != null) {
            _addAccountMenuItem!!.setVisible(isMultiSelectionMode)
        }
    }


    /**
     * Flips the current page's flag and clears its selection, so rows picked in one mode do not
     * carry over. It updates the checkboxes and redraws the rows. The first info line then drops
     * to 0 because nothing is selected.
     */
    fun handleSelectionMode() {
        isMultiSelectionMode = !isMultiSelectionMode
        if (_currentListView != null) {
            _currentListView!!.selectedItems?.clear()
        }
        if (_currentListView != null) {
            _currentListView!!.setMultiChoiceCheckBoxEnabled(isMultiSelectionMode, false)
        }
        if (_currentListView != null) {
            _currentListView!!.refreshAdapter(true, true)
        }
        refreshInfoPanelValue(false, false)
    }


    /**
     * Creates the selection menu item with its icons. The item is attached only if _tab already
     * exists, which is why preapareTabPages sets _tab before calling this. Passing false does
     * nothing.
     */
    fun enabledMultiSelection(enableMultiSelection: Boolean) {
        if (enableMultiSelection) {
            SetSelectedMode =
                ResourcesCompat.getDrawable(resources, R.drawable.ico_check_on, null)
            LeaveSelectedMode =
                ResourcesCompat.getDrawable(resources, R.drawable.ico_check_off, null)

            _selectionModeItem = MenuItem()
            _selectionModeItem!!.setName(resources.getString(R.string.MultiSelectionMode))
            _selectionModeItem!!.setImage(SetSelectedMode)
            _selectionModeItem!!.setOnClickListener(_selectionModeItemClick)
            _selectionModeItem!!.setOnGetName(_onGetName)
            if (_tab != null) {
                _tab!!.addControl(_selectionModeItem, ControlLayoutInfo(11, _INFOS_ID))
            }
        }
    }


    /**
     * Builds the tab with one page and one list per bill kind. Both lists share the itemClicked
     * handler, and each list is registered in _lists under its PageType. Lists are not filled
     * here.
     */
    private fun preapareTabPages(): Tab {
        val context: Context = this
        val tab = Tab(context, _INFOS_ID)
        // _tab is assigned before enabledMultiSelection and addAccountMenuItem because both attach
        // their menu item to it.
        _tab = tab
        tab.addOnSelectedChanged(_selectedTabChanged)
        tab.setTabsStyle(TabsStyle.Normal)
        val layoutParamsTab = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT
        )
        // Keeps the tab above the bottom info panel so that the lists are not covered by it.
        layoutParamsTab.addRule(RelativeLayout.ABOVE, _INFOS_ID)
        tab.layoutParams = layoutParamsTab
        tab.setTabPageWidth(RelativeLayout.LayoutParams.MATCH_PARENT)
        tab.isHorizontalScrollBarEnabled = false


        enabledMultiSelection(true)
        addAccountMenuItem()

        // Receivables
        val tabPage0 = TabPage(context)
        // Only this page gets a title. Both indicators reuse the caption texts of the info panel's
        // second and third lines.
        tabPage0.setTitle(resources.getString(R.string.BillstListTitle))
        tabPage0.setIndicator(resources.getString(R.string.InfoSecondLineText))
        val subPanel0 = LinearLayout(context)
        subPanel0.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT
        )
        val moneyList0 = MultiRowList(context, BinaryService.getInstance(), ListType.Normal, false)
        moneyList0.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT
        )
        moneyList0.setOnItemClicked(itemClicked)
        _lists[PageType.RECEIVABLES_PAGE] = moneyList0
        subPanel0.addView(moneyList0)
        tabPage0.addView(subPanel0)

        //Liabilities
        val tabPage1 = TabPage(context)
        tabPage1.setIndicator(resources.getString(R.string.InfoThirdLineText))
        val subPanel1 = LinearLayout(context)
        subPanel1.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT
        )

        val moneyList1 = MultiRowList(context, BinaryService.getInstance(), ListType.Normal, false)
        moneyList1.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT
        )
        moneyList1.setOnItemClicked(itemClicked)
        _lists[PageType.LIABILITIES_PAGE] = moneyList1
        subPanel1.addView(moneyList1)
        tabPage1.addView(subPanel1)

        // If adding a page fails, the exception is handled and the tab is still returned.
        try {
            tab.addPage(PageReceivablesName, tabPage0)
            tab.addPage(PageLiabilitiesName, tabPage1)
        } catch (ex: Exception) {
            ExceptionHandler.handleException(ex)
        }
        return tab
    }

    /**
     * Null for a page that preapareTabPages did not register.
     */
    private fun getListView(pageType: PageType): MultiRowList? {
        return if (_lists.containsKey(pageType)) _lists[pageType] else null
    }

    /**
     * Turns the selected page key into a PageType, checking receivables first. The result is null
     * before the tab exists or when neither key is selected.
     */
    private val currentPage: PageType?
        get() {
            if (_tab != null && _tab!!.isTabSelected(PageReceivablesName)) {
                return PageType.RECEIVABLES_PAGE
            }
            if (_tab != null && _tab!!.isTabSelected(PageLiabilitiesName)) {
                return PageType.LIABILITIES_PAGE
            }
            return null
        }

    /**
     * Makes pageType current and builds its list context from CustomerId and Type. On the first
     * visit that context goes to initializeList. On later visits the list refreshes with the
     * context it was first given, so the one built here is not used.
     */
    private fun fillPage(pageType: PageType) {
        _currentPageType = pageType
        _currentListView = getListView(pageType)
        val listView = _currentListView

        if (listView != null) {
            val context = EntityData()
            val documentListEntity = Entity(EntityType.DocumentList.getValue())
            context.setValue(documentListEntity, "CustomerId", _customerId)

            // Bill type: 1 - receivables, 2 - liabilities
            when (pageType) {
                PageType.RECEIVABLES_PAGE -> context.setValue(
                    documentListEntity,
                    "Type",
                    1
                )
                PageType.LIABILITIES_PAGE -> context.setValue(
                    documentListEntity,
                    "Type",
                    2
                )
            }

            if (_pagesFilled.contains(pageType)) {
                listView.refreshWithOldContextData()
            } else {
                val repositoryIdentity =
                    RepositoryIdentity(RepositoryType.BillsList.getValue())
                initializeList(
                    listView,
                    repositoryIdentity,
                    1,
                    _columnsData,
                    context
                )
                _pagesFilled.add(pageType)
            }
            // Recomputes the sum for the new page's own selection, then applies the list's stored
            // filter and sort again after the reload.
            refreshInfoPanelValue(false, false)
            listView.filter()
            listView.sort()
        }
    }


    /**
     * Stores the sort parameters before sorting, so that the later no-argument sort() calls in
     * fillPage and reloadList reuse them.
     */
    fun sort(
        listView: MultiRowList,
        sortColumnName: String,
        sortDirection: SortDirection
    ) {
        try {
            listView.setSortParameters(SortParameters(sortColumnName, sortDirection))
            listView.sort()
        } catch (ex: Exception) {
            ExceptionHandler.handleException(ex)
        }
    }

    /**
     * Wraps the raw value in FilterValue and applies it at once. It is stored on the list, so
     * later filter() calls apply it again.
     */
    fun filter(
        listView: MultiRowList,
        filterColumnName: String,
        operation: FilterOperation,
        filterValue: Any
    ) {
        try {
            listView.setFilterValue(
                filterColumnName,
                operation,
                FilterValue(filterValue)
            )
            listView.filter()
        } catch (ex: Exception) {
            ExceptionHandler.handleException(ex)
        }
    }


    /**
     * Each icon is loaded only while its field is still null.
     */
    private fun initializeListMenuItems() {
        if (FilterIcon == null) {
            FilterIcon =
                ResourcesCompat.getDrawable(resources, R.drawable.ico_filter, null)
        }

        if (SortIcon == null) {
            SortIcon = ResourcesCompat.getDrawable(resources, R.drawable.ico_sort, null)
        }

        if (SearchIcon == null) {
            SearchIcon = ResourcesCompat.getDrawable(resources, R.drawable.ico_search, null)
        }
    }


    /**
     * Builds the calculator item that starts document creation. It is visible only in
     * multi-selection mode and is placed at index 5 relative to the info panel.
     */
    private fun addAccountMenuItem() {
        _addAccountMenuItem = MenuItem()
        if (icoAccount == null) {
            icoAccount =
                ResourcesCompat.getDrawable(resources, R.drawable.ico_calculator, null)
        }
        if (_addAccountMenuItem != null) {
            _addAccountMenuItem!!.setImage(icoAccount)
        }
        if (_addAccountMenuItem != null) {
            _addAccountMenuItem!!.setName(resources.getString(R.string.AddAccountMenuItem))
        }
        if (_addAccountMenuItem != null) {
            _addAccountMenuItem!!.setEnabled(true)
        }
        if (_addAccountMenuItem != null) {
            _addAccountMenuItem!!.setVisible(isMultiSelectionMode)
        }
        if (_addAccountMenuItem != null) {
            _addAccountMenuItem!!.setOnClickListener(_accountOnClickListener)
        }
        if (_tab != null) {
            _tab!!.addControl(_addAccountMenuItem, ControlLayoutInfo(5, _INFOS_ID))
        }
    }


    /**
     * Looks up each selected row's Bill by BillId, using 0 when the id is missing, in the
     * FinancialDocument context. Rows for which find returns null are skipped. If validation
     * passes, the document is started and the selection cleared. Otherwise an error dialog shows
     * what validation wrote.
     */
    protected fun prepareBillsCollection() {
        if (_currentListView != null) {
            val selectedItems = _currentListView?.selectedItems
            if (selectedItems != null) {
                val billsList = ArrayList<Bill>()
                for (items in selectedItems) {
                    val billData = Bill.find(
                        items.getValueAsInt("BillId")
                            ?: 0, DocumentContextType.FinancialDocument
                    )
                    billData?.let { it -> billsList.add(it) }
                }
                val errorMessage = StringBuffer()

                if (validateBillsCollection(billsList, errorMessage)) {
                    createFinancialDocument(billsList, currentPage, _customerId)
                    selectedItems.clear()
                } else {
                    showMessageDialog(
                        resources.getString(R.string.ErrorDialogTitle),
                        errorMessage.toString(),
                        null,
                        resources.getString(R.string.CloseButtonText),
                        null
                    )
                }
            }
        }
    }


    /**
     * Fails with ErrorTextNoBills for an empty list. Otherwise it stops at the first bill whose
     * isPaid is true and appends ErrorTextBillPaid once. A null isPaid counts as unpaid. For
     * example, with three bills where the second is paid, the result is false and the third is
     * never checked.
     */
    private fun validateBillsCollection(
        billsList: List<Bill>,
        errorMessage: StringBuffer
    ): Boolean {
        var noErrors = true
        if (billsList.size > 0) {
            for (bill in billsList) {
                val isPaid = bill.isPaid
                noErrors = !(isPaid != null && isPaid)
                if (!noErrors) {
                    errorMessage.append(resources.getString(R.string.ErrorTextBillPaid))
                    break
                }
            }
        } else {
            errorMessage.append(resources.getString(R.string.ErrorTextNoBills))
            noErrors = false
        }
        return noErrors
    }


    /**
     * Receivables produce a Kp document and liabilities a Kw. With no current page the type code
     * becomes 0. The data is stored under the FinDocumentEdit key before that window starts, and
     * _isDataChanged makes the return to this screen reload.
     */
    private fun createFinancialDocument(
        billsList: List<Bill>,
        pageType: PageType?,
        customerId: Int?
    ) {
        if (billsList.size > 0) {
            val waproMobileApplication = this.application as WaproMobileApplication
            val entityData = EntityData()
            val documentCreateEntity = Entity(EntityType.DocumentCreate.getValue())
            val customerEntity = Entity(EntityType.Customer.getValue())
            var documentType: DocumentType? = null

            when (pageType) {
                PageType.RECEIVABLES_PAGE -> documentType = DocumentType.Kp
                PageType.LIABILITIES_PAGE -> documentType = DocumentType.Kw
                else -> {}
            }

            val billRepository = ""
            entityData.setValue(
                documentCreateEntity,
                "DocumentCreate",
                arrayOf(
                    (documentType?.getValue() ?: 0).toString(),
                    billRepository
                )
            )
            entityData.setValue(customerEntity, "CustomerId", customerId)
            entityData.setValue(documentCreateEntity, "BillDocuments", billsList)
            waproMobileApplication.addContainerData(
                WindowType.FinDocumentEdit.getValue(),
                entityData
            )
            waproMobileApplication.startActivity(WindowType.FinDocumentEdit)
            _isDataChanged = true
        }
    }


    /**
     * Waits 200 ms, then reloads the selected page and redraws its rows. Any failure in this part
     * is thrown again as a RuntimeException. Only after a document was created are the list and
     * all three info lines reloaded.
     */
    override fun onResume() {
        super.onResume()
        try {
            Thread.sleep(200)

            val currentPageView = currentPage
            if (currentPageView != null) {
                fillPage(currentPageView)
            }
            if (_currentListView != null) {
                _currentListView!!.refreshAdapter(true, true)
            }
        } catch (e: Exception) {
            throw RuntimeException(e)
        }



        if (_isDataChanged) {
            _isDataChanged = false
            try {
                reloadList()
                refreshInfoPanelValue(true, true)
            } catch (ex: Exception) {
                ExceptionHandler.handleException(ex)
            }
        }
    }

    /**
     * Same refresh, filter and sort sequence that fillPage uses on a page's later visits, applied
     * to the current list only.
     */
    private fun reloadList() {
        if (_currentListView != null) {
            _currentListView!!.refreshWithOldContextData()
        }
        if (_currentListView != null) {
            _currentListView!!.filter()
        }
        if (_currentListView != null) {
            _currentListView!!.sort()
        }
    }


    /**
     * Keys for _lists, _pageMultiSelection and _pagesFilled. fillPage maps them to bill Type 1 and
     * 2.
     */
    enum class PageType {
        RECEIVABLES_PAGE,
        LIABILITIES_PAGE
    }

    /**
     * _INFOS_ID is the view id that links the info panel, the tab's ABOVE rule and the menu item
     * positions. The other two constants set the caption labels' text size and color.
     */
    companion object {
        private const val _INFOS_ID = 1
        private const val LabelFontSize = 13.0f
        private const val LabelTextColor = Color.BLACK
    }
}
