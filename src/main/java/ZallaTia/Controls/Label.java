/*
 * Text label view that shows either plain text or a BigDecimal number formatted with a fixed count
 * of fraction digits. It reports each change by property name through a PropertyChangeHandler so
 * that bindings can follow it. Numeric setters store the decimal, then notifyPropertyChanged
 * renders it into the text and fires the integer, float, double and BigDecimal properties. Enabled
 * and visible state pass through guards: a non-null hard value locks that state, and the
 * can-be-enabled flag forces the view disabled while remembering the requested state for later.
 */
package ZallaTia.Controls;

import ZallaTia.Common.Exception.ExceptionHandler;
import ZallaTia.Common.Exception.LibraryException;
import ZallaTia.Common.FontManager;
import ZallaTia.Common.IControl;
import ZallaTia.Common.Layout.Unit;
import ZallaTia.Common.OnControlValidation;
import ZallaTia.Common.Validation.Binding;
import ZallaTia.Common.Validation.IBindingSupport;
import ZallaTia.Common.Validation.IValidationInfoSupport;
import ZallaTia.Common.Validation.PropertyChangeHandler;
import ZallaTia.Common.Validation.PropertyValidation;
import ZallaTia.Controls.Events.OnValueChanged;
import ZallaTia.Controls.Settings.TextColorSettings;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Label - etykieta tekstowa wspierająca wiązanie danych oraz implementująca {@link ZallaTia.Common.IControl}
 * <br>
 * <br><b>właściwości binding:</b>
 * <br>- używa {@link java.lang.Object ogólnego obiektu}, który
 * nie jest przypisany w żaden sposób do wyglądu lub zachowania kontrolki.
 */
