/*
 * A search bar made of a single-line text box with an erase icon and a cancel button, drawn below
 * two one-pixel lines. Each text change goes through handleValueChanged. When the text length
 * changes, that method posts _runnable 500 ms later on _handler and cancels any earlier pending
 * post, so only the last change in a burst runs. _runnable calls applyFilter, which records the
 * text length, stores a "contains" entry under one all-columns key in _filterMap and hands the
 * whole map to the parent list's applyQuickSearch. Cancel empties the text, drops any pending run
 * and applies a null filter with clean set to true.
 */
package ZallaTia.Controls.MultiRowList.Filter;

import ZallaTia.Common.Color.ColorManager;
import ZallaTia.Common.Exception.ExceptionHandler;
import ZallaTia.Common.FilterOperation;
import ZallaTia.Common.FilterValue;
import ZallaTia.Controls.Buttons.Button;
import ZallaTia.Controls.Buttons.ButtonStyle;
import ZallaTia.Controls.DisplayMeasure;
import ZallaTia.Controls.Events.OnValueChanged;
import ZallaTia.Controls.ImageView;
import ZallaTia.Controls.MultiRowList.IMultiRowList;
import ZallaTia.Controls.MultiRowList.SlidingDrawerStyle;
import ZallaTia.Controls.Panel;
import ZallaTia.Controls.R;
import ZallaTia.Controls.TextBox.Style;
import ZallaTia.Controls.TextBox.TextBox;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.Map;

/**
 * 
 * Panel szybkiego wyszukiwania, prezentujacy pole tekstowe
 * 
 */
public class QuickSearchView extends Panel
{
	/**
	 * Single key under which the typed text is stored in _filterMap; it is used in place of a real
	 * column name for every column at once.
	 */
	private final static String		ColumnMapping		= "__allColumns";

	/**
	 * Starts as Blue, and setBackgroundStyle returns early for the current style, so a first call
	 * with Blue leaves the gray colors set in initialize.
	 */
	private SlidingDrawerStyle	_currentStyle	                 = SlidingDrawerStyle.Blue;

	/**
	 * Each length change restarts this 500 ms wait, so a search runs only after typing pauses.
	 */
	private static final long TimerValue = 500;/// Odstęp czasowy pomiędzy kolejnymi naciśnięciami klawiszy,
										
	/**
	 * Pixel sizes are scaled once through DisplayMeasure when the class loads.
	 */
	private static final int TextBoxVerticalPadding = DisplayMeasure.getInstance().scalePixelLength(3);
	private static final int HorizontalPadding = DisplayMeasure.getInstance().scalePixelLength(10);
	private static final int VerticalPadding = DisplayMeasure.getInstance().scalePixelLength(6);

	private static final int BlueBackgroundColor = Color.rgb(11, 42, 85);
	private static final int BlueTopLineColor = Color.rgb(4, 17, 34);
	private static final int BlueBottomLineColor = Color.rgb(36, 64, 102);

	private static final int YellowBackgroundColor = Color.rgb(255, 235, 178);
	private static final int YellowTopLineColor = Color.rgb(181, 136, 4);
	private static final int YellowBottomLineColor = Color.rgb(255, 255, 255);

	private final IMultiRowList								_parent;

	/**
	 * Outer key is a column mapping and inner key an operation; only the ColumnMapping/Contains
	 * entry is written here. The same instance goes to the parent and out of getFilterMap, so
	 * later changes show through both.
	 */
	private final Map<String, Map<FilterOperation, FilterValue>>	_filterMap	                = new HashMap<String, Map<FilterOperation, FilterValue>>();

	protected InputMethodManager	                          _inputMethodManager;
	private TextBox									      _textBox;
	private ImageView								      _deleteButton;

	private Button	                                          _cancelButton;
	private final Panel	_panelLayout;
	private final LinearLayout							     _topHorizontalLine;
	private final LinearLayout							     _bottomHorizontalLine;

	/**
	 * Opakowanie metody "handleValueChanged", wywolywanej po kazdej zmianie tekstu
	 */
	private OnValueChanged	_valueChanged	            = new OnValueChanged()
														{
															@Override
															public void valueChanged()
															{
																handleValueChanged();
															};
														};

	/**
	 * Wywolanie wyszukiwania po uplywie TimerValue od ostatniego wcisniecia klawisza
	 */
	private final Handler	_handler	                  = new Handler();
	private final Runnable	_runnable	                = new Runnable()
														{
															@Override
															public void run()
															{
																try
																{
																	applyFilter();
																}
																catch (Exception exc)
																{
																	// Drops any further queued run of this runnable
																	// before the error is reported.
																	_handler.removeCallbacks(_runnable);
																	ExceptionHandler.handleException(exc);
																}
															}
														};

	/**
	 * Flaga wlaczajaca opoznione wywolanie wyszukiwania po wcisnieciu klawisza
	 */
	private boolean															                   _waitForNextKey	      = true;
	/**
	 * Length of the text at the last applied filter; handleValueChanged compares the current
	 * length with it to decide between delaying and running now.
	 */
	private int																	               _lastLength	            = 0;

