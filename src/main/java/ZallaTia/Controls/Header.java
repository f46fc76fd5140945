/*
 * Builds a title bar: a single-line bold title label plus a filter block (icon and count label)
 * that is attached only while a filtered count is set. In fake-toolbar mode the title and filter
 * block are stacked vertically with larger text; otherwise they sit in one row. initialize builds
 * every child view and then applies the default background through setStyle. setStyle colors the
 * title and the count label. setHeaderValue sets the count and then rebuilds the children through
 * showFilterLayout.
 */
package ZallaTia.Controls;

import ZallaTia.Common.FontManager;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils.TruncateAt;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;

import androidx.appcompat.content.res.AppCompatResources;

public class Header extends LinearLayout {

    public static final float FontSize = 16.0f;
    /**
     * Paddings are scaled once through DisplayMeasure, so they are pixel values and not
     * density-independent units.
     */
    private static final int FilterInfoPadding = DisplayMeasure.getInstance()
            .scalePixelLength(5);
    private static final int TitlePadding = DisplayMeasure.getInstance()
            .scalePixelLength(5);
    private static final int LeftPadding = DisplayMeasure.getInstance()
            .scalePixelLength(10);
    public Label _textView;//TextView na etykieta
    /**
     * Fixed at construction; it picks the orientation, the title size (19 vs 14), and the count's
     * font, padding and text format.
     */
    public final boolean _isFakeToolbar;
    public Label _filterInfo;//etykieta informacyjna
    public LinearLayout _filterLayout;//obszar przefiltrowanych pozycji
    public ImageView _filterImage;
    public Drawable _filterIconDrawable;
    public BackgroundStyle _currentBackgroundStyle = null;

    public Header(Context context, boolean isFakeToolbar) {
        super(context);
        // Loaded before initialize runs, because initialize, and any override of it, puts this
        // drawable into _filterImage.
        _filterIconDrawable = AppCompatResources.getDrawable(context, R.drawable.lejek_black);
        _isFakeToolbar = isFakeToolbar;
        initialize();
    }

    public BackgroundStyle getCurrentBackgroundstyle() {
        return _currentBackgroundStyle;
    }

    public String getTextValue() {
        return _textView.getText().toString();
    }

    public boolean isFakeToolbar() {
        return _isFakeToolbar;
    }


    /**
     * Called from the constructor, so an override runs before the subclass's own instance fields
     * are assigned; only static members and fields set here are ready at that point.
     */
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
        // setHeight right below replaces these params, so the header ends up full-width and
        // titleHeight tall.
        this.setLayoutParams(new LayoutParams(titleHeight, titleHeight));
        this.setHeight(titleHeight);
        // The right side is padded with 19 scaled units, the left with TitlePadding (5 scaled
        // units).
        this.setPadding(TitlePadding, 0, DisplayMeasure.getInstance().scalePixelLength(19), 0);


