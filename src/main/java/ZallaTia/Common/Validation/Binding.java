package ZallaTia.Common.Validation;

import ZallaTia.Common.Exception.ExceptionHandler;
import ZallaTia.Common.IControl;
import ZallaTia.Common.IControlExtensionSupport;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Observable;
import java.util.Observer;

/**
 * Two-way binding between a getter/setter pair on an object and one on a control, both found by
 * reflection. It also follows behavior changes when the object implements IValidationSupport.
 */
public class Binding implements PropertyChangeListener, Observer
{
	private PropertyValidation _propertyValidationInfo = null;
	
	/** Klasa obsługująca walidacje. */
	private IValidationSupport _validatedObject;
	/** Obiekt, który jest poddawany zbindowaniu. */
	private final Object _object;
	/** Kontrolka, która jest poddawana zbindowaniu. */
	private final IControl _control;
	/** Nazwa, które odwołuje się do seterów i geterów bindowanej właściwości obiektu. */
	private final String _objectPropertyName;
	/** Nazwa, które odwołuje się do seterów i geterów bindowanej właściwości kontrolki. */
	private final String _controlPropertyName;
	
	private final static String GetterPrefix = "get";
	private final static String SetterPrefix = "set";

	/**
	 * Konstruktor.
	 * @param object - Obiekt, który jest poddawany zbindowaniu.
	 * @param control - Kontrolka, która jest poddawana zbindowaniu.
	 * @param objectProperty - Nazwa, które odwołuje się do seterów i geterów bindowanej właściwości obiektu.
	 * @param controlProperty - Nazwa, które odwołuje się do seterów i geterów bindowanej właściwości kontrolki.
	 */
	public Binding(Object object, IControl control, String objectProperty, String controlProperty) throws Exception
	{
		_object = object;
		_control = control;
		_objectPropertyName = objectProperty;
		_controlPropertyName = controlProperty;
		// Listeners are attached before the initial value is copied. A change event raised by that
		// copy is stopped by the equality check in propertyChange.
		try
		{
			initializeBinding();
		}
		catch (Exception ex)
		{
			clearBinding();
			throw ex;
		}
	}

	/**
	 * Undoes the three registrations made in initializeBinding. Without it, this binding keeps
	 * receiving events from the object and the control.
	 */
	public void clearBinding()
	{
		if (_validatedObject != null)
			_validatedObject.getPropertyBehaviorChangeHandler().deleteObserver(this);

		if (_object instanceof INotifyPropertyChange)
			((INotifyPropertyChange) _object).getPropertyHandler().removePropertyChangeListener(_objectPropertyName, this);
		
		if (_control instanceof INotifyPropertyChange)
			((INotifyPropertyChange) _control).getPropertyHandler().removePropertyChangeListener(_controlPropertyName, this);
	}
	
	/**
	 * Pobiera wartość validacji.
	 * @return - Wartość validacji
	 */
	public PropertyValidation getPropertyValidationInfo() throws Exception 
	{ 
		// Without a validated object, this returns the last cached value, which starts as null.
		if (_validatedObject != null)
			_propertyValidationInfo = _validatedObject.getValidateInfo(_objectPropertyName);
		return _propertyValidationInfo;
	}

	/**
	 * Pobiera obiekt, który jest poddawany zbindowaniu.
	 * @return Obiekt, który jest poddawany zbindowaniu.
	 */
	public IValidationSupport getValidatedObject()
	{
		return _validatedObject;
	}

	/**
	 * Pobiera nazwę, które odwołuje się do seterów i geterów bindowanej właściwości kontrolki.
	 * @return Nazwa właściwości.
	 */
	public String getTargetPropertyName()
	{
		return _controlPropertyName;
	}

	/**
	 * Zwraca informację na temat walidacji.
	 * @return Informacja na temat walidacji.
	 */
	public PropertyValidation getValidation() throws Exception
	{
		if (_validatedObject != null)
			_propertyValidationInfo = _validatedObject.getValidateInfo(_objectPropertyName);
		return _propertyValidationInfo;
	}
	
