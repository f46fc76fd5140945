/*
 * Shows one trading, warehouse or cash document as a two-page tab, with header attributes on one
 * page and detail rows on the other. onCreate reads the document from the application's container
 * data for WindowType.DocumentCard. If there is no container data, it rebuilds the document from
 * the saved bundle through Document.find or FinancialDocument.find. Both paths pick the entity,
 * header repository and detail repository from the document type before creating the tab.
 * Selecting a tab page calls fillPage, which configures each list once, tracked in _pagesFilled,
 * and refreshes it on every selection. onResume sets the application's replication-blocked flag,
 * and onPause and onDestroy clear it.
 */
package pl.zallatia.android.wapromobile.activity.document

import ZallaTia.Common.ColumnsData
import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityData
import ZallaTia.Common.Entity.EntityElement
import ZallaTia.Common.Entity.IEntityElement
import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Common.Exception.LibraryException
import ZallaTia.Common.Repository.RepositoryIdentity
import ZallaTia.Controls.BackgroundStyle
import ZallaTia.Controls.Events.OnSelectedChanged
import ZallaTia.Controls.List.ListType
import ZallaTia.Controls.MultiRowList.MultiRowList
import ZallaTia.Controls.Tab.Tab
import ZallaTia.Controls.Tab.TabPage
import ZallaTia.Controls.Tab.TabsStyle
import ZallaTia.DataSource.DataSource

import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView

import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.WaproMobileApplication
import pl.zallatia.android.wapromobile.activity.FakeStepActivity
import pl.zallatia.android.wapromobile.activity.WindowType
import pl.zallatia.android.wapromobile.cacheddictionary.ParameterManager
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.entity.airemarks.AIRemarksParam
import pl.zallatia.android.wapromobile.entity.document.Document
import pl.zallatia.android.wapromobile.entity.document.DocumentType
import pl.zallatia.android.wapromobile.entity.document.FinancialDocument
import pl.zallatia.android.wapromobile.entity.parameter.ParameterType
import pl.zallatia.android.wapromobile.repository.ColumnsDataFactory
import pl.zallatia.android.wapromobile.repository.DataSourceProvider
import pl.zallatia.android.wapromobile.repository.RepositoryType
import pl.zallatia.android.wapromobile.repository.airemarks.AIRemarksParamRepository
import pl.zallatia.android.wapromobile.repository.airemarks.AIRemarksRepository
import pl.zallatia.android.wapromobile.utils.BinaryService

/**
 * _title, _isReview, _stepsCount and _currentStepIndex are inherited from FakeStepActivity;
 * onCreate sets them from container data or from the saved bundle, and the inherited setters push
 * them to the window.
 */
class DocumentCardActivity : FakeStepActivity() {

    companion object {
        /**
         * Bundle keys written by onSaveInstanceState and read by onCreate's restore branch; the id
         * of either document kind goes under KEY_DOCUMENT_ID, and the saved type decides which
         * finder reads it.
         */
        private const val KEY_DOCUMENT_ID = "documentId"

        private const val KEY_DOCUMENT_TYPE = "documentType"


        private const val KEY_IS_REVIEW = "isReview"

        private const val KEY_STEPS_COUNT = "stepsCount"

        private const val KEY_STEP_INDEX = "stepIndex"

        private const val KEY_TITLE = "title"

        /**
         * Entity keys used both to read values from the incoming EntityData and to key the header
         * element in fillPage; the Type lookup tries DocumentEntity first and
         * FinancialDocumentEntity second.
         */
        private val DocumentEntity = Entity(EntityType.Document.value)

        private val FinancialDocumentEntity = Entity(EntityType.FinancialDocument.value)

        /**
         * Names given to tab.addPage in createTab and tested with isTabSelected in the selection
         * listener, so both places must use the same constants.
         */
        private const val PageDocumentHeaderName = "HEADER"
        private const val PageDocumentDetailName = "DETAIL"
    }

