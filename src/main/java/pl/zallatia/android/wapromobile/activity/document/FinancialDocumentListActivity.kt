/*
 * Shows the list of financial documents. onCreate builds the list columns, restores the sort and
 * filter choices saved under the activity name, and loads rows through initializeList. Saved
 * filters are stored as JSON strings and turned into FilterValue maps before the first filter
 * pass; if that pass leaves no rows, the filters are cleared and the list is filtered again.
 * showCard sends the first selected row either to an edit window or to a read-only card, putting
 * data in the application's container data before starting that window. summarize totals the
 * filtered rows by document type and currency into styled text.
 */
package pl.zallatia.android.wapromobile.activity.document

import ZallaTia.Common.ColumnAttribute
import ZallaTia.Common.ColumnType
import ZallaTia.Common.ControlLayoutInfo
import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityData
import ZallaTia.Common.Entity.EntityElement
import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Common.Exception.LibraryException
import ZallaTia.Common.FieldType
import ZallaTia.Common.FilterOperation
import ZallaTia.Common.FilterValue
import ZallaTia.Common.Repository.RepositoryIdentity
import ZallaTia.Common.SortDirection
import ZallaTia.Common.TimeDateFormat
import ZallaTia.Common.ValueFormatter
import ZallaTia.Controls.ColumnAttributeType
import ZallaTia.Controls.Menu.MenuItem

import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.View

import androidx.core.content.res.ResourcesCompat

import com.google.gson.Gson

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.WaproMobileApplication
import pl.zallatia.android.wapromobile.activity.FakeStepType
import pl.zallatia.android.wapromobile.activity.WindowType
import pl.zallatia.android.wapromobile.cacheddictionary.ParameterManager
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.entity.document.DocumentStatus
import pl.zallatia.android.wapromobile.entity.document.DocumentType
import pl.zallatia.android.wapromobile.entity.document.FinancialDocument
import pl.zallatia.android.wapromobile.entity.parameter.ParameterType
import pl.zallatia.android.wapromobile.repository.DocumentContextType
import pl.zallatia.android.wapromobile.repository.RepositoryType

/**
 * Works on state inherited from BaseListDocumentActivity (_listView, pManager, _savedFilterMap,
 * cardWasOpened, _isDataChanged), so these are expected to be set up by super.onCreate before this
 * class uses them.
 */
class FinancialDocumentListActivity : BaseListDocumentActivity() {

    /**
     * Used only in onCreate to turn saved filter choices, stored as JSON strings in pManager, back
     * into lists and arrays.
     */
    private val gson: Gson = Gson()

