package ZallaTia.Controls.TextBox;

import ZallaTia.Common.Dictionary.ContextType;
import ZallaTia.Common.Dictionary.Dictionary;
import ZallaTia.Common.Exception.ExceptionHandler;
import ZallaTia.Common.Exception.LibraryException;
import ZallaTia.Common.FontManager;
import ZallaTia.Common.IControl;
import ZallaTia.Common.IControlExtensionSupport;
import ZallaTia.Common.Layout.Unit;
import ZallaTia.Common.OnControlValidation;
import ZallaTia.Common.Validation.Binding;
import ZallaTia.Common.Validation.IBindingSupport;
import ZallaTia.Common.Validation.IValidationInfoSupport;
import ZallaTia.Common.Validation.PropertyChangeHandler;
import ZallaTia.Common.Validation.PropertyValidation;
import ZallaTia.Common.Validation.ValidationInfo;
import ZallaTia.Common.Validation.ValidationState;
import ZallaTia.Common.Validation.ValidationType;
import ZallaTia.Controls.ControlExtension;
import ZallaTia.Controls.DisplayMeasure;
import ZallaTia.Controls.Events.OnValueChanged;
import ZallaTia.Controls.ITextView;
import ZallaTia.Controls.Keyboard.Keyboard;
import ZallaTia.Controls.R;
import ZallaTia.Controls.Settings.TextColorSettings;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.res.ResourcesCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Kontrolka wyświetlająca wartosc tekstowa.
 */
 public abstract class BaseTextBox extends AppCompatEditText implements IBindingSupport, IValidationInfoSupport, IControlExtensionSupport, ITextView, ICustomKeyboardSupport
{
	/**
	 * Domyślny rozmiar czcionki.
	 */
	private static final float DefaultTextSize = 14.7f;

	/**
	 * State 'Invalid'
	 */
	private static final int[] StateInvalid = {R.attr.state_invalid};

	/**
	 * State 'Valid'
	 */
	private static final int[] StateValid = {R.attr.state_valid};

	/**
	 * Wartość przesunięcia dla cienia.
	 */
	private static final float ShadowD = DisplayMeasure.getInstance().scalePixelLength(0.67f);

	/**
	 * Kolor cienia.
	 */
	private static final int ShadowColor = Color.argb(192, 0, 0, 0);

	/**
	 * Nazwa zestawu walidacyjnego dla kontrolki.
	 */
	private static final String ControlValidationName = Dictionary.getInstance().translate("e1b0dc94-c719-4526-8e3f-59681e1a0169", "Warto\u015b\u0107", ContextType.UserMessage);

	/**
	 * Komunikat błędu występujący gdy walidowana kontrolka jest wymagana i nie ma wartości.
	 */
	private static final String ControlRequirementErrorMessage = Dictionary.getInstance().translate("6969f9d2-c848-4876-b56d-9486dd8aaf14", "Pole jest wymagane.", ContextType.UserMessage);
	/**
	 * Zestaw bindingów wykorzystywanych dla kontrolki.
	 */
	protected final List<Binding> _bindings = new ArrayList<Binding>();

	/**
	 * Obiekt wykorzystywany do obsługi zmiany zawartości tekstowej.
	 */
	protected OnTextChanged _onTextChanged;

	/**
	 * Obiekt walidacji właściwości kontrolki {@link OnControlValidation}.
	 */
	protected OnControlValidation _onControlValidation;

	/**
	 * Obiekt wykorzystywany do obsługi klawiatury.
	 */
	protected Keyboard _keyboard;

	/**
	 * Obiekt wykorzystywany do obsługi klawiatury wirtualnej Androida.
	 */
	protected  InputMethodManager _inputMethodManager;

	/**
	 * Typ  wejściowy.
	 */
	protected int _lastInputType;

	/**
	 * Obsługa zmiany właściwości.
	 */
	private final PropertyChangeHandler _propertyChangeHandler = new PropertyChangeHandler(this);

	/**
	 * Wartośc przekazywana.
	 */
	private Object _value = null;

	/**
	 * Obsługa zdarzenia zmiany wartości.
	 */
	protected OnValueChanged _valueChanged = null;

	/**
	 * Obsługa zdarzenia zmiany aktywności.
	 */
	private IControl.OnEnabledChanged _enabledChanged = null;

	/**
	 * Obsługa zdarzenia zmiany widoczności.
	 */
	private IControl.OnVisibleChanged _visibleChanged = null;

	/**
	 * Rozszerzenie kontrolki.
	 */
	protected final ControlExtension _controlExtension;

