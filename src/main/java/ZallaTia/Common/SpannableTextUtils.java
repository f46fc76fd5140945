/*
 * Attaches Android text spans to a SpannableString, each covering the whole text from index 0 to
 * its length. createFormatedText builds the spannable, then applies colour, size and style in
 * turn. Each setup method does nothing for a null spannable or a null attribute, so callers can
 * pass only the attributes they want.
 */
package ZallaTia.Common;

import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.SuperscriptSpan;

public class SpannableTextUtils {

	/**
	 * Tworzy obiekt formatowalnego tekstu.
	 * 
	 * @param text tekst, na którym ma działać formatowanie
	 * @param textColor kolor literek ARGB
	 * @param textSize wielkość literek
	 * @param textFontStyle w którym stylu mają być literki
	 * @return sformatowany obiekt
	 */
	public static SpannableString createFormatedText(CharSequence text, Integer textColor, Float textSize,
			Integer textFontStyle) {
		// A null text returns null, and no spans are created.
		if (text != null) {
			SpannableString spannable = new SpannableString(text);
			setupTextColor(spannable, textColor);
			setupTextSize(spannable, textSize);
			setupTextStyle(spannable, textFontStyle);
			return spannable;
		} else {
			return null;
		}
	}
	
	public static void setupTextColor(SpannableString spannable, Integer textColor){
		if (spannable != null && textColor != null) {
			int textLength = spannable.length();
			spannable.setSpan(new ForegroundColorSpan(textColor), 0, textLength, 0);
		}
	}
	
	public static void setupTextSize(SpannableString spannable, Float textSize){
		if (spannable != null && textSize != null) {
			int textLength = spannable.length();
			// The true flag makes the size density-independent pixels. intValue truncates, so 14.7
			// becomes 14.
			spannable.setSpan(new AbsoluteSizeSpan(textSize.intValue(), true), 0, textLength,
					0);
		}
	}
	
	public static void setupTextStyle(SpannableString spannable, Integer textFontStyle){
		if (spannable != null && textFontStyle != null) {
			int textLength = spannable.length();
			// Only the style bits of the Typeface returned by FontManager, such as bold or italic,
			// are applied, not the typeface itself. Nothing is set when it returns null.
			Typeface textFont = FontManager.getInstance().getFont(textFontStyle);
			if (textFont != null) {
				spannable.setSpan(new StyleSpan(textFont.getStyle()), 0, textLength, 0);
			}
		}
	}
	
	public static void setupBackgroundColor(SpannableString spannable, Integer backgroundColor){
		if (spannable != null && backgroundColor != null) {
			int textLength = spannable.length();
			spannable.setSpan(new BackgroundColorSpan(backgroundColor), 0, textLength, 0);
		}
	}
	
	public static void setupSuperscript(SpannableString spannable){
		if (spannable != null) {
			int textLength = spannable.length();
			spannable.setSpan(new SuperscriptSpan(), 0, textLength, 0);
		}
	}
	
}
