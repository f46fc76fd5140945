/*
 * Shows a set of binary file items in a list or grid display, with a footer below it that switches
 * the mode, and opens a chosen item for viewing. setViewMode and setDataSource both end in
 * updateViews, which puts the cached display view from ViewFactory into the inner layout together
 * with a shared empty view, then hands it the copied data. Selecting an item opens a reused
 * details dialog. The review callback, which is passed to that dialog and to the display views,
 * picks a viewer by file type: the application's image or multimedia viewer, or, for plain files,
 * a copy in the external cache dir opened through an ACTION_VIEW intent with a FileProvider URI.
 * Enabled and visible state follow hard overrides and the can-be-enabled flag.
 */
package ZallaTia.Controls.BinaryFile;

import ZallaTia.Common.Bitmap.BitmapManager;
import ZallaTia.Common.ControlLayoutInfo;
import ZallaTia.Common.Dictionary.ContextType;
import ZallaTia.Common.Dictionary.Dictionary;
import ZallaTia.Common.Exception.ExceptionHandler;
import ZallaTia.Common.Exception.LibraryException;
import ZallaTia.Common.Files.BinaryFileType;
import ZallaTia.Common.Files.IBinaryFile;
import ZallaTia.Common.IControl;
import ZallaTia.Common.IControlContainer;
import ZallaTia.Common.Layout.Unit;
import ZallaTia.Common.OnActivityStateChanged;
import ZallaTia.Controls.BinaryFile.Listeners.OnSelectedBinaryFile;
import ZallaTia.Controls.BinaryFile.Listeners.OnViewModeChanged;
import ZallaTia.Controls.BinaryFile.Views.DetailsView;
import ZallaTia.Controls.BinaryFile.Views.Footer;
import ZallaTia.Controls.BinaryFile.Views.IDisplayView;
import ZallaTia.Controls.BinaryFile.Views.ViewMode;
import ZallaTia.Controls.DisplayMeasure;
import ZallaTia.Controls.EmptyView;
import ZallaTia.Controls.IApplication;
import ZallaTia.Controls.IMenuSupport;
import ZallaTia.Controls.Menu.MenuItem;
import ZallaTia.Controls.R;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import androidx.core.content.FileProvider;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.webkit.MimeTypeMap;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BinaryFileView extends LinearLayout implements IControl, IMenuSupport, IControlContainer {

    /**
     * Looked up once, when the class is initialized, and then shared by every instance;
     * handleSelectedFile shows it when no installed app can open a file.
     */
    private static final String NoAppError = Dictionary.getInstance().translate("1fa5ec4c-d66b-46b7-a564-6b66693e21ca","Brak aplikacji do podglądu wybranego pliku.", ContextType.UserMessage);

    //#region Controls
    private Footer _footer;
    /**
     * Inner layout that holds the current display view and the empty view; with weight 1 it takes
     * all height left above the footer.
     */
    private LinearLayout _viewLayout;

    /**
     * Display view for the current mode, taken from _viewFactory and replaced on each setViewMode
     * call.
     */
    private IDisplayView _view;
    /**
     * Created lazily by initializeEmptyView and reused across every mode switch and by
     * setEmptyInfoText.
     */
    private View _emptyView;

    /**
     * Caches one display view per mode, so modes that were shown before keep their instances.
     */
    private ViewFactory _viewFactory;
    //#endregion Controls

    //#region Interface

    //#region MenuItems

    /**
     * Nowy plik
     */
    private MenuItem _newEvent = null;

    /**
     * Filtrowanie
     */
    private MenuItem _findItem = null;

    /**
     * Idz do wybranej pozycji w obecnym widoku
     */
    private MenuItem _gotoItem = null;

    /**
     * Ramka widoku
     */
    private MenuItem _copyMoveItem = null;

    /**
     * Tworzy element menu o podanej nazwie i obsłudze kliknięcia
     * @param name nazwa elementu
     * @param listener obsługa kliknięcia
     * @return
     */
    private MenuItem createMenuItem(String name, View.OnClickListener listener) {
        MenuItem item = new MenuItem();
        item.setName(name);
        // A null listener is stored as is; all four items built in initialize get null.
        item.setOnClickListener(listener);
        return item;
    }

    //#endregion MenuItems

    //#region IControl

    /**
     * Podpinanie się do listenera
     */
    @Override
    public OnActivityStateChanged getOnActivityStateChanged() {
        return null;
    }

    @Override
    public Unit getControlHeight() {
        // Converts measured pixels to density-independent units, e.g. 300 px at density 2.0 gives
        // Unit(150); before the first measure pass the measured height is 0, so the result is
        // Unit(0).
        return new Unit(Math.round(getMeasuredHeight() / DisplayMeasure.getInstance().getDensity()));
    }

    @Override
    public IControl getControlParent() {
        // Only a parent that itself implements IControl counts; a plain Android layout as parent
        // gives null.
        ViewParent parent = getParent();
        if (parent instanceof IControl) {
            return (IControl)parent;
        }

        return null;
    }

    @Override
    public Unit getControlWidth() {
        // Same pixel-to-dip conversion as getControlHeight, applied to the width.
        return new Unit(Math.round(getMeasuredWidth() / DisplayMeasure.getInstance().getDensity()));
    }

    @Override
    public boolean isVisible() {
        return this.getVisibility() == VISIBLE;
    }

    /**
     * Ustawia wartosc enabled
     * @param isEnabled
     */
    @Override
    public void setEnabled(boolean isEnabled){
        // While a hard value is set the request is dropped and not even remembered in _enabled.
        // Otherwise the wish is stored even when _canBeEnabled is false, so a later
        // setCanBeEnabled(true) can apply it.
        if (_hardEnabled == null) {
            _enabled = isEnabled;
            if (_canBeEnabled) {
                enable(isEnabled);
            }
        }
    }

    /**
     * Minimalna wysokość
     */
    private Unit _minHeight = null;

    @Override
    public Unit getMinHeightAsUnit() {
        return _minHeight;
    }

    /**
     * Minimalna wysokość
     * @param minHeight
     */
    @Override
    public void setMinHeight(Unit minHeight) {
        _minHeight = minHeight;
        // Needs a non-null Unit; its length is treated as dip and scaled to pixels for the Android
        // minimum height.
        setMinimumHeight(DisplayMeasure.getInstance().scaleDipLength(_minHeight.getLength()));
    }

    /**
     * Minimalna szerokość
     */
    private Unit _minWidth = null;

    @Override
    public Unit getMinWidthAsUnit() {
        return _minWidth;
    }

    /**
     * Minimalna szerokość
     * @param minWidth
     */
    @Override
    public void setMinWidth(Unit minWidth) {
        _minWidth = minWidth;
        // Needs a non-null Unit, scaled from dip to pixels like setMinHeight.
        setMinimumWidth(DisplayMeasure.getInstance().scaleDipLength(_minWidth.getLength()));
    }

    /**
     * Model
     */
    private Object _value = null;

    @Override
    public Object getValue() {
        return _value;
    }

    @Override
    public void setValue(Object value) {
        _value = value;
    }

    /**
     * Wartość ukrywania i wyświetlania kontrolki.
     * @param isVisible
     */
    @Override
    public void setVisible(boolean isVisible) {
        // Ignored while setHardVisible holds a value. GONE rather than INVISIBLE is used, so the
        // hidden control takes no room in its parent layout.
        if (_hardVisible == null) {
            try {
                if (isVisible) {
                    this.setVisibility(VISIBLE);
                } else {
                    this.setVisibility(GONE);
                }
                // A listener exception is caught below and passed to ExceptionHandler; the
                // visibility already set stays in effect.
                onVisibleChanged(isVisible);
            } catch (Exception e) {
                ExceptionHandler.handleException(e);
            }
        }
    }

    //#region Events

    private OnEnabledChanged _enabledChanged = null;

    @Override
    public void setOnEnabledChanged(OnEnabledChanged onEnabledChanged) {
        _enabledChanged = onEnabledChanged;
    }

    /**
     * onVisibleChanged
     */
    private OnVisibleChanged _visibleChanged = null;

    @Override
    public void setOnVisibleChanged(OnVisibleChanged onVisibleChanged) {
        _visibleChanged = onVisibleChanged;
    }

    /**
     * Przekazanie informacji o ukryciu/pokazaniu
     * @param isVisible
     */
    private void onVisibleChanged(final boolean isVisible) throws Exception {
        if (_visibleChanged != null) {
            _visibleChanged.visibleChanged(isVisible);
        }
    }

    //#endregion Events
    //#endregion IControl

    //#region IMenuSupport

    /**
     * UUID tej kontrolki
     */
    private final UUID _guid = UUID.randomUUID();

    /**
     * Przekazanie identyfikatora kontrolki. Identyfikatory powinny być unikalne globalnie.
     * @return
     */
    @Override
    public UUID getObjectId() {
        // Each instance gets its own random id at construction, and it never changes afterwards.
        return _guid;
    }

    /**
     * Lista elementów menu
     */
    private final List<MenuItem> _menuItems = new ArrayList<MenuItem>();

    /**
     * Lista elementów menu
     * @return
     */
    @Override
    public List<MenuItem> getMenuItems() {
        // Returns the live list, not a copy; nothing in this class adds to it.
        return _menuItems;
    }

    //#endregion IMenuSupport

    //#region IControlContainer
    //endregion IControlContainer
	//#endregion Interface

	//#region PrivateMethod

    public BinaryFileView(Context context) throws Exception {
        super(context);
        initialize(context);
    }

    public BinaryFileView(Context context, AttributeSet attrs) throws Exception {
        super(context, attrs);
        initialize(context);
    }

    /**
     * Inicjalizacja
     * @param context
     * @throws Exception
     */
    private void initialize(Context context) throws Exception {
        this.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        // The two callback fields are already set here, because Java runs field initializers
        // before the constructor body, so the factory receives non-null listeners.
        _viewFactory = new ViewFactory(_onSelectedBinaryFile, _onReviewClicked);

        this.setWillNotDraw(false);
        this.setOrientation(VERTICAL);

        // Stopka
        _footer = new Footer(context);
        // The footer reports mode picks through _onViewModeChanged, which calls setViewMode.
        _footer.setOnViewModeChanged(_onViewModeChanged);

        _viewLayout = new LinearLayout(context);
        _viewLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));

        // The view area is added first so that it sits above the footer in this vertical layout.
        this.addView(_viewLayout);
        this.addView(_footer);

        // The items whose icons the setIcon* methods set. This view has no actions for them, so
        // they are not added to _menuItems.
        _newEvent = createMenuItem(getResources().getString(R.string.Nowy), null);
        _gotoItem = createMenuItem(getResources().getString(R.string.GotoName), null);
        _findItem = createMenuItem(getResources().getString(R.string.FindName), null);
        _copyMoveItem = createMenuItem(getResources().getString(R.string.CopyMoveName), null);

        // Builds the first display view, list mode by default. It must come after _viewFactory and
        // _footer exist, since setViewMode uses the factory and updateViews marks the mode in the
        // footer.
        this.setViewMode(_viewMode);
        // Requires the application object to implement IApplication, otherwise the cast throws
        // ClassCastException; the reference is used only when a file is reviewed.
        _application = (IApplication)context.getApplicationContext();
    }

    /**
     * Cancelable configuration
     */
    private Boolean _hardEnabled = null;
    private Boolean _hardVisible = null;

    @Override
    public void setHardEnabled(Boolean isEnabled) {
        // Cleared first so that the setEnabled call below is not blocked by the previous hard
        // value, then stored to lock the state. For example, setHardEnabled(false) disables the
        // control, later setEnabled(true) calls are ignored, and setHardEnabled(null) unlocks
        // without changing the current state.
        _hardEnabled = null;
        if (isEnabled != null) {
            setEnabled(isEnabled);
        }
        _hardEnabled = isEnabled;
    }

    @Override
    public void setHardVisible(Boolean isVisible) {
        // Same clear, apply and lock order as setHardEnabled, applied to visibility.
        _hardVisible = null;
        if (isVisible != null) {
            setVisible(isVisible);
        }
        _hardVisible = isVisible;
    }

    //#endregion PrivateMethod

    //#region Data and Events
    private IApplication _application;

    private ViewMode _viewMode = ViewMode.ListView;

    /**
     * Zmiana trybu przegladania.
     */
    private final OnViewModeChanged _onViewModeChanged = new OnViewModeChanged() {

        @Override
        public void viewModeChanged(ViewMode viewMode) throws Exception {
            setViewMode(viewMode);
        }
    };

    /**
     * Ustawienie w jakim trybie ma zostać wyświetlony kontrol
     * @param viewMode Tryb
     * @throws Exception
     */
    public void setViewMode(ViewMode viewMode) throws Exception {
        _viewMode = viewMode;
        // The same mode returns the same cached instance, so its state survives a switch to the
        // other mode and back.
        _view = _viewFactory.getView(getContext(), _viewMode);
        updateViews();
    }

    /**
     * Dane do zobrazowania.
     */
    private List<BinaryFileItem> _dataSource = new ArrayList<BinaryFileItem>();

    /**
     * Ustawienie danych
     */
    public void setDataSource(List<BinaryFileItem> dataSource) throws Exception {
        // Copies the items, so later changes to the caller's list are not seen until the next
        // call; a null argument makes addAll throw.
        _dataSource.clear();
        _dataSource.addAll(dataSource);
        updateViews();
    }

    /**
     * Aktualizowanie widoków.
     */
    private void updateViews() throws Exception {
        // Checked view
        _footer.setSelectedView(_viewMode);

        // Clear layout
        View oldView = _viewLayout.getChildAt(0);
        // Child 0 is the previous display view, because the display view is always added before
        // the empty view.
        if(oldView != null){
            oldView.setVisibility(INVISIBLE);
        }
        // Also removes the empty view; both are added again below, so after this method the inner
        // layout holds the display view followed by the empty view.
        _viewLayout.removeAllViews();

        IDisplayView displayView = _view;
        // Each IDisplayView the factory returns must also be an Android View for this cast to
        // succeed.
        View view = (View)displayView;
        view.setVisibility(VISIBLE);
        _viewLayout.addView(view);


        initializeEmptyView();

        _viewLayout.addView(_emptyView);
        // The same empty view instance is handed to whichever display view is current.
        _view.setEmptyView(_emptyView);

        if (_dataSource != null) {
            _view.setDataSource(_dataSource);
        }
    }

    private void initializeEmptyView() {
        // Built only once, starting as GONE.
        if(_emptyView == null) {
            _emptyView = new EmptyView(getContext());
            _emptyView.setVisibility(GONE);
        }
    }

    /**
     * Obsługa zdarzenia wyboru pliku
     */
    private final OnSelectedBinaryFile _onSelectedBinaryFile = new OnSelectedBinaryFile() {
        @Override
        public void selectedFile(BinaryFileItem binaryFile) throws Exception {
            selectedBinaryFile(binaryFile);
        }
    };

    /**
     * Okno detali dokumentu.
     */
    private DetailsView _detailsView = null;

    /**
     * Obsługa kliknięcia na plik.
     * @param binaryFile 
     */
    protected void selectedBinaryFile(BinaryFileItem binaryFile) throws Exception {
        // Jeśli dialog jest pusty to go zainicjalizuj, jeśli nie wystarczy zaktualizować tylko to co wymagane.
        if (_detailsView == null) {
            Context cxt = getContext();
            _detailsView = new DetailsView(cxt, _onReviewClicked);
        }
        _detailsView.setBinaryFileItem(binaryFile);
        _detailsView.showDialog();
    }

    /**
     * Obsługa zdarzenia podglądu pliku
     */
    private OnSelectedBinaryFile _onReviewClicked = new OnSelectedBinaryFile() {
        @Override
        public void selectedFile(BinaryFileItem binaryFile) throws Exception {
            handleSelectedFile(binaryFile);
        }
    };

    /**
     * Only ActivityNotFoundException, which startActivity in showFile throws when no installed app
     * handles the intent, becomes a toast; any other exception goes to the caller.
     */
    private void handleSelectedFile(BinaryFileItem binaryFile) throws Exception {
        try {
            reviewBinaryFile(binaryFile);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(getContext(), NoAppError, Toast.LENGTH_LONG).show();
        }
    }

    //#endregion Data

    //#region FilePathsResolve in Cache
    /**
     * Podgląd pliku zależnie od jego rodzaju
     * @param binaryFile
     * @throws Exception
     */
    protected void reviewBinaryFile(BinaryFileItem binaryFile) throws Exception {
        // A type not listed in the switch reaches default, and nothing is shown.
        BinaryFileType type = binaryFile.getBinaryFileType();

        switch (type) {
            case File:
                showFile(binaryFile);
                break;

            case Media:
                showMedia(binaryFile);
                break;

            case Photo:
                showImage(binaryFile);
                break;
            default:
                break;
        }
    }

    /**
     * Pokazuje multimedia
     * @param file
     * @return
     * @throws Exception
     */
    private boolean showMedia(BinaryFileItem file) throws Exception {
        // An item without a value goes to the image viewer instead of the multimedia player.
        if (file.hasValue()) {
            String name = file.getName();
            String path = file.getPath();
            _application.showMultimedia(getContext(), path, name);
        } else {
            showImage(file);
        }
        return false;
    }

    /**
     * Pokazuje plik graficzny we wspólnym ui
     * @param file
     * @return
     */
    private boolean showImage(BinaryFileItem file) {
        // Wraps the single item in a one-element list and passes it both as the collection and as
        // the item to start on.
        ArrayList<IBinaryFile> files = new ArrayList<IBinaryFile>(1);
        files.add(file);
        _application.showImage(getContext(), files, file, file.getName(), null);
        return true;
    }

    /**
     * Wypakowuje plik do katalogu cache
     * @param file
     * @throws Exception
     */
    private Uri extractFile(BinaryFileItem file) throws Exception {
        String fileName = file.getName();
        // The extension may arrive with a leading dot; everything up to and including the first
        // dot is dropped, so ".pdf" becomes "pdf" and a null type becomes an empty extension.
        String fileExt = file.getFileType();
        if (fileExt == null) {
            fileExt = "";
        }
      
        int dotPosition = fileExt.indexOf('.');
        if (dotPosition >= 0) {
            fileExt = fileExt.substring(dotPosition+1);
        }

        // Spacje w nazwach pliku zamieniane są na "_"
        fileName = fileName.replace(' ', '_');

        Uri uri = null;
        File f = new File(file.getPath());
        // Copies the file at file.getPath() into the cache under the cleaned name, so "My report"
        // with "pdf" becomes My_report.pdf; null means the copy failed and createCacheFile has
        // already shown a toast.
        f = createCacheFile(f, fileName, fileExt);
        if (f != null) {
            // The authority is the package name plus ".provider", which must match a FileProvider
            // declared in the app manifest with a path that covers the external cache dir.
            uri = FileProvider.getUriForFile(getContext(), getContext().getApplicationContext().getPackageName() + ".provider", f);
        }
        return uri;
    }

    /**
     * Pokazuje plik
     *
     * @param file
     * @return false gdy null
     */
    private boolean showFile(BinaryFileItem file) throws Exception {
        if (file.hasValue()) {
            Uri uri = extractFile(file);
            // uri jest null, gdy nie udało się utworzyć pliku tymczasowego
            if (uri != null) {
                MimeTypeMap myMime = MimeTypeMap.getSingleton();
                // The MIME type comes from the extension of the cache file's URI path, e.g.
                // My_report.pdf gives application/pdf; an unknown extension leaves the type null.
                String mimeType = myMime.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.getPath()));

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, mimeType);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Lets the viewer app read the content URI. The next line requires the view to be
                // hosted with an Activity context for its cast.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                ((Activity) getContext()).startActivity(intent);
                return true;
            } else {
                return false;
            }
        } else {
            // Items without a value go to the image viewer, as in showMedia.
            showImage(file);
            return false;
        }
    }

    /**
     * Kopiowanie pliku. Plik jest kasowany przy zakończeniu aplikacji
     *
     * @param file
     * @param name nazwa pliku
     * @param type typ pliku
     * @return 
     * @throws IOException
     */
    private File createCacheFile(File file, String name, String type) throws IOException {
        File resultFile = null;
        File cacheFile = null;
        FileOutputStream fos = null;
        FileInputStream fis = null;
        try {
            // A null path, when the external cache dir is unavailable, skips the copy and leads to
            // the failure toast below.
            String path = createFilePath(name, type);
            if (path != null) {
                cacheFile = new File(path);
    
                // FileOutputStream creates or overwrites the file, so reviewing an item with the
                // same name again replaces the earlier copy.
                fos = new FileOutputStream(cacheFile);
                fis = new FileInputStream(file);
                FileChannel foc = fos.getChannel();
                FileChannel fic = fis.getChannel();
                // Copies the whole source, from position 0 up to its size, in one transferFrom
                // call.
                foc.transferFrom(fic, 0, fic.size());
                // On success the streams are closed here; the closeQuietly calls in finally then
                // have no effect on closed streams and matter only when an exception left them
                // open.
                foc.close();
                fic.close();
                fos.close();
                fis.close();
                // The copy is removed only if the VM exits normally.
                cacheFile.deleteOnExit();
                resultFile = cacheFile;
            }
        } catch (Exception e) {
            // A partly written cache file is deleted, and the exception is handled here instead of
            // being thrown, so callers see only a null result.
            if (cacheFile != null) {
                cacheFile.delete();
            }
            ExceptionHandler.handleException(e);
        } finally {
            closeQuietly(fos);
            closeQuietly(fis);
        }
        // Reached both after a caught exception and when no path could be built; the toast uses
        // the application context.
        if (resultFile == null) {
            Context context = getContext();
            Context appContext = context.getApplicationContext();
            Toast.makeText(appContext,"Nie udało się zapisać tymczasowego pliku.", Toast.LENGTH_SHORT).show();
        }
        return resultFile;
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // nothing more can be done here
            }
        }
    }

    /**
     * Tworzenie ściezki do pliku.
     * @param fileName
     * @param fileType
     * @return
     */
    private String createFilePath(String fileName, String fileType) {
        Context cxt = getContext();
        // getExternalCacheDir returns null when shared storage is not available, and then this
        // method returns null.
        File dir = cxt.getExternalCacheDir();
        String path = null;
        if (dir != null) {
            // Name and extension are joined with a dot even when the extension is empty, giving
            // e.g. "notes.".
            path = dir.getAbsolutePath() + "/" + fileName + "." + fileType;
        }
        return path;
    }

    //#endregion FilePathsResolve in Cache

    //#region Navigation items Menu Icons

    /**
     * Ikonka dodawanego pliku
     * @param add
     */
    public void setIconAdd(Bitmap add){
        _newEvent.setImage(add);
    }

    /**
     * Ikonka akcji "idz do...".
     * @param go
     */
    public void setIconGoto(Bitmap go){
        _gotoItem.setImage(go);
    }

    /**
     * Ikonka akcji "znajdz".
     * @param find
     */
    public void setIconSearch(Bitmap find){
        _findItem.setImage(find);
    }

    /**
     * Ikonka akcji "cut, copy, paste"
     * @param copymove
     */
    public void setIconCopyMove(Bitmap copymove){
        _copyMoveItem.setImage(copymove);
    }

    //#endregion Navigation items Menu Icons

    /**
     * Ustawia komunikat zwracany w przypadku braku danych
     * @param text text do wyświetlenia
     */
    public void setEmptyInfoText(String text){
        // Creates the empty view if updateViews has not yet done so, so the text can be set at any
        // time; the cast requires EmptyView to be a TextView.
        initializeEmptyView();
        ((TextView)_emptyView).setText(text);
    }

    /**
     * Czy ma możliwość bycia enabled
     */
    private boolean _canBeEnabled = true;

    @Override
    public void setCanBeEnabled(boolean canBeEnabled) {
        // Keeps the last requested _enabled value: setCanBeEnabled(false) disables the control,
        // and setCanBeEnabled(true) restores whatever setEnabled last asked for. Unlike
        // setEnabled, this path does not check _hardEnabled.
        _canBeEnabled = canBeEnabled;
        if (canBeEnabled) {
            enable(_enabled);
        } else {
            enable(false);
        }
    }

    /**
     * Czy control ma być enabled
     */
    private boolean _enabled = true;

    private void enable(boolean enabled) {
        // Calls the LinearLayout implementation directly, bypassing this class's setEnabled
        // override and its checks; the listener runs after the state has changed.
        super.setEnabled(enabled);
        try {
            if (_enabledChanged != null) {
                _enabledChanged.enabledChanged(enabled);
            }
        } catch (Exception e) {
            ExceptionHandler.handleException(e);
        }
    }

    /**
     * Zwraca ikonę powiązaną z rodzajem pliku.
     * @param binaryFile
     * @return
     */
    public static Bitmap getThumbnailByFileType(IBinaryFile binaryFile, boolean forMerge){
        int resource;
        // The type is compared with its leading dot and case-sensitively, so ".pdf" gets the PDF
        // icon while ".PDF", ".docx" or a null type get the generic file icon.
        String fileType = binaryFile.getFileType();
        if (fileType == null) {
            resource = R.drawable.ico_file;
        }else if(fileType.equals(".doc")){
			resource = R.drawable.ico_file_doc;
		} else if (fileType.equals(".pdf")) {
			resource = R.drawable.ico_file_pdf;
		} else if (fileType.equals(".ppt") || fileType.equals(".pptx")) {
			resource = R.drawable.ico_file_ppt;
		} else if (fileType.equals(".xls")) {
			resource = R.drawable.ico_file_xls;
		} else {
            resource = R.drawable.ico_file;
        }
        // forMerge only chooses which BitmapManager getter loads the chosen resource.
        if (forMerge) {
            return BitmapManager.getInstance().getResourceBitmapForMerge(resource);
        } else {
            return BitmapManager.getInstance().getResourceBitmap(resource);
        }
    }
    @Override
    public void removeControl(IControl control) {
    }
    @Override
    public void clear() {
    }
    @Override
    public void addControl(IControl control, ControlLayoutInfo info)
            throws LibraryException {
    }

}
