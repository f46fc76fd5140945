/*
 * Builds a vertical column of search bar, button row, barcode finder panel and list, and keeps the
 * list filtered by one specification that is rebuilt from the search text and four flags on every
 * change. The rows come from the document model, which pairs the loaded products with the
 * document's lines. Quantity edits go through setQuantity, which creates a line for a bare product
 * row, recalculates the document and then refreshes model and adapter. Scans arrive from the
 * camera result, a reader API or key events, and all of them end in the barcode finder panel,
 * which calls back findByBarcode and the mark listener to select rows or count them up.
 */
package pl.zallatia.android.opt.presentation.control;

import ZallaTia.Common.Exception.ExceptionHandler;
import ZallaTia.Controls.Dialog.MessageDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import pl.zallatia.android.opt.domain.model.DocumentDetailModel;
import pl.zallatia.android.opt.domain.model.DocumentModel;
import pl.zallatia.android.opt.domain.model.Product;
import pl.zallatia.android.opt.domain.service.DocumentDetailService;
import pl.zallatia.android.opt.domain.specifications.DocumentDetailModelErrorPositionsSpecification;
import pl.zallatia.android.opt.domain.specifications.DocumentDetailModelExistsDetailSpecification;
import pl.zallatia.android.opt.domain.specifications.DocumentDetailModelFavouriteSpecification;
import pl.zallatia.android.opt.domain.specifications.DocumentDetailModelProductAvailableSpecification;
import pl.zallatia.android.opt.domain.specifications.DocumentDetailModelProductBarcodeSpecification;
import pl.zallatia.android.opt.domain.specifications.DocumentDetailModelProductCatalogIndexSpecification;
import pl.zallatia.android.opt.domain.specifications.DocumentDetailModelProductCategorySpecification;
import pl.zallatia.android.opt.domain.specifications.DocumentDetailModelProductNameSpecification;
import pl.zallatia.android.opt.domain.specifications.DocumentDetailModelProductTradeIndexSpecification;
import pl.zallatia.android.opt.domain.specifications.DocumentDetailModelSelectedPositionsSpecification;
import pl.zallatia.android.opt.presentation.adapter.DocumentDetailsListAdapter;
import pl.zallatia.android.opt.repository.ProductRepository;
import pl.zallatia.android.opt.tools.specification.Specification;
import pl.zallatia.android.wapromobile.Application;
import pl.zallatia.android.wapromobile.R;
import pl.zallatia.android.wapromobile.WaproMobileApplication;
import pl.zallatia.android.wapromobile.activity.WindowType;
import pl.zallatia.android.wapromobile.entity.document.Document;
import pl.zallatia.android.wapromobile.entity.document.DocumentDetail;
import pl.zallatia.android.wapromobile.repository.favourite.FavouriteHelper;
import pl.zallatia.android.wapromobile.utils.preferences.AppConfigurationPref;

/**
 * The document-lines editor of the document wizards: the document's lines and the products that
 * can still be added, filtered by search text and the filter flags, with quantity entry, barcode
 * lookup, the camera scanner, voice support and the detail card.
 */
public class DocumentDetailListComponent extends FrameLayout {
    public static String DefaultLocalisation = null;
    /**
     * Request code under which openDetailCard starts the detail card for a result.
     */
    public static final int DOCUMENT_DETAIL_CARD_CODE = 3001;
    public static final int HISTORY_ADD_REQUEST_CODE = 3002;
    public static final int AddProductRequestCode = 3003;
    public static final int AddProductRequestCode2 = 3004;
    /**
     * Holds the instance that most recently opened a detail card; it is set in openDetailCard and
     * never reset in this class.
     */
    public static DocumentDetailListComponent sPendingHistoryResultHandler = null;

    /**
     * Stays -1 until the constructor reads the configuration. Key events are collected only while
     * it is above 0.
     */
    public int UseExtendedReader = -1;