    /**
     * Changed only when container data explicitly carries ShowDelete; it is not in the bundle, so
     * the restore path keeps true.
     */
    private var _showDelete: Boolean = true

    protected var _attrListDetail: MultiRowList? = null

    protected var _attrListHeader: pl.zallatia.android.wapromobile.control.AttributeList? = null

    /**
     * Set in onCreate from the document type; while null, fillPage skips configuring the detail
     * list.
     */
    private var _detailsRepositoryType: RepositoryType? = null

    var _document: Document? = null

    var _documentDetailEntity: Entity? = null

    var _documentEntity: Entity? = null

    var _documentType: Int? = null

    var _financialDocument: FinancialDocument? = null

    private var _headerRepositoryType: RepositoryType? = null

    /**
     * Pages whose list has already been bound; fillPage adds a page after its first fill, so
     * column and repository setup runs once per page while refresh runs on every selection.
     */
    protected var _pagesFilled: ArrayList<DocumentCardActivity.PageType> = ArrayList<DocumentCardActivity.PageType>()

    protected var _tab: Tab? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setDisplayHomeAsUpEnabled(true)

        val waproApplication = application as WaproMobileApplication
        val entityData = waproApplication.getContainerData(WindowType.DocumentCard.value) as EntityData?
        if (entityData != null) {
            try {
                // If neither entity carries Type, the LibraryException below is caught by the
                // outer catch, reported, and the activity finishes.
                _documentType = entityData.getValue(DocumentCardActivity.DocumentEntity, "Type") as Int?

                if (_documentType == null)
                    _documentType = entityData.getValue(DocumentCardActivity.FinancialDocumentEntity, "Type") as Int?

                if (_documentType == null)
                    throw LibraryException(resources.getString(R.string.MsgDocNotDefined))

                // A failed parameter lookup is reduced to null, which counts the same as visible
                // prices.
                val showPriceViewOnDocumentDetailParameter: Int? = try {
                    ParameterManager.getInteger(ParameterType.ShowPriceViewOnDocumentDetail)
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }

                // Only the exact value 4 picks the no-price detail repository, and only for
                // ZamowienieOdb and ZamowienieDost; for example, 4 with Faktura still uses
                // DataDocumentDetailList.
                val isInvisibleView =
                    showPriceViewOnDocumentDetailParameter != null && showPriceViewOnDocumentDetailParameter == 4

                // All trading and warehouse types share the Document entity and
                // DataDocumentHeader, and REM gets its own detail list whatever the parameter. Kp
                // and Kw use the financial entity, and any other type throws.
                when (DocumentType.getType(_documentType!!)) {
                    DocumentType.Faktura, DocumentType.Paragon, DocumentType.Su, DocumentType.Wz, DocumentType.RW, DocumentType.PW, DocumentType.PZ, DocumentType.Mw, DocumentType.ZamowienieOdb, DocumentType.ZamowienieDost, DocumentType.Offer, DocumentType.RO, DocumentType.REM -> {
                        _documentEntity = DocumentEntity
                        _documentDetailEntity = Entity(EntityType.DocumentDetail.value)
                        // Takes the first element of the document entity from the container; if it
                        // is null, fillPage adds no header element and no detail rows.
                        _document = entityData.getFirstElement(_documentEntity) as Document?
                        _headerRepositoryType = RepositoryType.DataDocumentHeader
                        if (DocumentType.getType(_documentType!!) == DocumentType.REM) {
                            _detailsRepositoryType = RepositoryType.DataDocumentDetailListREM
                        }
                        else if ((DocumentType.getType(_documentType!!) == DocumentType.ZamowienieOdb || DocumentType.getType(_documentType!!) == DocumentType.ZamowienieDost) && isInvisibleView) {
                            _detailsRepositoryType = RepositoryType.DataDocumentDetailListWithNoPrices
                        }
                        else {
                            _detailsRepositoryType = RepositoryType.DataDocumentDetailList
                        }
                    }
                    DocumentType.Kp, DocumentType.Kw -> {
                        _documentEntity = FinancialDocumentEntity
                        _documentDetailEntity = Entity(EntityType.FinancialDocDetail.value)
                        _financialDocument =
                            entityData.getFirstElement(_documentEntity) as FinancialDocument?
                        _headerRepositoryType = RepositoryType.DataFinancialDocumentHeader
                        _detailsRepositoryType = RepositoryType.DataFinancialDocDetailList
                    }
                    else -> throw LibraryException(resources.getString(R.string.MsgDocNotDefined))
                }

                // The title is taken from the data only when the collection actually carries it;
                // otherwise the localized default is used.
                if (entityData.isEntityValueFromDataCollection("Title", _documentEntity)) {
                    _title = entityData.getValue(_documentEntity, "Title") as String?
                } else {
                    _title = resources.getString(R.string.DocumentReviewTitle)
                }

                setWindowTitle(_title)
                // A missing or non-Boolean IsReview gives false, which means step mode; missing or
                // non-Int step values give 0.
                _isReview = entityData.getValue(_documentEntity, "IsReview") as? Boolean
                    ?: false
                setIsReview(_isReview)
                _stepsCount = entityData.getValue(_documentEntity, "StepsCount") as? Int ?: 0
                _currentStepIndex =
                    entityData.getValue(_documentEntity, "CurrentStepIndex") as? Int ?: 0

                if (entityData.isEntityValueFromDataCollection("ShowDelete", _documentEntity)) {
                    _showDelete = entityData.getValue(_documentEntity, "ShowDelete") as? Boolean
                        ?: true
                }

                // Created only after the entity and repository fields are set, because the tab's
                // selection listener calls fillPage, which reads them.
                _tab = createTab()
                addContent(_tab!!)

                // The step indicator is configured only outside review mode.
                if (!_isReview) {
                    setStepsCount(_stepsCount)
                    setCurrentStepIndex(_currentStepIndex)
                }

                // Inherited hook, reached only when every step above succeeded.
                afterInitialization()

            } catch (e: Exception) {
                // Any failure in this branch is reported and the activity closes instead of
                // showing a partly built card.
                ExceptionHandler.handleException(e)
                finish()
            }
        } else {
            // Without container data, the card is rebuilt only from a bundle that contains
            // KEY_DOCUMENT_TYPE; with no bundle or no type key, no tab is created.
            if (savedInstanceState != null) {
                try {
                    if (savedInstanceState.containsKey(KEY_DOCUMENT_TYPE)) {
                        _documentType = savedInstanceState.getInt(KEY_DOCUMENT_TYPE)
                        // Bundle.getInt gives 0 when the key is absent, which happens when
                        // onSaveInstanceState had no document id to write.
                        val documentId = savedInstanceState.getInt(KEY_DOCUMENT_ID)
                        // Here review mode defaults to true, unlike the container path, where a
                        // missing value gives false.
                        _isReview = savedInstanceState.getBoolean(KEY_IS_REVIEW, true)
                        _stepsCount = savedInstanceState.getInt(KEY_STEPS_COUNT, 0)
                        _currentStepIndex = savedInstanceState.getInt(KEY_STEP_INDEX, 0)
                        _title = savedInstanceState.getString(KEY_TITLE)

                        val showPriceViewOnDocumentDetailParameter: Int? = try {
                            ParameterManager.getInteger(ParameterType.ShowPriceViewOnDocumentDetail)
                        } catch (e: Exception) {
                            e.printStackTrace()
                            null
                        }

                        val isInvisibleView =
                            showPriceViewOnDocumentDetailParameter != null && showPriceViewOnDocumentDetailParameter == 4

                        val documentType =
                            DocumentType.getType(_documentType!!)
                        when (documentType) {
                            DocumentType.Faktura, DocumentType.Paragon, DocumentType.Su, DocumentType.Wz, DocumentType.RW, DocumentType.PW, DocumentType.PZ, DocumentType.Mw, DocumentType.ZamowienieOdb, DocumentType.ZamowienieDost, DocumentType.Offer, DocumentType.RO, DocumentType.REM -> {
                                _documentEntity = DocumentEntity
                                _documentDetailEntity = Entity(EntityType.DocumentDetail.value)
                                // The document is reloaded by id instead of being taken from
                                // container data; the branch selection otherwise mirrors the
                                // container path.
                                _document = Document.find(documentId)
                                _headerRepositoryType = RepositoryType.DataDocumentHeader
                                if (documentType == DocumentType.REM) {
                                    _detailsRepositoryType = RepositoryType.DataDocumentDetailListREM
                                }
                                else if ((documentType == DocumentType.ZamowienieOdb || documentType == DocumentType.ZamowienieDost) && isInvisibleView) {
                                    _detailsRepositoryType = RepositoryType.DataDocumentDetailListWithNoPrices
                                }
                                else {
                                    _detailsRepositoryType = RepositoryType.DataDocumentDetailList
                                }
                            }
                            DocumentType.Kp, DocumentType.Kw -> {
                                _documentEntity = FinancialDocumentEntity
                                _documentDetailEntity = Entity(EntityType.FinancialDocDetail.value)
                                _financialDocument = FinancialDocument.find(documentId)
                                _headerRepositoryType = RepositoryType.DataFinancialDocumentHeader
                                _detailsRepositoryType = RepositoryType.DataFinancialDocDetailList
                            }
                            else -> throw LibraryException(resources.getString(R.string.MsgDocNotDefined))
                        }

                        // The title is saved only when it is non-null, so a missing key falls back
                        // to the localized default.
                        if (_title == null)
                            _title = resources.getString(R.string.DocumentReviewTitle)

                        setWindowTitle(_title)
                        setIsReview(_isReview)

                        _tab = createTab()
                        addContent(_tab!!)

                        if (!_isReview) {
                            setStepsCount(_stepsCount)
                            setCurrentStepIndex(_currentStepIndex)
                        }

                        afterInitialization()
                    }
                } catch (e: Exception) {
                    ExceptionHandler.handleException(e)
                    finish()
                }
            }
        }
    }

    /**
     * Writes state only after a document type was resolved; the id comes from the Document when it
     * has one, otherwise from the FinancialDocument. Without either id, the key is left out.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (_documentType != null) {
            outState.putInt(KEY_DOCUMENT_TYPE, _documentType!!)
            if (_document != null && _document!!.documentId != null)
                outState.putInt(KEY_DOCUMENT_ID, _document!!.documentId!!)
            else if (_financialDocument != null && _financialDocument!!.finDocId != null)
                outState.putInt(KEY_DOCUMENT_ID, _financialDocument!!.finDocId!!)

            outState.putBoolean(KEY_IS_REVIEW, _isReview)
            outState.putInt(KEY_STEPS_COUNT, _stepsCount)
            outState.putInt(KEY_STEP_INDEX, _currentStepIndex)
            if (_title != null)
                outState.putString(KEY_TITLE, _title)
        }
    }

    /**
     * Delegates to AIRemarksParamRepository for the given document type and returns its result
     * unchanged.
     */
    protected fun checkAIRemarksFuncIsNeeded(documentType: Int): AIRemarksParam?  {
        return AIRemarksParamRepository(null).getAIRemarksParamByDocumentType(documentType)
    }

    /**
     * The header page wraps the AttributeList in a LinearLayout inside a ScrollView, so a long
     * header scrolls; the detail MultiRowList fills its page. The listener maps the selected page
     * name to a PageType and ignores any other name.
     */
    private fun createTab(): Tab {
        val tab = Tab(this@DocumentCardActivity)
        tab.setTabsStyle(TabsStyle.Normal)
        // -1 is ViewGroup.LayoutParams.MATCH_PARENT, so the tab fills its parent in both
        // directions.
        tab.setLayoutParams(FrameLayout.LayoutParams(-1, -1))
        tab.addOnSelectedChanged(object : OnSelectedChanged {
            override fun selectedChanged() {
                val selectedPage = if (tab.isTabSelected(PageDocumentHeaderName))
                    DocumentCardActivity.PageType.DOCUMENT_HEADER_PAGE
                else   if (tab.isTabSelected(PageDocumentDetailName))
                    DocumentCardActivity.PageType.DOCUMENT_DETAIL_PAGE
                else  null

                if (selectedPage != null)
                    fillPage(selectedPage)
            }
        })

        // If building a page throws, the error is reported and the tab is returned with the pages
        // added so far; the list fields may then stay null, which fillPage handles through safe
        // calls.
        try {
            val tabPage = TabPage(this@DocumentCardActivity)
            tabPage.setIndicator(resources.getString(R.string.PageDocumentHeaderTitle))
            val scrollView = ScrollView(this@DocumentCardActivity)
            scrollView.setLayoutParams(FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER_HORIZONTAL))

            val linearLayout = LinearLayout(this@DocumentCardActivity)
            linearLayout.setLayoutParams(FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL))
            val attrList = pl.zallatia.android.wapromobile.control.AttributeList(
                this@DocumentCardActivity, BinaryService.getInstance()
            )
            _attrListHeader = attrList
            linearLayout.addView(attrList)
            scrollView.addView(linearLayout)
            tabPage.addView(scrollView)
            tab.addPage(PageDocumentHeaderName, tabPage)

            val tabPage1 = TabPage(this@DocumentCardActivity)
            tabPage1.setIndicator(resources.getString(R.string.PageDocumentDetailTitle))
            val attrListDetail =
                MultiRowList(this@DocumentCardActivity,
                    BinaryService.getInstance(), ListType.Normal, false)
            _attrListDetail = attrListDetail
            attrListDetail.setLayoutParams(FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT))
            tabPage1.addView(attrListDetail)
            tab.addPage(PageDocumentDetailName, tabPage1)
        } catch (ex: java.lang.Exception) {
            ExceptionHandler.handleException(ex)
        }

        return tab
    }

    /**
     * Builds a fresh EntityData on each call, so every refresh reflects the current state of the
     * document objects.
     */
    protected fun fillPage(pageType: DocumentCardActivity.PageType) {
        val entityData = EntityData()
        when (pageType) {
            DocumentCardActivity.PageType.DOCUMENT_HEADER_PAGE -> {
                // Document takes precedence; for Kp and Kw only _financialDocument is set.
                if (_document != null) entityData.addEntityElement(_documentEntity,
                    _document as EntityElement?)
                else if (_financialDocument != null) entityData.addEntityElement(
                    _documentEntity,
                    _financialDocument
                )

                // fillList binds the header repository once, falling back to identity 0 when the
                // header type is null; refresh then runs on every selection.
                if (!_pagesFilled.contains(pageType)) {
                    _attrListHeader?.showHeader(false)
                    _attrListHeader?.fillList(
                        RepositoryIdentity(_headerRepositoryType?.value ?: 0),
                        1, entityData, true
                    )
                }
                _attrListHeader?.refresh(entityData)
            }
            DocumentCardActivity.PageType.DOCUMENT_DETAIL_PAGE -> {
                //uzupełnienie danych zakładki
                var entityList: List<IEntityElement>? = null
                // If neither document is set, a null list is passed to addEntityElementList.
                if (_document != null) entityList = _document!!.documentDetailsEntityList
                else if (_financialDocument != null) entityList =
                    _financialDocument!!.documentDetailsEntityList

                entityData.addEntityElementList(_documentDetailEntity, entityList)
                // These flags travel as values on the detail entity. WithoutDetails and
                // IsOrderDocument are set only for a Document, and IsOrderDocument is true for
                // ZamowienieDost, ZamowienieOdb and Offer. A null type is looked up as 0.
                entityData.setValue(_documentDetailEntity, "ShowDelete", _showDelete)
                if(_document != null) {
                    entityData.setValue(_documentDetailEntity, "WithoutDetails", _document!!.WithoutDetails())

                    val documentType: DocumentType = DocumentType.getType(_document!!.type ?: 0)
                    entityData.setValue(_documentDetailEntity, "IsOrderDocument", documentType == DocumentType.ZamowienieDost ||
                                                                                            documentType == DocumentType.ZamowienieOdb || documentType == DocumentType.Offer)
                }

                // On the first fill, the detail list gets its style, title, columns from
                // ColumnsDataFactory and a DataSource on the same detail repository. If the
                // factory gives no columns, the method returns before refresh and before marking
                // the page, so the next selection tries again.
                if (!_pagesFilled.contains(pageType)) {
                    if (_attrListDetail != null && _detailsRepositoryType != null) {
                        _attrListDetail?.setHeaderStyle(BackgroundStyle.WaproGray)

                        _attrListDetail?.hideSortFilterMenu(true)
                        _attrListDetail?.showHeader(true)
                        _attrListDetail?.setTitle(resources.getString(R.string.PageDocumentDetailTitle))
                        _attrListDetail?.disableSelector(true)

                        val factory = ColumnsDataFactory()
                        factory.createColumnsData(_detailsRepositoryType!!)

                        val columnsDataCollection: ColumnsData? = factory.getColumnsData()
                        if(columnsDataCollection == null) return

                        val dataSource = DataSource(
                            RepositoryIdentity(_detailsRepositoryType!!.value),
                            1, DataSourceProvider() , null, null
                        )

                        _attrListDetail?.showHeader(true)
                        _attrListDetail?.addColumnCollection(columnsDataCollection)
                        _attrListDetail?.setDataSource(dataSource)
                    }
                }
                // Runs on every selection, including the first, after the list has been bound
                // above.
                _attrListDetail?.refresh(entityData)

                //wyświetlenie ilości pozycji dokumentu
                if (_attrListDetail != null) {
                    // The item count is read after refresh, so the title matches the rows shown;
                    // for example, 5 rows give the title followed by "  (5)".
                    var titleDetailDocument : String =  resources.getString(R.string.PageDocumentDetailTitle);
                    _attrListDetail?.setTitle(titleDetailDocument+ "  (" + _attrListDetail?.getItemCount() + ")")
                }
            }
        }

        // The contains check keeps each page in the list at most once.
        if (!_pagesFilled.contains(pageType)) _pagesFilled.add(pageType)
    }

    /**
     * Clears the replication block. For a Document, it restores remarks from orRemarks and deletes
     * leftover AI remarks entities; any exception in that block is ignored.
     */
    override fun onDestroy() {
        WaproMobileApplication.isReplicationBlocked().postValue(false)
        if(_document != null ){
            try {
                // orRemarks is copied back only when it is neither null nor empty.
                if(_document!!.orRemarks != null && _document!!.orRemarks != ""){
                    _document!!.remarks = _document!!.orRemarks
                }

                AIRemarksRepository(null).deleteRubbishEntity()
            }
            catch (exc: Exception){}
        }

        super.onDestroy()
    }

    /**
     * The flag is posted as false only when it currently reads true.
     */
    override fun onPause() {
        if (WaproMobileApplication.isReplicationBlocked().value == true)
            WaproMobileApplication.isReplicationBlocked().postValue(false)
        super.onPause()
    }

    /**
     * Replication is blocked while the card is in the foreground; onPause and onDestroy clear the
     * flag.
     */
    override fun onResume() {
        WaproMobileApplication.isReplicationBlocked().postValue(true)
        super.onResume()
    }

    /**
     * One value per tab page, matched to PageDocumentHeaderName and PageDocumentDetailName by the
     * selection listener.
     */
    enum class PageType {
        DOCUMENT_HEADER_PAGE, DOCUMENT_DETAIL_PAGE
    }
}