    public override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setWindowTitle(resources.getString(R.string.FinanceDocumentListTitle))
        // This name is the prefix of every pManager key read below and is passed to the
        // remember-choices options, so it must be set before those reads.
        _activityName = "FinancialDocumentListActivity"
        // The payments button is added only when the EnablePayments parameter is exactly 1; the
        // default of 0 covers a missing parameter, which leaves it out.
        if (ParameterManager.getInteger(ParameterType.EnablePayments, 0) == 1) {



            val exitButton = MenuItem()
            exitButton.image =
                ResourcesCompat.getDrawable(resources, R.drawable.ico_coins, null)
            exitButton.name = getString(R.string.payments_show)
            exitButton.isEnabled = true
            exitButton.isVisible = true
            // Despite the variable name, clicking this button runs _paymentsClicked, which opens
            // the payment list.
            exitButton.setOnClickListener(_paymentsClicked)

            try {
                // This try sits outside the try that follows, so a LibraryException here is
                // rethrown unchecked out of onCreate instead of reaching ExceptionHandler.
                _listView?.addControl(exitButton, ControlLayoutInfo(5, 1))
            } catch (e: LibraryException) {
                throw RuntimeException(e)
            }
        }
        try {
            _listView?.setTitle(resources.getString(R.string.FinanceDocumentListTitle))

            /* Płatność */
            get_columnsCreator().addTextColumn(
                "Cash",
                resources.getString(R.string.CashHeader),
                2,
                FieldType.String,
                -2,
                "Number",
                false,
                true,
                null,
                8f,
                null,
                false,
                false,
                null,
                ColumnType.Text
            )


            /* Kontrahent */
            get_columnsCreator().addTextColumn(
                "Payer",
                resources.getString(R.string.PayerHeader),
                3,
                FieldType.String,
                -1,
                "Number",
                false,
                false,
                null,
                null,
                0,
                false,
                true,
                null,
                ColumnType.ChooseFromTheList
            ).columnAttributes.add(
                ColumnAttribute(
                    ColumnAttributeType.Weight.value, "1.0"
                )
            )

            /* Kwota */
            get_columnsCreator().addTextColumn(
                "AmountInformation",
                "Kwota",
                2,
                FieldType.String,
                -1,
                "Number",
                true,
                false,
                null,
                8.6f,
                1,
                false,
                false, "C2"
            ).columnAttributes.also { attributes ->
                attributes.add(
                    ColumnAttribute(
                        ColumnAttributeType.HorizontalGravity.value,
                        Gravity.RIGHT.toString()
                    )
                )
                // Payer, AmountInformation and CurrencySymbol all carry the same Weight value of
                // "1.0".
                attributes.add(ColumnAttribute(ColumnAttributeType.Weight.value, "1.0"))
            }

            /* Waluta */
            get_columnsCreator().addTextColumn(
                "CurrencySymbol",
                "Waluta ",
                3,
                FieldType.String,
                -1,
                "Number",
                true,
                false,
                null,
                8.6f,
                1,
                false
            ).columnAttributes.also { attributes ->
                attributes.add(ColumnAttribute(ColumnAttributeType.Weight.value, "1.0"))
                attributes.add(
                    ColumnAttribute(
                        ColumnAttributeType.HorizontalGravity.value,
                        Gravity.RIGHT.toString()
                    )
                )
                attributes.add(
                    ColumnAttribute(
                        ColumnAttributeType.VerticalGravity.value,
                        Gravity.BOTTOM.toString()
                    )
                )
                // The header colour and the cell text colour of the currency column are both
                // mapped to the name "Color".
                attributes.add(
                    ColumnAttribute(
                        ColumnAttributeType.ColumnHeaderTextColorMapping.value,
                        "Color"
                    )
                )
                attributes.add(
                    ColumnAttribute(
                        ColumnAttributeType.TextColorValueMapping.value,
                        "Color"
                    )
                )
            }
            // Column data is collected only after all addTextColumn calls, so a column added after
            // this line would not reach initializeList.
            val columns = get_columnsCreator().getColumnsData()
            // The finance document types are set before the business filters are prepared and
            // before the list is initialized.
            setDocumentTypeList(getDocumentTypeList(DocumentListType.FinanceList))
            prepareBusinessFilters()
            // Data the application holds for the FinanceDocument window; the cast allows null, and
            // either way it is passed on to initializeList.
            val containerData = (this.application as WaproMobileApplication).getContainerData(WindowType.FinanceDocument.value) as EntityData?
            enabledMultiSelection(true)
            setOnSelectionModeMenuItemClickListener(_onSelectionModeClick)
            createDocumentsContextMenu(3)
            this.initializeList(
                RepositoryIdentity(RepositoryType.FinancialDocumentList.value),
                1,
                columns,
                containerData
            )
            // Hide and show choices for these columns are remembered under _activityName.
            val docListHideableColumns = ArrayList(listOf("Number", "IssueDate", "StatusOpis", "CreateDate", "Payer", "CurrencySymbol"))
            _listView?.setRememberChoicesOptions(_activityName, docListHideableColumns)
            // pManager!! throws if pManager is null; that exception ends up in the catch at the
            // bottom of this method, and the rest of the setup is skipped.
            val lastSortedColumn = this.pManager!!.getString(_activityName + "sortedByColumn")
            val lastSortDirection = this.pManager!!.getInt(_activityName + "sortedDirection")
            // A stored direction of -1 counts as no saved sort, and the list falls back to
            // CreateDate, newest first.
            if (lastSortDirection != -1) {
                this.sort(lastSortedColumn, SortDirection.getType(lastSortDirection))
            } else {
                this.sort("CreateDate", SortDirection.Descending)
            }

            // Only these three columns get remembered filters, and they match the three keys read
            // below.
            val filterableColumns = ArrayList(listOf("IssueDate", "CreateDate", "StatusOpis"))
            _listView?.setRememberFilterChoicesOptions(_activityName, filterableColumns)

            // Parses the dates inside the saved JSON filter arrays. A fixed English locale makes
            // month abbreviations parse the same whatever the device language.
            val dateFormat = SimpleDateFormat("MMM dd, yyyy hh:mm:ss", Locale.ENGLISH)
            val chosenFilterStatusOpisString = this.pManager!!.getString(_activityName + "chosenFilterStatusOpis")
            val chosenFilterCreateDateString = this.pManager!!.getString(_activityName + "chosenFilterCreateDate")
            val chosenFilterIssueDateString = this.pManager!!.getString(_activityName + "chosenFilterIssueDate")


            // An empty string means no filter was saved for the column. StatusOpis is stored as a
            // JSON array of the chosen values and applied with IsContainedIn, so rows pass when
            // their status is one of those values.
            if (chosenFilterStatusOpisString != "") {
                val chosenFilterStatusOpis = gson.fromJson(chosenFilterStatusOpisString, ArrayList::class.java)
                val filterValue = FilterValue(chosenFilterStatusOpis)
                val filterOperation = FilterOperation.IsContainedIn
                val filterPair = hashMapOf(Pair(filterOperation, filterValue))
                _savedFilterMap["StatusOpis"] = filterPair
            }

            if (chosenFilterCreateDateString != "") {
                // A date filter is stored as a two-element array: index 0 is the start and index 1
                // the end. When the companion key holds "actualDate", the end is replaced by the
                // current moment, so the range reaches up to now on each start.
                val usingActualDate = this.pManager!!.getString(_activityName + "chosenFilterDateToCreateDate") == "actualDate"
                val chosenFilterCreateDate = gson.fromJson(chosenFilterCreateDateString, Array<Any>::class.java)!!
                // A string that does not match the pattern makes parse throw. That exception goes
                // to the outer catch, so the filters after it and the first filter pass are
                // skipped.
                chosenFilterCreateDate[0] = dateFormat.parse(chosenFilterCreateDate[0] as String)!!

                if (usingActualDate) {
                    chosenFilterCreateDate[1] = Date()
                } else {
                    chosenFilterCreateDate[1] = dateFormat.parse(chosenFilterCreateDate[1] as String)!!
                }

                val filterValue = FilterValue(chosenFilterCreateDate)
                filterValue.setTimeDateFormat(TimeDateFormat.Date)
                val filterOperation = FilterOperation.Between
                val filterPair = hashMapOf(Pair(filterOperation, filterValue))
                _savedFilterMap["CreateDate"] = filterPair
            }

            // Same steps as the CreateDate filter, using the IssueDate keys.
            if (chosenFilterIssueDateString != "") {
                val usingActualDate = this.pManager!!.getString(_activityName + "chosenFilterDateToIssueDate") == "actualDate"
                val chosenFilterIssueDate = gson.fromJson(chosenFilterIssueDateString, Array<Any>::class.java)!!
                chosenFilterIssueDate[0] = dateFormat.parse(chosenFilterIssueDate[0] as String)!!

                if (usingActualDate) {
                    chosenFilterIssueDate[1] = Date()
                } else {
                    chosenFilterIssueDate[1] = dateFormat.parse(chosenFilterIssueDate[1] as String)!!
                }

                val filterValue = FilterValue(chosenFilterIssueDate)
                filterValue.setTimeDateFormat(TimeDateFormat.Date)
                val filterOperation = FilterOperation.Between
                val filterPair = hashMapOf(Pair(filterOperation, filterValue))
                _savedFilterMap["IssueDate"] = filterPair
            }

            // The restored map is handed over as the first-time filter, and filter() then applies
            // it once.
            _listView?.setFirstTimeFilterMap(_savedFilterMap)
            _listView?.filter()

            // If the restored filters leave zero rows, they are cleared and the list is filtered
            // again, so the user sees every row instead of an empty list.
            if (_listView?.customAdapter?.count == 0) {
                _listView?.clearFilters()
                _listView?.filter()
            }

            } catch (exception: Exception) {
            ExceptionHandler.handleException(exception)
        }
    }

    /**
     * Switches selection mode, then shows print and mail only in multi-selection mode and shows
     * new and delete only outside it.
     */
    private val _onSelectionModeClick = View.OnClickListener {
        try {
            handleSelectionMode()
            setVisiblePrintMenuItem(isMultiSelectionMode)
            setVisibleMailMenuItem(isMultiSelectionMode)
            setVisibleNewMenuItem(!isMultiSelectionMode)
            setVisibleDeleteDocServMenuItem(!isMultiSelectionMode)
        } catch (exception: Exception) {
            ExceptionHandler.handleException(exception)
        }
    }

    /**
     * Opens only the first selected row. cardWasOpened blocks a second open while set; this method
     * resets it only in its catch block.
     */
    override fun showCard() {
        val selectedItems = _listView?.selectedItems ?: listOf()

        try {
            if (!cardWasOpened && selectedItems.count() > 0) {
                // A missing FinDocId falls back to id 0. When find returns null, the method
                // returns without doing anything.
                val documentId = selectedItems[0].getValueAsInt("FinDocId")
                val document = FinancialDocument.find(documentId ?: 0) ?: return
                // When editing is refused, the document's message is shown as a toast, but only if
                // it is not empty.
                if (document.canDocumentEdit()) {
                    cardWasOpened = true

                    val application = this.application as WaproMobileApplication
                    val containerData = EntityData()
                    val entity: Entity?
                    if (!document.isReadOnly) {
                        entity = Entity(EntityType.DocumentEdit.value)
                        containerData.setValue(entity, "DocumentId", documentId)
                        application.addContainerData(
                            WindowType.FinDocumentEdit.value,
                            containerData
                        )
                        application.startActivity(WindowType.FinDocumentEdit)
                        _isDataChanged = 1
                    } else {
                        // Read-only documents are looked up again in the FinancialDocument
                        // context, and the result is stored as the entity element for the card
                        // window.
                        entity = Entity(EntityType.FinancialDocument.value)
                        containerData.addEntityElement(
                            entity, FinancialDocument.find(
                                documentId ?: 0,
                                DocumentContextType.FinancialDocument
                            ) as EntityElement?
                        )
                        // IsReview, the step count and the summary step index go into the card's
                        // container data before it starts, because the card is handed its data
                        // under the DocumentCard key.
                        containerData.setValue(entity, "IsReview", true)
                        containerData.setValue(entity, "StepsCount", this._stepsCount)
                        containerData.setValue(
                            entity,
                            "CurrentStepIndex",
                            this._fakeSummaryStepIndex
                        )
                        application.addContainerData(
                            WindowType.DocumentCard.value,
                            containerData
                        )
                        // Started for a result, with DOCUMENT_SUMMARY's value as the request code.
                        application.startActivityForResult(
                            this, WindowType.DocumentCard,
                            FakeStepType.DOCUMENT_SUMMARY.value
                        )
                    }
                } else {
                    if (document.message.isNotEmpty()) {
                        showToast(document.message)
                    }
                }
            }
        } catch (exception: Exception) {
            // Reset so that a later tap can try to open the card again after a failure.
            cardWasOpened = false
            ExceptionHandler.handleException(exception)
        }
    }

    /**
     * retArr rows hold Kp (0), Kw (1) and other types (2). Column 0 sums Amount in every currency,
     * column 1 sums Amount for PLN or no currency, and columns 2 and 3 sum CurrencyAmount for EUR
     * and USD. Example: a Kp row with Amount 430, EUR and CurrencyAmount 100 adds 430 to
     * retArr[0][0] and 100 to retArr[0][2].
     */
    override fun summarize(): CharSequence? {
        val retArr: Array<DoubleArray> = arrayOf(DoubleArray(4), DoubleArray(4), DoubleArray(4))
        val dataSource = _listView?.dataSource
        val tab = dataSource?.items?.data
        val rows = tab?.rows
        if (rows != null) {
            // Only rows that pass the current filters are counted.
            for (row in rows.filteredIterator()) {
                val docType = DocumentType.getType(row.getValueAsInt("Type") ?: 0)
                val amount: Double? = row.getValueAsDouble("Amount")
                val currencyAmount: Double? = row.getValueAsDouble("CurrencyAmount")
                val currency: String? = row.getValueAsString("CurrencySymbol")
                val funIndex = when {
                    docType === DocumentType.Kp -> 0
                    docType === DocumentType.Kw -> 1
                    else -> 2
                }
                retArr[funIndex][0] += amount ?: 0.0
                when {
                    // Other currency symbols fall through every branch, so they count only in
                    // column 0.
                    currency == null || "PLN" == currency -> {
                        retArr[funIndex][1] += amount ?: 0.0
                    }
                    "EUR" == currency -> {
                        retArr[funIndex][2] += currencyAmount ?: 0.0
                    }
                    "USD" == currency -> {
                        retArr[funIndex][3] += currencyAmount ?: 0.0
                    }
                }
            }
        }
        var totalValue: String?
        if ((retArr[0][0] != 0.0) || (retArr[1][0] != 0.0)) {
            val _ssbu: SpannableStringBuilder = SpannableStringBuilder()
            // Each section is a bold label with the bold "all" text and the total in zł, then a
            // bold detail label with the PLN, € and $ sums separated by bars.
            if (retArr[0][0] != 0.0) {
                var _text = resources.getString(R.string.kp1)
                _ssbu.append(getSpanString(_text, StyleSpan(Typeface.BOLD)))
                    _text = resources.getString(R.string.all)
                _ssbu.append(getSpanString(_text, StyleSpan(Typeface.BOLD)))
                val _value = retArr[0][0]
                    totalValue = String.format(
                        " %s %s",
                        ValueFormatter.getStringValue(_value, "C"),
                        "zł"
                    )
                _ssbu.append(getSpanString(totalValue + "\n", StyleSpan(Typeface.NORMAL)))
                    _text = resources.getString(R.string.inDetails)
                _ssbu.append(getSpanString(_text, StyleSpan(Typeface.BOLD)))
                totalValue = String.format(
                    " %s %s",
                    ValueFormatter.getStringValue(retArr[0][1], "C"),
                    "zł"
                )
                totalValue += String.format(
                    "   |    %s %s",
                    "€",
                    ValueFormatter.getStringValue(retArr[0][2], "C")
                )
                totalValue += String.format(
                    "   |    %s %s",
                    "$",
                    ValueFormatter.getStringValue(retArr[0][3], "C")
                )
                _ssbu.append(getSpanString(totalValue + "\n\n", StyleSpan(Typeface.NORMAL)))
            }
            if (retArr[1][0] != 0.0) {
                    var _text = resources.getString(R.string.kw1)
                _ssbu.append(getSpanString(_text, StyleSpan(Typeface.BOLD)))
                    _text = resources.getString(R.string.all)
                _ssbu.append(getSpanString(_text, StyleSpan(Typeface.BOLD)))
                val value = retArr[1][0]
                    totalValue = String.format(
                        " %s %s",
                        ValueFormatter.getStringValue(value, "C"),
                        "zł"
                    )
                _ssbu.append(getSpanString(totalValue + "\n", StyleSpan(Typeface.NORMAL)))
                    _text = resources.getString(R.string.inDetails)
                _ssbu.append(getSpanString(_text, StyleSpan(Typeface.BOLD)))
                totalValue = String.format(
                    " %s %s",
                    ValueFormatter.getStringValue(retArr[1][1], "C"),
                    "zł"
                )
                totalValue += String.format(
                    "   |    %s %s",
                    "€",
                    ValueFormatter.getStringValue(retArr[1][2], "C")
                )
                totalValue += String.format(
                    "   |    %s %s",
                    "$",
                    ValueFormatter.getStringValue(retArr[1][3], "C")
                )
                _ssbu.append(getSpanString(totalValue + "\n\n", StyleSpan(Typeface.NORMAL)))
            }
                var _text = resources.getString(R.string.bilans)
            _ssbu.append(getSpanString(_text, StyleSpan(Typeface.BOLD)))
                _text = resources.getString(R.string.all)
            _ssbu.append(getSpanString(_text, StyleSpan(Typeface.BOLD)))
            // The balance is Kp minus Kw for each column; for example, Kp 500 and Kw 200 give 300
            // zł. The same subtraction is applied to the PLN, EUR and USD sums below.
            val downValue = retArr[0][0] - retArr[1][0]
                totalValue = String.format(
                    " %s %s",
                    ValueFormatter.getStringValue(downValue, "C"),
                    "zł"
                )
            _ssbu.append(getSpanString(totalValue + "\n", StyleSpan(Typeface.NORMAL)))
                _text = resources.getString(R.string.inDetails)
            _ssbu.append(getSpanString(_text, StyleSpan(Typeface.BOLD)))
            totalValue = String.format(
                " %s %s",
                ValueFormatter.getStringValue(retArr[0][1] - retArr[1][1], "C"),
                "zł"
            )
            totalValue += String.format(
                "   |    %s %s",
                "€",
                ValueFormatter.getStringValue(retArr[0][2] - retArr[1][2], "C")
            )
            totalValue += String.format(
                "   |    %s %s",
                "$",
                ValueFormatter.getStringValue(retArr[0][3] - retArr[1][3], "C")
            )
            _ssbu.append(getSpanString(totalValue, StyleSpan(Typeface.NORMAL)))
            return _ssbu
        }

        return null
    }

    /**
     * The span covers the whole text with flags 0, so each appended piece keeps only its own bold
     * or normal style.
     */
    private fun getSpanString(text: String, span: StyleSpan): SpannableString {
        val spanString = SpannableString(text)
        spanString.setSpan(span, 0, spanString.length, 0)
        return spanString
    }
    /**
     * aMode is not used. The returned SQL sets RemoteDelFlag to 1 on every document with the
     * KApproved status whose flag is still 0, and the status is inserted as a number by %d.
     */
    override fun PrepareSrvDocDelQuery(aMode: SrvDocDelMode): String {
        return (
                String.format(
                    "UPDATE dbo_FinancialDocument SET RemoteDelFlag=1 WHERE Status=%d AND RemoteDelFlag=0",
                    DocumentStatus.KApproved.value
                )
                )
    }

    /**
     * Stores empty EntityData under the PaymentEdit key, then starts the PaymentList window.
     */
    private val _paymentsClicked = View.OnClickListener {
        try {
            val app = (this.application as WaproMobileApplication)
            val containerData = EntityData()
            app.addContainerData(WindowType.PaymentEdit.value, containerData)
            app.startActivity(WindowType.PaymentList)
        } catch (exception: Exception) {
            ExceptionHandler.handleException(exception)
        }
    }
}
