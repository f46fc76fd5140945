/*
 * Variant of Header for an attribute or document line. The title is smaller (12), uses the regular
 * font, takes a secondary color resource and is not ellipsized, and the right padding is dropped.
 * The override of initialize runs from the Header constructor, so it relies only on static
 * paddings and the inherited _filterIconDrawable, which is already set by then. The overridden
 * setStyle changes only the count label's color, so the title keeps the color set in initialize
 * through every style change.
 */
package ZallaTia.Controls;

import ZallaTia.Common.FontManager;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;

public class HeaderAttrDoc extends Header {

	/**
	 * These duplicate Header's private paddings with the same scaled values, since the private
	 * fields cannot be reached from this subclass.
	 */
	private static final int FilterInfoPadding = DisplayMeasure.getInstance()
			.scalePixelLength(5);
	private static final int TitlePadding = DisplayMeasure.getInstance()
			.scalePixelLength(5);
	private static final int LeftPadding = DisplayMeasure.getInstance()
			.scalePixelLength(10);

	public HeaderAttrDoc(Context context, boolean isFakeToolbar) {
		super(context, isFakeToolbar);
	}

	@Override
	public void initialize() {
		Context context = this.getContext();
		int titleHeight = DisplayMeasure.getInstance().getTitleHeight();

		if(_isFakeToolbar){
			this.setOrientation(LinearLayout.VERTICAL);
		}
		else{
			this.setOrientation(LinearLayout.HORIZONTAL);
		}
		this.setGravity(Gravity.CENTER_VERTICAL);
		this.setLayoutParams(new LayoutParams(titleHeight, titleHeight));
		this.setHeight(titleHeight);
		// Only left padding is applied here, unlike the 19-unit right padding used by the base
		// header.
		this.setPadding(TitlePadding, 0, 0, 0);


		_textView = new Label(context);
		_textView.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f));
		_textView.setId(1);//ustawia id dla etykiety
		_textView.setGravity(Gravity.CENTER_VERTICAL);
		_textView.setTextColor(getResources().getColor(R.color.keyboardButtonBackgroundSeconary));
		_textView.setTypeface(FontManager.getInstance().getFont());
		_textView.setTextSize(12);
		// No ellipsize is set here, so overflowing text is cut by the single-line layout unless
		// setEllipsize is called later.
		_textView.setSingleLine();

		if(_isFakeToolbar){
			_textView.setPadding(LeftPadding, TitlePadding, 0, 0);
		}

		_filterLayout = new LinearLayout(context);
		_filterLayout.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		_filterLayout.setGravity(Gravity.CENTER);

		_filterInfo = new Label(context);
		_filterInfo.setTextColor(Color.rgb(43, 43, 43));
		_filterInfo.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		_filterInfo.setTypeface(_isFakeToolbar ? FontManager.getInstance().getFont() : FontManager.getInstance().getBoldFont());
		_filterInfo.setPadding(_isFakeToolbar?LeftPadding:FilterInfoPadding, 0, 0, _isFakeToolbar ? FilterInfoPadding : 0);
		_filterInfo.setTextSize(FontSize);

		_filterImage = new ImageView(context);
		_filterImage.setImageDrawable(_filterIconDrawable);
		_filterImage.setScaleType(ScaleType.CENTER_INSIDE);
		_filterImage.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		_filterLayout.addView(_filterImage);
		_filterLayout.addView(_filterInfo);
		_filterLayout.setVisibility(View.GONE);
		this.addView(_textView);

		setHeaderBackground(BackgroundStyle.WaproGray);
	}

	/**
	 * Same early return on an unchanged style as in Header, but the title color is never touched
	 * here.
	 */
	@Override
	public void setStyle(BackgroundStyle style) {
		if (_currentBackgroundStyle != null && _currentBackgroundStyle.equals(style)) {
			return;
		}

		Drawable gradient = BackgroundFactory
				.createBackgroundDrawable(getContext(), style, DisplayMeasure
						.getInstance().getTitleHeight());

		this.setBackground(gradient);
		_currentBackgroundStyle = style;
		// The filtered style clears the title's shadow and sets the count to the
		// BackgroundGrayColor resource.
		if(_currentBackgroundStyle.equals(BackgroundStyle.HeaderFiltered)){
			int filteredTextColor = getResources().getColor(R.color.BackgroundGrayColor);
			_textView.setShadowLayer(0, 0, 0, 0);
			_filterInfo.setTextColor(filteredTextColor);
		}
		else {
			// Error and toolbar styles give the count white text; other styles give it
			// colorPrimaryDark.
			int titleColor =
					(style == BackgroundStyle.HeaderError || style == BackgroundStyle.HeaderToolbar) ?
							Color.WHITE : getResources().getColor(R.color.colorPrimaryDark);
			_filterInfo.setTextColor(titleColor);

		}
	}
}
