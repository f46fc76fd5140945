package ZallaTia.Common.Validation;

import ZallaTia.Common.IControl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Klasa prezentująca walidacje dla dowolnej właściwości obiektu.
 */
public class PropertyValidation 
{
	/** Lista informacji na temat walidacji. */
	private List<ValidationInfo> _validationInfoCollection;
	/** Nazwa właściwości obiektu. */
	private String _propertyName;
	/** Kontrolka, która implementuje interfejs za pomocą, którego informację o walidacji właściwości obiektu można umieścić na widoku aplikacji.*/
	private IControl _control;

	/**
	 * Konstruktor.
	 */
	public PropertyValidation()
	{
		// Starts with an empty list, and an empty list counts as correct.
		_validationInfoCollection = new ArrayList<ValidationInfo>();
	}

	/**
	 * Pobiera nazwę właściwości obiektu.
	 * @return Nazwa właściwości obiektu.
	 */
	public String getPropertyName()
	{
		return _propertyName;
	}

	/**
	 * Pobiera listę ze szczegółowymi informacjami na temat walidacji.
	 * @return Lista ze szczegółowymi informacjami na temat walidacji.
	 */
	public List<ValidationInfo> getValidationInfoCollection()
	{
		return _validationInfoCollection;
	}

	/**
	 * Ustawia nazwe właściwości obiektu.
	 * @param propertyName Nazwa właściwości obiektu.
	 */
	public void setPropertyName(String propertyName)
	{
		_propertyName =  propertyName;
	}

	/**
	 * Ustawia listę ze szczegółowymi informacjami na temat walidacji.
	 * @param validationInfoCollection Lista ze szczegółowymi informacjami na temat walidacji.
	 */
	public void setValidationInfoCollection(List<ValidationInfo> validationInfoCollection)
	{
		// Stores the given list itself, so later addValidationInfo calls add to the caller's list.
		// A null list makes isCorrect return true.
		_validationInfoCollection = validationInfoCollection;
	}

	/**
	 * Dodaje szczegółową informację na temat walidacji.
	 * @param validationInfo Szczegółowa informacja na temat walidacji.
	 */
	public void addValidationInfo(ValidationInfo validationInfo)
	{
		_validationInfoCollection.add(validationInfo);
	}
	
	/**
	 * Ustawia kontrolkę ewentualnego pojawienia się walidacji
	 * @param control Kontrolka ewentualnego pojawienia się walidacji
	 */
	public void setControl(IControl control)
	{
		_control = control;
	}

	/**
	 * Pobiera kontrolkę na, której pojawi się walidacja.
	 * @return Kontrolka, której pojawi się walidacja
	 */
	public IControl getControl()
	{
		return _control;
	}
	
	/**
	 * Pobiera nową walidacje na podanej właściwości.
	 * @return Walidacja dla właściwości.
	 */
	public static PropertyValidation getCorrectValidation(String propertyName)
	{
		PropertyValidation propertyValidation = new PropertyValidation();
		propertyValidation.setPropertyName(propertyName);

		// One ValidationInfo is added through its default constructor. No type or message is set
		// here.
		ValidationInfo vi = new ValidationInfo();
		propertyValidation.getValidationInfoCollection().add(vi);
		
		return propertyValidation;
	}
	
	/**
	 * Pobiera nową walidacje na podanej właściwości.
	 * @return Walidacja dla właściwości.
	 */
	public static PropertyValidation getErrorValidation(String propertyName, String info)
	{
		PropertyValidation propertyValidation = new PropertyValidation();
		propertyValidation.setPropertyName(propertyName);
		List<ValidationInfo> validationInfoCollection = propertyValidation.getValidationInfoCollection();
		ValidationInfo vi = new ValidationInfo();
		// Error type plus the message is what makes isCorrect return false for this validation.
		vi.setValidationType(ValidationType.Error);
		vi.setMessage(info);
		validationInfoCollection.add(vi);
		return propertyValidation;
	}
	
	/**
	 * Sprawdza, czy właściwość obiektu nie ma zdefiniowanego błędu wprowadzanych danych.
	 * @return Gdy właściwość nie ma błędu, zwracana jest wartość <b>true</b>, w przeciwnym wypadku <b>false</b>.
	 */
	public boolean isCorrect()
	{
		if (_validationInfoCollection != null)
		{
			boolean isPropertyCorrect = true;

			// The loop stops at the first Error entry.
			for (Iterator<ValidationInfo> iterator = _validationInfoCollection.iterator(); iterator.hasNext() && isPropertyCorrect;)
			{
				ValidationInfo info = iterator.next();

				// Only Error makes the property incorrect. ValidationChecker instead fails on any
				// type other than Ok.
				if (info.getValidationType() == ValidationType.Error)
					isPropertyCorrect = false;
			}

			return isPropertyCorrect;
		}
		
		// A null collection counts as correct.
		return true;
	}
}