	/**
	 * Minimalna szerokość kontrolki.
	 */
	private Unit _minWidth = null;

	/**
	 * Minimalna wysokość kontrolki.
	 */
	private Unit _minHeight = null;

	/**
	 * Identyfikator kontrolki.
	 */
	private final UUID _guid = UUID.randomUUID();

	/**
	 * Maksymalna długość wprowadzonego tekstu.
	 */
	private int _maxLength = 0;
	
	/**
	 * Zestaw kontrolek Drawable dla stylu Normal.
	 */
	private Drawable[] _normalDrawable = null;
	
	/**
	 * Zestaw kontrolek Drawable dla stylu Mini.
	 */
	private Drawable[] _miniDrawable = null;

	/**
	 * Styl renderowania kontrolki.
	 */
	private Style _style = Style.Mini;

	/**
	 * Informacja, czy wartość jest zwalidowana (true).
	 * Jeśli null, wartość jest ustalana automatycznie.
	 */
	private Boolean _isValid = null;

	/**
	 * Flaga określająca czy zawsze ustawiać kolor czcionki
	 */
	private boolean _alwaysSetTextColor = false;

	/**
	 * Kolor czcionki.
	 */
	private int _textColor;

	/**
	 * Flaga dla twardej wartośc aktywności.
	 */
	private Boolean _hardEnabled = null;

	/**
	 * Flaga dla twardej wartośc widoczności.
	 */
	private Boolean _hardVisible = null;

	/**
	 * Flaga dla twardego ustawienia wybrania wymagalności kontrolki.
	 */
	private Boolean _hardRequired = null;

	/***
	 * Flaga oznaczająca, czy kontrolka może zostać zmieniła swoją aktywność.
	 */
	private boolean _canBeEnabled = true;

	/**
	 * Inicjuje nową instancję kontrolki.
	 *
	 * @param context Kontekst.
	 */
	public BaseTextBox(Context context)
	{
		super(context);
		// The extension is created before initialize, which uses it for dialog mode and styling.
		_controlExtension = new ControlExtension(context, this);
		initialize();
	}

	/**
	 * Inicjuje nową instancję kontrolki.
	 *
	 * @param context Kontekst.
	 * @param attrs   Zbiór atrybutów.
	 */
	public BaseTextBox(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		_controlExtension = new ControlExtension(context, this);
		initialize();
	}

	/**
	 * Inicjuje nową instancję kontrolki.
	 *
	 * @param context  Kontekst.
	 * @param attrs    Zbiór atrybutów.
	 * @param defStyle Definicja stylu dla zbioru atrybutów.
	 */
	public BaseTextBox(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		_controlExtension = new ControlExtension(context, this);
		initialize();
	}

	@Override
	public void addBinding(Binding binding)
	{
		_bindings.add(binding);
	}

	@Override
	public void clearBindings()
	{
		// Each binding is released before the list is emptied, so no binding stays attached to
		// this control.
		for (Binding b : _bindings)
		{
			b.clearBinding();
		}
		_bindings.clear();
	}

	/**
	 * Wykonuje operację gdy element zmienia focus.
	 * @param gainFocus jeśli true, element uzyskuje focus.
	 * @throws Exception Wyjątek rzucany w przypadku wystąpienia błędu.
	 */
	protected void focusChanged(boolean gainFocus) throws Exception
	{
		// When a custom keyboard is attached, it takes over the focused view and the system soft
		// keyboard is hidden.
		if (_keyboard != null && gainFocus)
		{
			_keyboard.setCurrentView(this);
			_inputMethodManager.hideSoftInputFromWindow(getWindowToken(), 0);
		}

		if (supportValidation())
		{
			// Losing focus revalidates the value and hides the error; gaining focus shows the
			// stored error again.
			if (!gainFocus)
			{
				getValidationInfo();
				_controlExtension.hideError();
			}
			else
			{
				_controlExtension.showError();
			}
		}
	}

	@Override
	public List<Binding> getBindings()
	{
		return _bindings;
	}

	@Override
	public ControlExtension getControlExtension()
	{
		return _controlExtension;
	}

	@Override
	public Unit getControlHeight()
	{
		// Measured pixels converted back to dip; this is zero until the view has been measured.
		return new Unit(Math.round(this.getMeasuredHeight() / DisplayMeasure.getInstance().getDensity()));
	}

	@Override
	public IControl getControlParent()
	{
		ViewParent viewParent = this.getParent();
		if (viewParent instanceof IControl)
		{
			return (IControl) viewParent;
		}
		return null;
	}

