/*
 * Shows one binary file as an image in a zoomable TouchImageView, beneath an info bar that holds
 * the file's extra text and creation date, and offers a share menu item. showFile is the entry
 * point: it records the file for sharing and refreshes the info bar. It then shows the thumbnail
 * when the file has no path, shows a downsampled decode of the path when the file is of Photo
 * type, and otherwise hides the image. The share item is enabled only when a bitmap was obtained.
 * Horizontal swipes reach the caller's handler through the image view, and also through a
 * SweepController on the panel's own touch events once setOnHorizontalMovement has been called.
 */
package ZallaTia.Controls.ImageReview;

import ZallaTia.Common.Bitmap.BitmapManager;
import ZallaTia.Common.Controller.Sweep.OnHorizontalMovement;
import ZallaTia.Common.Controller.Sweep.SweepController;
import ZallaTia.Common.CustomColor;
import ZallaTia.Common.DateFormatter;
import ZallaTia.Common.Dictionary.ContextType;
import ZallaTia.Common.Dictionary.Dictionary;
import ZallaTia.Common.Exception.ExceptionHandler;
import ZallaTia.Common.Exception.LibraryException;
import ZallaTia.Common.Files.BinaryFileTools;
import ZallaTia.Common.Files.BinaryFileType;
import ZallaTia.Common.Files.IBinaryFile;
import ZallaTia.Common.IControl;
import ZallaTia.Common.Layout.Unit;
import ZallaTia.Common.SqlDateFormatter;
import ZallaTia.Controls.DisplayMeasure;
import ZallaTia.Controls.Drawable.DividerStyle;
import ZallaTia.Controls.Label;
import ZallaTia.Controls.Menu.MenuItem;
import ZallaTia.Controls.MultiRowList.BottomBar;
import ZallaTia.Controls.MultiRowList.BottomBarStyle;
import ZallaTia.Controls.Panel;
import ZallaTia.Controls.R;
import ZallaTia.Controls.TouchImageView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 *
 * This class is responsible for showing the image in application.
 *
 */
public class ImageReview extends Panel {

    // Variables
    // Menu item text
    private static final String MenuItemShareText = Dictionary.getInstance().translate("95d3924a-2ca9-424a-a26e-3c7b334f6fcf", "Udostępnij", ContextType.UserMessage);

    private final UUID _guid = UUID.randomUUID();
    private OnVisibleChanged _visibleChanged;

    private Unit _minHeight;
    private Unit _minWidth;

    private Object _value;
    private OnEnabledChanged _enabledChanged;

    /**
     * Menu entries exposed by getMenuItems, which initializeMenu fills with the share item.
     */
    private final List<MenuItem> _menuItems = new ArrayList<>();

    // Controls
    private TouchImageView _imageView;
    private BottomBar _infoBar;
    private Label _clientNameLabel;
    private Label _photoDateLabel;
    /**
     * Starts disabled; showImage enables it only when a bitmap was produced.
     */
    private MenuItem _shareMenuItem;

    // Sweep controller
    private SweepController _sweepController;

    // Current sharing file
    private IBinaryFile _currentFile;

    /**
     * ImageReview's constructor.
     *
     * @param context
     */
    public ImageReview(Context context) {
        super(context);
        initialize(context);
    }

