package ZallaTia.Controls.Keyboard;

import ZallaTia.Common.ControlLayoutInfo;
import ZallaTia.Common.Dictionary.ContextType;
import ZallaTia.Common.Dictionary.Dictionary;
import ZallaTia.Common.Exception.ExceptionHandler;
import ZallaTia.Common.Exception.LibraryException;
import ZallaTia.Common.IControl;
import ZallaTia.Common.IControlContainer;
import ZallaTia.Common.Layout.Unit;
import ZallaTia.Common.OnActivityStateChanged;
import ZallaTia.Controls.DisplayMeasure;
import ZallaTia.Controls.R;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import androidx.core.content.res.ResourcesCompat;

import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.UUID;

/***
 * klawiatura numeryczna wirtualna
 *
 */
public class Keyboard extends LinearLayout implements IControl, IControlContainer {
    // indeks panelu lewego (przyciski do edycji tekstu)
    private static final int LeftPanel = 1;
    // odstêp miêdzy rzêdami klawiszy
    private static final int RowPadding = DisplayMeasure.getInstance().scalePixelLength(4);
    // szerokoœæ nieu¿ywanych obszarów po bokach
    private static final int KeyboardSidePadding = DisplayMeasure.getInstance().scalePixelLength(5);
    // wysokoœæ nieu¿ywanego obszaru u góry
    private static final int KeyboardTopBottomPadding = DisplayMeasure.getInstance().scalePixelLength(4);
    // sta³a wysokoœæ klawiatury
    private static final int KeyboardHeightConst = DisplayMeasure.getInstance().scalePixelLength(70);

	// kolor t³a
	private static final int KeyboardBackgroundColor = Color.rgb(18, 29, 48);
	
	// odstêp od lewej krawêdzi do lewej krawêdzi klawisza
	private static final int KeyPaddingLeft = DisplayMeasure.getInstance().scalePixelLength(3);
	// odstêp od prawej krawêdzi do prawej krawêdzi klawisza
	private static final int KeyPaddingRight = DisplayMeasure.getInstance().scalePixelLength(3);
	 
	// dziesiêtny kod klawisza separatora dziesiêtnego (kropka lub przecinek)
    private static int _decimalKeycode;
    // symbol separatora dziesiêtnego (kropka lub przecinek)
    private static String _decimalSeparator;

	/**
	 * A single listener is shared by every key, so all clicks go to sendKeyboardEvent with the
	 * key's code.
	 */
	private final OnKeyClickListener _keyClickListener = new OnKeyClickListener() {	    
	    // klawisz naciœniêty
		@Override
		public void keyClicked(int keycode) {
			sendKeyboardEvent(keycode);
		}
	};
	
    // obiekt klawiatury
    private LinearLayout _keyboard;
	// aktualnie edytowana kontrolka, która "uruchomi³a klawiaturê" (w trakcie pisania na klawiaturze prze³¹cza siê fokus pomiêdzy tê w¹tpliw¹ kontrolkê i klawisze klawiatury) 
    private View _currentView;
	/**
	 * Container that receives inner controls added at index LeftPanel; it is created in
	 * buildFunctionRow.
	 */
	private LinearLayout _leftPanel;
    // styl prezentacji klawiatury
    private KeyboardStyle _style; 
    
	/**
	 * kontekst kontrolki
	 */
	private final Context _context;

	// guid obiektu
	private final UUID _guid = UUID.randomUUID();

	private OnVisibleChanged _visibleChanged = null;        
	/**
	 * minimalna wysokoœæ 
	 */
	private Unit _minHeight = null;	
	 /**
	  * minimalna szerokoœæ
	  */
	private Unit _minWidth = null;
	/**
	 * wartosc kontrolki
	 */
	private Object _value = null;

    private OnEnabledChanged _enabledChanged = null;
    
    // kontekst "okna dialogowego"
    private PopupWindow _keyboardDialog;

    /**
     * Null means enabled is not locked. Once setHardEnabled stores a value, setEnabled is ignored.
     */
    private Boolean _hardEnabled = null;