	/**
	 * Inicjalizuje binding.
	 * @throws Exception
	 */
	private void initializeBinding() throws Exception
	{
		// Dodaje listener na zmianę właściwości.
		if (_object instanceof INotifyPropertyChange)
			((INotifyPropertyChange)_object).getPropertyHandler().addPropertyChangeListener(_objectPropertyName, this);
		
		if (_control instanceof INotifyPropertyChange)
			((INotifyPropertyChange)_control).getPropertyHandler().addPropertyChangeListener(_controlPropertyName, this);
		
		// Odczytuje wartość obiektu bindowanej właściwości.
		Method getObjetMethod = findGetMethod(_object, _objectPropertyName);
		Object obiekValue = getObjetMethod.invoke(_object);
		
		// A non-null object value wins and is pushed to the control. Otherwise a non-null control
		// value is copied into the object.
		if (obiekValue != null)
		{
			//Ustawia domyślnie wartość na Control
			Class<? extends Object> objectValueType = obiekValue.getClass();
			Method getControlMethod = findGetMethod(_control, _controlPropertyName);

			// This compares references, not equals, so an equal but distinct value is still
			// written.
			if (getControlMethod.invoke(_control) != obiekValue)
			{
				// The setter is found by the value's runtime class, which must match the parameter
				// exactly. A setter taking int is not found for an Integer value.
				Method setControlMethod = findSetMethod(_control, _controlPropertyName, objectValueType);
				setControlMethod.invoke(_control, obiekValue);
			}
		}
		else
		{
			//Ustawia domyślnie wartość na Obiekcie zbindowanym.
			Method getControlMethod = findGetMethod(_control, _controlPropertyName);
			Object controlValue = getControlMethod.invoke(_control);
	
			if (controlValue != null)
			{
				// Here the getter's declared return type is used, not the runtime class as in the
				// branch above.
				Class<? extends Object> controlValueType = getControlMethod.getReturnType();
				Method setObjectMethod = findSetMethod(_object, _objectPropertyName, controlValueType);
				setObjectMethod.invoke(_object, controlValue);
			}
		}

		// Zapisuje obiekt, do którego należy bindowana właściwość w przypadku gdy implementuje on interfejs do walidacji obiektu
		if (_object instanceof IValidationSupport)
		{
			_validatedObject = (IValidationSupport)_object;
			// Dodaje obserwer-a na zmianę behaviorów.
			_validatedObject.getPropertyBehaviorChangeHandler().addObserver(this);
			_validatedObject.connect(_objectPropertyName);
			
			PropertyBehavior behaviors = _validatedObject.getBehaviors(_objectPropertyName);
			
			if (behaviors != null)
			{
				for (Behavior b : behaviors.getBehaviorsList())
				{
					// There is no default branch: other behavior types are ignored. Visible is the
					// last case, so the missing break has no effect.
					switch (b.getBehaviorType())
					{
						case ReadOnly:
							// ReadOnly true disables the control.
							_control.setEnabled(!b.isValue());
							break;
						case Required:
							onRequredBehavior(b.isValue());
							break;
						case Visible:
							_control.setVisible(b.isValue());
					}
				}
			}	
		}
	}

	/**
	 * Pobiera wartość bindowanej właściwości obiektu.
	 * @return Wartość bindowanej właściwości.
	 * @throws SecurityException
	 * @throws NoSuchMethodException
	 * @throws IllegalArgumentException
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 */
	public Object getSourceBindedValue() throws SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException
	{
		Method getObjetMethod = findGetMethod(_object, _objectPropertyName);
		return getObjetMethod.invoke(_object);
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) 
	{
		try
		{
			Object newValue = evt.getNewValue();
			
			// Any source other than the control is treated as the object side. Validation info is
			// refreshed only for changes coming from the object.
			boolean isCallFromControl = evt.getSource().equals(_control);
			if (!isCallFromControl)
				setPropertyValidationInfo();
			// Szukaj odpowiedniego geter-a i seter-a
			Object target = isCallFromControl ? _object : _control;
			String propertyName = isCallFromControl ? _objectPropertyName : _controlPropertyName;
			Method getMethod = findGetMethod(target, propertyName);
			Method setMethod = null;
			// Pobiera wartość z bindowanej właściwości
			Object invokeValue = getMethod.invoke(target);
			// Gdy wartości pobrane z obydwu modeli sa równe
			boolean valuesAreNull = (invokeValue == null && newValue == null);
			boolean valuesAreEquals = ((invokeValue != null && newValue != null) && invokeValue.equals(newValue));
			boolean areSameValues = false;

			if ((valuesAreNull || valuesAreEquals) )
				areSameValues = true;

			if (!areSameValues)
			{
				// The setter type comes from the target's current value, or from the new value
				// when the current one is null; failing that, from the getter's declared type.
				Class<?> newType = invokeValue != null ? invokeValue.getClass() : newValue.getClass();
				try
				{
					setMethod = findSetMethod(target, propertyName, newType);
				}
				catch (NoSuchMethodException ex)
				{
					setMethod = findSetMethod(target, propertyName, getMethod.getReturnType());
				}
				setMethod.invoke(target, newValue);
			}
		}
		catch (Exception ex)
		{
			// Reflection and setter failures go to ExceptionHandler and are not passed back to
			// whoever fired the event.
			ExceptionHandler.handleException(ex);
		}
	}

