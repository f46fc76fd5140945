package ZallaTia.Controls;

import ZallaTia.Common.ControlLayoutInfo;
import ZallaTia.Common.Dictionary.ContextType;
import ZallaTia.Common.Dictionary.Dictionary;
import ZallaTia.Common.Exception.ExceptionHandler;
import ZallaTia.Common.Exception.LibraryException;
import ZallaTia.Common.IControl;
import ZallaTia.Common.IControlContainer;
import ZallaTia.Common.IMargin;
import ZallaTia.Common.Layout.OffsetValue;
import ZallaTia.Common.Layout.Unit;
import ZallaTia.Common.OnActivityStateChanged;
import ZallaTia.Controls.Menu.MenuItem;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A ScrollView may host only one direct child, so all content goes into _contentLayout. addView,
 * clear, removeControl and removeAllViews operate on that layout.
 */
public class ScrollPanel extends ScrollView implements IControl, IControlContainer, IMenuSupport, IMargin {

    private final UUID _guid = UUID.randomUUID();
    private OnVisibleChanged _visibleChanged = null;
    private Unit _minHeight = null;
    private Unit _minWidth = null;
    private Object _value = null;
    private OnEnabledChanged _enabledChanged = null;
    private final List<MenuItem> _menuItems = new ArrayList<>();
    private LinearLayout _contentLayout;

    /**
     * Podstawowy konstruktor kontrolki.
     * @param context Kontekst aplikacji.
     */
    public ScrollPanel(Context context) {
        super(context);
        this.initialize();
    }