public class Label extends AppCompatTextView implements IBindingSupport,
IValidationInfoSupport,
ITextView
{
	/**
	 * Color requested by the caller. The view shows it only while enabled and shows
	 * TextColorSettings.DisabledTextColor otherwise, while getTextColor returns this field in both
	 * cases.
	 */
	private int _textColor;
	/**
	 * Shadow settings are read only by showShadow(true). The offsets start at 0.67 scaled by
	 * DisplayMeasure, and the setters below change these fields without redrawing, so a new value
	 * appears at the next showShadow(true) call.
	 */
	private float _shadowXOffset = DisplayMeasure.getInstance().scalePixelLength(0.67f);
	private float _shadowYOffset = DisplayMeasure.getInstance().scalePixelLength(0.67f);
	private float _shadowRadius = 1.0f;
	private int _shadowColor = Color.argb(192,0,0,0);

	/**
	 * @param context
	 */
	public Label(Context context)
	{
		super(context);
		initialize();
	}
	
	/**
	 * @param context
	 * @param attrs
	 */
	public Label(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initialize();
	}
	
	/**
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public Label(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initialize();
	}
	
	/**
	 * Created in initialize and reconfigured by updatePrecision, which gives its minimum and
	 * maximum fraction digits the value of _precision.
	 */
	private NumberFormat _format;

	private final PropertyChangeHandler _propertyChangeHandler = new PropertyChangeHandler(this);

	private final List<Binding> _bindings = new ArrayList<Binding>();
	
	/**
	 * Random identity returned by getObjectId, fixed for the life of this instance.
	 */
	private final UUID _guid = UUID.randomUUID();

	private IControl.OnVisibleChanged _visibleChanged = null;
	
	private Unit _minHeight = null;
	private Unit _minWidth = null;
	private Object _value = null;

	private IControl.OnEnabledChanged _enabledChanged = null;
	private OnValueChanged _valueChanged;

	/**
	 * Numeric value behind the text. Null means no number: notifyPropertyChanged then sets the
	 * text to null and fires null for every numeric property.
	 */
	private BigDecimal _decimal = null;
	private int _precision = 0;
	private boolean _autoHide = false;
	private Float _weight = null;
	/**
	 * Null means not locked. While non-null, setEnabled, setVisible and setViewGone ignore their
	 * calls until the lock is set back to null.
	 */
	private Boolean _hardEnabled = null;
	private Boolean _hardVisible = null;

	/**
	 * _canBeEnabled decides whether the requested state in _enabled reaches the view, and _enabled
	 * keeps the last request so it can be restored.
	 */
	private boolean _canBeEnabled = true;

	private boolean _enabled = true;

	@Override
	public void addBinding(Binding binding)
	{
		_bindings.add(binding);		
	}

	@Override
	public void clearBindings()
	{
		// clearBinding runs on every binding before the list is emptied; clearing the list first
		// would skip them.
		for (Binding binding : _bindings)
		{
			binding.clearBinding();
		}
		
		_bindings.clear();
	}

	/**
	 * Zwrócenie wartości jako BigDecimal
	 * 
	 * @return wartosc
	 */
	public BigDecimal getBigDecimalValue()
	{
		return _decimal;
	}

	@Override
	public List<Binding> getBindings()
	{
		return _bindings;
	}

	@Override
	public Unit getControlHeight()
	{
		// Measured pixels are divided by display density and rounded, so 150 px at density 1.5
		// gives a Unit of 100. Before the first measure the result is 0.
		return new Unit(Math.round(getMeasuredHeight() / DisplayMeasure.getInstance().getDensity()));
	}

	@Override
	public IControl getControlParent()
	{
		// Returns the parent only if it implements IControl, so a plain ViewGroup parent or no
		// parent yields null.
		final ViewParent parent = getParent();

		if (parent instanceof IControl)
		{
			return (IControl) parent;
		}

		return null;
	}

	@Override
	public Unit getControlWidth()
	{
		return new Unit(Math.round(getMeasuredWidth() / DisplayMeasure.getInstance().getDensity()));
	}
	
	/**
	 * Zwrócenie wartości w float
	 * 
	 * @return wartosc
	 */
	public Float getFloatValue()
	{
		return _decimal == null ? null : _decimal.floatValue();
	}
	
	/**
	 * Zwrócenie wartości w double
	 * 
	 * @return wartosc
	 */
	public Double getDoubleValue()
	{
		return _decimal == null ? null : _decimal.doubleValue();
	}
	
	/**
	 * Zwrócenie wartości w int
	 * 
	 * @return wartosc
	 */
	public Integer getIntegerValue()
	{
		// Returns null when no number is set; intValue truncates, so 2.9 gives 2.
		return _decimal == null ? null : _decimal.intValue();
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

	@Override
	public UUID getObjectId()
	{
		return _guid;
	}

	@Override
	public PropertyChangeHandler getPropertyHandler()
	{
		return _propertyChangeHandler;
	}
	
	/**
	 * Zwrócenie wartości jako tekst
	 * 
	 * @return tekstowa reprezentacja wartości
	 */
	public String getTextValue()
	{
		// Returns the text as shown, including the formatting applied by notifyPropertyChanged,
		// not the raw decimal.
		return super.getText().toString();
	}

	@Override
	public List<PropertyValidation> getValidationInfo() throws Exception
	{
		final List<PropertyValidation> ret = new ArrayList<PropertyValidation>();

		if (_bindings != null)
		{
			for (Binding binding : _bindings)
			{
				// Only bindings with a validated object and a non-null validation contribute, so
				// an empty list means nothing to validate.
				if (binding.getValidatedObject() != null)
				{
					PropertyValidation validation = binding.getValidation();
					
					if (validation != null)
					{
						ret.add(validation);
					}
				}
			}
		}

		return ret;
	}
	
	@Override
	public Object getValue()
	{
		return _value;
	}

	private void initialize()
	{
		// Captures the color applied by the constructor and attributes, so getTextColor is
		// meaningful before any setTextColor call.
		_textColor = getCurrentTextColor();
		_format = NumberFormat.getInstance();
		
		updatePrecision();
	}

	private void updatePrecision()
	{
		// Both limits get the same value, so numbers show exactly _precision fraction digits. With
		// 2, 3.14159 becomes 3.14 and 5 becomes 5.00, using the separators of the default locale;
		// the default of 0 shows whole numbers.
		_format.setMaximumFractionDigits(_precision);
		_format.setMinimumFractionDigits(_precision);
	}

	@Override
	public boolean isVisible()
	{
		return getVisibility() == View.VISIBLE;
	}

	@Override
	public void onPropertyChange(String propertyName, Object newValue)
	{
		PropertyChangeHandler handler = _propertyChangeHandler;

		if (handler != null)
		{
			handler.firePropertyChange(propertyName, newValue);
		}
	}

	@Override
	protected void onTextChanged(CharSequence text, int start,
	        int lengthBefore, int lengthAfter)
	{
		super.onTextChanged(text, start, lengthBefore, lengthAfter);

		// Fires TextValue for every text change that reaches the view, including setText calls
		// made outside setTextValue.
		onPropertyChange("TextValue", text);
	}

	/**
	 * Ustawienie wartości jako BigDecimal
	 * 
	 * @param value
	 * @throws Exception
	 */
	public void setBigDecimalValue(BigDecimal value) throws Exception
	{
		_decimal = value;
		notifyPropertyChanged();
	}

	/**
	 * Ustawienie wartości jako Float
	 * 
	 * @param value
	 * @throws Exception
	 */
	public void setFloatValue(Float value) throws Exception
	{
		if (value == null)
		{
			_decimal = null;
		}
		else
		{
			// new BigDecimal(float) keeps the exact binary value, so 0.1f is stored as
			// 0.100000001490116…, and only the display format rounds it. The double setter below
			// behaves the same way.
			_decimal = new BigDecimal(value.floatValue());
		}
		
		notifyPropertyChanged();
	}
	
	/**
	 * Ustawienie wartości jako Double
	 * 
	 * @param value
	 * @throws Exception
	 */
	public void setDoubleValue(Double value) throws Exception
	{
		if (value == null)
		{
			_decimal = null;
		}
		else
		{
			_decimal = new BigDecimal(value.doubleValue());
		}
		notifyPropertyChanged();
	}
	
	private void notifyPropertyChanged() throws Exception
	{
		String text = null;
		Integer integerValue = null;
		Float floatValue = null;
		Double doubleValue = null;
		
		if (_decimal != null)
		{
			integerValue = _decimal.intValue();
			floatValue = _decimal.floatValue();
			doubleValue = _decimal.doubleValue();
			// Formats the double form with the precision set on _format. For example, 1234.5 at
			// precision 2 gives 1,234.50 in an English locale.
			text = _format.format(_decimal.doubleValue());
		}

		// The text is updated before the numeric properties fire, so handlers see the new text.
		// Going through setTextValue also notifies the value-changed listener.
		setTextValue(text);

		onPropertyChange("IntegerValue", integerValue);
		onPropertyChange("FloatValue", floatValue);
		onPropertyChange("DoubleValue", doubleValue);

		onPropertyChange("BigDecimalValue", _decimal);
	}

	
	@Override
	public void setEnabled(boolean enabled)
	{
		// A locked state ignores the whole call, _enabled included. Otherwise the request is
		// stored even when _canBeEnabled is false, so setCanBeEnabled(true) can apply it later.
		if (_hardEnabled == null) 
		{
			_enabled = enabled;

			if (_canBeEnabled) 
			{
				enable(enabled);
			}	
		}
	}

	/**
	 * Ustawienie wartości jako Integer
	 * 
	 * @param value
	 * @throws Exception
	 */
	public void setIntegerValue(Integer value) throws Exception
	{
		if (value == null)
		{
			_decimal = null;
		}
		else
		{
			_decimal = new BigDecimal(value.intValue());
		}
		
		notifyPropertyChanged();
	}
	
	@Override
	public void setMinHeight(Unit height)
	{
		_minHeight = height;
		// Converts the unit length from dp to pixels. The height must not be null because its
		// length is read immediately.
		setMinimumHeight(DisplayMeasure.getInstance().scaleDipLength(_minHeight.getLength()));		
		
	}

	@Override
	public void setMinWidth(Unit width)
	{
		_minWidth = width;
		setMinimumWidth(DisplayMeasure.getInstance().scaleDipLength(_minWidth.getLength()));	
		
	}

	@Override
	public void setOnEnabledChanged(IControl.OnEnabledChanged listener)
	{
		_enabledChanged = listener;		
	}
	
	/**
	 * Ustawia obiekt powiadamiany o zmianie wartości
	 * 
	 * @param listener
	 */
	public void setOnValueChanged(OnValueChanged listener)
	{
		_valueChanged = listener;
	}

	@Override
	public void setOnVisibleChanged(IControl.OnVisibleChanged listener)
	{
		_visibleChanged = listener;		
	}
	
	/**
	 * Ustawia precyzję dla wartości liczbowych wyświetlanych na kontrolce
	 * 
	 * @param precision nowa wartość precyzji
	 */
	public void setPrecision(int precision)
	{
		_precision  = precision;
		updatePrecision();
	}
	
	@Override
	public void setStrikeThroughtText(boolean strikeThroughtText)
	{
		int flags = getPaintFlags();

		if (strikeThroughtText)
		{
			flags |= Paint.STRIKE_THRU_TEXT_FLAG;
		}
		else
		{
			flags &= ~Paint.STRIKE_THRU_TEXT_FLAG;
		}
		setPaintFlags(flags);
	}
	
	/**
	 * Ustawic kolor tekstu
	 * 
	 * @param color
	 */
	public void setTextColor(Integer color) 
	{
		if (color != null)
		{
			setTextColor(color.intValue());
		}
	}

	@Override
	public void setTextColor(int color)
	{
		_textColor = color;
		updateTextColor();
		onPropertyChange("TextColor", _textColor);
	}
	
	/**
	 * Ustawienie wartości jako tekst
	 * 
	 * @param value
	 * @throws Exception 
	 */
	@Override
	public void setTextValue(String value) throws Exception
	{
		setTextValue((CharSequence)value);
	}

	@Override
	public void setAutoLink(int mask)
	{
		super.setAutoLinkMask(mask);
	}

	@Override
	public void setEnableValidation(boolean enableValidation)
	{
		//nie wykorzysywana
		
	}

	@Override
	public void setMaximumLength(int maxLength)
	{
		// Replaces any existing filters with a single length filter.
		super.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) }); 
	}

	@Override
	public void setOnControlValidation(OnControlValidation validation)
	{
		//nie wykorzysywana
	}

	@Override
	public void setTypeface(int type)
	{
		Typeface typeface = FontManager.getInstance().getFont(type);
		super.setTypeface(typeface);
	}
	
	@Override
	public void setTypeface(Typeface typeface)
	{
		super.setTypeface(typeface);
	}
	
	@Override
	public void setTypeface(Typeface typeface, int style)
	{
		// Only style is used, as a FontManager key, and the font it returns is what reaches
		// super.setTypeface.
		Typeface tf = FontManager.getInstance().getFont(style);
		super.setTypeface(tf);
	}
	
	@Override
	public void setValue(Object value)
	{
		// Stores an arbitrary object that has no effect on the display or on the numeric value.
		_value = value;
	}

	/**
	 * Ukrycie lub odkrycie kontrolki
	 * 
	 * @param visible
	 */
	public void setViewGone(boolean visible)
	{
		//stan narzucony "sztywno" nie może być zmieniony
		if (_hardVisible == null) 
		{
			// true hides the view with GONE and false shows it. Unlike setVisible, this does not
			// notify the visible-changed listener.
			if (visible) 
			{
				setVisibility(View.GONE);
			}
			else 
			{
				setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void setVisible(boolean visible)
	{
		//stan narzucony "sztywno" nie może być zmieniony
		if (_hardVisible == null) 
		{
			try
			{
				if (visible)
				{
					setVisibility(VISIBLE);
				}
				else
				{
					setVisibility(View.GONE);
				}
				
				// The listener runs after the visibility change, and its exceptions go to
				// ExceptionHandler rather than to the caller.
				if(_visibleChanged!=null)
				{
					_visibleChanged.visibleChanged(visible);
				}
			}
			catch (Exception e)
			{
				ExceptionHandler.handleException(e);
			}			
		}
		
	}

	/**
	 * Włącza lub wyłącza cień tekstu
	 * 
	 * @param show
	 */
	@Override
	public void showShadow(boolean show)
	{
		if (show)
		{		
			setShadowLayer(_shadowRadius, _shadowXOffset, _shadowYOffset, _shadowColor);
		}
		else
		{
			// A zero radius removes the shadow layer.
			setShadowLayer(0, 0, 0, 0);
		}
	}

	private void updateTextColor()
	{
		// Reads isEnabled, so enable must call super.setEnabled before this to pick the matching
		// color.
		if (isEnabled())
			super.setTextColor(_textColor);
		else
			super.setTextColor(TextColorSettings.DisabledTextColor);
	}
	
	private void setupLayoutParams() 
	{
		ViewGroup.LayoutParams params = getLayoutParams();
		
	
		
		// Does nothing until both a weight and layout params exist. The new LinearLayout params
		// take only width and height from the current ones.
		if (_weight != null && params != null) 
		{
			LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(
					params.width,
					params.height, _weight);

			super.setLayoutParams(lParams);
		}
	}

	/**
	 * ustawia dla Labela LinearLayout.LayoutParams
	 * 
	 * @param weight wartosc wagi
	 */
	public void setWeight(Float weight)
	{
		_weight = weight;
		setupLayoutParams();
	}

	@Override
	public void onError()
	{
		requestFocus();		
	}
	
	/**
	 * ustawia text w View
	 */
	@Override
	public void setText(CharSequence text, TextView.BufferType type)
	{
		super.setText(text, type);
		
		if (_autoHide) 
		{
			// hasText reads the text just set, so an empty or null text hides the view with GONE
			// and a non-empty one shows it, unless visibility is locked.
			setViewGone(!hasText());
		}
	}

	private boolean hasText() 
	{
		String s = getTextValue();
		return s != null && s.length() > 0; 
	}

	/**
	 * Zezwala na ukrywanie kontrolki, gdy nie zawiera tekstu
	 * 
	 * @param enableAutoHide
	 */
	public void setEnableAutoHide(boolean enableAutoHide)
	{
		_autoHide = enableAutoHide;
		
		if (_autoHide) {
			// Applies at once to the current text. Turning auto-hide off leaves visibility as it
			// is.
			setViewGone(!hasText());
		}
	}

	@Override
	public void setHardEnabled(Boolean hardEnabled)
	{
		if (hardEnabled != null)
		{
			// setEnabled runs while _hardEnabled still holds the old value. From unlocked,
			// setHardEnabled(false) disables the view and then locks it; if already locked, the
			// call is ignored and only the lock value changes, and null unlocks without changing
			// state.
			setEnabled(hardEnabled);
		}
		
		_hardEnabled = hardEnabled;	
	}

	@Override
	public void setHardVisible(Boolean hardVisible)
	{
		if (hardVisible != null)
		{
			// Follows the same order as setHardEnabled: visibility is applied under the previous
			// lock, and null only unlocks.
			setVisible(hardVisible);
		}
		
		_hardVisible = hardVisible;			
	}

	@Override
	public void setTextValue(CharSequence value) throws LibraryException, Exception {
		// super.setText passes through the setText override, so auto-hide applies on this path
		// too.
		super.setText(value);
		onPropertyChange("TextValue", value);

		if (_valueChanged != null) {
			// The value-changed listener fires only on this path, not for setText calls made
			// directly.
			_valueChanged.valueChanged();
		}
    }

	@Override
    public void setCanBeEnabled(boolean canBeEnabled) {
	   _canBeEnabled = canBeEnabled; 
	   
	   // When allowed again, the last state requested through setEnabled comes back. When
	   // disallowed, the view is disabled but _enabled is kept.
	   if (_canBeEnabled)
       {
           enable(_enabled);
       }
       else
       {
           enable(false);
       }
    }

	private void enable(boolean visible) 
	{
		// The view state is set first, then updateTextColor reads it, then the listener gets the
		// new state. Listener exceptions are passed to ExceptionHandler.
		super.setEnabled(visible);
		updateTextColor();
		
		try 
		{
			if (_enabledChanged != null) 
			{
				_enabledChanged.enabledChanged(visible);
			}	
		}
		catch (Exception e) 
		{
			ExceptionHandler.handleException(e);
		}
	}

	/**
	 * Ustawi kolor cienia
	 * 
	 * @param col kolor cienia
	 */
	public void setShadowColor(int col)
	{
		_shadowColor = col;
	}
	
	/**
	 * Ustawi promien cienia
	 * 
	 * @param f promien cienia
	 */
	public void setShadowRadius(float f)
	{
		_shadowRadius = f;
	}
	
	/**
	 * Odstep cienia i napisu. 
	 * 
	 * @param f odstep dla osi x w pixel
	 */
	public void setShadowXOffset(float f)
	{
		_shadowXOffset = f;
	}

	/**
	 * Odstep cienia i napisu. 
	 * 
	 * @param f odstep dla osi y w pixel
	 */
	public void setShadowYOffset(float f)
	{
		_shadowYOffset = f;
	}

	/**
	 * Sprawia, że Label jest reaktywny 
	 * 
	 * @param labelClickable
	 */
	public void setLabelClickable(boolean labelClickable) 
	{
		// The selector background is set whether labelClickable is true or false.
		setBackgroundResource(R.drawable.list_selector_background);
		super.setClickable(labelClickable);
	}

	/**
	 * Zwraca kolor tekstu
	 * 
	 * @return kolor tekstu
	 */
	public Integer getTextColor() 
	{
		return _textColor;
	}
}