    private final Document mDocument;
    private final boolean mIsInPickingMode;
    private final OnActionTextClickListener mActionTextClickListener;
    private final DocumentModel mDocumentModel;
    private final DocumentDetailService mDocumentDetailService;
    private final DocumentDetailsListAdapter mAdapter;
    private final ListView mListView;
    private final QuickSearchView mSearchView;
    private final EditText mSearchBox;
    private final BarcodeFinderPanel mBarcodeFinderPanel;
    private final LinearLayout mContent;
    private AlertDialog mFilterDialog;
    private Button mVoiceButton;
    /**
     * Always trimmed and never null; when empty, buildSpecification adds no text condition.
     */
    private String mSearchText = "";
    private boolean mLoadAllProductTypes;
    private boolean mOnlyOnStock;
    private boolean mOnlySelected;
    private boolean mOnlyErrors;
    private boolean mOnlyFavourites;
    /**
     * Once either reader-API switch sets it, it stays true, and servicedispatchKeyEvent then
     * passes every key on unhandled.
     */
    private boolean mApiReading;
    /**
     * Product ids kept by the favourites filter; refreshFavouriteIds replaces the whole set and
     * falls back to empty when the lookup throws.
     */
    private Set<Integer> mFavouriteIds = Collections.emptySet();
    /**
     * A model index, not a list position, so it keeps its meaning when filtering changes the
     * visible rows; -1 until something is marked.
     */
    private int mCurrentPosition = -1;
    /**
     * Buffers the characters of a key-emulating reader across key events until Enter or Tab
     * arrives.
     */
    private final StringBuilder mReaderCode = new StringBuilder();