    /**
     * Konstruktor kontrolki z atrybutami.
     * @param context Kontekst aplikacji.
     * @param attrs Atrybuty.
     */
    public ScrollPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initialize();
    }

    /**
     * Konstruktor kontrolki z atrybutami oraz domyślnym stylem.
     * @param context Kontekst aplikacji.
     * @param attrs Atrybuty.
     * @param defStyleAttr Atrybut domyślnego stylu.
     */
    public ScrollPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.initialize();
    }

    /**
     * Dodanie kontrolki do kolekcji kontrolek w panelu.
     * @param control Dodawana kontrolka.
     * @param layoutInfo Informacje o położeniu kontrolki.
     * @throws LibraryException Wyjątek LibraryException.
     */
    @Override
    public void addControl(IControl control, ControlLayoutInfo layoutInfo) throws LibraryException {
        // layoutInfo must be non-null. A position id marks an inner control such as a menu item,
        // and no id means regular content.
        Integer oidx = layoutInfo.getLayoutPositionId();
        if (oidx != null) {
            this.addInnerControl(oidx, control);
        } else {
            View view = (View) control;
            // The view added may be the one returned by createExtendedView, laid out for the
            // current content orientation.
            view = ControlExtension.createExtendedView(this.getContext(), view, this._contentLayout.getOrientation());
            if(view instanceof EditText) {
                this.setFocusable(true);
                this.setFocusableInTouchMode(true);
            }
            _contentLayout.addView(view);
        }
    }

    @Override
    public void addView(View child) {
        // Redirected so callers cannot add a second direct child to the ScrollView.
        this._contentLayout.addView(child);
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        this._contentLayout.addView(child, params);
    }

    /**
     * Dodanie kontrolki wewnętrznej o podanym indeksie.
     *
     * @param oidx
     * @param control
     * @throws LibraryException
     */
    private void addInnerControl(int oidx, IControl control) throws LibraryException {
        // Only MenuControl is accepted, and the control must be a MenuItem. Any other id throws a
        // translated LibraryException.
        switch (oidx) {
            case MenuControl:
                MenuItem menuItem = (MenuItem) control;
                this._menuItems.add(menuItem);
                menuItem.setParent(this);
                break;
            default:
                throw new LibraryException(Dictionary.getInstance().translate("9b7ff32c-fd1d-48b2-8135-ea61b6b980e2", "Nieznany indeks kontrolki wewnętrznej.", ContextType.Error));
        }
    }

    /**
     * Czyszczenie kolekcji kontrolek w panelu.
     */
    @Override
    public void clear() {
        // Menu items are kept and only the content is cleared.
        _contentLayout.removeAllViews();
    }

    /**
     * Wysokość kontrolki w jednostce miary.
     * @return Wysokość kontrolki w jednostce miary.
     */
    @Override
    public Unit getControlHeight() {
        return new Unit(Math.round(getMeasuredHeight() / DisplayMeasure.getInstance().getDensity()));
    }

    /**
     * Kontrolka-rodzic.
     * @return Kontrolka-rodzic.
     */
    @Override
    public IControl getControlParent() {
        ViewParent viewParent = this.getParent();
        if (viewParent instanceof IControl)
            return (IControl) viewParent;
        return null;
    }

    /**
     * Szerokość kontrolki w jednostce miary.
     * @return Szerokość kontrolki w jednostce miary.
     */
    @Override
    public Unit getControlWidth() {
        return new Unit(Math.round(getMeasuredWidth() / DisplayMeasure.getInstance().getDensity()));
    }

    /**
     * Kolekcja elementów menu panelu.
     * @return Kolekcja elementów menu panelu.
     */
    @Override
    public List<MenuItem> getMenuItems() {
        return this._menuItems;
    }

    /**
     * Minimalna wysokość kontrolki w jednostce miary.
     * @return Minimalna wysokość kontrolki w jednostce miary.
     */
    @Override
    public Unit getMinHeightAsUnit() {
        return this._minHeight;
    }

    /**
     * Minimalna szerokość kontrolki w jednostce miary.
     * @return Minimalna szerokość kontrolki w jednostce miary.
     */
    @Override
    public Unit getMinWidthAsUnit() {
        return this._minWidth;
    }

    /**
     * Identyfikator GUID kontrolki.
     * @return Identyfikator GUID kontrolki.
     */
    @Override
    public UUID getObjectId() {
        return this._guid;
    }

    /**
     * Wartość kontrolki.
     * @return Wartość kontrolki.
     * @throws Exception
     */
    @Override
    public Object getValue() throws Exception {
        return this._value;
    }

    /**
     * Inicjalizacja kontrolki.
     */
    private void initialize() {
        Context context = this.getContext();
        _contentLayout = new LinearLayout(context);
        _contentLayout.setOrientation(LinearLayout.VERTICAL);
        FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        _contentLayout.setLayoutParams(frameLayoutParams);
        // Posted, so the reset to the top runs later on the UI thread rather than during
        // construction.
        autoScrollPanelToTop();
        // Must use super: the overridden addView would try to add the layout into itself.
        super.addView(_contentLayout);
    }

    /**
     * Automatyczne przewijanie na górę panelu.
     */
    private void autoScrollPanelToTop() {
        post(new Runnable() {
            @Override
            public void run() {
                scrollTo(0, 0);
            }
        });
    }

    /**
     * Określenie, czy kontrolka jest widoczna.
     * @return Wartość odpowiadająca temu, czy kontrolka jest widoczna.
     */
    @Override
    public boolean isVisible() {
        return this.getVisibility() == View.VISIBLE;
    }

    /**
     * Usunięcie kontrolki z kolekcji kontrolek panelu.
     * @param control Usuwana kontrolka.
     */
    @Override
    public void removeControl(IControl control) {
        _contentLayout.removeView((View) control);
    }

    /**
     * Ustawienie stanu kontrolki.
     * @param value Wartość odpowiadająca stanowi kontrolki.
     */
    @Override
    public void setEnabled(boolean value) {
        // Ignored once a hard state is set. _enabled is stored even while _canBeEnabled is false,
        // so setCanBeEnabled(true) can apply it later.
        if (this._hardEnabled == null) {
            this._enabled = value;
            if (this._canBeEnabled)
                this.enable(value);
        }
    }

    /**
     * Minimalna wysokość kontrolki.
     * @param value Minimalna wysokość kontrolki.
     */
    @Override
    public void setMinHeight(Unit value) {
        this._minHeight = value;
        // value must be non-null. The Unit is kept as given.
        super.setMinimumHeight(DisplayMeasure.getInstance().scaleDipLength(this._minHeight.getLength()));
    }

    /**
     * Minimalna szerokość kontrolki.
     * @param value Minimalna szerokość kontrolki.
     */
    @Override
    public void setMinWidth(Unit value) {
        this._minWidth = value;
        super.setMinimumWidth(DisplayMeasure.getInstance().scaleDipLength(this._minWidth.getLength()));
    }

    /**
     * Zdarzenie zmiany stanu kontrolki.
     * @param value Zdarzenie zmiany stanu kontrolki.
     */
    @Override
    public void setOnEnabledChanged(OnEnabledChanged value) {
        this._enabledChanged = value;
    }

    /**
     * Zdarzenie zmiany widoczności kontrolki.
     * @param value Zdarzenie zmiany widoczności kontrolki.
     */
    @Override
    public void setOnVisibleChanged(OnVisibleChanged value) {
        this._visibleChanged = value;
    }

    /**
     * Metoda ustawia kierunek rozmieszczenia zawartości na kontrolce
     * @param vertical
     */
    public void setOrientation(int vertical) {
        // Takes LinearLayout orientation constants. It also changes the orientation used to wrap
        // controls added afterwards.
        _contentLayout.setOrientation(vertical);
    }

    /**
     * Metoda zwraca kierunek rozmieszczenia zawartości na kontrolce
     *
     * @return
     */
    public int getOrientation() {
        return _contentLayout.getOrientation();
    }


    /**
     * Ustawienie dowolnej wartości kontrolki.
     * @param value Wartość kontrolki.
     */
    @Override
    public void setValue(Object value) {
        this._value = value;
    }

    /**
     * Ustawienie widoczności kontrolki.
     * @param value Wartość odpowiadająca temu, czy kontrolka ma być widoczna.
     */
    @Override
    public void setVisible(boolean value) {
        if (this._hardVisible == null) {
            try {
                if (value)
                    this.setVisibility(View.VISIBLE);
                else
                    this.setVisibility(View.GONE);
                if (this._visibleChanged != null)
                    this._visibleChanged.visibleChanged(value);
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }
        }
    }

    /**
     * Ustawienie wagi kontrolki.
     * @param weight Waga kontrolki.
     */
    public void setWeight(float weight) {
        // Reassigning the current params makes setLayoutParams rebuild them with the weight.
        // Without params yet, the weight is kept and used on the next setLayoutParams.
        _weight = weight;
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        setLayoutParams(layoutParams);
    }

    private Float _weight = null;

    /**
     * Parametry wyglądu kontrolki.
     * @param params Parametry wyglądu kontrolki.
     */
    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        // The margin is applied after the rebuild, so replacing the params does not lose it.
        params = setupLayoutParams(params);
        if(this._margin != null && params instanceof MarginLayoutParams) {
            ((MarginLayoutParams) params).setMargins(this._margin.getLeft(), this._margin.getTop(), this._margin.getRight(), this._margin.getBottom());
        }
        // Null params are dropped rather than passed to the superclass.
        if (params != null) {
            super.setLayoutParams(params);
        }
    }

    /**
     * Ustawienie parametrów wyglądu kontrolki.
     * @param params Parametry wyglądu kontrolki.
     */
    private ViewGroup.LayoutParams setupLayoutParams(ViewGroup.LayoutParams params) {
        if (_weight != null && params != null) {
            // Only width and height are carried over into the weighted params.
            return new LinearLayout.LayoutParams(params.width, params.height, _weight);
        } else
            return params;
    }

    @Override
    public void removeAllViews() {
        // Keeps _contentLayout as the single child.
        _contentLayout.removeAllViews();
    }

    private Boolean _hardEnabled = null;

    @Override
    public void setHardEnabled(Boolean value) {
        this._hardEnabled = null;
        if (value != null)
            this.setEnabled(value);
        this._hardEnabled = value;
    }

    private Boolean _hardVisible = null;

    @Override
    public void setHardVisible(Boolean value) {
        this._hardVisible = null;
        if (value != null)
            this.setVisible(value);
        this._hardVisible = value;
    }

    private boolean _canBeEnabled = true;

    @Override
    public void setCanBeEnabled(boolean value) {
        this._canBeEnabled = value;
        if (value)
            this.enable(this._enabled);
        else
            this.enable(false);
    }

    private boolean _enabled = true;

    /**
     * Ustawia faktyczny stan kontrolki.
     * Ustaw false, aby wyłączyć kontrolkę.
     * @param enable
     */
    private void enable(boolean enable) {
        //przypisuje ustawiony stan
        super.setEnabled(enable);

        // Children are allowed to be enabled only when this panel is both enabled and permitted.
        // Their own _enabled is untouched, so re-enabling restores them.
        final boolean childsEnable = (this._canBeEnabled && this._enabled);

        notifyChilds(_contentLayout, childsEnable);

        //wywołuje zdarzenie
        try {
            if (_enabledChanged != null) {
                _enabledChanged.enabledChanged(enable);
            }
        } catch (Exception ex) {
            ExceptionHandler.handleException(ex);
        }
    }

    /**
     * Powiadamia dzieci
     *
     * @param parentView
     * @param childsEnable
     */
    private void notifyChilds(ViewGroup parentView, boolean childsEnable) {
        // IControl children handle their own subtree through setCanBeEnabled and are not descended
        // into. Plain ViewGroups are searched recursively.
        int i = parentView.getChildCount();
        for (int j = 0; j < i; j++) {
            final View childView = parentView.getChildAt(j);
            if (childView instanceof IControl)
                ((IControl)childView).setCanBeEnabled(childsEnable);

            else if (childView instanceof ViewGroup)
                notifyChilds((ViewGroup) childView, childsEnable);
        }
    }

    /**
     * Layout position id that addInnerControl routes to the menu.
     */
    private static final int MenuControl = 1;

    /**
     * Metoda zmienia kolor tła panelu zawartości
     *
     * @param color
     */
    public void setContentPanelBackgroundColor(int color) {
        _contentLayout.setBackgroundColor(color);
    }

    private OffsetValue _margin;

    @Override
    public void setMargin(OffsetValue value) {
        // Stored only, and applied on the next setLayoutParams.
        _margin = value;
    }

    @Override
    public OnActivityStateChanged getOnActivityStateChanged() {
        return null;
    }
}
