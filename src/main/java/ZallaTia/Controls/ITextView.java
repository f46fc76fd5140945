/*
 * Declares the text operations a list row needs from any library text control: reading and writing
 * the value, a change listener, and setters and getters named like those of Android's TextView and
 * View for style, size, lines, padding, clicks and layout. Callers can fill a row without knowing
 * which control class they hold.
 */
package ZallaTia.Controls;

import ZallaTia.Controls.Events.OnValueChanged;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

/** A text control of the library (Label, text boxes) as list rows fill it. */
public interface ITextView
{
	String getTextValue();
	/**
	 * Both value setters declare a checked Exception, so every caller filling rows must catch or
	 * pass it on.
	 */
	void setTextValue(String value) throws Exception;
	void setTextValue(CharSequence value) throws Exception;
	void setTypeface(int style);
	void setMaximumLength(int maxLength);
	void setAutoLink(int mask);
	void setStrikeThroughtText(boolean strikeThrough);
	void showShadow(boolean show);
	void setOnValueChanged(OnValueChanged listener);
	void setTextColor(int color);

	void setTextSize(float size);
	void setGravity(int gravity);
	int getGravity();
	void setSingleLine();
	void setSingleLine(boolean singleLine);
	void setMinLines(int lines);
	void setMaxLines(int lines);
	void setEllipsize(TextUtils.TruncateAt where);
	void setPadding(int left, int top, int right, int bottom);
	int getPaddingLeft();
	int getPaddingTop();
	int getPaddingRight();
	int getPaddingBottom();
	void setClickable(boolean clickable);
	void setOnClickListener(View.OnClickListener listener);
	void setOnLongClickListener(View.OnLongClickListener listener);
	void setTag(Object tag);
	void setLayoutParams(ViewGroup.LayoutParams params);
	void setBackgroundColor(int color);
}