    public DocumentDetailListComponent(Context context, Document document, boolean isInPickingMode,
                                       Object wizard, OnActionTextClickListener actionTextClickListener) {
        super(context);
        mDocument = document;
        mIsInPickingMode = isInPickingMode;
        mActionTextClickListener = actionTextClickListener;
        // Model, service and adapter are all built on the same document, so the rows always show
        // that document's lines.
        mDocumentModel = new DocumentModel(document);
        mDocumentDetailService = new DocumentDetailService(document);
        mAdapter = new DocumentDetailsListAdapter(context, mDocumentModel, mDocumentDetailService);

        // The column fills the frame; views added later through addIndexLayout are stacked over it
        // by the FrameLayout.
        mContent = new LinearLayout(context);
        mContent.setOrientation(LinearLayout.VERTICAL);
        addView(mContent, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout header = new LinearLayout(context);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setBaselineAligned(false);
        mSearchView = new QuickSearchView(context);
        mSearchView.setOnSearchListener(new OnSearchListener() {
            @Override
            public void onSearch(String text) {
                // Null becomes empty and the text is trimmed, so a search of only spaces removes
                // the text filter.
                mSearchText = text == null ? "" : text.trim();
                applyFilters();
            }
        });
        mContent.addView(mSearchView);
        // The bar starts with its text box hidden and clear() hides it again; here it is always shown.
        mSearchBox = (EditText) ((ViewGroup) mSearchView.findViewById(R.id.searchPanel)).getChildAt(0);
        mSearchBox.setVisibility(View.VISIBLE);
        header.addView(createButton("Filtr", v -> showFilterDialog()));
        // The fill-from-order button exists only in picking mode.
        if (isInPickingMode)
            header.addView(createButton("Auto", v -> showAutomatFillQuestion()));
        // Casts the context to Activity, so the component must be created with an activity
        // context.
        header.addView(createButton(context.getString(R.string.menu_barcode_scanner),
                v -> Application.getInstance().getApplication().showBarcodeScanner((Activity) context)));
        // The voice button is created only when the context implements VoiceSupportController;
        // otherwise mVoiceButton stays null and showVoiceSupportState returns at once.
        if (context instanceof VoiceSupportController)
            header.addView(mVoiceButton = createButton(context.getString(R.string.voiceSupport), v -> {
                ((VoiceSupportController) context).toggleVoiceSupport();
                showVoiceSupportState();
            }));
        mContent.addView(header);
        // Runs after the header is built so that the button starts out matching the current voice
        // state.
        showVoiceSupportState();

        // The panel receives the document and this component, asks findByBarcode for matching rows
        // and reports chosen rows to mMarkItemListener.
        mBarcodeFinderPanel = new BarcodeFinderPanel(context);
        mBarcodeFinderPanel.setDocument(document);
        mBarcodeFinderPanel.setDocumentDetailListComponent(this);
        mBarcodeFinderPanel.setGetItemsListener((barcode, ids) -> findByBarcode(barcode, ids));
        // mMarkItemListener is already set at this point, because Java runs field initializers
        // before the constructor body.
        mBarcodeFinderPanel.setSelectedListener(mMarkItemListener);
        mContent.addView(mBarcodeFinderPanel);

        mListView = new ListView(context);
        mListView.setAdapter(mAdapter);
        // A tap edits the quantity; a long press opens the detail card and returns true, so the
        // tap handler does not also fire.
        mListView.setOnItemClickListener((parent, view, position, id) -> showQuantityDialog(position));
        mListView.setOnItemLongClickListener((parent, view, position, id) -> {
            openDetailCard(position);
            return true;
        });
        // Height 0 with weight 1 lets the list take whatever height the search bar, buttons and
        // panel leave.
        mContent.addView(mListView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        try {
            AppConfigurationPref pref = Application.getInstance().getApplication().getAppConfigurationPrefs();
            // When the broadcast-receiver option is on, the value is 0; otherwise it is UseReader
            // parsed as a number. For example UseReader "2" gives 2, a missing value gives 0, and
            // "x" throws and is set to 0 below.
            UseExtendedReader = pref.getValue("ReaderUsesBroadcastReceiverAPI", false) ? 0 : Integer.parseInt(pref.getValue("UseReader", "0"));
        } catch (Exception ex) {
            UseExtendedReader = 0;
        }
        // The favourites flag is still false here, so this only loads the ids and does not
        // refilter.
        refreshFavouriteIds();
    }

    private Button createButton(String text, View.OnClickListener listener) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setAllCaps(false);
        button.setOnClickListener(listener);
        // Width 0 and weight 1 give every header button the same width whatever its label.
        button.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        return button;
    }

    public ListView getListView() { return mListView; }

    /** Shows the voice control on or off as voice support is (also after the microphone grant starts it). */
    public void showVoiceSupportState() {
        // The cast cannot fail past this check, because the button is only created when the
        // context implements VoiceSupportController.
        if (mVoiceButton == null) return;
        mVoiceButton.setActivated(((VoiceSupportController) getContext()).isVoiceSupportActive());
        // An active voice support shows the remove icon and an inactive one shows the add icon.
        mVoiceButton.setCompoundDrawablesWithIntrinsicBounds(mVoiceButton.isActivated() ? R.drawable.ico_remove_circle : R.drawable.ico_add_circle, 0, 0, 0);
    }

    public BarcodeFinderPanel getBarcodeFinderPanel() { return mBarcodeFinderPanel; }

    public DocumentDetailsListAdapter getAdapter() { return mAdapter; }

    public int getCurrentPosition() { return mCurrentPosition; }

    /** Marks and shows the row of the given model index. */
    public void setCurrentPosition(int modelIndex) {
        // The index is stored even when getPosition returns -1 for it; in that case no row is
        // marked or scrolled to.
        mCurrentPosition = modelIndex;
        int position = mAdapter.getPosition(modelIndex);
        if (position > -1) {
            mAdapter.setMarkedPosition(position);
            mListView.setSelection(position);
        }
    }

    public void setLoadAllProductTypes(boolean value) { mLoadAllProductTypes = value; }

    public void loadData(Integer warehouseId, Integer categoryId, Integer productTypeId, Double available, boolean addNewItem) {
        try {
            // Products are loaded for the given warehouse, category, type and availability;
            // mLoadAllProductTypes makes the repository ignore its product type filter.
            List<Product> products = new ProductRepository(warehouseId, categoryId, productTypeId, available, false)
                    .setIgnoreProductTypeFilter(mLoadAllProductTypes).getData();
            // If the repository throws, this line is never reached and the model keeps its
            // previous lists.
            mDocumentModel.setLists(new ArrayList<>(products), mDocument.getDocumentDetailsList());
            // The current flags and search text are applied again to the new lists, so reloading
            // does not reset the filter.
            applyFilters();
            // With addNewItem, the last model index is marked; for example a count of 13 marks
            // index 12.
            if (addNewItem && mDocumentModel.getCount() > 0)
                setCurrentPosition(mDocumentModel.getCount() - 1);
        } catch (Exception ex) {
            ExceptionHandler.handleException(ex);
        }
    }

    /** Current filter: rows not yet on the document or document lines, narrowed by the flags and the search text. */
    public Specification<DocumentDetailModel> buildSpecification() {
        // Each flag narrows the base condition with AND, while the text may match any one of five
        // fields. For example, "abc" with only-on-stock keeps a row that passes the base
        // condition, is available, and has "abc" in its name, catalog index, trade index, barcode
        // or category.
        Specification<DocumentDetailModel> spec = new DocumentDetailModelExistsDetailSpecification(mDocumentModel);
        if (mOnlySelected)
            spec = spec.and(new DocumentDetailModelSelectedPositionsSpecification("1"));
        if (mOnlyOnStock)
            spec = spec.and(new DocumentDetailModelProductAvailableSpecification("1"));
        if (mOnlyErrors)
            spec = spec.and(new DocumentDetailModelErrorPositionsSpecification("1"));
        if (mOnlyFavourites)
            spec = spec.and(new DocumentDetailModelFavouriteSpecification(mFavouriteIds));
        if (!mSearchText.isEmpty())
            spec = spec.and(new DocumentDetailModelProductNameSpecification(mSearchText)
                    .or(new DocumentDetailModelProductCatalogIndexSpecification(mSearchText))
                    .or(new DocumentDetailModelProductTradeIndexSpecification(mSearchText))
                    .or(new DocumentDetailModelProductBarcodeSpecification(mSearchText))
                    .or(new DocumentDetailModelProductCategorySpecification(mSearchText)));
        return spec;
    }

    public void applyFilters() {
        // Every filter change ends here, and the adapter always receives a newly built
        // specification rather than an edited one.
        mAdapter.setSpecification(buildSpecification());
    }

    public void filterSelectedPosition(boolean value) {
        mOnlySelected = value;
        applyFilters();
    }

    public void filterOnlyOnStock(boolean value) {
        mOnlyOnStock = value;
        applyFilters();
    }

    public void filterFavourites(boolean value) {
        mOnlyFavourites = value;
        applyFilters();
    }

    /**
     * This only turns the error flag on; clearErrors, clearFiltersAndSearch or the filter dialog
     * turn it off again.
     */
    public void filterErrorDetails() {
        mOnlyErrors = true;
        applyFilters();
    }

    public void setSearchText(String text) {
        mSearchText = text == null ? "" : text.trim();
        applyFilters();
    }

    public void clearSearch() {
        mSearchText = "";
        mSearchBox.setText("");
        applyFilters();
    }

    public void clearFiltersAndSearch(boolean refresh) {
        mOnlySelected = false;
        mOnlyOnStock = false;
        mOnlyErrors = false;
        mOnlyFavourites = false;
        mSearchText = "";
        mSearchBox.setText("");
        // With refresh false, the adapter keeps the old specification until the next applyFilters.
        if (refresh)
            applyFilters();
    }

    /**
     * Removes the error marks from the model first, so switching off the error flag does not leave
     * stale marks.
     */
    public void clearErrors() throws Exception {
        mDocumentModel.clearErrors();
        mOnlyErrors = false;
        applyFilters();
    }

    /**
     * Clears the model and then reloads its lines from the document.
     */
    public void clearDetails() throws Exception {
        mDocumentModel.clear();
        refreshModel();
    }

    public void refreshModel() {
        // Reloads the line list from the document, which picks up lines created straight on the
        // document, as runAutomatFillTask and historyAddClosed do.
        mDocumentModel.setDetailsList(mDocument.getDocumentDetailsList());
        mAdapter.refresh();
    }

    public void refreshAdapter(int position) {
        mDocumentModel.refresh();
        mAdapter.refresh();
        // Scrolls only when the position is inside the refreshed list; -1 or a position that is
        // too large just refreshes.
        if (position > -1 && position < mAdapter.getCount())
            mListView.setSelection(position);
    }

    public void refreshFavouriteIds() {
        try {
            FavouriteHelper helper = FavouriteHelper.INSTANCE;
            // The ids depend on the current user, the document's customer and the document type.
            mFavouriteIds = helper.loadFavouriteIds(helper.getCurrentUserId(), mDocument.getCustomerId(), mDocument.getType());
        } catch (Exception ex) {
            mFavouriteIds = Collections.emptySet();
        }
        // The ids only matter while the favourites filter is on, so the list is refiltered only
        // then.
        if (mOnlyFavourites)
            applyFilters();
    }

    public void addDocumentDetail(DocumentDetail documentDetail, int position) {
        // The model returns the model index of the new row, which is marked only after the adapter
        // refresh so that getPosition can find it.
        int index = mDocumentModel.addDocumentDetail(documentDetail, true);
        mAdapter.refresh();
        setCurrentPosition(index);
    }

    public void duplicatePosition(DocumentDetail documentDetail) {
        try {
            // The clone is flagged as a duplicate and added as a separate row; a failing clone is
            // reported and nothing is added.
            DocumentDetail copy = (DocumentDetail) documentDetail.clone();
            copy.setDuplicate(true);
            addDocumentDetail(copy, -1);
        } catch (Exception ex) {
            ExceptionHandler.handleException(ex);
        }
    }

    /** Sets the quantity of the row at position; a product row gets a new document line first. */
    public DocumentDetail setQuantity(int position, BigDecimal quantity) throws Exception {
        // The quantity must not be null. Null is returned for a row without a product, or when the
        // document cannot create a line.
        DocumentDetailModel model = (DocumentDetailModel) mAdapter.getItem(position);
        DocumentDetail detail = model.hasDocumentDetail() ? model.getDocumentDetail() : null;
        if (detail == null) {
            Product product = model.getProduct();
            if (product == null)
                return null;
            // A product row without a line gets a new document line for its product before the
            // quantity is set.
            detail = mDocument.createNewDocumentDetail(product.getUniqueId(), null);
            if (detail == null)
                return null;
        }
        // Stored as plain text without trailing zeros; for example 2.500 becomes "2.5", and 10,
        // whose stripped form is 1E+1, becomes "10".
        detail.setUserQuantityText(quantity.stripTrailingZeros().toPlainString());
        // The document is recalculated before the model and adapter refresh, so the rows show the
        // new values.
        mDocument.calculateValue();
        mDocumentModel.refresh();
        mAdapter.refresh();
        return detail;
    }

    public void setDocumentDetailValueZero(int position) throws Exception {
        setQuantity(position, BigDecimal.ZERO);
    }

    public void setDocumentDetailValueCommand(int position, int value) throws Exception {
        setQuantity(position, BigDecimal.valueOf(value));
    }

    /**
     * Moves the quantity of the line at sourcePosition to the line of the target product (made when
     * missing) and shows that line; keepSource leaves the source quantity as it was.
     */
    public void executeScrollAndTransfer(int sourcePosition, int sourceProductId, int targetProductId, boolean keepSource) {
        try {
            // Stops if the row at sourcePosition no longer holds the expected product, for example
            // after the list was refiltered.
            DocumentDetailModel source = (DocumentDetailModel) mAdapter.getItem(sourcePosition);
            if (source.getProduct() == null || source.getProduct().getProductId() != sourceProductId)
                return;
            // A source with no line or no quantity moves 1.
            BigDecimal quantity = source.hasDocumentDetail() && source.getDocumentDetail().getUserQuantity() != null
                    ? source.getDocumentDetail().getUserQuantity() : BigDecimal.ONE;
            int target = findProductPosition(targetProductId);
            // If the target is hidden by the search text, the search is cleared and the lookup is
            // repeated; the flag filters stay as they are.
            if (target < 0) {
                mSearchText = "";
                mSearchBox.setText("");
                applyFilters();
                target = findProductPosition(targetProductId);
            }
            if (target < 0)
                return;
            DocumentDetailModel targetModel = (DocumentDetailModel) mAdapter.getItem(target);
            // The amounts add up. For example, source 3 and target 2 leave the target at 5 and the
            // source at 0, unless keepSource is set.
            if (targetModel.hasDocumentDetail() && targetModel.getDocumentDetail().getUserQuantity() != null)
                quantity = quantity.add(targetModel.getDocumentDetail().getUserQuantity());
            // The source line is taken before setQuantity, whose refresh can change what each
            // position holds.
            DocumentDetail sourceDetail = source.hasDocumentDetail() ? source.getDocumentDetail() : null;
            DocumentDetail detail = setQuantity(target, quantity);
            if (!keepSource && sourceDetail != null) {
                sourceDetail.setUserQuantityText("0");
                mDocument.calculateValue();
                mAdapter.refresh();
            }
            if (detail != null) {
                // Model indexes list the products first and then the lines, so with 40 products
                // and the line at index 2 of the details, the row is 42.
                int index = mDocumentModel.getProducts().size() + mDocumentModel.getmDetails().indexOf(detail);
                setCurrentPosition(index);
            }
        } catch (Exception ex) {
            ExceptionHandler.handleException(ex);
        }
    }

    /**
     * Returns the first visible row with this product that has a document line; failing that, the
     * first product row with it, or -1 if there is none.
     */
    private int findProductPosition(int productId) {
        int found = -1;
        for (int position = 0; position < mAdapter.getCount(); position++) {
            if (mAdapter.getItemId(position) == productId) {
                // A row with a line wins at once, because that is where transferred quantities
                // should add up.
                if (mAdapter.getList().get(position).getDetail() != null)
                    return position;
                if (found < 0)
                    found = position;
            }
        }
        return found;
    }

    /** Fills every line that has an ordered (base) quantity with that quantity. */
    public void runAutomatFillTask() {
        try {
            // Lines without an ordered base quantity are skipped and keep their current quantity.
            for (DocumentDetail detail : mDocument.getDocumentDetailsList()) {
                BigDecimal base = detail.getBaseQuantity();
                if (base == null)
                    continue;
                BigDecimal rate = detail.getConversionRate();
                // The base is divided by the conversion rate; for example base 12 with rate 6
                // gives 2. A null or zero rate keeps 12. DECIMAL128 gives results like 10/3 34
                // digits instead of throwing on a repeating decimal.
                BigDecimal quantity = rate == null || rate.signum() == 0 ? base : base.divide(rate, MathContext.DECIMAL128);
                detail.setUserQuantityText(quantity.stripTrailingZeros().toPlainString());
            }
            // The document is recalculated once after all lines are set, and the model reloads its
            // lines from the document.
            mDocument.calculateValue();
            refreshModel();
        } catch (Exception ex) {
            ExceptionHandler.handleException(ex);
        }
    }

    private void showAutomatFillQuestion() {
        MessageDialog dialog = new MessageDialog();
        dialog.setActionButtonText("Tak");
        dialog.setCancelButtonText("Nie");
        // Asks before overwriting every quantity; the action listener receives this component.
        dialog.setActionButtonListener(new DocumentDetailListComponentAutomatFillClickListener(this));
        dialog.setCancelButtonListener(new DocumentDetailListComponentNoOpClickListener());
        dialog.createDialog(getContext(), "Kompletacja", "Uzupełnić ilości wszystkich pozycji ilościami zamówionymi?");
        dialog.showDialog();
    }

    private void showFilterDialog() {
        // The dialog works on this copy of the four flags, so they change only when the positive
        // button is pressed, and cancelling discards the choices.
        final boolean[] checked = {mOnlySelected, mOnlyOnStock, mOnlyFavourites, mOnlyErrors};
        mFilterDialog = new AlertDialog.Builder(getContext())
                .setTitle("Filtr pozycji")
                .setMultiChoiceItems(new String[]{"Tylko wybrane pozycje", "Tylko dostępne na stanie", "Tylko ulubione", "Tylko błędne pozycje"},
                        checked, (d, which, isChecked) -> checked[which] = isChecked)
                .setPositiveButton("Zastosuj", (d, which) -> {
                    // The indexes follow the order of the item labels: selected, on stock,
                    // favourites, errors.
                    mOnlySelected = checked[0];
                    mOnlyOnStock = checked[1];
                    mOnlyFavourites = checked[2];
                    mOnlyErrors = checked[3];
                    applyFilters();
                })
                .setNegativeButton("Anuluj", null)
                .show();
    }

    /** Closes the filter dialog; true when it was open. */
    public boolean closeFilterDialog() {
        // mFilterDialog keeps the last dialog built, so isShowing tells whether it is still on
        // screen.
        if (mFilterDialog != null && mFilterDialog.isShowing()) {
            mFilterDialog.dismiss();
            return true;
        }
        return false;
    }

    private void showQuantityDialog(final int position) {
        final DocumentDetailModel model = (DocumentDetailModel) mAdapter.getItem(position);
        // Rows without a product open no dialog.
        if (model.getProduct() == null)
            return;
        final EditText input = new EditText(getContext());
        // The keypad allows digits and a decimal separator only, so there is no minus sign.
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // The field starts with the line's current quantity text when there is one.
        if (model.hasDocumentDetail() && model.getDocumentDetail().getUserQuantityText() != null)
            input.setText(model.getDocumentDetail().getUserQuantityText());
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                .setTitle(model.getProduct().getFullNameKt())
                .setView(input)
                .setPositiveButton("OK", (d, which) -> {
                    try {
                        // A comma is accepted as the decimal separator, so "2,5" becomes 2.5.
                        setQuantity(position, new BigDecimal(input.getText().toString().trim().replace(',', '.')));
                    } catch (NumberFormatException ex) {
                        // Empty or malformed input ends here and leaves the quantity unchanged.
                        showToast("Niepoprawna ilość");
                    } catch (Exception ex) {
                        ExceptionHandler.handleException(ex);
                    }
                })
                .setNegativeButton("Anuluj", null);
        // The neutral button is shown only when a listener was passed; it receives the position
        // and the product id.
        if (mActionTextClickListener != null)
            builder.setNeutralButton("Powiązane", (d, which) -> {
                try {
                    mActionTextClickListener.onActionTextClick(position, model.getProduct().getProductId());
                } catch (Exception ex) {
                    ExceptionHandler.handleException(ex);
                }
            });
        builder.show();
    }

    private void showToast(String text) {
        android.widget.Toast.makeText(getContext(), text, android.widget.Toast.LENGTH_SHORT).show();
    }

    /** Opens the detail card (DocumentDetailEdit) of the row; a product row opens a new line. */
    public void openDetailCard(int position) {
        try {
            DocumentDetailModel model = (DocumentDetailModel) mAdapter.getItem(position);
            // Rows without a product open no card.
            if (model.getProduct() == null)
                return;
            ZallaTia.Common.Entity.EntityData data = new ZallaTia.Common.Entity.EntityData();
            ZallaTia.Common.Entity.Entity detailEntity = new ZallaTia.Common.Entity.Entity(pl.zallatia.android.wapromobile.entity.EntityType.DocumentDetail.getValue());
            // A product row without a line passes DocumentDetail.EMPTY, and the product is
            // identified by the ProductUniqueId value set on the next line.
            data.addEntityElement(detailEntity, model.hasDocumentDetail() ? model.getDocumentDetail() : DocumentDetail.EMPTY);
            data.setValue(detailEntity, "ProductUniqueId", model.getProduct().getUniqueId());
            data.addEntityElement(new ZallaTia.Common.Entity.Entity(pl.zallatia.android.wapromobile.entity.EntityType.Document.getValue()), mDocument);
            WaproMobileApplication application = Application.getInstance().getApplication();
            // The data is stored under the DocumentDetailEdit window type before the intent is
            // built, and the row position travels as the Position extra.
            application.addContainerData(WindowType.DocumentDetailEdit.getValue(), data);
            Intent intent = application.getIntent(WindowType.DocumentDetailEdit, false);
            intent.putExtra("Position", position);
            // The static field is set before the activity starts, so it already points at this
            // component when the result comes back.
            sPendingHistoryResultHandler = this;
            ((Activity) getContext()).startActivityForResult(intent, DOCUMENT_DETAIL_CARD_CODE);
        } catch (Exception ex) {
            ExceptionHandler.handleException(ex);
        }
    }

    /**
     * Picks up changes the detail card made to the document before the list is redrawn.
     */
    public void detailInfoWindowClosed() {
        mDocumentModel.refresh();
        mAdapter.refresh();
    }

    /** Adds a line of quantity 1 for each product the history screen returned that the document lacks. */
    public void historyAddClosed(Intent data) throws Exception {
        int[] ids = data.getIntArrayExtra("h_product_unique_ids");
        // A result without the id array changes nothing.
        if (ids == null)
            return;
        for (int id : ids) {
            // Products already on the document are skipped. For example, with ids 5 and 7 and
            // product 5 already present, only 7 is added, with quantity 1.
            if (mDocument.getDocumentDetail(id, -1) != null)
                continue;
            DocumentDetail detail = mDocument.createNewDocumentDetail(id, null);
            if (detail != null)
                detail.setUserQuantityText("1");
        }
        // The document is recalculated once after all additions.
        mDocument.calculateValue();
        refreshModel();
    }

    public void barcodeScannerClosed(int requestCode, int resultCode, Intent data) throws Exception {
        // A null result intent, such as when the scanner is dismissed, is ignored.
        if (data != null)
            mBarcodeFinderPanel.handleBarcodeScannerClosed(resultCode, data);
    }

    public void onBarcodeScannedByApi(String barcode) {
        try {
            // Scans from a reader API take the same path as finder scans, and their failures are
            // reported instead of being thrown.
            mBarcodeFinderPanel.handleBarcodeScanned(false, barcode, null);
        } catch (Exception ex) {
            ExceptionHandler.handleException(ex);
        }
    }

    /**
     * Both reader switches set the same flag, which stops key-event collection for good.
     */
    public void setSunmiReadingOn() { mApiReading = true; }

    public void setBulbakiReadingOn() { mApiReading = true; }

    /** Gets the list ready for a key-emulating reader: focus on the list, soft keyboard hidden. */
    public void showUseExtendedReader() {
        showKeyboard(false);
        mListView.requestFocus();
    }

    /** Collects the characters of a key-emulating reader; Enter hands the code to the barcode finder. */
    public boolean servicedispatchKeyEvent(KeyEvent event) {
        // Handles only key-up events, and only when a key-emulating reader is configured and no
        // reader API is active; everything else returns false so other handlers see it.
        if (mApiReading || UseExtendedReader <= 0 || event.getAction() != KeyEvent.ACTION_UP)
            return false;
        int keyCode = event.getKeyCode();
        // Enter or Tab ends the code and is consumed even when the buffer is empty.
        if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_TAB) {
            String code = mReaderCode.toString();
            // The buffer is emptied before dispatching, so the next scan starts clean whatever the
            // handler does. For example, keys 1, 2, 3 and then Enter deliver "123".
            mReaderCode.setLength(0);
            if (!code.isEmpty())
                onBarcodeScannedByApi(code);
            return true;
        }
        int c = event.getUnicodeChar();
        // Keys that produce no character, such as Shift, are not stored and not consumed.
        if (c > 0)
            mReaderCode.append((char) c);
        return c > 0;
    }

