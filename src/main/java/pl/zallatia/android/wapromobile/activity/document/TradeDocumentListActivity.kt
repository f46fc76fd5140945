/*
 * Shows the list of trade documents, builds a sales invoice from selected orders, opens one
 * document for editing or viewing, and totals the listed invoices and receipts. onCreate defines
 * the columns, attaches the list to its repository and container data, adds menu entries, then
 * restores the saved sort and filters from preferences keyed by _activityName. The "createFV"
 * context action runs prepareOrderDocumentsCollection, validateOrderDocumentsCollection and then
 * createTradeDocument. That last step passes an EntityData through the application's container to
 * the DocumentEdit window. showCard takes the same container route to DocumentEdit or
 * DocumentCard, guarded by cardWasOpened.
 */
package pl.zallatia.android.wapromobile.activity.document

import ZallaTia.Common.ColumnAttribute
import ZallaTia.Common.ColumnType
import ZallaTia.Common.ControlLayoutInfo
import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityData
import ZallaTia.Common.Entity.EntityElement
import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Common.FieldType
import ZallaTia.Common.FilterOperation
import ZallaTia.Common.FilterValue
import ZallaTia.Common.Repository.RepositoryIdentity
import ZallaTia.Common.SortDirection
import ZallaTia.Common.TimeDateFormat
import ZallaTia.Common.ValueFormatter
import ZallaTia.Controls.ColumnAttributeType
import ZallaTia.Controls.ContextMenu.ContextMenuItem
import ZallaTia.Controls.Events.OnItemClicked
import ZallaTia.Controls.Menu.MenuItem
import ZallaTia.Data.DataRow
import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.view.View
import androidx.core.content.res.ResourcesCompat
import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import pl.zallatia.android.wapromobile.ApplicationVariant
import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.Variant
import pl.zallatia.android.wapromobile.WaproDictionary
import pl.zallatia.android.wapromobile.WaproMobileApplication
import pl.zallatia.android.wapromobile.activity.FakeStepType
import pl.zallatia.android.wapromobile.activity.WindowType
import pl.zallatia.android.wapromobile.cacheddictionary.ParameterManager
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.entity.document.Document
import pl.zallatia.android.wapromobile.entity.document.DocumentStatus
import pl.zallatia.android.wapromobile.entity.document.DocumentTradeBL
import pl.zallatia.android.wapromobile.entity.document.DocumentType
import pl.zallatia.android.wapromobile.entity.parameter.ParameterType
import pl.zallatia.android.wapromobile.repository.DocumentContextType
import pl.zallatia.android.wapromobile.repository.RepositoryType

/**
 * List activity for trade documents that reuses the selection, menu and filter machinery of
 * BaseListDocumentActivity and fills in the trade-specific columns, summary and server delete
 * query.
 */
class TradeDocumentListActivity : BaseListDocumentActivity() {

    /**
     * One Gson instance, used in onCreate to turn the saved filter JSON strings back into arrays.
     */
    private val gson = Gson()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The same string is set again as the list's own title once the list exists.
        setWindowTitle(resources.getString(R.string.TDTradeDocumentListTitle))