	/**
	 * Null means visibility is not locked. Once setHardVisible stores a value, setVisible is
	 * ignored.
	 */
	private Boolean _hardVisible = null;

    /**
     * czy kontrolka mo¿e byæ uaktywniona
     */
    private boolean _canBeEnabled = true;

    /**
     * kontrolka jest uaktywniona 
     */
    private boolean _enabled = true;

   
    /**
     * konstruktor
     * @param context kontekst kontrolki
     */
    public Keyboard(Context context) {
        super(context);
        
        _context = context;
        initialize();
    }
    
    /**
     * tworzenie numerycznego rzêdu klawiszy
     * @return rz¹d klawiszy
     */
    private LinearLayout buildNumericRow() {
    	LinearLayout numericRowView = new LinearLayout(_context);
    	
    	numericRowView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    	numericRowView.setGravity(Gravity.CENTER);
    	 	
    	// The loop variable is an Integer so toString gives the label. KEYCODE_1..KEYCODE_9 follow
    	// KEYCODE_0 in order, so for example i = 3 gives KEYCODE_0 + 3 = KEYCODE_3.
    	for (Integer i = 1; i < 10; ++i) {
    		Key key = new Key(_context, KeyEvent.KEYCODE_0 + i, Key.KeyView.Text, Key.KeyType.Numeric);
    		
    		key.setText(i.toString());
    		key.setOnKeyClickListener(_keyClickListener);
    		numericRowView.addView(key);    				 		
    	}
    
    	// Zero is added last, so the single row reads 1 2 3 4 5 6 7 8 9 0.
    	Key key = new Key(_context, KeyEvent.KEYCODE_0, Key.KeyView.Text, Key.KeyType.Numeric);
    		
    	key.setText("0");
    	key.setOnKeyClickListener(_keyClickListener);
    	numericRowView.addView(key);    				 			    	
    	
    	return numericRowView;
    }
    
    /**
     * tworzenie funkcyjnego rzêdu klawiszy
     * @return rz¹d klawiszy
     */
    private LinearLayout buildFunctionRow() {
    	LinearLayout functionRowView = new LinearLayout(_context);
    	
    	functionRowView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    	functionRowView.setGravity(Gravity.CENTER);
    	// The top padding keeps this row apart from the numeric row above it.
    	functionRowView.setPadding(0, RowPadding, 0, 0); 		
    	
    	Key decimalSeparatorKey = new Key(_context, _decimalKeycode, 
    			Key.KeyView.Text, Key.KeyType.Function);
		
		decimalSeparatorKey.setText(_decimalSeparator);
		decimalSeparatorKey.setOnKeyClickListener(_keyClickListener);
		
		// This key sends KEYCODE_DEL and shows the backspace icon. It must be an Image key for
		// setImage to work.
		Key enterKey = new Key(_context, KeyEvent.KEYCODE_DEL, Key.KeyView.Image, Key.KeyType.Function);
		
		Drawable enterBitmap = ResourcesCompat.getDrawable(_context.getResources(), R.drawable.ico_backspace, null);
		enterKey.setImage(enterBitmap);
		enterKey.setOnKeyClickListener(_keyClickListener);
		
		// Weight 1 here and on rightPanel splits the spare width equally on both sides, which
		// centres the two function keys.
		_leftPanel = new LinearLayout(_context);
		LinearLayout.LayoutParams leftParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1);		
		
		_leftPanel.setLayoutParams(leftParams);
		_leftPanel.setPadding(KeyPaddingLeft, 0, KeyPaddingRight, 0);
		_leftPanel.setGravity(Gravity.CENTER);
    	