    public void showKeyboard(boolean show) {
        // Showing only delegates to the search bar; hiding also closes the soft keyboard through
        // this view's window token.
        mSearchView.showKeyboard(show);
        InputMethodManager manager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (!show && manager != null)
            manager.hideSoftInputFromWindow(getWindowToken(), 0);
    }

    public void addIndexLayout(View indexPanel) {
        // The panel is added to the frame above the column, so it overlays the list.
        addView(indexPanel);
    }

    /** Model indexes of the visible rows whose product barcodes (';'-separated) hold the code. */
    private void findByBarcode(String barcode, List<Integer> ids) {
        // Null or empty codes find nothing. Matches are appended to ids, which is not cleared
        // here, and only rows the current filter shows are searched.
        if (barcode == null || barcode.isEmpty())
            return;
        // Both sides are wrapped in ';', so only whole codes match. For example, "0123" does not
        // match ";590123;590124;", but "590124" does.
        String searched = ";" + barcode + ";";
        for (int position = 0; position < mAdapter.getCount(); position++) {
            DocumentDetailModel model = (DocumentDetailModel) mAdapter.getItem(position);
            Product product = model.getProduct();
            if (product != null && (";" + product.getBarcodeKt() + ";").contains(searched))
                ids.add(mAdapter.getModelIndex(position));
        }
    }