	public QuickSearchView(Context context, IMultiRowList parent)
	{
		super(context);
		this._parent = parent;
		_textBox = new TextBox(context);
		_cancelButton = new Button(context);
		_panelLayout = new Panel(context);
		_topHorizontalLine = new LinearLayout(context);
		_bottomHorizontalLine = new LinearLayout(context);
		initialize(context);
	}

	/**
	 * Jesli dlugosc tekstu sie zmienila, wyszukiwanie jest wywolywane z opoznieniem TimerValue. W przeciwnym razie
	 * (lub gdy opoznienie jest wylaczone) wyszukiwanie jest wywolywane od razu.
	 */
	protected void handleValueChanged()
	{
		// While the erase button has this flag off, the search always runs at once.
		if (_waitForNextKey)
		{
			String text = _textBox.getTextValue();
			text = text != null ? text : "";
			// Example: the filter last ran on "ab" (length 2) and typing "abc" gives length 3, so
			// a run is scheduled 500 ms later; replacing "abc" by "abd" keeps length 3 and runs at
			// once.
			if (_lastLength != text.length())
			{
				_handler.removeCallbacks(_runnable);
				_handler.postDelayed(_runnable, TimerValue);
				return;
			}
		}
		// Runs on the calling thread; its own catch reports any exception.
		_runnable.run();
	}

	/**
	 * Zapamietuje dlugosc tekstu i aplikuje filtr z pola tekstowego.
	 */
	private void applyFilter() throws Exception
	{
		// A null text counts as length 0.
		String filterText = _textBox.getTextValue();
		if (filterText != null)
			_lastLength = filterText.length();
		else
			_lastLength = 0;
		applyFilter(filterText, false);
	}

	public String getText()
	{
		// Reads getText, unlike the filter path, which reads getTextValue.
		return _textBox.getText().toString();
	}

	private void initialize(Context context)
	{
		setOrientation(LinearLayout.VERTICAL);
		showBottomShadow(true);

		_topHorizontalLine.setBackgroundColor(ColorManager.BackgroundGrayColor);
		// Both lines are added before _panelLayout, so both sit above the search row.
		addView(_topHorizontalLine, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));

