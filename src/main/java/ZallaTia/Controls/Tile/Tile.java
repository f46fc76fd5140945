package ZallaTia.Controls.Tile;

import ZallaTia.Common.Entity.EntityData;
import ZallaTia.Common.Exception.ExceptionHandler;
import ZallaTia.Common.Exception.LibraryException;
import ZallaTia.Common.FontManager;
import ZallaTia.Common.IControl;
import ZallaTia.Common.Layout.Unit;
import ZallaTia.Controls.Calendar.Drawer.TextDrawer;
import ZallaTia.Controls.DisplayMeasure;
import ZallaTia.Controls.Events.OnRefresh;
import ZallaTia.Controls.IMultiplicationSupport;
import ZallaTia.Data.DataRowCollection;
import ZallaTia.DataSource.IBaseDataSource;
import ZallaTia.DataSource.IDataSource;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.util.UUID;

public class Tile extends View implements IControl, IMultiplicationSupport {
    //region fields
    /**
     * Stałe dotyczące kafelka
     */
    private static final int MaxNumberOfLines = 2;
    /**
     * Text sizes are unscaled and are scaled with scaleFontSize at draw time.
     */
    private static final float DescriptionTextSize = 12;
    private static final float AmountTextSize = 12;
    private static final int NoTransparent = 255;
    private static final int HalfTransparent = 128;

    /**
     * Kolory dla poszczególnych textsetting'ów
     */
    private static final int DescriptionColor = Color.rgb(48, 48, 48);
    private static final int DisableDescriptionColor = Color.rgb(144, 144, 144);
    private static final int AmountColor = Color.rgb(74, 130, 189);
    private static final int DisableAmountColor = Color.rgb(128, 128, 128);

    /**
     * Paddingi dla poszczególnych kategorii
     */
    private static final int BottomPadding = DisplayMeasure.getInstance().scalePixelLength(9);
    private static final int BottomImagePadding = DisplayMeasure.getInstance().scalePixelLength(4);
    private static final int BetweenTextsPadding = DisplayMeasure.getInstance().scalePixelLength(7);

    /**
     * Obrazek dla danego kafelka
     */
    private Drawable _bitmap;

    /**
     * Indeks obiektu
     */
    private Integer _index = null;

    /**
     * Pobiera obiekt powiadamiajacy ze dane zsotaly odswiezone.
     */
    private OnRefresh _refresh = null;

    /**
     * Reprezentuje druga linie tekstu w kontrolce
     */
    private TextSettings _secondLineTextSettings = new TextSettings();

    /**
     * Reprezentuje pierwsza linie tekstu w kontrolce
     */
    private TextSettings _firstLineTextSettings = new TextSettings();

    /**
     * Unikalny ID obiektu
     */
    private final UUID _guid = UUID.randomUUID();

    /**
     * Pobiera powiadamiacz obsluzenia zdarzenia zmiany stanu widoczności.
     */
    private IControl.OnVisibleChanged _visibleChanged = null;

    /**
     * Pobiera powiadamiacz obsluzenia zdarzenia zmiany stanu widoczności okna.
     */
    private IControl.OnWindowVisibilityChanged _windowVisibilityChanged = null;

    /**
     * Pobiera wysokość obiektu.
     */
    private Unit _minHeight = null;

    /**
     * Pobiera szerokość obiektu.
     */
    private Unit _minWidth = null;

    /**
     * Poziom wartość kotnrolki
     */
    private Object _value = null;

    /**
     * Pobiera powiadamiacz  obsluzenia zdarzenia zmiany stanu autoryzacji.
     */
    private IControl.OnEnabledChanged _enabledChanged = null;

    /**
     * Wskazuje, czy tekst ma być zawinięty
     */
    private boolean _isWrappedText = false;

    /**
     * Wskazuje, czy kafelek jest kafelkiem na kokpicie
     */
    private  boolean _isDashboardTile = false;

    /**
     * Źródło danych dla kontrolki
     */
    private IDataSource _dataSource;

    /**
     * Wywołuje się po wczytaniu danych
     */
    private IBaseDataSource.OnLoaded _onLoaded = new IBaseDataSource.OnLoaded() {
        // Called by the data source after a load, so it assumes _dataSource is set.
        @Override
        public void loaded() throws Exception {
            updateAmountText();
        }
    };
    //endregion