	@Override
	public Unit getControlWidth()
	{
		return new Unit(Math.round(this.getMeasuredWidth() / DisplayMeasure.getInstance().getDensity()));
	}

	@Override
	public String getLabelText()
	{
		return _controlExtension.getLabelText();
	}

	/**
	 * Maksymalna dopuszczalna ilość wprowadzonych znaków.
	 *
	 * @return Maksymalna dopuszczalna ilość wprowadzonych znaków..
	 */
	 public int getMaxLength()
	 {
		return _maxLength;
	 }

	 @Override
	 public Unit getMinHeightAsUnit()
	 {
		return _minHeight;
	 }

	 @Override
	 public Unit getMinWidthAsUnit()
	 {
		return _minWidth;
	 }

	/**
	 * Zwraca styl Mini dla kontrolki.
	 *
	 * @return Drawable z powiązanymi obrazkami dla odpowiednich stanów.
	 */
	 private Drawable getMiniDrawable()
	 {
		 StateListDrawable drawable = new StateListDrawable();

		 // StateListDrawable uses the first entry whose states all match, so the valid and invalid
		 // entries must come before the plain enabled-and-unfocused one or they would never be
		 // chosen. Validation colouring shows only while unfocused, and focus wins over it.
		 // Indexes: 0 normal, 1 and 5 disabled, 2 error, 3 focused, 4 ok.
		 drawable.addState(new int[]{android.R.attr.state_enabled, -android.R.attr.state_focused, R.attr.state_valid}, _miniDrawable[4]);
		 drawable.addState(new int[]{android.R.attr.state_enabled, -android.R.attr.state_focused, R.attr.state_invalid}, _miniDrawable[2]);
		 drawable.addState(new int[]{android.R.attr.state_enabled, -android.R.attr.state_focused}, _miniDrawable[0]);
		 drawable.addState(new int[]{-android.R.attr.state_enabled, -android.R.attr.state_focused}, _miniDrawable[1]);
		 drawable.addState(new int[]{-android.R.attr.state_enabled, android.R.attr.state_focused}, _miniDrawable[5]);
		 drawable.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_focused}, _miniDrawable[3]);
		 // Fallback for any other enabled state combination; it must stay last so it does not hide
		 // the more specific entries above.
		 drawable.addState(new int[]{android.R.attr.state_enabled}, _miniDrawable[0]);

		 return drawable;
	 }

	/**
	 * Zwraca styl Normal dla kontrolki.
	 *
	 * @return Drawable z powiązanymi obrazkami dla odpowiednich stanów.
	 */
	 private Drawable getNormalDrawable()
	 {
		 StateListDrawable drawable = new StateListDrawable();

		 drawable.addState(new int[]{android.R.attr.state_enabled, -android.R.attr.state_focused, R.attr.state_valid}, _normalDrawable[4]);
		 drawable.addState(new int[]{android.R.attr.state_enabled, -android.R.attr.state_focused, R.attr.state_invalid}, _normalDrawable[2]);
		 drawable.addState(new int[]{android.R.attr.state_enabled, -android.R.attr.state_focused}, _normalDrawable[0]);
		 drawable.addState(new int[]{-android.R.attr.state_enabled, -android.R.attr.state_focused}, _normalDrawable[1]);
		 drawable.addState(new int[]{-android.R.attr.state_enabled, android.R.attr.state_focused}, _normalDrawable[5]);
		 drawable.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_focused}, _normalDrawable[3]);
		 drawable.addState(new int[]{android.R.attr.state_enabled}, _normalDrawable[0]);

		 return drawable;
	 }

	 @Override
	 public String getNotificationInfo()
	 {
		return _controlExtension.getNotificationInfo();
	 }


	 @Override
	 public UUID getObjectId()
	 {
		return _guid;
	 }

	 /**
	 * Zwraca obiekt zdarzenia zmiany zawartości tekstowej.
	 *
	 * @return Obiekt zdarzenia zmiany zawartości tekstowej.
	 */
	 public OnTextChanged getOnTextChanged()
	 {
		return _onTextChanged;
	 }

	 /***
	 * Obsługa zdarzenia zmiany właściwości.
	 *
	 * @return Obsługa zdarzenia zmiany właściwości.
	 */
	 @Override
	 public PropertyChangeHandler getPropertyHandler()
	 {
		return _propertyChangeHandler;
	 }

	 /**
	 * Zwraca zawartość kontrolki.
	 *
	 * @return Zawartość kontrolki.
	 */
	 public String getTextValue()
	 {
		String text = this.getText().toString();
		// Empty text is returned as null, and the required check and the property callback both
		// treat null as no value.
		return (text.equals("")) ? null : text;
	 }

	 @Override
	 public List<PropertyValidation> getValidationInfo() throws Exception
	 {
		boolean refresh = false;
		List<PropertyValidation> validations = new ArrayList<PropertyValidation>();

		if (_controlExtension.isValidationEnabled())
		{
			// A hard required flag replaces binding validation: only the required check is used,
			// and binding validations are not collected.
			if (_hardRequired != null && _hardRequired)
			{
				PropertyValidation validation = getControlValidationInfo();
				if (validation != null)
				{
					validations.add(validation);
				}
				refresh = true;
			}
			else
			{
				if (_bindings != null && _bindings.size() > 0)
				{
					for (Binding b : _bindings)
					{
						if (b.getValidatedObject() != null)
						{
							PropertyValidation validationSet = b.getValidation();
							if (validationSet != null)
							{
								validations.add(validationSet);
							}
						}
					}
					refresh = true;
				}
			}

			// The check from the validation callback is added in both branches, and it alone is
			// enough to trigger a refresh.
			PropertyValidation validation = getControlPropertyValidation();
			if (validation != null)
			{
				validations.add(validation);
				refresh = true;
			}

			// The collection is stored first and the drawable state is refreshed afterwards, so
			// onCreateDrawableState reads the new validation state.
			if (refresh)
			{
				_controlExtension.setValidationInfoCollection(validations);
				this.refreshDrawableState();
			}
		}

		return validations;
	}

	/**
	 * Zwraca wynik walidacji dla właściwości kontrolki.
	 *
	 * @return Wynik walidacji dla właściwości kontrolki.
	 * @throws Exception Wyjątek rzucany w przypadku wystąpienia błędu.
	 */
	protected PropertyValidation getControlPropertyValidation() throws Exception
	{
		String value = getTextValue();
		// The callback is not called for empty text, so a blank field is validated only through
		// the required flag or the bindings.
		if (_onControlValidation != null && value != null)
		{
			return _onControlValidation.validateControlProperty(this, "TextValue", value);
		}

		return null;
	}

	/**
	 * Zwraca wynik walidacji dla kontrolki.
	 *
	 * @return Wynik walidacji dla kontrolki.
	 */
	private PropertyValidation getControlValidationInfo()
	{
		PropertyValidation propertyValidation = new PropertyValidation();

		propertyValidation.setPropertyName(BaseTextBox.ControlValidationName);

		List<ValidationInfo> v = propertyValidation.getValidationInfoCollection();

		if(getTextValue() == null) {
			ValidationInfo info = new ValidationInfo();
			info.setValidationType(ValidationType.Error);
			info.setMessage(ControlRequirementErrorMessage);
			v.add(info);
		}

		// An empty entry is added when the value is present, so the returned validation never has
		// an empty collection.
		if (propertyValidation.getValidationInfoCollection().size() == 0)
		{
			ValidationInfo info = new ValidationInfo();
			v.add(info);
		}

		return propertyValidation;
	}

	@Override
	public IControl getValidationView()
	{
		return _controlExtension.getValidationView();
	}

	@Override
	public Object getValue()
	{
		return _value;
	}

	/**
	 * Metoda inicjująca.
	 */
	private void initialize()
	{
		// The current colour is read before any settings are applied, so updateTextColor has a
		// colour to fall back on.
		_textColor = getCurrentTextColor();

		// Domyślne ustawienia.
		_lastInputType = getInputType();
		// Typeface.BOLD is an int constant, so this goes through the int overload and the font
		// comes from FontManager.
		setTypeface(Typeface.BOLD);
		setTextSize(DefaultTextSize);
		setGravity(Gravity.CENTER_VERTICAL);

		_controlExtension.setDialogMode(true);
		// One line switches to single-line mode; setLines and setMaxLines are applied only for
		// other values.
		this.setTextLines(1);
		updateStyle();
		_inputMethodManager = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// The vertical padding is the scaled value of 10 and the horizontal padding is half of it,
		// using integer division. For example, 15 px gives 7 px at the sides.
		int sp10 = DisplayMeasure.getInstance().scalePixelLength(10);
		int sp5 = sp10 / 2;
		this.setPadding(sp5, sp10, sp5, sp10);
	}

	/**
	 * Inicjuje zmienne przechowujące obiekty Drawable dla kontrolki dla styly Mini.
	 */
	private void initMiniDrawables()
	{
		if (_miniDrawable == null)
		{
			// Drawables are loaded only once and reused on later style updates. Index 5 loads the
			// same resource as index 1.
			_miniDrawable = new Drawable[6];
			Resources res = getContext().getResources();
			_miniDrawable[0] = ResourcesCompat.getDrawable(res, R.drawable.textbox_style_normal, null);
			_miniDrawable[1] = ResourcesCompat.getDrawable(res, R.drawable.textbox_style_disabled, null);
			_miniDrawable[2] = ResourcesCompat.getDrawable(res, R.drawable.textbox_style_error, null);
			_miniDrawable[3] = ResourcesCompat.getDrawable(res, R.drawable.textbox_style_focused, null);
			_miniDrawable[4] =	ResourcesCompat.getDrawable(res, R.drawable.textbox_style_ok, null);
			_miniDrawable[5] = ResourcesCompat.getDrawable(res, R.drawable.textbox_style_disabled, null);
		}
	}

	@Override
	public boolean isDialogMode()
	{
		return _controlExtension.isDialogMode();
	}

	@Override
	public boolean isHideValidation()
	{
		return _controlExtension.isHideValidation();
	}

	@Override
	public boolean isRequired()
	{
		return _controlExtension.isRequired();
	}

	@Override
	public boolean isVisible()
	{
		return getVisibility() == View.VISIBLE;
	}

	@Override
	protected int[] onCreateDrawableState(int extraSpace)
	{
		if(supportValidation())
		{
			ValidationState validationState = ValidationState.NotValidated;
			// An explicit value from setIsValid overrides the state computed by the control
			// extension; null means use the computed state.
			if (_isValid != null) {
				validationState = (_isValid.booleanValue()) ? ValidationState.Valid : ValidationState.Invalid;
			}
			else if (_controlExtension != null)
			{
				validationState = _controlExtension.getValidationState();
			}

			switch (validationState)
			{
				case Invalid:
					extraSpace += 1;
					// One extra slot is reserved because mergeDrawableStates writes into the array
					// returned by the base class and needs free space for the added state.
					final int[] drawableState = super.onCreateDrawableState(extraSpace);
					mergeDrawableStates(drawableState, StateInvalid);
					return drawableState;
				case Valid:
					extraSpace += 1;
					final int[] drawableState2 = super.onCreateDrawableState(extraSpace);
					mergeDrawableStates(drawableState2, StateValid);
					return drawableState2;

				default:
					extraSpace += 0;
					final int[] drawableState3 = super.onCreateDrawableState(extraSpace);
					return drawableState3;
			}
		}
		return super.onCreateDrawableState(extraSpace);
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		if(supportValidation())
		{
			_controlExtension.hideError();
		}
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect)
	{
		try
		{
			// Errors from focus handling are reported instead of thrown, so the base class still
			// receives the focus change.
			focusChanged(focused);
		}
		catch (Exception ex)
		{
			ExceptionHandler.handleException(ex);
		}
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
	}

	/**
	 * Obsługa zdarzenia zmiany właściwości.
	 *
	 * @param propertyName Nazwa właściwości.
	 * @param newValue     Nowa wartość właściwości.
	 */
	@Override
	public void onPropertyChange(String propertyName, Object newValue) throws Exception
	{
		if (_propertyChangeHandler != null)
		{
			_propertyChangeHandler.firePropertyChange(propertyName, newValue);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus)
	{
		if (supportValidation() && !hasWindowFocus)
		{
			_controlExtension.hideError();
		}
		super.onWindowFocusChanged(hasWindowFocus);
	}

	@Override
	public void onError()
	{
		this.requestFocus();
	}

	@Override
	public void setAutoLink(int partOfSpan)
	{
		/* do nothing */
	}

	/**
	 * Ustawia wartość informującą o tym, czy wyświetlać główny kontener dialogu kontrolki.
	 *
	 * @param value value Wartość informująca o tym, czy wyświetlać główny kontener dialogu kontrolki.
	 */
	@Override
	public void setDialogMode(boolean value)
	{
		_controlExtension.setDialogMode(value);
	}

	/**
	 * Ustawia aktywność kontrolki (true) lub blokuje kontrolkę (false).
	 *
	 * @param value Aktywność kontrolki (true) lub blokuje kontrolkę (false).
	 */
	@Override
	public void setEnabled(boolean value)
	{
		// A hard enabled value locks the state; later calls do nothing. The extension keeps the
		// logical value even when the view cannot be enabled.
		if(_hardEnabled == null)
		{
			_controlExtension.setEnabled(value);
			if (_canBeEnabled)
			{
				enable(value);
			}
		}
	}

	/**
	 * Ustawia flagę informującą o tym, aby nie wyświetlać informacji o błędzie walidacji.
	 *
	 * @param value Flaga informująca o tym, aby nie wyświetlać informacji o błędzie walidacji.
	 */
	@Override
	public void setHideValidation(boolean value)
	{
		_controlExtension.setHideValidation(value);
	}

	/**
	 * Ustawia informację, czy wartość jest zwalidowana (null - ustalana automatycznie).
	 *
	 * @param value Informacja, czy wartość jest zwalidowana.
	 */
	 public void setIsValid(Boolean value)
	 {
		_isValid = value;
		this.refreshDrawableState();
	 }

	 /**
	 * Ustawia obiekt klawiatury.
	 *
	 * @param value Obiekt klawiatury.
	 */
	@Override
	public void setKeyboard(Keyboard value)
	{
		_keyboard = value;
		if (_keyboard != null)
		{
			this.setInputType(this.getInputType());
		}
	}

	/**
	 * Ustawia tekst etykiety kontrolki.
	 *
	 * @param value Tekst etykiety kontrolki.
	 */
	@Override
	public void setLabelText(String value)
	{
		_controlExtension.setLabelText(value);
	}

 	@Override
	public void setMaximumLength(int value)
 	{
		//do nothing
	}

	 /**
	 * Maksymalna dopuszczalna ilość wprowadzonych znaków.
	 *
	 * @param value Maksymalna dopuszczalna ilość wprowadzonych znaków.
	 */
	 public void setMaxLength(int value)
	 {
		_maxLength = value;
		// Zero or a negative value keeps the current filters. A positive value replaces all
		// existing input filters with a single length filter.
		if (_maxLength > 0)
		{
			this.setFilters(new InputFilter[] {new InputFilter.LengthFilter(_maxLength)});
		}
	 }

	 @Override
	 public void setMinHeight(Unit value)
	 {
		_minHeight = value;
		// The value must not be null; its length is converted to pixels at once.
		this.setMinimumHeight(DisplayMeasure.getInstance().scaleDipLength(_minHeight.getLength()));
	 }

	 @Override
	 public void setMinWidth(Unit value)
	 {
		_minWidth = value;
		// The value must not be null; its length is converted to pixels at once.
		this.setMinimumWidth(DisplayMeasure.getInstance().scaleDipLength(_minWidth.getLength()));
	 }

	/**
	 * Informacja kontrolki.
	 *
	 * @param value Informacja kontrolki.
	 */
	@Override
	public void setNotificationInfo(String value)
	{
		_controlExtension.setNotificationInfo(value);
	}

	@Override
	public void setOnEnabledChanged(IControl.OnEnabledChanged value)
	{
		_enabledChanged = value;
	}

	/**
	 * Ustawia obiekt zdarzenia zmiany zawartości tekstowej.
	 *
	 * @param value Obiekt zdarzenia zmiany zawartości tekstowej.
	 */
	public void setOnTextChanged(OnTextChanged value)
	{
		_onTextChanged = value;
	}

	/**
	 * Ustawia obiekt zdarzenia zmiany zawartości kontrolki.
	 *
	 * @param value Obiekt zdarzenia zmiany zawartości kontrolki
	 */
	public void setOnValueChanged(OnValueChanged value)
	{
		_valueChanged = value;
	}

	/**
	 * Ustawia obiekt zdarzenia zmiany widoczności.
	 *
	 * @param value Obiekt zdarzenia zmiany widoczności.
	 */
	@Override
	public void setOnVisibleChanged(IControl.OnVisibleChanged value)
	{
		_visibleChanged = value;
	}

	/**
	 * Ustawia wartość informującą o wymaganiu wypełnienia kontrolki.
	 *
	 * @param value Wartość informująca o wymaganiu wypełnienia kontrolki.
	 */
	@Override
	public void setRequired(boolean value)
	{
		if (_hardRequired == null)
		{
			_controlExtension.setRequired(value);
		}
	}

	@Override
	public void setStrikeThroughtText(boolean strikeThroughText)
	{
		int paintFlags = this.getPaintFlags();
		if (strikeThroughText)
		{
			paintFlags |= Paint.STRIKE_THRU_TEXT_FLAG;
		}
		else
		{
			// Only the strike-through bit is changed; other paint flags stay as they are.
			paintFlags &= ~Paint.STRIKE_THRU_TEXT_FLAG;
		}
		this.setPaintFlags(paintFlags);
	}

	public Style getStyle() { return _style; }

	/**
	 * Styl renderowania kontrolki.
	 *
	 * @param value Styl renderowania kontrolki.
	 */
	 public void setStyle(Style value)
	 {
		_style = value;
		updateStyle();
	 }

	@Override
	public void setTextColor(int color)
	{
		_textColor = color;
		updateTextColor();
	}

	/**
	 * Ustawienie ilości wyświetlanych linii tekstu.
	 *
	 * @param value Ilość wyświetlanych linii tekstu.
	 */
	public void setTextLines(int value)
	{
		boolean isSingleLine = (value == 1) ? true : false;
		this.setSingleLine(isSingleLine);

		if (!isSingleLine)
		{
			super.setLines(value);
			super.setMaxLines(value);
		}
	}

	/**
	 * Ustawia wartość dla kontrolki.
	 *
	 * @param value Wartość dla kontrolki.
	 */
	@Override
	public void setTextValue(String value) throws Exception
	{
		// Unlike the CharSequence overload, this one does not call onPropertyChange.
		setText(value);
	}

	@Override
	public void setTypeface(int value)
	{
		super.setTypeface(FontManager.getInstance().getFont(value));
	}

	@Override
	public void setTypeface(Typeface value)
	{
		super.setTypeface(value);
	}

	@Override
	public void setTypeface(Typeface value, int style)
	{
		// Only the style picks the font; the passed typeface is not used.
		super.setTypeface(FontManager.getInstance().getFont(style));
	}

	/**
	 * Zestaw kontrolki odpowiedzialnej za prezentowanie informacji o błędzie zwalidacji dla tej kontrolki.
	 *
	 * @param value Zestaw kontrolki odpowiedzialnej za prezentowanie informacji o błędzie zwalidacji dla tej kontrolki.
	 */
	@Override
	public void setValidationView(IControl value)
	{
		_controlExtension.setValidationView(value);
	}

	/**
	 * Ustawia wartości dla kontrolki.
	 *
	 * @param value Wartość dla kontrolki.
	 */
	@Override
	public void setValue(Object value)
	{
		_value = value;
	}

	@Override
	public void setVisible(boolean value) 
	{
		if(_hardVisible == null)
		{
			try
			{
				if (value)
				{
					this.setVisibility(View.VISIBLE);
				}
				else
				{
					// Hiding uses GONE, so the control also gives up its layout space.
					this.setVisibility(View.GONE);
				}

				if (_controlExtension != null)
				{
					_controlExtension.setVisible(value);
				}

				if (_visibleChanged != null)
				{
					_visibleChanged.visibleChanged(value);
				}
			}
			catch (Exception ex)
			{
				ExceptionHandler.handleException(ex);
			}

		}
	}

	/**
	 * Odpowiada czy pokazywać cień pod kontrolką.
	 *
	 * @param value Czy pokazywać cień pod kontrolką.
	 */
	@Override
	public void showShadow(boolean value)
	{
		if (value)
		{
			// A radius of 1 with the same offset in both directions puts the shadow down and to
			// the right. Alpha 192 of 255 makes the black about 75 percent opaque.
			setShadowLayer(1f, ShadowD, ShadowD, ShadowColor);
		}
		else
		{
			// A radius of 0 removes the shadow layer.
			setShadowLayer(0f, 0f, 0f, Color.TRANSPARENT);
		}
	}

	/**
	 * Sprawdza, czy dla kontrolki mogą zostać wykonane operacje związane z walidacją wartości.
	 *
	 * @return true jeśli dla kontrolki mogą zostać wykonane operacje związane z walidacją wartości.
	 */
	private boolean supportValidation()
	{
		int validatedCount = 0;
		// The bindings list is null if this runs from the base class constructor, because field
		// initializers have not run yet.
		if (_bindings != null)
		{
			for (Binding b : _bindings)
			{
				if (b.getValidatedObject() != null)
				{
					validatedCount++;
				}
			}
		}
		// Validation is supported only when at least one binding has a validated object; with no
		// bindings, focus changes and drawable states skip all validation handling.
		return (validatedCount > 0) ? true : false;
	}

	/**
	 * Ustawia styl rysowanej kontrolki.
	 */
	private void updateStyle()
	{
		switch (_style)
		{
			case Mini:
				initMiniDrawables();
				// Only the Mini style sets a background here; other styles keep the current
				// background.
				setBackgroundDrawable(getMiniDrawable());
				break;

			default:
				break;
		}
	}

	/**
	 * Aktualizuje kolor tekstu.
	 */
	private void updateTextColor()
	{
		// A disabled control shows the disabled colour unless always-set is on. The chosen colour
		// stays in _textColor, so enabling the control restores it.
		int textColor = (!isEnabled() && !_alwaysSetTextColor) ? TextColorSettings.DisabledTextColor : _textColor;
		super.setTextColor(textColor);
	}

	/**
	 * Ustawia twardą wartość aktywności.
	 *
	 * @param value Wartość twardej wartości aktywności.
	 */
	@Override
	public void setHardEnabled(Boolean value)
	{
		// setEnabled is called before the hard value is stored, because once _hardEnabled is
		// non-null setEnabled ignores every call. A null value only clears the lock.
		_hardEnabled = null;
		if (value != null)
			setEnabled(value);
		_hardEnabled = value;
	}

	/**
	 * Ustawia twardą wartość widoczności.
	 *
	 * @param value Wartość twardej wartośc widoczności.
	 */
	@Override
	public void setHardVisible(Boolean value)
	{
		// Same order as setHardEnabled: apply first, then lock. A null value only clears the lock.
		_hardVisible = null;
		if (value != null)
			setVisible(value);
		_hardVisible = value;
	}

	/**
	 * Ustawia twardą wartośc wymagalności.
	 *
	 * @param value wartośc twardej wartości wymagalności.
	 */
	@Override
	public void setHardRequired(Boolean value)
	{
		// Same order as setHardEnabled: apply first, then lock. An earlier lock is cleared first;
		// null clears the lock and leaves the field not required.
		_hardRequired = null;
		setRequired(value != null && value);
		_hardRequired = value;
	}

	/**
	 * Pozwala ustawić czy zawsze ma być ustawiany kolor tekstu kontrolki.
	 */
	public void enableAlwaysSetTextColor(boolean alwaysSetTextColor)
	{
		_alwaysSetTextColor = alwaysSetTextColor;
	}

	/**
	 * Pozwala ustawić obiekt walidacji właściwości kontrolki.
	 * @param onControlValidation
	 * 	Obiekt walidacji właściwości kontrolki.
	 */
	@Override
	public void setOnControlValidation(OnControlValidation onControlValidation)
	{
		_onControlValidation = onControlValidation;
	}
	
 	/**
	 * Pozwala zmienić flagę dla aktywacji walidacji kontrolki.
	 * 
	 * @param enableValidation
	 * 	Flaga aktywnośći walidacji kontrolki.
	 */
	@Override
	public void setEnableValidation(boolean enableValidation) 
	{
		_controlExtension.setValidationEnabled(enableValidation);
	}

	/**
	 * Allows to set text.
	 */
	@Override
	public void setTextValue(CharSequence value) throws LibraryException, Exception
	{
		super.setText(value);
		// The text is set before listeners are told, so handlers see the new text.
		this.onPropertyChange("TextValue", value);
	}

	/**
	 * Ustawia wartość informująca o tym, czy można ustawić aktywność fizyczną kontrolki na włączoną.
	 * @param canBeEnabled	Wartość informująca o tym, czy można ustawić aktywność fizyczną kontrolki na włączoną.
	 */
	@Override
	public void setCanBeEnabled(boolean canBeEnabled)
	{
		_canBeEnabled = canBeEnabled;
		if (_canBeEnabled)
		{
			// Allowing enabling again restores the logical enabled state that the extension kept
			// while the view was locked.
			enable(_controlExtension.getEnabled());
		}
		else
		{
			enable(false);
		}
	}

	/**
	 * Metoda ustalająca aktywność kontrolki. Ustawia typ wejściowy kontrolki, defaultowy (jeśli enabled = true) lub 0 (jeśli enabled = false).
	 * Przy pierwszym disable przechowywana jest wartość aktualnego typu wejściowego.
	 * @param enabled Aktywność kontrolki.
	 */
	private void enable(boolean enabled)
	{
		boolean enableBefore = isEnabled();
		super.setEnabled(enabled);
		try
		{
			if (enabled)
			{
				// Re-enabling restores the input type that was saved when the control was
				// disabled.
				setInputType(_lastInputType);
			}
			else
			{
				// The input type is saved only when going from enabled to disabled, so a second
				// disable does not overwrite it with TYPE_NULL.
				if(enableBefore)
				{
					_lastInputType = getInputType();
				}
				setRawInputType(InputType.TYPE_NULL);
			}

			this.updateTextColor();

			if (_enabledChanged != null)
			{
				_enabledChanged.enabledChanged(enabled);
			}
		}
		catch (Exception ex)
		{
			ExceptionHandler.handleException(ex);
		}
	}
}
