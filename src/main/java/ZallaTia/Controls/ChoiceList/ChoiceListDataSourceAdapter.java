/*
 * Adapts an IDataSource to a list for choice dialogs, showing the column named by the display
 * mapping. Single mode uses a plain TextView per row; multiple mode uses a panel holding a label
 * and a CheckBox. getView reuses or creates a row view for the fixed choice mode, then rebinds
 * text, checked state and a fresh click listener to the current row. Clicks are handled on the row
 * view itself and forwarded to the listener set through setOnItemClickListener, with a null
 * parent, the position and the DataRow's item id. Checked state is read from the data source's
 * isSelected on every bind; the adapter does not write selection back.
 */
package ZallaTia.Controls.ChoiceList;

import ZallaTia.Common.Exception.ExceptionHandler;
import ZallaTia.Common.Exception.LibraryException;
import ZallaTia.Controls.CheckBox;
import ZallaTia.Controls.DisplayMeasure;
import ZallaTia.Controls.Label;
import ZallaTia.Controls.Panel;
import ZallaTia.Controls.R;
import ZallaTia.Data.DataRow;
import ZallaTia.DataSource.IDataSource;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/// Adapter dla listy wyboru
public class ChoiceListDataSourceAdapter extends BaseAdapter
{
    /// Parametry widoku.
    private static final int HorizontalPadding = 15;
    private static final int ListTextColor = Color.rgb(0,0,0);
    private static final float ListTextSize = 14f;
    /**
     * Child positions inside the multiple-mode panel; they follow the addView order in
     * createMultiView (text first, then checkbox), and fillMultiView casts by them.
     */
    private static final int MultiRowCheckBoxIndex = 1;
    private static final int MultiRowTextIndex = 0;
    /**
     * Row height goes through DisplayMeasure scaling, while both paddings are passed to setPadding
     * unscaled, as raw pixels.
     */
    private static final int RowHeight = DisplayMeasure.getInstance().scalePixelLength(60);
    private static final int VerticalPadding = 16;
    private final Context _context;
    private final String _displayMapping;
    private final IDataSource _dataSource;
    /**
     * Set only by the constructor, so every view this adapter creates has the same shape and
     * recycled views always match the casts in fillViewWithData.
     */
    private int _choiceMode;
    private AdapterView.OnItemClickListener _onItemClickListener;

    /// Konstruktor
    public ChoiceListDataSourceAdapter(Context context, IDataSource dataSource, String sourceMapping, int choiceMode)
    {
        this._context = context;
        this._dataSource = dataSource;
        this._displayMapping = sourceMapping;
        this._choiceMode = choiceMode;
    }

    /// Pobiera liczby elementów.
    @Override
    public int getCount()
    {
        return _dataSource.getCount();
    }

    /// Pobiera obiekt.
    @Override
    public Object getItem(int index)
    {
        return _dataSource.getRow(index);
    }

    /// Pobiera identyfikator elementu.
    @Override
    public long getItemId(int i)
    {
        // Ids come from the DataRow's getItemId, not from the position, so they stay tied to the
        // row whatever its index.
        return ((DataRow) getItem(i)).getItemId();
    }

    /// Pobiera widok.
    @Override
    public View getView(int i, View itemView, ViewGroup viewGroup)
    {
        // A failing bind is reported to ExceptionHandler and replaced by an empty View so the list
        // keeps drawing.
        try
        {
            View result = itemView;
            if(result == null)
                result = createView();

            fillViewWithData(result, i);

            return result;
        }
        catch (Exception ex)
        {
            ExceptionHandler.handleException(ex);
            return new View(_context);
        }
    }

