/*
 * Same palette as the code-name-symbol style with the middle lines swapped: a bold black 14.7
 * first line, gray 12 second, black 13 third, and gray 12 for the rest. The getters return shared
 * static LineStyle instances.
 */
package ZallaTia.Controls.MultiRowList.RowCreator.Style;

import android.graphics.Color;
import android.graphics.Typeface;

/** Three lines: code (bold), symbol, name. */
public class TriRowCSN implements IStyle
{
	private static final LineStyle First = new LineStyle(Typeface.BOLD, Color.BLACK, 14.7f);
	private static final LineStyle Second = new LineStyle(Typeface.NORMAL, Color.rgb(102, 102, 102), 12f);
	private static final LineStyle Third = new LineStyle(Typeface.NORMAL, Color.BLACK, 13f);
	private static final LineStyle Other = new LineStyle(Typeface.NORMAL, Color.rgb(102, 102, 102), 12f);

	public LineStyle getFirstLineStyle() { return First; }

	public LineStyle getSecondLineStyle() { return Second; }

	public LineStyle getThirdLineStyle() { return Third; }

	public LineStyle getOtherLineStyle() { return Other; }
}
