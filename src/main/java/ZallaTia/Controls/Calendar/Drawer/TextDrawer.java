package ZallaTia.Controls.Calendar.Drawer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.text.TextPaint;

/** Draws text cut to a width: one line with an ellipsis, or wrapped on words. */
public class TextDrawer
{
	public static void drawText(Canvas canvas, String text, int x, int maxWidth, int baseLine, Paint paint, boolean centered)
	{
		if (text == null)
			return;
		String line = TextUtils.ellipsize(text, new TextPaint(paint), maxWidth, TextUtils.TruncateAt.END).toString();
		float left = centered ? x + (maxWidth - paint.measureText(line)) / 2.0f : x;
		canvas.drawText(line, left, baseLine, paint);
	}

	/**
	 * Lines go down from baseLineFirstLine one font spacing apart, no lower than baseLineLastLine
	 * and at most maxLines; the last line shown ends with an ellipsis when text is left.
	 */
	public static void drawTextWrapped(Canvas canvas, String text, int x, int maxWidth, int baseLineFirstLine,
			int baseLineLastLine, Paint paint, boolean centered, int maxLines)
	{
		if (text == null)
			return;
		float spacing = paint.getFontSpacing();
		String rest = text.trim();
		float y = baseLineFirstLine;
		for (int line = 0; line < maxLines && rest.length() > 0 && y <= baseLineLastLine; line++)
		{
			int count = paint.breakText(rest, true, maxWidth, null);
			boolean last = line == maxLines - 1 || y + spacing > baseLineLastLine;
			if (!last && count < rest.length())
			{
				int space = rest.lastIndexOf(' ', count);
				if (space > 0)
					count = space;
			}
			else if (last)
				count = rest.length();
			drawText(canvas, rest.substring(0, count), x, maxWidth, (int)y, paint, centered);
			rest = rest.substring(count).trim();
			y += spacing;
		}
	}
}
