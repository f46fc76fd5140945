/*
 * Provides a search bar made of a text box and a cancel button on a padded, fixed-colour
 * background. Each change to the text is reported to the OnSearchChanged listener: empty or null
 * text asks it to clear the search, and any other text becomes a ChoiceListFilter on DisplayValue.
 * The cancel button empties the text box. With no listener set, text changes are ignored.
 */
package ZallaTia.Controls.ChoiceList;

import ZallaTia.Common.Exception.LibraryException;
import ZallaTia.Common.FilterValue;
import ZallaTia.Controls.Buttons.Button;
import ZallaTia.Controls.Buttons.ButtonStyle;
import ZallaTia.Controls.DisplayMeasure;
import ZallaTia.Controls.Events.OnValueChanged;
import ZallaTia.Controls.R;
import ZallaTia.Controls.TextBox.TextBox;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

public class ChoiceListSearchView extends LinearLayout
{

	private TextBox _textBox;
	private Button _cancelButton;
	private OnSearchChanged _onSearchChanged;
	private static final int BlueBackgroundColor = Color.rgb(11, 42, 85);
	/**
	 * Padding is scaled through DisplayMeasure once, when the class loads.
	 */
	private static final int HorizontalPadding = DisplayMeasure.getInstance().scalePixelLength(10);
	private static final int VerticalPadding = DisplayMeasure.getInstance().scalePixelLength(6);

	public ChoiceListSearchView(Context context)
	{
		super(context);
		initialize(context);
	}

	private View.OnClickListener _cancelClick = new View.OnClickListener() {

		@Override
		public void onClick(View v)
		{
			_textBox.setText("");
		}
	};

	private OnValueChanged _textChanged = new OnValueChanged() {

		@Override
		public void valueChanged() throws LibraryException
		{
			// Without a listener nothing happens, and the cancel button's enabled state is not
			// updated either.
			if (_onSearchChanged != null)
			{
				String value = _textBox.getTextValue();
				_cancelButton.setEnabled(value != null);

				// Null and empty text both clear the search; "ab" instead produces a filter that
				// matches rows whose display text contains "ab", ignoring case.
				if (value == null || value.length() == 0)
				{
					_onSearchChanged.clearSearch();
				}
				else
				{
					ChoiceListFilter filter = createFilter(value);
					_onSearchChanged.searchChanged(filter);
				}
			}
		}
	};

	private ChoiceListFilter createFilter(String value)
			throws LibraryException
	{
		FilterValue filterValue = new FilterValue(value);
		// The DisplayValue mapping means the search never compares a row's Value.
		return new ChoiceListFilter(ChoiceListFilter.DisplayValueMapping, filterValue);
	}

	private void initButton(Context context)
	{
		_cancelButton = new Button(context);
		_cancelButton.setButtonStyle(ButtonStyle.Grey);
		// The button starts disabled until the text changes.
		_cancelButton.setEnabled(false);
		_cancelButton.setText(getResources().getString(R.string.anuluj));

		_cancelButton.setOnClickListener(_cancelClick);

	}

	private void initialize(Context context)
	{
		// The bar's height is fixed at 58 scaled units.
		setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, DisplayMeasure.getInstance().scalePixelLength(58)));
		setGravity(Gravity.CENTER);
		setPadding(HorizontalPadding, VerticalPadding, HorizontalPadding, VerticalPadding);
		setBackgroundColor(BlueBackgroundColor);
		
		initTextBox(context);
		initButton(context);

		// Adding the text box first puts it to the left of the button.
		addView(_textBox);
		addView(_cancelButton);
	}

	private void initTextBox(Context context)
	{
		_textBox = new TextBox(context);
		_textBox.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
																LayoutParams.WRAP_CONTENT, 1));

		_textBox.setOnValueChanged(_textChanged);
	}

	public void setOnSearchChanged(OnSearchChanged onSearchChanged)
	{
		_onSearchChanged = onSearchChanged;
	}
}