    //region constructors
    /**
     * Inicjalizuje nową instancję typu Tile
     */
    public Tile(Context context) {
        super(context);
        initialize(context);
    }
    //endregion

    //region methods
    /**
     * Returns a custom control height
     */
    @Override
    public Unit getControlHeight() {
        // Converts the measured pixel height back into dip units.
        return new Unit(Math.round(this.getMeasuredHeight() / DisplayMeasure.getInstance().getDensity()));
    }

    /**
     * Returns a parent of control
     */
    @Override
    public IControl getControlParent() {
        // Only a parent that is an IControl is returned. Any other parent gives null.
        if (this.getParent() instanceof IControl) {
            return (IControl) this.getParent();
        }
        return null;
    }

    /**
     * Returns a custom control width
     */
    @Override
    public Unit getControlWidth() {
        // Converts the measured pixel width back into dip units.
        return new Unit(Math.round(this.getMeasuredWidth() / DisplayMeasure.getInstance().getDensity()));
    }

    public IDataSource getDataSource() {
        return _dataSource;
    }

    /**
     * Pobiera wysokość obiektu.
     */
    @Override
    public Unit getMinHeightAsUnit() {
        return _minHeight;
    }

    /**
     * Pobiera szerokość obiektu.
     */
    @Override
    public Unit getMinWidthAsUnit() {
        return _minWidth;
    }

    /**
     * Pobieranie unikatowego Id
     */
    @Override
    public UUID getObjectId() {
        return _guid;
    }

    /**
     * Poziom wartość kotnrolki
     */
    @Override
    public Object getValue() {
        return _value;
    }

    /**
     * Inicjalizuje instancję typu
     */
    private void initialize(Context context) {
        // Keeps onDraw running for this view.
        this.setWillNotDraw(false);
        // Without clickable, super.onTouchEvent returns false for ACTION_DOWN, later UP or CANCEL
        // events are not delivered, and _pressed would stay true, leaving the image half
        // transparent.
        setClickable(true);
        initializeDescription();
        initializeAmount();
    }

    /**
     * Skaluje fonty oraz rysuje aktualny kaflek
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int paddingLeft = this.getPaddingLeft();
        int paddingTop = this.getPaddingTop();
        int paddingRight = this.getPaddingRight();
        int paddingBottom = this.getPaddingBottom();

        int halfWidth = this.getWidth() / 2;
        int width = this.getWidth();
        int height = this.getHeight();
        int imageHeight = 0;

        /**
         * Rysowanie obrazka
         */
        if (_bitmap != null) {
            imageHeight = _bitmap.getIntrinsicHeight();
            int imageHalfWidth = _bitmap.getIntrinsicWidth() / 2;
            int imageFullWidth = _bitmap.getIntrinsicWidth();
            // The image is centered horizontally at its intrinsic size, with its top at the top
            // padding.
            _bitmap.setBounds(halfWidth - imageHalfWidth, paddingTop, halfWidth - imageHalfWidth + imageFullWidth, paddingTop + imageHeight);
            // Alpha 128 marks both the pressed and the disabled state. Alpha 255 is used
            // otherwise.
            _bitmap.setAlpha(_pressed || !isEnabled() ? HalfTransparent : NoTransparent);
            _bitmap.draw(canvas);
        }

        /**
         * Ustawienie kolorów z uwzględnieniem, czy przycisk został disabled
         */
        _firstLineTextSettings.setTextColor(isEnabled() ? DescriptionColor : DisableDescriptionColor);
        _secondLineTextSettings.setTextColor(isEnabled() ? AmountColor : DisableAmountColor);

        boolean isFirstLineTextVisible = _firstLineTextSettings.isVisibile();
        boolean isSecondLineTextVisible = _secondLineTextSettings.isVisibile();
        int textWidth = width - paddingLeft - paddingRight;

        String firtLineText = _firstLineTextSettings.getText();
        Paint fontPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The first line's scaled size sets the line spacing for both lines, even though the
        // amount may have its own size.
        float textSize = DisplayMeasure.getInstance().scaleFontSize(_firstLineTextSettings.getTextSize());
        fontPaint.setTextSize(textSize);