	/**
	 * Szuka 'seter-a' dla pierwszego obiektu bindowane właściwości
	 * @param source - Obiekt w którym szukać
	 * @param propertyName - Nazwa właściwości
	 * @param newValueType - Typ właściwości
	 * @return 'Seter' - odpowiednio sparsowana metoda
	 * @throws SecurityException - Wyjątek wyrzucany w sytuacji, kiedy nie udzielono uprawnień na wywołanie metody.
	 * @throws NoSuchMethodException - Wyjątek wyrzucany w przypadku, kiedy nie można odnaleść podanej metody.
	 */
	private Method findSetMethod(
			Object source,
			String propertyName,
			Class<?> newValueType)
					throws SecurityException, NoSuchMethodException
	{
		Class<? extends Object> class1 = source.getClass();
		// Unlike the getter lookup, no "is" check is made. "Name" becomes setName.
		return class1.getMethod(SetterPrefix + propertyName, newValueType);
	}

	/**
	 * Szuka 'geter-a' dla pierwszego obiektu bindowane właściwości
	 * @param source - Obiekt w którym szukać
	 * @param propertyName - Nazwa właściwości
	 * @return 'Geter' - odpowiednio sparsowana metoda
	 * @throws SecurityException - Wyjątek wyrzucany w sytuacji, kiedy nie udzielono uprawnień na wywołanie metody.
	 * @throws NoSuchMethodException - Wyjątek wyrzucany w przypadku, kiedy nie można odnaleść podanej metody.
	 */
	private Method findGetMethod(
			Object source,
			String propertyName)
					throws SecurityException,NoSuchMethodException
	{
		Class<? extends Object> class1 = source.getClass();
		StringBuilder sb = new StringBuilder();

		// Sparsowanie metody geter-a; właściwości zaczynające się od "is" nie dostają prefiksu
		if (!propertyName.startsWith("is"))
			sb.append(GetterPrefix);

		sb.append(propertyName);
		// getMethod finds only public methods, including inherited ones.
		return class1.getMethod(sb.toString());
	}

	/**
	 * Odświeża informację o walidacji bindowanej właściwości.
	 * 
	 * @throws Exception
	 */
	public void setPropertyValidationInfo() throws Exception
	{
		if (_validatedObject != null)
			_propertyValidationInfo = _validatedObject.getValidateInfo(_objectPropertyName);
	}

	@Override
	public void update(Observable observable, Object data) 
	{
		if (data instanceof PropertyBehavior)
		{
			// Jeżeli jest informacja o zmianie behaviora
			PropertyBehavior pb = (PropertyBehavior)data;
			// Sprawdza, czy zmiana dotyczy bindowanej właściwości
			if (observable.equals(_validatedObject.getPropertyBehaviorChangeHandler()) && 
					pb.getPropertyName().equals(this._objectPropertyName))
			{
				for (Behavior b : pb.getBehaviorsList())
				{
					switch (b.getBehaviorType())
					{
						case ReadOnly:
							_control.setEnabled(!b.isValue());
							break;
						case Required:
							onRequredBehavior(b.isValue());
							break;
						case Visible:
							_control.setVisible(b.isValue());
					}
				}	
			}
		}
	}

	/**
	 * Obsługuje behavior Required.
	 */
	private void onRequredBehavior(boolean isValue)
	{
		// Required is ignored for controls that do not implement IControlExtensionSupport.
		if (_control instanceof IControlExtensionSupport)
		{
			IControlExtensionSupport controlExtension = (IControlExtensionSupport)_control;
			controlExtension.setRequired(isValue);
		}
	}
}
