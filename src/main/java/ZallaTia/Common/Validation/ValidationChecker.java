package ZallaTia.Common.Validation;

import java.util.Iterator;
import java.util.List;

public class ValidationChecker
{
	/**
	 * Sprawdza, czy żadna właściwość obiektu nie ma zdefiniowanego błędu wprowadzanych danych.
	 * @param propertyValidationCollection Lista danych przedstawiających walidacje.
	 * @return Gdy żadna z właściwości nie ma błędu, zwracana jest wartość <b>true</b>, w przeciwnym wypadku <b>false</b>.
	 */
	public static boolean isValid(List<PropertyValidation> propertyValidationCollection)
	{
		// A null or empty list counts as valid.
		if (propertyValidationCollection != null)
		{
			boolean isPropertyCorrect = true;

			// Stops at the first property that has a non-Ok entry.
			for (Iterator<PropertyValidation> iterator = propertyValidationCollection.iterator(); iterator.hasNext() && isPropertyCorrect;)
			{
				PropertyValidation propertyValidation = iterator.next();
				// Each PropertyValidation must hold a non-null collection, because
				// isInfoCollectionValid iterates it directly.
				List<ValidationInfo> validationInfoCollection = propertyValidation.getValidationInfoCollection();
				isPropertyCorrect = isInfoCollectionValid(validationInfoCollection);
			}

			return isPropertyCorrect;
		}
		
		return true;
	}

	/**
	 * Sprawdza poprawność wprowadzanych danych we właściwościach prezentowanych przez przekazaną kolekcję.
	 *
	 * @param validationInfoColl - Kolekcja ze szczegółami na temat właściwości obiektu, a w szczególności informacji na temat walidacji.
	 * @return Gdy wszystkie dane wistotne dla przedstawianej kolekcji są prawidłowe zwracana jest wartość <b>true</b>, w przeciwnym razie zwracane jest <b>false</b>.
	 */
	public static boolean isInfoCollectionValid(List<ValidationInfo> validationInfoColl)
	{
		boolean resultState = true;

		for (Iterator<ValidationInfo> iterator = validationInfoColl.iterator(); iterator.hasNext() && resultState;)
		{
			ValidationInfo validationInfo = iterator.next();

			// Any type other than Ok fails, which is stricter than PropertyValidation.isCorrect,
			// which fails only on Error.
			if (validationInfo.getValidationType() != ValidationType.Ok)
				resultState = false;
		}

		return resultState;
	}
	
	/**
	 * Pobiera liczbę błędów walidacji (informacji o typie innym niż Ok).
	 * @return Liczba błędów walidacji.
	 */
	public static int getErrorCount(List<PropertyValidation> propertyValidationCollection)
	{
		// Counts entries, not properties. Three properties with 0, 2 and 1 non-Ok entries give 3.
		int count = 0;
		
		if (propertyValidationCollection != null)
		{
			for (PropertyValidation propertyValidation : propertyValidationCollection)
			{
				List<ValidationInfo> validationInfoCollection = propertyValidation.getValidationInfoCollection();
				count += errorCountInfoCollection(validationInfoCollection);
			}
		}
		
		return count;
	}

	/**
	 * Pobiera liczbę informacji o walidacji, których typ jest inny niż Ok.
	 * @param validationInfoColl - Kolekcja ze szczegółami na temat właściwości obiektu, a w szczególności informacji na temat walidacji.
	 * @return Liczba błędów.
	 */
	private static int errorCountInfoCollection(List<ValidationInfo> validationInfoColl)
	{
		int count = 0;

		// There is no early exit: every entry is counted.
		for (Iterator<ValidationInfo> iterator = validationInfoColl.iterator(); iterator.hasNext();)
		{
			ValidationInfo validationInfo = iterator.next();

			if (validationInfo.getValidationType() != ValidationType.Ok)
				count++;
		}

		return count;
	}

}