        // A dashboard tile always uses the bottom-anchored layout, even when wrapping is on.
        if (!_isWrappedText || _isDashboardTile) {
            // Both lines are anchored to the bottom. The amount sits on the lowest baseline and
            // the description goes 1.5 text sizes above it. For example, a scaled size of 24 puts
            // the description 36 px higher.
            int baseLine = height - paddingTop - paddingBottom - BottomPadding;

            if (isFirstLineTextVisible && isSecondLineTextVisible) {
                drawTextLine(canvas, _secondLineTextSettings, paddingLeft, textWidth, baseLine);
                drawTextLine(canvas, _firstLineTextSettings, paddingLeft, textWidth, (int)(baseLine - 1.5F * textSize));

            } else if (isFirstLineTextVisible) {
                drawTextLine(canvas, _firstLineTextSettings, paddingLeft, textWidth, baseLine);
            } else if (isSecondLineTextVisible) {
                drawTextLine(canvas, _secondLineTextSettings, paddingLeft, textWidth, baseLine);
            }
        } else {
            // In wrapped mode text starts below the image. When there is no image, imageHeight
            // stays 0 and the text starts at the top padding.
            int baseLine = paddingTop + imageHeight + BottomImagePadding;
            // Room for two description lines of 1.5 text sizes each. For example, a size of 24
            // gives (int)36 * 2 = 72 px.
            int descritpionTextHeight = (int) (1.5f * textSize) * 2;

            if (isFirstLineTextVisible && isSecondLineTextVisible) {
                drawTextWrapped(canvas, _firstLineTextSettings, paddingLeft, textWidth, baseLine, baseLine + descritpionTextHeight);
                // Judged with the typeface and width drawTextWrapped uses, so it matches the drawn wrap.
                fontPaint.setTypeface(FontManager.getInstance().getFont(_firstLineTextSettings.getTextStyle()));
                boolean isMultiLine = fontPaint.measureText(firtLineText) > textWidth;
                // Two lines move the amount down by 3 text sizes minus BetweenTextsPadding, and
                // one line by 1.5 text sizes. For example, a size of 24 gives +72 minus the
                // padding, or +36.
                int baseLine2 = isMultiLine ?
                        (int) (baseLine + (3 * textSize - BetweenTextsPadding)) : (int) (baseLine + 1.5f * textSize);
                drawTextLine(canvas, _secondLineTextSettings, paddingLeft, textWidth, baseLine2);
            } else if (isFirstLineTextVisible) {
                drawTextWrapped(canvas, _firstLineTextSettings, paddingLeft, textWidth, baseLine, baseLine + descritpionTextHeight);
            } else if (isSecondLineTextVisible) {
                drawTextLine(canvas, _secondLineTextSettings, paddingLeft, textWidth, baseLine);
            }
        }
    }

    /**
     * Ustawia wysokość kontrolki
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = getMeasuredWidth();
        int height = 0;

        ViewGroup.LayoutParams params = getLayoutParams();

        //Zmienia wysokość, gdy angumnet ustawiony na WRAP_CONTENT
        if (params.height == ViewGroup.LayoutParams.WRAP_CONTENT) {

            //Wysokość to paddingi, obrazek i po 1,5 przeskalowanego rozmiaru każdego widocznego tekstu
            height = getPaddingTop() + getPaddingBottom() + BottomPadding;
            if (_bitmap != null) {
                height += _bitmap.getIntrinsicHeight() + BottomImagePadding;
            }
            if (_firstLineTextSettings.isVisibile()) {
                height += (int) (1.5f * DisplayMeasure.getInstance().scaleFontSize(_firstLineTextSettings.getTextSize()));
            }
            if (_secondLineTextSettings.isVisibile()) {
                height += (int) (1.5f * DisplayMeasure.getInstance().scaleFontSize(_secondLineTextSettings.getTextSize()));
            }

        } else if (params.height == ViewGroup.LayoutParams.MATCH_PARENT) {

            // For MATCH_PARENT the height measured by super is kept.
            height = getMeasuredHeight();

        } else {

            // A fixed height from the layout params is used as given. The width always comes from
            // super.
            height = params.height;

        }

        setMeasuredDimension(width, height);
    }

    /**
     * Rysuje tekst jedno linijkowy w prostokątnym obszarze
     * @param x x lewego górnego wierzchołka prostokąta
     * @param maxWidth maksymalna szerokość
     * @param baseLine y dolnego wierzchołka prostokąta
     */
    private void drawTextLine(Canvas  canvas, TextSettings textSettings, int x, int maxWidth,int baseLine) {
        String text = textSettings.getText();
        Paint fontPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float textSize = DisplayMeasure.getInstance().scaleFontSize(textSettings.getTextSize());
        fontPaint.setTextSize(textSize);
        fontPaint.setColor(textSettings.getTextColor());
        fontPaint.setTypeface(FontManager.getInstance().getFont(textSettings.getTextStyle()));
        // A bitmask test, so Gravity.CENTER also counts as centered.
        boolean isCentered = (textSettings.getGravity() & Gravity.CENTER_HORIZONTAL) == Gravity.CENTER_HORIZONTAL;
        TextDrawer.drawText(canvas, text, x, maxWidth, baseLine, fontPaint, isCentered);
    }

    /**
     * Rysuje tekst w prostokątnym obszarze zawijając wyrazy
     * @param x x lewego górnego wierzchołka prostokąta
     * @param maxWidth maksymalna szerokość
     * @param baseLineFirstLine y pierwszej linii w prostokącie
     * @param baseLineSecondLine y ddrugiej linii w prostokącie
     */
    private void drawTextWrapped(Canvas  canvas, TextSettings textSettings, int x, int maxWidth, int baseLineFirstLine, int baseLineSecondLine) {
        String text = textSettings.getText();
        Paint fontPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float textSize = DisplayMeasure.getInstance().scaleFontSize(textSettings.getTextSize());
        fontPaint.setTextSize(textSize);
        fontPaint.setColor(textSettings.getTextColor());
        fontPaint.setTypeface(FontManager.getInstance().getFont(textSettings.getTextStyle()));
        boolean isCentered = (textSettings.getGravity() & Gravity.CENTER_HORIZONTAL) == Gravity.CENTER_HORIZONTAL;
        // Wrapping is capped at MaxNumberOfLines lines.
        TextDrawer.drawTextWrapped(canvas, text, x, maxWidth, baseLineFirstLine, baseLineSecondLine, fontPaint, isCentered, MaxNumberOfLines);
    }

    /**
     * Metoda służąca inicjalizacji TextSetting'a opisującego kwotę
     */
    public void initializeAmount() {
        _secondLineTextSettings.setGravity(Gravity.CENTER_HORIZONTAL);
        _secondLineTextSettings.setTextColor(AmountColor);
        _secondLineTextSettings.setTextSize(AmountTextSize);
    }

    /**
     * Metoda służąca inicjalizacji TextSetting'a opisu
     */
    public void initializeDescription() {
        _firstLineTextSettings.setGravity(Gravity.CENTER_HORIZONTAL);
        _firstLineTextSettings.setTextColor(DescriptionColor);
        _firstLineTextSettings.setTextSize(DescriptionTextSize);
        _firstLineTextSettings.setTextStyle(Typeface.BOLD);
    }

    /**
     * Gets a value indicating whether control is being displayed
     */
    @Override
    public boolean isVisible() {
        return this.getVisibility() == View.VISIBLE;
    }

    private boolean _pressed = false;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        //region Sprawdzenie stanu przycisku
        if (action == MotionEvent.ACTION_DOWN) {
            _pressed = true;
            //Nalezy przerysowac ikone
            invalidate();
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            _pressed = false;
            //Nalezy przerysowac ikone
            invalidate();
        }
        //endregion

        return super.onTouchEvent(event);
    }

    /**
     * Odświeża zawartość kotnrolki
     */
    public void refresh(EntityData contextData) throws LibraryException, Exception {
        if (_dataSource != null) {
            // The context must be set before load so the load uses it. The refresh notifier fires
            // only after load returns.
            _dataSource.setContextData(contextData);
            _dataSource.load();
            if (_refresh != null) {
                _refresh.refresh();
            }
        }
    }

    /**
     * Ustawia tekst kwoty na podstawie pierwszego wiersza danych
     */
    private void updateAmountText() throws LibraryException {
        String amountText = "0";
        // Runs from the data source's loaded callback. Only the first row is read, and an empty
        // result shows "0".
        DataRowCollection rows = _dataSource.getItems().getData().getRows();

        if (rows.size() > 0) {
            String mapping = _secondLineTextSettings.getMapping();
            // The mapping names the column read from the row for the amount.
            amountText = rows.get(0).getValueAsString(mapping);
        }

        setAmountText(amountText);
    }

    /**
     * Sets amount text gravity
     *
     * @param gravity
     */
    public void setAmountGravity(int gravity) {
        _secondLineTextSettings.setGravity(gravity);
    }

    /**
     * Sets amount text mapping
     *
     * @param mapping
     */
    public void setAmountMapping(String mapping) {
        _secondLineTextSettings.setMapping(mapping);
    }

    /**
     * Sets amount text style
     *
     * @param style
     */
    public void setAmountStyle(int style) {
        _secondLineTextSettings.setTextStyle(style);
    }

    /**
     * Sets amount text label
     *
     * @param text
     */
    public void setAmountText(String text) {
        _secondLineTextSettings.setText(text);
        invalidate();
    }

    /**
     * Sets amount tex color
     *
     * @param color
     */
    public void setAmountTextColor(int color) {
        _secondLineTextSettings.setTextColor(color);
    }

    /**
     * Sets amount text label size
     *
     * @param size
     */
    public void setAmountTextSize(float size) {
        _secondLineTextSettings.setTextSize(size);
    }

    /**
     * Sets amount text style
     *
     * @param typeface
     */
    public void setAmountTypeface(String typeface) {
        // The string must hold an integer style constant. Anything else throws
        // NumberFormatException.
        _secondLineTextSettings.setTextStyle(Integer.parseInt(typeface));
    }

    /**
     * Sets a value indicating whether amount text is being displayed
     *
     * @param visible
     */
    public void setAmountVisibility(boolean visible) {
        _secondLineTextSettings.setVisibility(visible);
    }

    /**
     * Sets data source
     *
     * @param dataSource
     * @throws LibraryException
     */
    public void setDataSource(IDataSource dataSource) throws LibraryException {
        this._dataSource = dataSource;

        if (dataSource != null) {
            // Registering _onLoaded is what keeps the amount text in step with each load. Passing
            // null only clears the field.
            _dataSource.setOnLoaded(_onLoaded);
        }
    }

    /**
     * Ustawia wyrównanie tekstu opisu
     */
    public void setDescriptionGravity(int gravity) {
        _firstLineTextSettings.setGravity(gravity);
    }

    public void setDescriptionStyle(int style) {
        _firstLineTextSettings.setTextStyle(style);
    }

    public void setDescriptionText(String text) {
        _firstLineTextSettings.setText(text);
    }

    public void setDescriptionTextColor(int color) {
        _firstLineTextSettings.setTextColor(color);
    }

    public void setDescriptionTextSize(float size) {
        _firstLineTextSettings.setTextSize(size);
    }

    /**
     * Sets description text style
     *
     * @param typeface
     */
    public void setDescriptionTypeface(String typeface) {
        // Same rule as setAmountTypeface: the string is parsed as an integer style.
        _firstLineTextSettings.setTextStyle(Integer.parseInt(typeface));
    }

    public void setDescriptionVisibility(boolean visible) {
        _firstLineTextSettings.setVisibility(visible);
    }

    private boolean _enabled = true;
    /**
     * Sets a value indicating whether button is enabled
     *
     * @param value
     */
    @Override
    public void setEnabled(boolean value) {
        if (_hardEnabled == null) {
            this._enabled = value;
            if (_canBeEnabled) {
                enable(value);
            }
        }
    }

    public void setImage(Drawable bitmap) {
        this._bitmap = bitmap;
    }

    /**
     * Ustawia wysokość obiektu.
     */
    @Override
    public void setMinHeight(Unit value) {
        _minHeight = value;
        // value must not be null. The Unit is kept in dip, and the scaled pixel length goes to the
        // View minimum.
        this.setMinimumHeight(DisplayMeasure.getInstance().scaleDipLength(_minHeight.getLength()));
    }

    /**
     * Ustawia szerokość obiektu.
     */
    @Override
    public void setMinWidth(Unit value) {
        _minWidth = value;
        // Same rule as setMinHeight: value must not be null, and the dip length is scaled to
        // pixels.
        this.setMinimumWidth(DisplayMeasure.getInstance().scaleDipLength(_minWidth.getLength()));
    }

    @Override
    public void setOnEnabledChanged(IControl.OnEnabledChanged onEnabledChanged) {
        this._enabledChanged = onEnabledChanged;
    }

    /**
     * Sets a refresh notifier
     *
     * @param refresh
     */
    public void setOnRefresh(OnRefresh refresh) {
        this._refresh = refresh;
    }

    /**
     * Sets a new visible changed notifier
     *
     * @param visibleChanged
     */
    @Override
    public void setOnVisibleChanged(IControl.OnVisibleChanged visibleChanged) {
        _visibleChanged = visibleChanged;
    }

    /**
     * Poziom wartość kotnrolki
     */
    @Override
    public void setValue(Object value) {
        this._value = value;
    }

    /**
     * Sets a value indicating whether control is being displayed
     *
     * @param visible
     */
    @Override
    public void setVisible(boolean visible) {
        if (_hardVisible == null) {
            try {
                if (visible) {
                    this.setVisibility(View.VISIBLE);
                } else {
                    // GONE rather than INVISIBLE, so a hidden tile takes no space in the layout.
                    this.setVisibility(View.GONE);
                }

                // The listener is told after the visibility change. An exception it throws is
                // passed to ExceptionHandler and not propagated.
                if (_visibleChanged != null) {
                    _visibleChanged.visibleChanged(visible);
                }
            }
            catch (Exception exception) {
                ExceptionHandler.handleException(exception);
            }
        }
    }


    @Override
    public Integer getIndex() {
        return _index;
    }

    @Override
    public void setIndex(Integer value) {
        _index = value;
    }

    public void setOnWindowVisibilityChanged(IControl.OnWindowVisibilityChanged windowVisibilityChanged) {
        _windowVisibilityChanged = windowVisibilityChanged;
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);

        try {
            if (_windowVisibilityChanged != null) {
                // Only VISIBLE counts as visible. INVISIBLE and GONE both report false.
                _windowVisibilityChanged.windowVisibilityChanged(visibility == View.VISIBLE);
            }
        } catch (Exception ex) {
            ExceptionHandler.handleException(ex);
        }
    }

    /**
     * Odświeża zawartość kotnrolki na podstawie ostatnich danych EntityData
     */
    public void refreshWithOldContextData() throws LibraryException, Exception {
        // Reloads using whatever context data the source already holds from an earlier refresh.
        if (_dataSource != null) {
            _dataSource.load();
            if (_refresh != null) {
                _refresh.refresh();
            }
        }
    }

    private Boolean _hardEnabled = null;

    /**
     * Sets a value indicating whether control is enabled.
     *
     * @param isEnable
     */
    @Override
    public void setHardEnabled(Boolean isEnable) {
        // setEnabled must run before the lock is stored, because setEnabled returns early once
        // _hardEnabled is non-null. An earlier lock is cleared first, so later calls apply too.
        _hardEnabled = null;
        if (isEnable != null) {
            setEnabled(isEnable);
        }
        _hardEnabled = isEnable;
    }

    private Boolean _hardVisible = null;

    /**
     * Sets a value indicating whether control is visible.
     *
     * @param isEnable
     */
    @Override
    public void setHardVisible(Boolean isEnable) {
        // Same order as setHardEnabled: setVisible returns early once _hardVisible is set, so it
        // has to run first.
        _hardVisible = null;
        if (isEnable != null) {
            setVisible(isEnable);
        }
        _hardVisible = isEnable;
    }

    /**
     * Ustawia wartość informującą o tym, czy tesktzawijany
     * @param isWrappedText
     */
    public void setWrappedText(boolean isWrappedText){
        this._isWrappedText = isWrappedText;
    }

    /**
     * Ustawia wartość informującą o tym, czy kafelek jest kafelkiem na kokpicie
     * @param isDashboardTile
     */
    public void setDashboardTile(boolean isDashboardTile) {
        this._isDashboardTile = isDashboardTile;
    }

    /**
     * Czy kontrolka ma prawo być Enabled
     */
    private boolean _canBeEnabled = true;

    @Override
    public void setCanBeEnabled(boolean canBeEnabled) {
        _canBeEnabled = canBeEnabled;
        // Turning the permission back on restores the last state requested through setEnabled
        // rather than forcing true.
        if (canBeEnabled) {
            enable(_enabled);
        }
        else {
            enable(false);
        }
    }

    /**
     * Ustawia nową wartość pola enabled oraz powiadamia o zmianie tej wartości
     * @param isEnable
     */
    private void enable(boolean isEnable) {
        // The real View state changes first, then the listener is notified. Listener exceptions
        // are handled here and not thrown to the caller.
        super.setEnabled(isEnable);

        try {
            if (_enabledChanged != null) {
                _enabledChanged.enabledChanged(isEnable);
            }
        }
        catch (Exception exception) {
            ExceptionHandler.handleException(exception);
        }
    }
    //endregion
}