    /// Wypełnia widok danymi.
    private void fillViewWithData(View view, final int index) throws LibraryException
    {
        final DataRow row = (DataRow) getItem(index);

        // The cast to Panel or TextView relies on the view having been built by createView under
        // this same mode.
        switch (_choiceMode)
        {
            case ListView.CHOICE_MODE_MULTIPLE:
                fillMultiView((Panel) view, row, index);
                return;

            case ListView.CHOICE_MODE_SINGLE:
                fillSingleView((TextView) view, row, index);
                return;

            default:
                return;
        }
    }

    /// Wypełnia widok z możliwością multiselect
    private void fillMultiView(Panel panel, final DataRow row, final int position) throws LibraryException
    {
        TextView tv = (TextView) panel.getChildAt(MultiRowTextIndex);
        final CheckBox checkBox = (CheckBox) panel.getChildAt(MultiRowCheckBoxIndex);

        tv.setText(row.getValueAsString(_displayMapping));
        checkBox.setIsChecked(_dataSource.isSelected(row));

        // The listener is replaced on every bind so a recycled panel reports the row it now shows,
        // not the one it was created for.
        panel.setClickable(true);
        panel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View sender)
            {
                // Zmiana stanu kontrolki
                boolean currentlyChecked = checkBox.getIsChecked();
                // The tick is flipped before forwarding, and the toggled CheckBox, not the panel,
                // is passed as the view argument.
                checkBox.setIsChecked(!currentlyChecked);

                if(_onItemClickListener != null)
                    _onItemClickListener.onItemClick(null, checkBox, position, row.getItemId());
            }
        });
    }

    /// Wypełnia widok z wyborem pojedynczym
    private void fillSingleView(TextView view, final DataRow row, final int position) throws LibraryException
    {
        // As in the multiple view, text and listener are rebound on each call so a recycled
        // TextView carries the current position and item id.
        view.setText(row.getValueAsString(_displayMapping));
        view.setClickable(true);
        view.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View sender)
            {
                if(_onItemClickListener != null)
                    _onItemClickListener.onItemClick(null, sender, position, row.getItemId());
            }
        });
    }

    /// Tworzy widok.
    private View createView()
    {
        // Returns null for any mode other than single or multiple.
        switch (_choiceMode)
        {
            case ListView.CHOICE_MODE_MULTIPLE:
                return createMultiView();

            case ListView.CHOICE_MODE_SINGLE:
                return createSingleView();
        }

        return null;
    }

    /// Tworzy widok z możliwością multiselect
    private View createMultiView()
    {
        // Tworzy panel
        Panel panel = new Panel(_context);
        panel.setLayoutParams(new ListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, RowHeight));
        panel.setGravity(Gravity.CENTER_VERTICAL);
        panel.setBackgroundResource(R.drawable.list_selector_background);
        panel.setPadding(HorizontalPadding, VerticalPadding, HorizontalPadding, VerticalPadding);

        // Tworzy etykietę
        Label text = new Label(_context);
        text.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        text.setTypeface(Typeface.NORMAL);
        text.setTextSize(ListTextSize);
        text.setTextColor(ListTextColor);

        // Tworzy checkbox
        CheckBox checkBox = new CheckBox(_context);
        checkBox.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Not clickable, so taps on it fall through to the panel, whose listener does the
        // toggling.
        checkBox.setClickable(false);

        panel.addView(text);
        panel.addView(checkBox);

        return panel;
    }

    /// Tworzy widok z wyborem pojedynczym
    private View createSingleView()
    {
        TextView text = new TextView(_context);
        // Height is fixed at RowHeight, with the text centred vertically inside the padding.
        text.setLayoutParams(new ListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, RowHeight, 1));
        text.setTextSize(ListTextSize);
        text.setTextColor(ListTextColor);
        text.setGravity(Gravity.CENTER_VERTICAL);
        text.setPadding(HorizontalPadding, VerticalPadding, HorizontalPadding, VerticalPadding);

        return text;
    }

    /// Ustawia obsługę zdarzenia kliknięcia
    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener)
    {
        this._onItemClickListener = onItemClickListener;
    }
}
