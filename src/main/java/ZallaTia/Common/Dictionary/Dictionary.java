package ZallaTia.Common.Dictionary;

import java.util.UUID;

/**
 * Process-wide holder of the translation dictionary, created lazily with double-checked locking.
 */
public class Dictionary 
{
	// Instancja singletonu (blokada z podwójnym sprawdzeniem).
    private static volatile Dictionary _instance;

    /**
     * Identyfikator domyślnego słownika.
     */
    private int _defaultDictionaryId = 1;

    /**
     * A question mark counts as translatable content like a letter, so it is never trimmed off.
     */
    private final Character _questionMark = '?' ;

    /**
     * Słownik tłumaczeń.
     */
    private DictionaryTranslation _dictionary;

    /**
     * Czy zainicjalizowano zmienną _dictionary.
     */
    private boolean _isInitializing;

    //Zwraca instancję klasy Dictionary.
    public static Dictionary getInstance()
     {
    	// The volatile field lets this unsynchronized check see only a fully constructed instance.
    	if (_instance == null) 
    	{
    		 synchronized (Dictionary.class) 
    		 {
    	        if (_instance == null) 
    	        {
    	        	_instance = new Dictionary();
    	        }
    		 }
    	}
        return _instance;
    }
    
    private Dictionary()
	{
	}

	/**
	 * Czyści słownik.
	 */
    public void clear() 
    {
        // Until initialize is called again, translate returns every text unchanged.
        this._dictionary = null;
    }

    /**
     * Identyfikator domyślnego słownika.
     * @return Identyfikator domyślnego słownika.
     */
    public int getDefaultDictionaryId() 
    {
        return this._defaultDictionaryId;
    }

    /**
     * Słownik tłumaczeń.
     * @return Słownik tłumaczeń.
     */
    public DictionaryTranslation getDictionaryTranslation() 
    {
        return this._dictionary;
    }

    /**
     * Inicjalizuje słownik.
     * @param dictionary Słownik tłumaczeń.
     */
    public void initialize(DictionaryTranslation dictionary) 
    {
        this._dictionary = dictionary;
    }

    /**
     * Czy zainicjalizowano zmienną _dictionary.
     * @return Jeśli true to zmienna _dictionary została zainicjalizowana.
     */
    public boolean isInitializing() 
    {
        return this._isInitializing;
    }

    /**
     * Ustawia domyślny identyfikator słownika.
     * @param value Identyfikator słownika.
     */
    public void setDefaultDictionaryId(int value) 
    {
        this._defaultDictionaryId = value;
    }

    /**
     * Ustawia czy zainicjalizowano zmienną _dictionary.
     * @param value Stan inicjalizacji.
     */
    public void setIsInitializing(boolean value) 
    {
        this._isInitializing = value;
    }

    /**
     * Zwraca tłumaczenie tłumaczonego elementu.
     * @param context Kontekst.
     * @param text Element do tłumaczenia.
     * @param dictionaryContextType Tryb na jaki ma zostać przetłumaczony element.
     * @return Przetłumaczony element.
     */
    public String translate(String context, String text, ContextType dictionaryContextType) 
    {
    	// Tłumaczony jest fragment od pierwszej do ostatniej litery (lub znaku zapytania),
    	// znaki przed i za nim pozostają bez zmian.
    	String result = "";
    	if (text != null) 
    	{
			final int lenght = text.length();
			final char[] literki = new char[lenght];
			text.getChars(0, lenght, literki, 0);
			// Only the part from the first to the last letter or '?' is looked up. Example: "
			// Save:" gives startIndex 2 and endIndex 6, so "Save" is looked up and the result is "
			// " + translation + ":".
			int startIndex = 0;
			for (int i = 0; i < lenght; i++) 
			{
				final char literka = literki[i];
				// is lettter ? OR is question mark ?
				if (Character.isLetter(literka) || literka == _questionMark) 
				{
					break;
				}
				startIndex++;
			}
			
			int endIndex = lenght;
			// The loop stops above startIndex, so a single letter keeps endIndex just past it.
			for (int i = lenght - 1; i > startIndex; i--) 
			{
				final char literka = literki[i];
				// is lettter ? OR is question mark ?
				if (Character.isLetter(literka) || literka == _questionMark) 
				{
					break;
				}
				endIndex--;
			}
			
			final String textToTranslate = text.substring(startIndex, endIndex);
			Translation word = null;
			if (this._dictionary != null)
			{
				word = this._dictionary.getTranslation(textToTranslate);
			}
			// context is parsed with UUID.fromString only when a translation was found; a non-UUID
			// context then throws IllegalArgumentException. Without a dictionary or a match the
			// text comes back unchanged, and null text yields an empty result.
			result = word != null ? text.substring(0, startIndex) + word.getTranslation(UUID.fromString(context)) + text.substring(endIndex, lenght) : text;
        }
        return result;
    }
}