    /**
     * ImageReview's constructor.
     *
     * @param context
     * @param attrs
     */
    public ImageReview(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    @Override
    public Unit getControlHeight() {
        // Measured pixels are converted to density-independent units and rounded.
        return new Unit(Math.round(getMeasuredHeight() / DisplayMeasure.getInstance().getDensity()));
    }

    @Override
    public IControl getControlParent() {
        ViewParent parent = getParent();
        if (parent instanceof IControl) {
            return (IControl) parent;
        }
        return null;
    }

    @Override
    public Unit getControlWidth() {
        return new Unit(Math.round(getMeasuredWidth() / DisplayMeasure.getInstance().getDensity()));
    }

    @Override
    public List<MenuItem> getMenuItems() {
        // Returns the live list, so callers see and change the same entries.
        return _menuItems;
    }

    @Override
    public Unit getMinHeightAsUnit() {
        return _minHeight;
    }

    @Override
    public Unit getMinWidthAsUnit() {
        return _minWidth;
    }

    @Override
    public UUID getObjectId() {
        return _guid;
    }

    @Override
    public Object getValue() {
        return _value;
    }

    @Override
    public void setValue(Object value) {
        _value = value;
    }

    @Override
    public boolean isVisible() {
        return getVisibility() == VISIBLE;
    }

    @Override
    public void setVisible(boolean value) {
        try {
            // GONE rather than INVISIBLE, so a hidden panel takes no layout space.
            if (value == true) {
                setVisibility(VISIBLE);
            } else {
                setVisibility(GONE);
            }

            if (_visibleChanged != null) {
                _visibleChanged.visibleChanged(value);
            }
        } catch (Exception ex) {
            ExceptionHandler.handleException(ex);
        }
    }

    @Override
    public void setEnabled(boolean value) {
        // Unlike GridView, there is no hard or canBeEnabled lock here: the state always changes,
        // then the listener is told, and listener errors go to ExceptionHandler.
        super.setEnabled(value);

        try {
            if (_enabledChanged != null) {
                _enabledChanged.enabledChanged(value);
            }
        } catch (Exception ex) {
            ExceptionHandler.handleException(ex);
        }
    }

    @Override
    public void setMinHeight(Unit unit) {
        _minHeight = unit;
        setMinimumHeight(DisplayMeasure.getInstance().scaleDipLength(_minHeight.getLength()));
    }

    @Override
    public void setMinWidth(Unit unit) {
        _minWidth = unit;
        setMinimumWidth(DisplayMeasure.getInstance().scaleDipLength(_minWidth.getLength()));
    }

    @Override
    public void setOnEnabledChanged(OnEnabledChanged changed) {
        _enabledChanged = changed;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            // The sweep controller sees the event first, and when it consumes the event the
            // default handling is skipped. It stays null until setOnHorizontalMovement is called,
            // and any error it throws falls through to the default handling.
            if ((_sweepController != null) && _sweepController.handleSimpleTouchEvent(event)) {
                return true;
            }
        } catch (Exception ex) {
            ExceptionHandler.handleException(ex);
        }
        return super.onTouchEvent(event);
    }

    /**
     * Method sets "horizontal movement" event handler for image review object.
     * More details can be found in OnHorizontalMovement interface.
     *
     * @param movement
     */
    public void setOnHorizontalMovement(OnHorizontalMovement movement) {
        // Set on horizontal movement event to touch image view
        _imageView.setOnHorizontalMovement(movement);

        // Created lazily, so panel-level swipe detection starts only with the first handler; later
        // calls reuse the controller and replace its handler.
        if (_sweepController == null) {
            _sweepController = new SweepController();
        }
        // Set on horizontal movement event
        _sweepController.setOnHorizontalMovement(movement);
    }

    @Override
    public void setOnVisibleChanged(OnVisibleChanged changed) {
        _visibleChanged = changed;
    }

    public void setScaleType() {
        // Resets the scale type to MATRIX, the same one set in initialize.
        _imageView.setScaleType(ImageView.ScaleType.MATRIX);
    }

    /**
     * Method shows image from local binary file or URI.
     *
     * @param file
     * @return <i>true</i> if showing succeeded, otherwise <i>false</i>
     */
    public boolean showFile(IBinaryFile file) {
        // Stored first, so the share listener uses the file most recently passed here, even one
        // that cannot be shown.
        _currentFile = file;

        // Check if we can show file as image
        String uri = file.getPath();
        // The info bar is refreshed whichever branch follows.
        refreshExtraInfoBar(file);

        // A file without a path is shown from its thumbnail; a file with a path is shown only if
        // it is of Photo type.
        if (uri == null) {
            showImage(file);
            _imageView.setVisible(true);
            return true;
        } else if (file.getBinaryFileType().equals(BinaryFileType.Photo)) {
            showImage(file);
            _imageView.setVisible(true);
            return true;
        } else {
            // Any other type hides the image view and reports false.
            _imageView.setVisible(false);
            return false;
        }
    }

    /**
     * Method decodes image bitmap from image path and downsamples it so it is not much larger than the screen.
     *
     * @param uri Image path
     * @return Resized bitmap
     */
    private Bitmap decodeBitmapFile(Uri uri) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the image dimensions into options and decodes no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(uri.getPath(), options);

        Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The larger screen side, in pixels, is the limit for both image sides.
        int size = Math.max(display.getHeight(), display.getWidth());
        int inSampleSize = 1;
        if (options.outHeight > size || options.outWidth > size) {
            int maxSize = Math.max(options.outHeight, options.outWidth);
            final double heightRatio = (double) size / maxSize;
            // The sample size is 2 to the power round(log2(maxSide / size)). A 4000 px image on a
            // 1920 px screen gives a ratio of 0.48 and an exponent of round(1.06) = 1, so a sample
            // size of 2 and a 2000 px result. A 6000 px image gives round(1.64) = 2, so 4 and 1500
            // px. Because of the rounding, the result can stay somewhat above the screen size.
            inSampleSize = (int) Math.pow(2d, (int) Math.round(Math.log(heightRatio) / Math.log(0.5d)));
        }

