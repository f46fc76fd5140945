/*
 * Holds the text, colour, size, style, alignment, visibility and a mapping string for one text
 * line of a tile. The defaults are empty, black, size 12, normal, start-aligned and visible text.
 */
package ZallaTia.Controls.Tile;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;

/** Look and content of one text line of a tile. */
public class TextSettings
{
	private String _text = "";
	private int _textColor = Color.BLACK;
	private float _textSize = 12;
	/**
	 * A Typeface style constant such as Typeface.BOLD.
	 */
	private int _textStyle = Typeface.NORMAL;
	/**
	 * A Gravity constant; START follows the layout direction.
	 */
	private int _gravity = Gravity.START;
	private boolean _visible = true;
	/**
	 * Stays null until set, unlike the text, which starts empty.
	 */
	private String _mapping;

	public String getText() { return _text; }

	public void setText(String text) { _text = text; }

	public int getTextColor() { return _textColor; }

	public void setTextColor(int textColor) { _textColor = textColor; }

	public float getTextSize() { return _textSize; }

	public void setTextSize(float textSize) { _textSize = textSize; }

	public int getTextStyle() { return _textStyle; }

	public void setTextStyle(int textStyle) { _textStyle = textStyle; }

	public int getGravity() { return _gravity; }

	public void setGravity(int gravity) { _gravity = gravity; }

	public boolean isVisibile() { return _visible; }

	public void setVisibility(boolean visible) { _visible = visible; }

	public String getMapping() { return _mapping; }

	public void setMapping(String mapping) { _mapping = mapping; }
}
