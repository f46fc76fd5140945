package ZallaTia.Common.Layout;

import ZallaTia.Common.Dictionary.ContextType;
import ZallaTia.Common.Dictionary.Dictionary;
import ZallaTia.Common.Exception.LibraryException;

public class Unit
{
	private final String pixelString = "px";
	private final String percentString = "%";
	
	/** Długość jednostki. */
	private int _length = -2;
	/** Typ jednostki */
	private UnitType _unitType = UnitType.Pixel;
	
	/**
	 * Konstruktor.
	 * @param length - Długość jednostki.
	 * @param unitType - Typ jednostki.
	 */
	public Unit(int length, UnitType unitType)
	{
		_length = length;
		_unitType = unitType;
	}
	
	/**
	 * Konstruktor z domyślnym typem jednostki - piksele (Pixel)
	 * @param length - Długość jednostki
	 */
	public Unit(int length)
	{
		_length = length;
		_unitType = UnitType.Pixel;
	}
	
	/**
	 * Konstruktor ze stringa.
	 * @param styleString
	 * @throws LibraryException
	 */
	public Unit(String styleString) throws LibraryException
	{
		setValue(styleString);
	}
	
	/**
	 * Pobiera wartość długości jednostki.
	 * @return Wartość długości jednostki.
	 */
	public int getLength()
	{
		return _length;
	}
	
	/**
	 * Pobiera jednostkę.
	 * @return Jednostka.
	 */
	public UnitType getUnitType()
	{
		return _unitType;
	}
	
	/**
	 * Parsuje długość z wartości.
	 * @param value - Wartość.
	 * @return Długość.
	 */
	private int parseLength(String value)
	{
		// Both suffixes are removed wherever they occur, and the result is trimmed. For example,
		// "10px" gives 10 and " 50 % " gives 50.
		return Integer.parseInt(
				value
				.replace(pixelString, "")
				.replace(percentString, "")
				.trim());
	}
	
	/**
	 * Parsuje typ jednostki.
	 * @param value - Wartość
	 * @return Typ jednostki.
	 * @throws LibraryException
	 */
	private UnitType parseUnitType(String value) throws LibraryException
	{
		UnitType unitType = UnitType.Pixel;
		
		// "px" is tested first, so a string holding both suffixes counts as Pixel.
		if (value.contains(pixelString))
			unitType = UnitType.Pixel;
		else if (value.contains(percentString))
			unitType = UnitType.Percent;
		else
		{
			String exceptionString = Dictionary.getInstance().translate("a04f8e50-dbbf-4f01-9e50-61412f4d1fd3", "Nieznany typ jednostki.", ContextType.Error);
			throw new LibraryException(exceptionString);
		}
		
		return unitType;
	}
	/**
	 * Ustawia wartość jednostki.
	 * @param value - Wartość.
	 * @throws LibraryException
	 */
	public void setValue(String value) throws LibraryException
	{
		// The type is parsed first, so a string with neither "px" nor "%" throws LibraryException
		// before the length is touched. A non-numeric length throws NumberFormatException after
		// _unitType has already changed.
		_unitType = parseUnitType(value);
		_length = parseLength(value);
	}
}
