package ZallaTia.Controls.MultiRowList.RowCreator.Style;

/** Typeface style, color and font size of one row line; a null value keeps the list default. */
public class LineStyle
{
	private final Integer _typeface;
	private final Integer _color;
	private final Float _fontSize;

	public LineStyle(Integer typeface, Integer color, Float fontSize)
	{
		_typeface = typeface;
		_color = color;
		_fontSize = fontSize;
	}

	public Integer getTypeface() { return _typeface; }

	public Integer getColor() { return _color; }

	public Float getFontSize() { return _fontSize; }
}
