/*
 * Picks the text control for a field. Read-only fields get a Label; editable ones get a
 * FakeTextBox set up for integer, decimal or free text according to the field type.
 */
package ZallaTia.Controls.MultiRowList;

import ZallaTia.Common.FieldType;
import ZallaTia.Controls.ITextView;
import ZallaTia.Controls.Label;
import ZallaTia.Controls.TextBox.FakeTextBox;

import android.content.Context;

public class TextControlFactory
{
	public ITextView createControl(Context context, boolean isEditable, FieldType fieldType)
	{
		if (isEditable == true)
		{
			switch (fieldType)
			{
				case Int:
					return createIntegerTextControl(context);
				case Decimal:
					return createDecimalTextControl(context);
				// Any other field type gets a free-text box.
				default:
					return createTextControl(context);
			}
		}
		return new Label(context);
	}

	private ITextView createTextControl(Context context)
	{
		FakeTextBox textBox = new FakeTextBox(context);
		textBox.setIsText(true);
		return textBox;
	}

	private ITextView createDecimalTextControl(Context context)
	{
		FakeTextBox textBox = new FakeTextBox(context);
		textBox.setIsDecimal(true);
		return textBox;
	}

	private ITextView createIntegerTextControl(Context context)
	{
		FakeTextBox textBox = new FakeTextBox(context);
		// Int uses the same box as Decimal, with the decimal flag off.
		textBox.setIsDecimal(false);
		return textBox;
	}
}