		LinearLayout rightPanel = new LinearLayout(_context);  // przesuwanie klawiszy na œrodek wydajki (panele z polami na 1:1)
	    LinearLayout.LayoutParams rightpanelparams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1);
	    rightPanel.setLayoutParams(rightpanelparams);

		// This local wrap_content panel holds the two keys. It is a different object from the
		// _leftPanel field.
		LinearLayout leftPanel = new LinearLayout(_context);	    		
	    LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);		
	    leftPanel.setLayoutParams(layoutparams);

	    leftPanel.addView(decimalSeparatorKey);
	    leftPanel.addView(enterKey);
	    
	    // The order is outer spacer, keys, spacer. Changing it moves the keys away from the
	    // centre.
	    functionRowView.addView(_leftPanel);
	    functionRowView.addView(leftPanel);
	    functionRowView.addView(rightPanel);		
    	
    	return functionRowView;
    }
    
    /**
     * tworzenie klawiatury
     * @return klawiatura
     */
    private LinearLayout createKeyboard() {
    	Context context = getContext();
    	LinearLayout keyboard = new LinearLayout(context);
    	
    	keyboard.setOrientation(LinearLayout.VERTICAL);
    	keyboard.setGravity(Gravity.CENTER_HORIZONTAL);
    	// rozmiar
    	keyboard.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    	// wype³nienie tla
    	keyboard.setPadding(KeyboardSidePadding, KeyboardTopBottomPadding, KeyboardSidePadding, 0);
    	// kolor t³a 
    	keyboard.setBackgroundColor(KeyboardBackgroundColor);
    	// rzêdy klawiszy (numeryczny, funkcyjny)
    	keyboard.addView(buildNumericRow());
    	// Building this row assigns _leftPanel, so addInnerControl depends on the keyboard having
    	// been created in the constructor.
    	keyboard.addView(buildFunctionRow());
    	
    	return keyboard;		
    }
    
    /**
     * wysokoœæ kontrolki
     * @return wysokoœæ kontrolki
     */
    @Override
    public Unit getControlHeight() {
        // The measured height is 0 until the first layout pass.
        return new Unit(Math.round(getMeasuredHeight() / DisplayMeasure.getInstance().getDensity()));
    }

    /**
     * parent kontrolki
     * @return parent kontrolki
     */
    @Override
    public IControl getControlParent() {
        ViewParent parent = getParent();
        
        // Returns null when the parent view is not an IControl.
        if (parent instanceof IControl) {
            return (IControl)parent;
        } else {
            return null;
        }
    }

    /**
     * szerokoœæ kontrolki
     * @return szerokoœæ kontrolki
     */
    @Override
    public Unit getControlWidth() {
        return new Unit(Math.round(getMeasuredWidth() / DisplayMeasure.getInstance().getDensity()));
    }
    
    // styl prezentacji klawiatury
    public KeyboardStyle getKeyboardStyle() {
    	return _style;
    }
    
	/**
	 * minimalna wysokoœæ kontrolki
	 * @return minimalna wysokoœæ kontrolki
	 */
    @Override
	public Unit getMinHeightAsUnit()
    {
    	return _minHeight;
    }
    
	/**
	 * minimalna szerokoœæ kontrolki
	 * @return minimalna szerokoœæ kontrolki
	 */
    @Override
	public Unit getMinWidthAsUnit()
    {
    	return _minWidth;
    }

	/**
	 * zdarzenia aktywnoœci
	 * @return zdarzenia aktywnoœci
	 */
    @Override
	public OnActivityStateChanged getOnActivityStateChanged()
    {
    	return null;
    }

	/**
	 * Identyfikator obiektu.
	 * @return identyfikator obiektu
	 */
    @Override
	public UUID getObjectId()
    {
    	return _guid;
    }

	/**
	 * value
	 * @return wartosc
	 */
    @Override
	public Object getValue()
    {
    	return _value;
    }
  
    /**
     * inicjalizacja kontrolki
     */
    private void initialize() {
        // wyliczenie dziesiêtnego kodu separatora dziesiêtnego oraz jego ³añcucha - w zale¿noœci od ustawieñ lokalizacji telefonu
    	if (_decimalSeparator == null) {
			// The separator is resolved once per process and shared by all keyboards through
			// static fields, so a later change of the default locale is not picked up.
			Locale locale = Locale.getDefault();
			DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols(locale);

	        _decimalSeparator = String.valueOf(decimalFormatSymbols.getDecimalSeparator());
	        
	        // Only a comma maps to KEYCODE_COMMA. Every other separator character sends
	        // KEYCODE_PERIOD, while the key label still shows the locale's character.
	        if (_decimalSeparator.equals(",")) {
				_decimalKeycode = KeyEvent.KEYCODE_COMMA;
	        }
	        else {
				_decimalKeycode = KeyEvent.KEYCODE_PERIOD;
	        }
    	}
    	
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,  LinearLayout.LayoutParams.WRAP_CONTENT);
        
        // ustawienie rozmiaru kontrolki
        setLayoutParams(layoutParams);
        // ustawienie po œrodku
        setGravity(Gravity.CENTER_HORIZONTAL);
        // utworzenie obiektu klawiatury (miejsca na przyciski numeryczne i funkcyjne)  
    	_keyboard = createKeyboard();
    	
    	// domyœlny styl pokazywania klawiatury
    	setKeyboardStyle(KeyboardStyle.AlwaysVisible);
   }
    
    /**
     * dotkniêcie kontrolki (zdarzenie jest zawsze obs³u¿one)
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true consumes every touch, so touches on the keyboard area do not reach views
        // underneath.
        super.onTouchEvent(event);
  
        return true;
    }
    
	/**
	 * czy kontrolka jest widoczna
	 * @return czy kontrolka jest widoczna 
	 */
    @Override
	public boolean isVisible() {
    	return getVisibility() == View.VISIBLE;
    }

    /**
     * czy okno dialogowe wyœwietlone 
     */
    public boolean isKeyboardDialogShowing() {
        if (_keyboardDialog == null) {
            return false;
        } else {
            return _keyboardDialog.isShowing();
        }
    }
    
    /**
     * zmiana konfiguracji
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig)
    {
        // After a configuration change such as rotation, an open popup is resized to the new
        // display width and to the keyboard's height measured at that width.
        if (_keyboardDialog != null && _keyboardDialog.isShowing())
        {
            Display display = ((WindowManager) _context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            _keyboard.measure(MeasureSpec.makeMeasureSpec(display.getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int dialogHeight = _keyboard.getMeasuredHeight();
            	
            _keyboardDialog.update(display.getWidth(), dialogHeight);
        }

        super.onConfigurationChanged(newConfig);
    }

    // (w trakcie pisania na klawiaturze prze³¹cza siê fokus pomiêdzy aktualnie edytowan¹ kontrolk¹ i klawisze klawiatury) 
    // muszê przesy³aæ do bie¿¹cej kontrolki informacjê, który klawisz klawiatury zosta³ naciœniêty i jaka akcja musi zostaæ wykonana   
	/**
	 * dla bie¿¹cej kontrolki generuje zdarzenie naciœniêcia klawisza
	 * @param eventCode kod klawisza
	 */
    private void sendKeyboardEvent(int eventCode) {
    	// Keys pressed with no current view, or with a disabled one, are dropped.
    	if (_currentView != null) {
	    	if (_currentView.isEnabled()) {
	    		// Only a key-down event is dispatched; no key-up follows.
	    		KeyEvent eventDown = new KeyEvent(KeyEvent.ACTION_DOWN, eventCode);
	    		_currentView.dispatchKeyEvent(eventDown);
	    	}
    	}
    }
 
    /**
     * wywo³ywane po dotkniêciu kontrolki (aby przekazaæ fokus do wybranej kontrolki)
     * @param view bie¿¹ca kontrolka
     */
    public void setCurrentView(View view) {
    	_currentView = view;
    	
    	// Only the Sliding style ties the popup to the current view: null hides it, and any other
    	// view shows it. Other styles only store the view.
    	if (_style == KeyboardStyle.Sliding) {
	    	if (view == null) {
	    		hideKeyboardDialog();	
	    	}
	    	else {
	    		showKeyboardDialog();
	    	}
    	}
    }
    
	/**
	 * ustawia kontrolkê - aktywuj¹c lub dezaktywuj¹c kontrolkê
	 * @param b true - aktywacja
	 */
    @Override
	public void setEnabled(boolean b)
    {
        if (_hardEnabled == null)
        {
            // The requested state is remembered even when enabling is blocked, so
            // setCanBeEnabled(true) can restore it later.
            _enabled = b;

            if (_canBeEnabled)
            {
                enable(b);
            }
        }
    }

    /**
     * ustawienia (styl prezentacji, wygl¹d) klawituary   
     * @param style styl prezentacji klawiatury
     */
    public void setKeyboardStyle(KeyboardStyle style) {
        // Detaching first lets the same _keyboard instance be re-added or given to a popup. Adding
        // a view that already has a parent throws IllegalStateException.
        removeView(_keyboard);

        switch (style) {
        	// klawiatura "w animacji"
	        case Sliding:
	        	// t³o klawiatury 
	        	_keyboard.setBackgroundColor(KeyboardBackgroundColor);
	        	// tworzê okno dialogowe, któren by³by obiektem dla klawiatury
	            _keyboardDialog = new PopupWindow(_keyboard);
	            break;
        	// zawsze widoczna klawitura	            
	        default:
	            addView(_keyboard);
	            break;
        }

        // The style is stored after the switch; show and hide read it to decide whether the popup
        // is used.
        _style = style;
    }
    
	/**
	 * ustawia minimaln¹ wysokoœæ kontrolki
	 * @param height minimalna wysokoœæ kontrolki
	 */
    @Override
	public void setMinHeight(Unit height)
    {
    	_minHeight = height;

        // height must not be null; its length is read immediately.
        setMinimumHeight(DisplayMeasure.getInstance().scaleDipLength(_minHeight.getLength()));
    }

	/**
	 * ustawia minimaln¹ szerokoœæ kontrolki
	 * @param width minimalna szerokoœæ kontrolki
	 */
    @Override
	public void setMinWidth(Unit width)
    {
    	_minWidth = width;

        // width must not be null; its length is read immediately.
        setMinimumWidth(DisplayMeasure.getInstance().scaleDipLength(_minWidth.getLength()));
    }
    
	/**
	 * ustawia obs³ugê zdarzenia AfterEnabledChange (po zmianie atrybutu "czy klawitura jest uaktywniona")
	 * @param listener obiekt do obs³ugi zdarzenia AfterEnabledChange
	 */
    @Override
	public void setOnEnabledChanged(OnEnabledChanged listener)
    {
    	_enabledChanged = listener;
    }

	/**
	 * ustawia obs³ugê zdarzenia AfterVisibleChange (po zmianie atrybutu "czy kontrolka jest widoczna")
	 * @param listener obiekt do obs³ugi zdarzenia AfterVisibleChange
	 */
    @Override
	public void setOnVisibleChanged(OnVisibleChanged listener)
    {
    	_visibleChanged = listener;
    }

	/**
	 * ustawia value
	 * @param param wartosc dla value
	 */
    @Override
	public void setValue(Object param)
    {
    	_value = param;
    }

	/**
	 * czy kontrolka jest widoczna
	 * @param b czy kontrolka jest widoczna
	 */
    @Override
	public void setVisible(boolean b)
    {
        if (_hardVisible == null)
        {
            try
            {
                // Hidden means GONE, so the keyboard also gives up its layout space.
                setVisibility(b ? View.VISIBLE : View.GONE);

                if (_visibleChanged != null)
                {
                	_visibleChanged.visibleChanged(b);
                }
            }
            catch (Exception exc)
            {
                // Exceptions from the visibility listener are handled here and not rethrown to the
                // caller.
                ExceptionHandler.handleException(exc);
            }
        }    	
    }

    public int getKeyboardHeightConst() {
    	return KeyboardHeightConst;
    }

    /**
     * pokazuje okno dialogowe w przypadku, gdy jest zasto³owany odpowiednie style
     */
    private void showKeyboardDialog() {
    	if (_style == KeyboardStyle.Sliding) {
	    	// pobieram lokalizacjê aktualnej kontrolki - edycji
	        int[] locationOnScreen = new int[2];
	        // Reached only from setCurrentView with a non-null view, so _currentView is set here.
	        _currentView.getLocationOnScreen(locationOnScreen);
	        // pobieram wysokoœæ ekranu z globalnych ustawieñ ekranu (aplikacji)
	        Display display = ((WindowManager)_context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	        int displayHeight = display.getHeight();
	        // wysokoœæ bie¿¹cej kontrolki
	        int controlHeight = _currentView.getHeight();
	        // koniec obszaru pracuj¹cego przys³oniête przez klawiaturê (wartoœæ ujemna)
	        int dialogY = locationOnScreen[1] - displayHeight - controlHeight;
	                	        
	        // Example: a view top at 300 px, a display height of 1280 px and a control height of
	        // 50 px give 300 - 1280 - 50 = -1030 as the offset from the bottom.
	        _keyboardDialog.showAtLocation(_currentView, Gravity.BOTTOM, 0, dialogY);
	        // The popup gets the display width and the height of the keys panel measured at that
	        // width; in Sliding style this host view itself is empty.
			_keyboard.measure(MeasureSpec.makeMeasureSpec(display.getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			int dialogHeight = _keyboard.getMeasuredHeight();
	        _keyboardDialog.update(display.getWidth(), dialogHeight);	
    	}
    }
    
    @Override
	public void addControl(IControl control, ControlLayoutInfo layoutInfo) throws LibraryException
	{
		// A control without a layout position id is silently ignored.
		Integer index = layoutInfo.getLayoutPositionId();
		
		if (index != null)
        {
            addInnerControl(index, control);
        }
    }

	/**
	 * dodaje kontrolkê wewnêtrzn¹ do klawiatury
	 * @param index indeks kontrolki w kontenerze
	 * @param control kontrolka dodawana do kontenera
	 * @throws LibraryException m.in. nieznany indeks kontrolki w kontenerze
	 */
    private void addInnerControl(int index, IControl control) throws LibraryException {
        switch (index) {
	        case LeftPanel:
	            // Only index LeftPanel (1) is accepted, and the control must be a View, or the
	            // cast throws.
	            _leftPanel.addView((View)control);
	            break;
	
	        default:
	            // Any other index fails with a translated LibraryException.
	            String errorMessage = Dictionary.getInstance().translate("9b7ff32c-fd1d-48b2-8135-ea61b6b980e2", "Nieznany indeks kontrolki wewn\u0119trznej.", ContextType.Error);
	            LibraryException libraryException = new LibraryException(errorMessage);
            
	            throw libraryException;
        }
    }
    
	@Override
	public void clear() {
		
	}
    
	@Override
	public void setHardEnabled(Boolean b)
    {
    	// setEnabled runs before the lock is stored so the hard value itself is applied. A null
    	// b only clears the lock.
    	_hardEnabled = null;
    	if (b != null)
    		setEnabled(b);
    
    	_hardEnabled = b;
    }

	@Override
	public void setHardVisible(Boolean b)
    {
		// Same ordering as setHardEnabled. A null b only clears the lock.
		_hardVisible = null;
		if (b != null)
			setVisible(b);
    
		_hardVisible = b;
    }
	
	/**
	 * ukrywa okno klawitury
	 */
	public void hideKeyboardDialog() {
		if (_style == KeyboardStyle.Sliding)  {
			// In Sliding style _keyboardDialog always exists, because setKeyboardStyle creates it
			// for that style.
			if (_keyboardDialog.isShowing()) {
				_keyboardDialog.dismiss();
			}		
		}
	}

    @Override
	public void setCanBeEnabled(boolean canBeEnabled)
    {
		_canBeEnabled = canBeEnabled;

        if (_canBeEnabled)
        {
            enable(_enabled);
        }
        else
        {
            // Forces the control disabled without changing _enabled, so the requested state comes
            // back when enabling is allowed again.
            enable(false);
        }
    }
	
    /**
     * aktywuje/dezaktywuje kontrolkê
     * @param b true - aktywuje kontrolkê
     */
    private void enable(boolean b)
    {
        // Calls the framework setter directly, which bypasses the hard-enabled check in
        // setEnabled.
        super.setEnabled(b);

        try
        {
            if (_enabledChanged != null)
            {
                // The listener is notified on every call, even when the state did not change.
                _enabledChanged.enabledChanged(b);
            }
        }
        catch (Exception exc)
        {
            ExceptionHandler.handleException(exc);
        }
    }

	@Override
	public void removeControl(IControl control) {
		
	}
}