    private final BarcodeFinderMarkItemListener mMarkItemListener = new BarcodeFinderMarkItemListener() {
        @Override
        public boolean onMark(int itemId, boolean addValue, String barcode) throws Exception {
            // Marks the row even when no quantity is added, so a scan always moves the list to the
            // product.
            setCurrentPosition(itemId);
            int position = mAdapter.getPosition(itemId);
            // Counting up happens only in picking mode, for a visible row, when the panel asks for
            // it.
            if (addValue && mIsInPickingMode && position > -1) {
                DocumentDetailModel model = (DocumentDetailModel) mAdapter.getItem(position);
                // The current quantity goes up by 1; for example 2 becomes 3, and a product row
                // without a line gets a new line with 1.
                BigDecimal quantity = model.hasDocumentDetail() && model.getDocumentDetail().getUserQuantity() != null
                        ? model.getDocumentDetail().getUserQuantity() : BigDecimal.ZERO;
                DocumentDetail detail = setQuantity(position, quantity.add(BigDecimal.ONE));
                // After setQuantity the product row may be replaced by a line, so the mark moves
                // to the line's model index, which is the product count plus its index among the
                // lines.
                setCurrentPosition(detail != null
                        ? mDocumentModel.getProducts().size() + mDocumentModel.getmDetails().indexOf(detail) : itemId);
            }
            return true;
        }

        // Weight barcodes are never handled here; false leaves them to the panel.
        @Override
        public boolean tryHandleWieghtCode(String barcode) { return false; }

        @Override
        public boolean handleSelectedItemChanged(int itemId, boolean increase) {
            // Only moves the mark; the increase flag has no effect.
            setCurrentPosition(itemId);
            return true;
        }

        @Override
        public boolean userSelectOption(int itemId, boolean addValue, String barcode) throws Exception {
            // Choosing an option behaves exactly like a scan mark.
            return onMark(itemId, addValue, barcode);
        }
    };
}