        // A fresh options object, so this second decode reads pixels instead of bounds only.
        final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        decodeOptions.inSampleSize = inSampleSize;

        return BitmapFactory.decodeFile(uri.getPath(), decodeOptions);
    }

    private void initialize(Context context) {
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER);

        _imageView = new TouchImageView(context);
        // Weight 1 lets the image take all the height the info bar leaves.
        LayoutParams imageParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0f);
        _imageView.setLayoutParams(imageParams);
        _imageView.setScaleType(ImageView.ScaleType.MATRIX);

        initializeClientContextBar(context);

        // The order of adding puts the info bar above the image in this vertical panel.
        addView(_infoBar);
        addView(_imageView);
        setPadding(0, 0, 0, 0);

        setGravity(Gravity.CENTER);

        // Runs after the views exist; the click listener field it uses is already set, because
        // field initializers run before the constructor body.
        initializeMenu();
    }

    private void initializeClientContextBar(Context context) {
        _infoBar = new BottomBar(context, DividerStyle.WarningBottomBar, BottomBarStyle.ImageReview);
        _infoBar.setBackgroundColor(CustomColor.WarningBottomBarBackground);
        LayoutParams infoBarParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        _infoBar.setLayoutParams(infoBarParams);

        LinearLayout layout = new LinearLayout(context);
        // 10 px of padding on each side of the two-label text column.
        layout.setPadding(10, 0, 10, 0);
        layout.setOrientation(LinearLayout.VERTICAL);

        _clientNameLabel = new Label(context);
        _photoDateLabel = new Label(context);
        _clientNameLabel.setTypeface(1);

        layout.addView(_clientNameLabel);
        layout.addView(_photoDateLabel);

        _infoBar.addContentView(layout);
    }

    private void initializeMenu() {
        // Sets sharing image button and its click listener
        Drawable shareIcon = BitmapManager.getInstance().getResourceDrawable(R.drawable.ico_share);
        _shareMenuItem = new ZallaTia.Controls.Menu.MenuItem();
        _shareMenuItem.setImage(shareIcon);
        _shareMenuItem.setName(MenuItemShareText);
        // Disabled until showImage gets a non-null bitmap.
        _shareMenuItem.setEnabled(false);
        _shareMenuItem.setOnClickListener(_shareActionMenuItemClicked);
        _menuItems.add(_shareMenuItem);
    }

    // MenuItem Listeners
    private final View.OnClickListener _shareActionMenuItemClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // Shares the file that showFile stored last; failures are logged and not rethrown.
                BinaryFileTools.shareFile(getContext(), _currentFile);
            } catch (Exception ex) {
                ExceptionHandler.logException(ex);
            }
        }
    };

    /**
     * Parses the text with parseDateTime and reformats it with formatDate. A LibraryException is
     * logged and any other exception is dropped; both cases return null.
     */
    private String parseDate(String dateToParse) {
        try {
            DateFormatter formatter = DateFormatter.getInstance();
            Date parsedDate = formatter.parseDateTime(dateToParse);
            return formatter.formatDate(parsedDate);
        } catch (LibraryException ex) {
            ExceptionHandler.logException(ex);
        } catch (Exception ex) {

        }

        return null;
    }

    private void refreshExtraInfoBar(IBinaryFile file) {
        String clientCode = file.getBinaryFileExtraInfo();

        // The bar is shown only for non-empty extra info, so a file without it also hides the date
        // label inside the bar.
        if (clientCode != null && !clientCode.isEmpty()) {
            _infoBar.setVisibility(VISIBLE);
            _clientNameLabel.setText(clientCode);
        } else {
            _infoBar.setVisibility(GONE);
        }

        Date creationDate = file.getCreationDate();
        // The creation date is written out by SqlDateFormatter and read back in parseDate; with no
        // date the label is left unchanged.
        String dateText = (creationDate != null) ? SqlDateFormatter.format(creationDate) : null;

        if (dateText != null) {
            String photoDate = parseDate(dateText);
            _photoDateLabel.setText(photoDate);
        }
    }

    private void showImage(IBinaryFile file) {
        String uri = file.getPath();
        Bitmap bitmap;
        // No path means the file's own thumbnail is used; otherwise the path is decoded and
        // downsampled to the screen.
        if (uri == null) {
            bitmap = file.getThumbnail();
        } else {
            bitmap = decodeBitmapFile(Uri.fromFile(new File(uri)));
        }
        _imageView.setImageBitmap(bitmap);
        // A null bitmap, from a missing thumbnail or a failed decode, leaves sharing disabled.
        _shareMenuItem.setEnabled(bitmap != null);
    }

}