        _textView = new Label(context);
        _textView.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f));
        // A fixed view id of 1 lets the title label be found by id within this header.
        _textView.setId(1);//ustawia id dla etykiety
        _textView.setGravity(Gravity.CENTER_VERTICAL);
        _textView.setTextColor(Color.WHITE);
        _textView.setTypeface(FontManager.getInstance().getBoldFont());
        // Text size in scaled points: 19 for the fake toolbar and 14 for the row header.
        _textView.setTextSize(this._isFakeToolbar ? 19 : 14);
        _textView.setEllipsize(TruncateAt.END);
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
        // Fake toolbar: the count is indented 10 scaled units and gets bottom padding under the
        // title. Row mode: only a 5-unit gap after the title.
        _filterInfo.setPadding(_isFakeToolbar?LeftPadding:FilterInfoPadding, 0, 0, _isFakeToolbar ? FilterInfoPadding : 0);
        _filterInfo.setTextSize(FontSize);

        _filterImage = new ImageView(context);
        _filterImage.setImageDrawable(_filterIconDrawable);
        _filterImage.setScaleType(ScaleType.CENTER_INSIDE);
        _filterImage.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        _filterLayout.addView(_filterImage);
        _filterLayout.addView(_filterInfo);
        // The filter block is built here but not attached; only showFilterLayout(true) adds it to
        // the header.
        _filterLayout.setVisibility(View.GONE);
        this.addView(_textView);

        // This runs after the white title color above, so the colors setStyle picks for WaproGray
        // replace it.
        setHeaderBackground(BackgroundStyle.WaproGray);
    }

    public void setEllipsize(TruncateAt ellipsize) {
        this._textView.setSingleLine(true);
        this._textView.setEllipsize(ellipsize);
    }

    /**
     * A null value hides the count. Any number shows it, as bare text in fake-toolbar mode and in
     * parentheses otherwise, e.g. 7 -> "7" or "(7)". The visibility set here is redundant with
     * showFilterLayout, which decides whether the block is attached at all.
     */
    public void setHeaderValue(Integer value) throws Exception {
        boolean isFilteredStatus = value != null;
        if (isFilteredStatus) {
            _filterLayout.setVisibility(View.VISIBLE);
            String valueString = _isFakeToolbar?""+value:"(" + value + ")";
            _filterInfo.setTextValue(valueString);
        } else {
            _filterLayout.setVisibility(View.GONE);
        }
        showFilterLayout(isFilteredStatus);
    }

    public void setHeaderBackground(BackgroundStyle style) {
        setStyle(style);
    }

    //ustawia wysokosc dla naglowka
    public void setHeight(int height) {
        setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, height));
    }

    public void setStyle(BackgroundStyle style) {
        // Re-applying the current style returns at once, so the text colors are recomputed only
        // when the style really changes. A color set afterwards through setTextColor or
        // setInfoColor stays until a different style arrives.
        if (_currentBackgroundStyle != null && _currentBackgroundStyle.equals(style)) {
            return;
        }

        Drawable gradient = BackgroundFactory
                .createBackgroundDrawable(getContext(), style, DisplayMeasure
                        .getInstance().getTitleHeight());

        this.setBackground(gradient);
        _currentBackgroundStyle = style;
        // The filtered style uses dark grey text with the shadow removed, for both the title and
        // the count.
        if(style.equals(BackgroundStyle.HeaderFiltered)){
            int filteredTextColor = Color.rgb(43, 43, 43);
            _textView.setTextColor(filteredTextColor);
            _textView.setShadowLayer(0, 0, 0, 0);
            _filterInfo.setTextColor(filteredTextColor);
        }
        else{
            // Error and toolbar styles get white text; every other style uses the app's
            // colorPrimaryDark.
            int titleColor =
                    (style == BackgroundStyle.HeaderError || style == BackgroundStyle.HeaderToolbar) ?
                            Color.WHITE : getResources().getColor(R.color.colorPrimaryDark);
            _textView.setTextColor(titleColor);
            _filterInfo.setTextColor(titleColor);
        }

    }

    public void setTextColor(int color) {
        _textView.setTextColor(color);
    }

    public void setInfoColor(int color) {
        _filterInfo.setTextColor(color);
    }

    public void setInfoIcon(Drawable drawable) {
        this._filterIconDrawable = drawable;
        _filterImage.setImageDrawable(drawable);
    }

    public void showInfoIcon(boolean show) {
        int visibility = show ? View.VISIBLE : View.GONE;
        _filterImage.setVisibility(visibility);
    }

    public void setTextValue(String value) {
        this._textView.setText(value);
    }

    public void setTextValue(CharSequence value) {
        this._textView.setText(value);
    }

    /**
     * Rebuilds the children from scratch, so the filter block always comes after the title and is
     * never added twice.
     */
    public void showFilterLayout(boolean isFiltered) {
        removeAllViews();
        addView(_textView);
        if(isFiltered){
            addView(_filterLayout);
        }
    }

}