		_bottomHorizontalLine.setBackgroundColor(ColorManager.BackgroundGrayColor);
		addView(_bottomHorizontalLine, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));

		_panelLayout.setOrientation(LinearLayout.HORIZONTAL);
		_panelLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, DisplayMeasure
				.getInstance().scalePixelLength(58)));
		_panelLayout.setGravity(Gravity.CENTER);
		_panelLayout.setPadding(HorizontalPadding, VerticalPadding, HorizontalPadding, VerticalPadding);
		_panelLayout.setBackgroundColor(ColorManager.BackgroundGrayColor);

		// A FrameLayout overlays the text box and the button row, putting the erase icon inside
		// the right end of the text box.
		FrameLayout innerPanelLayout = new FrameLayout(context);

		// --- TEXT BOX
		_textBox.setSingleLine();
		_textBox.setOnValueChanged(_valueChanged);

		// Fetched here, before any focus change can call showKeyboard, which uses it.
		_inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		_textBox.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ico_search, 0, 0, 0);
		_textBox.setStyle(Style.Mini);
		_textBox.setPadding(HorizontalPadding, 5, HorizontalPadding, 5);
		_textBox.setTypeface(Typeface.BOLD);
		_textBox.setTextSize(15);
		innerPanelLayout.addView(_textBox, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

		// On focus change, passes the inverted focus state to the parent and shows or hides the
		// soft keyboard; setOnFocusChangeListenerOnTextBox replaces this listener.
		_textBox.setOnFocusChangeListener(new OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (_parent != null)
					_parent.setKeyboardVisibility(!hasFocus);

				showKeyboard(hasFocus);
			}
		});

		// --- DELETE BUTTON
		_deleteButton = new ImageView(context);
		_deleteButton.setImageResource(R.drawable.ico_erase);
		_deleteButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				try
				{
					// While the flag is false, handleValueChanged skips the delay, so a change
					// reported by setTextValue filters at once; the flag is set back right after.
					_waitForNextKey = false;
					_textBox.setTextValue("");
					_waitForNextKey = true;
				}
				catch (Exception exc)
				{
					ExceptionHandler.handleException(exc);
				}
			}
		});
		// Stays hidden until applyFilter gets non-empty text.
		_deleteButton.setVisibility(View.GONE);

		LinearLayout buttonLayout = new LinearLayout(context);
		buttonLayout.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
		innerPanelLayout.addView(buttonLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		buttonLayout.setPadding(0, 0, HorizontalPadding, 0);
		buttonLayout.addView(_deleteButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		// --- CANCEL BUTTON
		initializeCancelButton();

		// Weight 1 lets the text area take the width left by the spacer and the cancel button.
		LinearLayout.LayoutParams paramsInner = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DisplayMeasure.getInstance().scalePixelLength(44), 1);
		_panelLayout.addView(innerPanelLayout, paramsInner);

		LinearLayout spacerLayout = new LinearLayout(context);
		_panelLayout.addView(spacerLayout, new LinearLayout.LayoutParams(HorizontalPadding, LinearLayout.LayoutParams.MATCH_PARENT));
		_panelLayout.addView(_cancelButton);

		addView(_panelLayout);
	}

	private void showKeyboard(boolean hasFocus)
	{
		if (hasFocus)
			_inputMethodManager.toggleSoftInputFromWindow(_textBox.getWindowToken(), 0, 1);
		else
			_inputMethodManager.hideSoftInputFromWindow(_textBox.getWindowToken(), 0);
	}

	protected void initializeCancelButton()
	{
		_cancelButton.setText(this.getResources().getString(R.string.anuluj));
		_cancelButton.setButtonStyle(ButtonStyle.Grey);
		_cancelButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				try
				{
					// Exceptions from closing are passed to ExceptionHandler rather than thrown
					// out of the click handler.
					closePanel();
				}
				catch (Exception exc)
				{
					ExceptionHandler.handleException(exc);
				}
			}
		});
	}

	public void closePanel() throws Exception
	{
		_textBox.setTextValue("");
		// Comes after clearing the text, so any run that clearing posted is discarded and the null
		// filter below is the last one the parent gets.
		_handler.removeCallbacks(_runnable);
		applyFilter(null, true);
	}

	public void setOnFocusChangeListenerOnTextBox(OnFocusChangeListener listener)
	{
		if (_textBox != null)
			_textBox.setOnFocusChangeListener(listener);
	}

	/**
	 * Aplikuje filtr "zawiera" dla wszystkich kolumn. Jesli tekst jest pusty, filtr jest usuwany, a przycisk
	 * kasowania ukrywany.
	 */
	protected void applyFilter(String filterText, boolean clean) throws Exception
	{
		// Both null and "" count as empty.
		boolean emptyFilter = filterText == null || filterText.length() == 0;

		_deleteButton.setVisibility(emptyFilter ? View.GONE : View.VISIBLE);

		// With text present, the right padding grows by the erase icon width plus two paddings, so
		// the text stays clear of the icon.
		_textBox.setPadding(HorizontalPadding, TextBoxVerticalPadding, emptyFilter ? HorizontalPadding : _deleteButton.getWidth() + 2 * HorizontalPadding,
		        TextBoxVerticalPadding);

		if (!emptyFilter)
		{
			FilterValue filterValue = new FilterValue(filterText);
			// dla wszystkich kolumn CONTAINS
			Map<FilterOperation, FilterValue> operation = _filterMap.get(ColumnMapping);
			if (operation == null)
			{
				operation = new HashMap<FilterOperation, FilterValue>();
				_filterMap.put(ColumnMapping, operation);
			}
			operation.put(FilterOperation.Contains, filterValue);
		}
		else
		{
			// Empty text removes the whole all-columns entry; other keys, if any, stay.
			_filterMap.remove(ColumnMapping);
		}
		// The parent is called on both branches, with the same map instance each time.
		_parent.applyQuickSearch(_filterMap, clean);
	}

	/**
	 * @return the filterMap
	 */
	public Map<String, Map<FilterOperation, FilterValue>> getFilterMap()
	{
		// Returns the live map, not a copy.
		return _filterMap;
	}

	public void setBackgroundStyle(SlidingDrawerStyle style)
	{
		if (style == null)
			return;

		if (_currentStyle.equals(style))
			return;

		this._currentStyle = style;

		// Only Blue and Yellow repaint; any other value just updates _currentStyle.
		switch (style)
		{
		// Tlo
			case Blue:
				_panelLayout.setBackgroundColor(BlueBackgroundColor);
				_topHorizontalLine.setBackgroundColor(BlueTopLineColor);
				_bottomHorizontalLine.setBackgroundColor(BlueBottomLineColor);
				break;
			case Yellow:
				_panelLayout.setBackgroundColor(YellowBackgroundColor);
				_topHorizontalLine.setBackgroundColor(YellowTopLineColor);
				_bottomHorizontalLine.setBackgroundColor(YellowBottomLineColor);
				break;
		}
	}

	@Override
	public void setVisibility(int visibility)
	{
		super.setVisibility(visibility);
		if (visibility == View.VISIBLE)
		{
			_textBox.requestFocus();
			// Clears the map without calling the parent, and leaves the text and _lastLength as
			// they were.
			clearAllFilters();

			showKeyboard(true);
		}
		else
		{
			// Any other visibility, invisible or gone, hides the keyboard.
			showKeyboard(false);
		}
	}

	public void clearAllFilters()
	{
		// No call to applyQuickSearch follows, so the parent keeps whatever filter it last
		// received.
		_filterMap.clear();
	}
}
