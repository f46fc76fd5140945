/*
 * Lazily created singleton holding one regular, bold and italic Typeface; every getter returns
 * null until initialize stores the fonts, and getFont(int) picks among them by Typeface style
 * constant.
 */
package ZallaTia.Common;

import ZallaTia.Common.Dictionary.Dictionary;

import android.graphics.Typeface;

public class FontManager
{
	private static volatile FontManager _instance;
	private Typeface _font;
	private Typeface _fontBold;
	private Typeface _fontItalic;
	
	private FontManager()
	{
		_font = null;
		_fontBold = null;
		_fontItalic = null;
	}
	
	public static FontManager getInstance()
	{
		FontManager i = _instance;
    	if (i == null)
	    {
	        // The monitor taken is Dictionary.class, not FontManager.class.
	        synchronized (Dictionary.class)
	        {
	            i = _instance;
				    if (i == null)
				    {
				        _instance = i = new FontManager();
			    	}
	        }
	    }
		return i;
	}
	
	public Typeface getFont() 
	{
		return _font;
	}

	public Typeface getBoldFont()
	{
		return _fontBold;
	}

	public Typeface getItalicFont()
	{
		return _fontItalic;
	}
		
	public void initialize(Typeface font, Typeface fontBold, Typeface fontItalic)
	{
		_font = font;
		_fontBold = fontBold;
		_fontItalic = fontItalic;
	}
	
	/**
	 * Only NORMAL, BOLD and ITALIC are mapped; BOLD_ITALIC and any other value give null.
	 */
	public Typeface getFont(int fontStyle)
	{
		switch (fontStyle)
		{
		case Typeface.NORMAL:
			return getFont();
		case Typeface.BOLD:
			return getBoldFont();
		case Typeface.ITALIC:
			return getItalicFont();
		default:
			return null;
		}
	}
}