        // Serves as the prefix of every preference key read below and as the key for the
        // remembered choice options, so changing it orphans saved sort and filter settings.
        _activityName = "TradeDocumentListActivity"
        try {
            // Columns are added in the order they should appear. getColumnsData below is read only
            // after this block, so any new column must be added here.
            _columnsCreator.apply {
                addTextColumn(
                    "TypeDescription",
                    resources.getString(R.string.TDTypeDescription),
                    2,
                    FieldType.String,
                    -2,
                    "Number",
                    false,
                    true,
                    null,
                    8.0f,
                    null,
                    false,
                    false,
                    null,
                    ColumnType.Text
                )

                // Contractor column, given a weight attribute of 1.0 after creation through the
                // list returned by getColumnAttributes.
                addTextColumn(
                    "Name",
                    resources.getString(R.string.TDContractorHeader),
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
                )
                    .getColumnAttributes().add(
                        ColumnAttribute(
                            ColumnAttributeType.Weight.value,
                            "1.0"
                        )
                    )

                // Net value column, formatted with the "C" pattern and carrying a horizontal
                // gravity attribute and a weight of 1.0. summarize also reads this WorthNet field.
                addTextColumn(
                    "WorthNet",
                    resources.getString(R.string.TDNettoHeader),
                    2,
                    FieldType.Decimal,
                    -1,
                    "Number",
                    true,
                    false,
                    null,
                    8.0f,
                    1,
                    false,
                    false,
                    "C"
                )
                    .getColumnAttributes().apply {
                        add(
                            ColumnAttribute(
                                ColumnAttributeType.HorizontalGravity.value,
                                5.toString()
                            )
                        )
                        add(
                            ColumnAttribute(
                                ColumnAttributeType.Weight.value,
                                "1.0"
                            )
                        )
                    }

                // Gross value column, set up like WorthNet. Its WorthGross values are also summed
                // by summarize.
                addTextColumn(
                    "WorthGross",
                    resources.getString(R.string.TDBruttoHeader),
                    3,
                    FieldType.Decimal,
                    -1,
                    "Number",
                    true,
                    false,
                    null,
                    8.0f,
                    1,
                    false,
                    false,
                    "C"
                )
                    .getColumnAttributes().apply {
                        add(
                            ColumnAttribute(
                                ColumnAttributeType.HorizontalGravity.value,
                                5.toString()
                            )
                        )
                        add(
                            ColumnAttribute(
                                ColumnAttributeType.Weight.value,
                                "1.0"
                            )
                        )
                    }

                // Paid amount column. It gets the same gravity and weight attributes, plus colour
                // mappings only when payments are enabled.
                addTextColumn(
                    "WorthPayments",
                    resources.getString(R.string.TDPaidHeader),
                    4,
                    FieldType.Decimal,
                    -1,
                    "Number",
                    true,
                    false,
                    null,
                    null,
                    1,
                    false,
                    false,
                    "C"
                )
                    .getColumnAttributes().apply {
                        add(
                            ColumnAttribute(
                                ColumnAttributeType.HorizontalGravity.value,
                                5.toString()
                            )
                        )
                        // When ParameterManager reports EnablePayments as 1, both the cell text
                        // and the header text take their colour from the row's PaidColor field.
                        // Any other value leaves default colours.
                        if (ParameterManager.getInteger(ParameterType.EnablePayments, 0) == 1) {
                            add(
                                ColumnAttribute(
                                    ColumnAttributeType.TextColorValueMapping.value,
                                    "PaidColor"
                                )
                            )
                            add(
                                ColumnAttribute(
                                    ColumnAttributeType.ColumnHeaderTextColorMapping.value,
                                    "PaidColor"
                                )
                            )
                        }
                        add(
                            ColumnAttribute(
                                ColumnAttributeType.Weight.value,
                                "1.0"
                            )
                        )
                    }

                // PriceForm column, typed as Int and reusing the net header string.
                addTextColumn(
                    "PriceForm",
                    resources.getString(R.string.TDNettoHeader),
                    3,
                    FieldType.Int,
                    -1,
                    "Number",
                    false,
                    false,
                    null,
                    8.0f,
                    1,
                    true,
                    false,
                    null
                )
            }

            // Snapshot of all columns defined above, handed to initializeList.
            val columnsData = _columnsCreator.getColumnsData()
            // Restricts the list to the document types of the trade list before the business
            // filters are prepared.
            setDocumentTypeList(getDocumentTypeList(DocumentListType.TradeList))
            prepareBusinessFilters()

            // Data another window may have left under the TradeDocument key. It is cast to a
            // nullable EntityData, so a missing entry passes null on.
            val containerData = (application as WaproMobileApplication).getContainerData(WindowType.TradeDocument.value) as EntityData?

            enabledMultiSelection(true)
            // Handler for switching selection mode. It is a property initializer, so it already
            // exists when onCreate runs.
            setOnSelectionModeMenuItemClickListener(_onSelectionModeClick)
            createDocumentsContextMenu(7)
            // Binds the list to the TradeDocumentList repository. Every _listView call below uses
            // ?. and is silently skipped if no list view exists.
            initializeList(RepositoryIdentity(RepositoryType.TradeDocumentList.value), 1, columnsData, containerData)
            _listView?.setTitle(resources.getString(R.string.TDTradeDocumentListTitle))

            // The sell history button is added only in the MobileTrader variant, and only when
            // isSellHistoryEnabled allows it.
            if (Variant.getVariant() == ApplicationVariant.MobileTrader) {
                if (isSellHistoryEnabled()) {
                    with(MenuItem()) {
                        image = ResourcesCompat.getDrawable(
                            resources,
                            R.drawable.ico_clock,
                            null
                        )
                        name = resources.getString(R.string.HistoryDocListTitle)
                        isVisible = true

                        // Starts the history document window. Failures are handed to
                        // ExceptionHandler rather than propagated out of the click.
                        setOnClickListener {
                            try {
                                (application as WaproMobileApplication).startActivity(WindowType.HistoryDocument)
                            } catch (ex: Exception) {
                                ExceptionHandler.handleException(ex)
                            }
                        }
                        _listView?.addControl(this, ControlLayoutInfo(11, 1))
                    }
                }
            }

            // Context menu entry whose click ignores the position and works on the current
            // selection through prepareOrderDocumentsCollection.
            with(ContextMenuItem(this)) {
                setText(resources.getString(R.string.createFV))
                setTextSize(CONTEXT_MENU_ITEM_TEXT_SIZE)
                onItemClicked = object : OnItemClicked {
                    override fun itemClicked(position: Int) {
                        prepareOrderDocumentsCollection()
                    }
                }
            }

            // Columns whose user choices the list remembers under _activityName.
            val rememberChoicesOptions = arrayListOf<String>(
                "Number",
                "IssueDate",
                "StatusOpis",
                "CreateDate",
                "Name"
            )
            _listView?.setRememberChoicesOptions(_activityName, rememberChoicesOptions)

            // The sort column and direction are stored under _activityName-prefixed keys and
            // restored here.
            val sortedByColumnName =
                pManager.getString(_activityName + "sortedByColumn")
            val sortedDirection =
                pManager.getInt(_activityName + "sortedDirection")

            //if sortedDirection is -1 there was no stored value.
            if (sortedDirection != -1) {
                sort(sortedByColumnName, SortDirection.getType(sortedDirection))
            } else {
                // Fallback sort when nothing is stored: newest created documents first.
                sort("CreateDate", SortDirection.Descending)
            }

            // These three names are exactly the filters restored from preferences below.
            val rememberFilterChoicesOptions = arrayListOf("IssueDate", "CreateDate", "StatusOpis")
            _listView?.setRememberFilterChoicesOptions(
                _activityName,
                rememberFilterChoicesOptions
            )

            // Stored filter dates are parsed with this English-locale pattern, so they must have
            // been saved in the same form. SimpleDateFormat.parse throws ParseException otherwise,
            // which lands in the outer catch and skips the rest of onCreate.
            val dateFormat = SimpleDateFormat("MMM dd, yyyy hh:mm:ss", Locale.ENGLISH)

            val chosenFilterStatusOpis =
                pManager.getString(_activityName + "chosenFilterStatusOpis")
            val chosenFilterCreateDate =
                pManager.getString(_activityName + "chosenFilterCreateDate")
            val chosenFilterIssueDate =
                pManager.getString(_activityName + "chosenFilterIssueDate")

            // Only a non-empty stored value is restored. The JSON array of status descriptions
            // becomes an IsContainedIn filter, so rows whose StatusOpis is any listed value pass.
            if (chosenFilterStatusOpis != "") {
                val values = gson.fromJson(chosenFilterStatusOpis, ArrayList::class.java)
                val filterValue = FilterValue(values)
                val filterOperation = FilterOperation.IsContainedIn
                val filterData = HashMap<FilterOperation, FilterValue>()
                filterData[filterOperation] = filterValue
                // _savedFilterMap maps a column name to its operation and value. Each restored
                // filter is one entry here.
                _savedFilterMap["StatusOpis"] = filterData
            }

            if (chosenFilterCreateDate != "") {
                // When the companion key holds "actualDate", the upper bound is not read from
                // storage but set to the moment the activity is created.
                val isFilterActualDate =
                    pManager.getString(_activityName + "chosenFilterDateToCreateDate") == "actualDate"
                val filterDates =
                    gson.fromJson(chosenFilterCreateDate, Array<Any>::class.java).also {
                        // The JSON array holds two strings, [from, to], which are replaced in
                        // place by Date objects so FilterValue receives dates.
                        it[0] = dateFormat.parse(it[0] as String)
                        if (isFilterActualDate) {
                            it[1] = Date()
                        } else {
                            it[1] = dateFormat.parse(it[1] as String)
                        }
                    }
                val filterValueCrDate = FilterValue(filterDates)
                // Between with a Date format, so the range is compared as dates.
                filterValueCrDate.timeDateFormat = TimeDateFormat.Date
                val filterOperationCrDate = FilterOperation.Between
                val filterDataCrDate = HashMap<FilterOperation, FilterValue>()
                filterDataCrDate[filterOperationCrDate] = filterValueCrDate
                _savedFilterMap["CreateDate"] = filterDataCrDate
            }

            if (chosenFilterIssueDate != "") {
                // Same restoring logic as for CreateDate, but with keys and map entry for
                // IssueDate.
                val isFilterActualDate =
                    pManager.getString(_activityName + "chosenFilterDateToIssueDate") == "actualDate"
                val filterDates =
                    gson.fromJson(chosenFilterIssueDate, Array<Any>::class.java).also {
                        it[0] = dateFormat.parse(it[0] as String)
                        if (isFilterActualDate) {
                            it[1] = Date()
                        } else {
                            it[1] = dateFormat.parse(it[1] as String)
                        }
                    }
                val filterValueIssDate = FilterValue(filterDates)
                filterValueIssDate.timeDateFormat = TimeDateFormat.Date
                val filterOperationIssueDate = FilterOperation.Between
                val filterDataIssueDate = HashMap<FilterOperation, FilterValue>()
                filterDataIssueDate[filterOperationIssueDate] = filterValueIssDate
                _savedFilterMap["IssueDate"] = filterDataIssueDate
            }

            // The restored map is handed to the list as its initial filters and then applied by
            // filter().
            _listView?.setFirstTimeFilterMap(_savedFilterMap)
            _listView?.filter()


            //Jeśli po odfiltrowaniu danych, lista jest pusta - filtry są czyszczone.
            val list = _listView
            // The second filter() call runs with no filters, so all rows show. A null list or
            // adapter skips this check.
            if (list != null) {
                val customAdapter = list.customAdapter
                if (customAdapter != null && customAdapter.count == 0) {
                    _listView?.clearFilters()
                    _listView?.filter()
                }
            }

        } catch (e: Exception) {
            // Any failure during setup ends onCreate here, so the steps after the failing one do
            // not run.
            ExceptionHandler.handleException(e)
        }
    }

    /**
     * Shows the history button unless the SellHistory parameter is false. Both the default and any
     * exception give true.
     */
    private fun isSellHistoryEnabled(): Boolean {
        try {
            return ParameterManager.getBoolean(ParameterType.SellHistory, true)
        } catch (e: Exception) {
            return true
        }

    }

    /**
     * Collects the selected orders as Document entities, validates them as a group, and then
     * either opens invoice creation or shows the first validation error.
     */
    protected fun prepareOrderDocumentsCollection() {
        val documentsToMerge = ArrayList<Document>()
        val selectedItems = _listView?.selectedItems
        var customerId: Int? = null
        var isValid: Boolean = true

        // In multi-selection mode, rows of mixed Type are refused. For example, types 1 and 2 make
        // getOnlyOneTypeOfDocuments return -1, and the warning is shown.
        if (isMultiSelectionMode && getOnlyOneTypeOfDocuments(selectedItems ?: emptyList()) == -1) {
            showWarningDialog(resources.getString(R.string.TDMsgWarningSameDocType))
            return
        }

        selectedItems?.forEach {
            val docId = it.getValueAsInt("DocumentId")
            // customerId keeps the CustomerId of the first row where it is not null. Later rows do
            // not change it.
            if (customerId == null)
                customerId = it.getValueAsInt("CustomerId")

            if (docId != null) {
                // Rows without a DocumentId or not found in the TradeDocument context are dropped
                // silently. If none remain, validation reports ErrorTextNoDocuments.
                val queryDocumentEntity = Document.find(docId, DocumentContextType.TradeDocument)
                if (queryDocumentEntity != null) {
                    documentsToMerge.add(queryDocumentEntity)
                }
            }
        }

        val errorText = StringBuffer()
        isValid = validateOrderDocumentsCollection(documentsToMerge, errorText)

        if (isValid) {
            createTradeDocument(documentsToMerge, customerId)
            // The selection is cleared only after a successful hand-off. On a validation failure
            // it stays, so the user can adjust it.
            selectedItems?.clear()
        } else {
            showWarningDialog(errorText.toString())
        }
    }

    /**
     * Packs the invoice creation request into an EntityData and opens DocumentEdit with it. An
     * empty list does nothing.
     */
    private fun createTradeDocument(documentsToMerge: List<Document>, customerId: Int?) {
        if (documentsToMerge.size > 0) {
            val waproMobileApplication: WaproMobileApplication =
                this.application as WaproMobileApplication
            val entityData = EntityData()
            val orderDocumentCreateEntity = Entity(EntityType.DocumentCreate.value)
            val customerEntity = Entity(EntityType.Customer.value)
            // DocumentCreate holds the invoice type value as a string together with
            // WaproDictionary.DocTypeFaktura. The orders go under RelatedDocumentsList, and
            // OnlyHeader is set true.
            entityData.setValue(
                orderDocumentCreateEntity, "DocumentCreate",
                arrayOf(DocumentType.Faktura.value.toString(), WaproDictionary.DocTypeFaktura)
            )
            entityData.setValue(customerEntity, "CustomerId", customerId)
            entityData.setValue(
                orderDocumentCreateEntity,
                "RelatedDocumentsList",
                documentsToMerge
            )
            entityData.setValue(orderDocumentCreateEntity, "OnlyHeader", true)

            try {

                val errorMessage = StringBuffer()
                // canCreateNewDocument writes its reason into errorMessage when it refuses, and
                // that reason is shown as a toast.
                if (DocumentAccess.canCreateNewDocument(
                        DocumentType.Faktura.value,
                        errorMessage
                    )
                ) {
                    // The edit window picks up its input from the application container under the
                    // DocumentEdit key, so the data is stored before the window is started.
                    waproMobileApplication.addContainerData(
                        WindowType.DocumentEdit.value,
                        entityData
                    )
                    waproMobileApplication.startActivity(WindowType.DocumentEdit)
                } else {
                    showToast(errorMessage.toString())
                }


            } catch (ex: Exception) {
                ExceptionHandler.handleException(ex)
            }

            // Set after the try for every non-empty list, whether or not the edit window was
            // started.
            _isDataChanged = 1
        }
    }

    /**
     * Checks each order in turn and stops at the first failure, appending one message to
     * errorMessage. The result comes from the last check run, so true means every document passed
     * every check.
     */
    private fun validateOrderDocumentsCollection(
        documentsToMerge: List<Document>,
        errorMessage: StringBuffer
    ): Boolean {
        if (documentsToMerge.size > 0) {
            val isReplicatedOrderDocumentRealizationToTradeAllow: Boolean =
                ParameterManager.getBoolean(ParameterType.CanRealizeReplicatedOrderDocumentToTrade, false)
            var isValid: Boolean = true
            var customerId: Int? = null

            for (orderDocument in documentsToMerge) {
                // The status must be KNew, with a missing status mapped through -1, unless the
                // CanRealizeReplicatedOrderDocumentToTrade parameter allows other statuses.
                isValid = (DocumentStatus.getType(orderDocument.status ?: -1) === DocumentStatus.KNew || isReplicatedOrderDocumentRealizationToTradeAllow)
                if (!isValid) {
                    errorMessage.append(resources.getString(R.string.TDErrorTextWrongStatus))
                    break
                }

                // Fails if the order already has a related trade document.
                isValid = !orderDocument.ifExistsRelatedTradeDocument()
                if (!isValid) {
                    errorMessage.append(resources.getString(R.string.msgFVAlreadyExists))
                    break
                }

                // Fails when ifCorrectDocStatusExtId returns false, which is reported with the
                // ordersrealisedCentral message.
                isValid = orderDocument.ifCorrectDocStatusExtId()
                if (!isValid) {
                    errorMessage.append(resources.getString(R.string.ordersrealisedCentral))
                    break
                }

                // The first order fixes the customer, and every later one must match it. For
                // example, with customers 7 and 9, the second order fails with
                // TDErrorTextDifferentCustomers.
                if (customerId == null)
                    customerId = orderDocument.getCustomerId()
                else
                    isValid = customerId == orderDocument.getCustomerId()

                if (!isValid) {
                    errorMessage.append(resources.getString(R.string.TDErrorTextDifferentCustomers))
                    break
                }

                if (isValid) {
                    val customer = orderDocument.getCustomer()
                    if (customer != null) {
                        // A customer with a null or empty NIP fails. The message is formatted with
                        // the document number and the customer name. Orders without a loaded
                        // customer skip this check.
                        isValid = !(customer.getNip() == null || customer.getNip()?.length == 0)
                        if (!isValid) {
                            val warningMessage =
                                resources.getString(R.string.TDErrorTextNoNIPCustomers)
                            errorMessage.append(
                                String.format(
                                    warningMessage,
                                    orderDocument.getNumber(),
                                    customer.name
                                )
                            )
                            break
                        }
                    }
                }
            }
            return isValid
        } else {
            errorMessage.append(resources.getString(R.string.ErrorTextNoDocuments))
            return false
        }
    }

    /**
     * Returns the shared Type of all rows, or -1 as a sentinel. For example, [3, 3] gives 3, [3,
     * 5] gives -1, and an empty list gives -1.
     */
    private fun getOnlyOneTypeOfDocuments(selectedItems: List<DataRow>): Int {
        var type: Int? = -1
        for (dr in selectedItems) {
            val typeFromDr = dr.getValueAsInt("Type")
            // While type is still -1, the first row's value is taken. After that, any different
            // value ends the scan with -1.
            if (type == -1 || type == typeFromDr) {
                type = typeFromDr
            } else {
                return -1
            }
        }
        // If every row had a null Type, type ends as null, and this returns -1.
        return type ?: -1
    }

    /**
     * Opens the first selected document, either editable in DocumentEdit or read-only in
     * DocumentCard. cardWasOpened stops a second open while one is pending.
     */
    override fun showCard() {

        val selectedItems = _listView?.selectedItems
        try {
            if (!cardWasOpened) {
                if (selectedItems != null) {
                    if (selectedItems.size > 0) {
                        val documentID = selectedItems[0].getValueAsInt("DocumentId")
                        if (documentID != null) {
                            val queryDocument = Document.find(documentID)
                            if (queryDocument != null) {
                                // Documents that cannot be opened show their message as a toast
                                // instead, if the message is non-empty.
                                if (queryDocument.canDocumentEdit()) {
                                    cardWasOpened = true
                                    val application: WaproMobileApplication =
                                        this.application as WaproMobileApplication

                                    val containerData = EntityData()

                                    // Edit mode needs a document that is not read-only and for
                                    // which ufiskalniono() is false. The cast assumes
                                    // Document.find returned a DocumentTradeBL.
                                    if (!queryDocument.isReadOnly && !(queryDocument as DocumentTradeBL).ufiskalniono()) {
                                        val documentEditEntity: Entity =
                                            Entity(EntityType.DocumentEdit.value)
                                        containerData.setValue(
                                            documentEditEntity,
                                            "DocumentId",
                                            documentID
                                        )
                                        containerData.setValue(
                                            documentEditEntity,
                                            "DocumentContext",
                                            DocumentContextType.TradeDocument.value
                                        )
                                        // Posts true to the replication-blocked value before the
                                        // edit window opens.
                                        WaproMobileApplication.isReplicationBlocked().postValue(true)
                                        application.addContainerData(
                                            WindowType.DocumentEdit.value,
                                            containerData
                                        )
                                        application.startActivity(WindowType.DocumentEdit)
                                        _isDataChanged = 1
                                    } else {
                                        // Review path. The document is looked up again in the
                                        // TradeDocument context and placed as an element of the
                                        // Document entity for the card.
                                        val documentEntity = Entity(EntityType.Document.value)
                                        containerData.addEntityElement(
                                            documentEntity,
                                            Document.find(
                                                documentID,
                                                DocumentContextType.TradeDocument
                                            ) as EntityElement
                                        )
                                        // IsReview, StepsCount and CurrentStepIndex tell the card
                                        // window to open in review mode at the fake summary step.
                                        containerData.setValue(
                                            documentEntity,
                                            "IsReview",
                                            true
                                        )
                                        containerData.setValue(
                                            documentEntity,
                                            "StepsCount",
                                            _stepsCount
                                        )
                                        containerData.setValue(
                                            documentEntity,
                                            "CurrentStepIndex",
                                            _fakeSummaryStepIndex
                                        )
                                        WaproMobileApplication.isReplicationBlocked().postValue(true)

                                        application.addContainerData(
                                            WindowType.DocumentCard.value,
                                            containerData
                                        )
                                        // Started for a result, with the DOCUMENT_SUMMARY value as
                                        // the request code.
                                        application.startActivityForResult(
                                            this,
                                            WindowType.DocumentCard,
                                            FakeStepType.DOCUMENT_SUMMARY.value
                                        )
                                    }
                                } else if (queryDocument.message?.length ?: 0 > 0) {
                                    showToast(queryDocument.message ?: "")
                                }
                            }
                        }
                    }
                }
            }
        } catch (ex: Exception) {
            // Resets the guard so that a failed attempt does not block later opens.
            cardWasOpened = false
            ExceptionHandler.handleException(ex)
        }

    }

    /**
     * Totals net and gross values separately for invoices and receipts over the rows from
     * filteredIterator. Rows of other types are ignored, and missing values count as 0.0.
     */
    override fun summarize(): CharSequence? {
        var worthNetFaktura = 0.0
        var worthGrossFaktura = 0.0
        var worthNetParagon = 0.0
        var worthGrossParagon = 0.0

        var worthNetInvoice: Double?
        var worthGrossInvoice: Double?

        var documentType: DocumentType?

        val dr = _listView?.dataSource?.items?.data?.rows

        if (dr != null) {
            // Only the rows returned by filteredIterator are summed.
            val rowsEnumerator = dr.filteredIterator()
            for (row in rowsEnumerator) {
                documentType = DocumentType.getType(row.getValueAsInt("Type") ?: -1)
                worthNetInvoice = row.getValueAsDouble("WorthNet")
                worthGrossInvoice = row.getValueAsDouble("WorthGross")

                // For example, two invoice rows with net values 100 and 50 plus one receipt with
                // net 20 give a net invoice total of 150 and a net receipt total of 20.
                if (documentType == DocumentType.Faktura) {
                    worthNetFaktura += worthNetInvoice ?: 0.0
                    worthGrossFaktura += worthGrossInvoice ?: 0.0
                } else if (documentType == DocumentType.Paragon) {
                    worthNetParagon += worthNetInvoice ?: 0.0
                    worthGrossParagon += worthGrossInvoice ?: 0.0
                }
            }
        }

        // When all four sums are zero, including an empty list, null is returned and no summary is
        // built.
        if (worthNetFaktura == 0.0 && worthGrossFaktura == 0.0 && worthNetParagon == 0.0 && worthGrossParagon == 0.0) {
            return null
        }
        val summary = SpannableStringBuilder()

        if (worthNetFaktura != 0.0 || worthGrossFaktura != 0.0) {
            var doc = SpannableString(resources.getString(R.string.TDstrFaktury))
            doc.setSpan(StyleSpan(Typeface.BOLD), 0, doc.length, 0)
            summary.append(doc)
            // Each section has a bold heading followed by two lines indented by two tabs, net then
            // gross, each showing the amount formatted with "C" and the currency label.
            val docTotal = String.format(
                "\n\t\t%s: %s %s\n\t\t%s: %s %s",
                this.resources.getString(R.string.strNetto),
                ValueFormatter.getStringValue(worthNetFaktura, "C"),
                this.resources.getString(R.string.CurrencyLabel),
                this.resources.getString(R.string.strBrutto),
                ValueFormatter.getStringValue(worthGrossFaktura, "C"),
                this.resources.getString(R.string.CurrencyLabel)
            )
            // The invoice block ends with a blank line, so a receipt heading appended after it
            // starts on its own paragraph.
            val docTotalSx = SpannableString("$docTotal\n\n").also { docTotalSx ->
                docTotalSx.setSpan(StyleSpan(Typeface.NORMAL), 0, docTotalSx.length, 0)
            }
            summary.append(docTotalSx)
        }

        if (worthNetParagon != 0.0 || worthGrossParagon != 0.0) {
            val doc = SpannableString(this.resources.getString(R.string.TDstrParagony))
            doc.setSpan(StyleSpan(Typeface.BOLD), 0, doc.length, 0)
            summary.append(doc)
            val docTotal = String.format(
                "\n\t\t%s: %s %s\n\t\t%s: %s %s",
                this.resources.getString(R.string.strNetto),
                ValueFormatter.getStringValue(worthNetParagon, "C"),
                this.resources.getString(R.string.CurrencyLabel),
                this.resources.getString(R.string.strBrutto),
                ValueFormatter.getStringValue(worthGrossParagon, "C"),
                this.resources.getString(R.string.CurrencyLabel)
            )
            // The receipt block is appended last and has no trailing newlines.
            val docTotalSx = SpannableString(docTotal)
            docTotalSx.setSpan(StyleSpan(Typeface.NORMAL), 0, docTotalSx.length, 0)
            summary.append(docTotalSx)
        }

        return summary
    }

    /**
     * Builds an SQL UPDATE that sets RemoteDelFlag=1 on invoices and receipts that are not yet
     * flagged and whose status is one of the four listed. Every value in it comes from enum
     * constants.
     */
    override fun PrepareSrvDocDelQuery(aMode: SrvDocDelMode): String {

        var sql = "UPDATE dbo_Document "
        sql += "SET RemoteDelFlag=1 "
        sql += "WHERE Status IN ("
        // The list holds the approved status and the three KSeF statuses, joined by commas inside
        // the IN parentheses.
        sql += DocumentStatus.KApproved.value.toString() + ", " + DocumentStatus.KConfirmedInKSeF.value + ", " + DocumentStatus.KSentToKSeF.value + ", " + DocumentStatus.KErrorInKSeF.value
        sql += ") AND RemoteDelFlag=0 AND "
        sql += "Type IN "
        sql += String.format(
            "(%d,%d)",
            DocumentType.Faktura.value,
            DocumentType.Paragon.value
        )
        return sql
    }

    /**
     * After handleSelectionMode switches the mode, the print, copy and mail items follow
     * multi-selection. The new, server delete and summarise items show only outside it.
     */
    private val _onSelectionModeClick = View.OnClickListener {
        try {
            handleSelectionMode()
            setVisiblePrintMenuItem(isMultiSelectionMode)
            setVisibleCopyMenuItem(isMultiSelectionMode)
            setVisibleMailMenuItem(isMultiSelectionMode)
            setVisibleNewMenuItem(!(isMultiSelectionMode))
            // In the MobileStocktakingSoftlab variant the server delete item stays hidden in both
            // modes.
            if (Variant.getVariant() !== ApplicationVariant.MobileStocktakingSoftlab)
                setVisibleDeleteDocServMenuItem(!(isMultiSelectionMode))
            else {
                setVisibleDeleteDocServMenuItem(false)
            }
            setVisibleSummariseMenuItem(!(isMultiSelectionMode))
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }
    }
}
