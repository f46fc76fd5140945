/*
 * Turns the rows of an IDataSource into clickable list rows for a combo box, with an optional
 * extra row at the end that has no data row behind it. Each row is a Panel that carries a
 * ViewHolder and its position as view tags. The shared clickListener reads those tags and passes
 * the tap to the single-choice, confirmation or multichoice handler. That handler records the
 * choice in the data source's selected items and then calls the external OnItemClickListener. The
 * _choiceMode number is recomputed by both mode setters and decides which row layout getView
 * builds and fills. Mode setters, setHasExtraItem, setSeletedNothing and data-source loads call
 * notifyDataSetChanged so visible rows are rebuilt.
 */
package ZallaTia.Controls.ComboBox;

import ZallaTia.Common.Dictionary.ContextType;
import ZallaTia.Common.Dictionary.Dictionary;
import ZallaTia.Common.Exception.ExceptionHandler;
import ZallaTia.Common.Exception.LibraryException;
import ZallaTia.Common.Service.Binary.IBinaryService;
import ZallaTia.Controls.CheckBox;
import ZallaTia.Controls.DisplayMeasure;
import ZallaTia.Controls.Label;
import ZallaTia.Controls.OrderControl.ImageView;
import ZallaTia.Controls.Panel;
import ZallaTia.Controls.R;
import ZallaTia.Controls.RadioButtons.RadioButton;
import ZallaTia.Data.DataRow;
import ZallaTia.DataSource.IBaseDataSource;
import ZallaTia.DataSource.IDataSource;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class ComboBoxAdapter extends BaseAdapter {
    private static final float ListTextSize = 14f;
    /**
     * Row padding in pixels, computed once at class load through DisplayMeasure and shared by all
     * three row layouts.
     */
    private static final int HorizontalPadding = DisplayMeasure.getInstance().scalePixelLength(6);
    private static final int VerticalPadding = DisplayMeasure.getInstance().scalePixelLength(11);
    private static final int ListTextColor = Color.rgb(0, 0, 0);
    /**
     * Label of the extra row, looked up once at class load from Dictionary with the given fallback
     * text.
     */
    private static final String OtherText = Dictionary.getInstance().translate("69cdc3e4-7ff4-4ae0-a62c-b352e9214472", "Inne", ContextType.UserMessage);
    /**
     * Tag keys: HolderId holds a row's ViewHolder and PositionId the position last filled into
     * that view. handleItemClick reads the position back because a recycled view can move to
     * another position.
     */
    private static final int HolderId = R.id.viewHolder;
    private static final int PositionId = R.id.position;

    private boolean _multichoice;
    /**
     * While true, getItemId reports -2 for every position instead of the position itself.
     */
    private boolean _isSeletedNothing = true;
    private boolean _hasExtraItem = false;
    /**
     * 0 means single choice, 1 means confirmation with a radio button per row, and 2 means
     * multichoice with a check box per row. Only the two mode setters change it.
     */
    private int _choiceMode = 0;

    private boolean _confirmationMode = false;
    /**
     * True when the extra row is the current choice. The extra row has no data row, so this flag
     * is the only record of that choice.
     */
    private boolean _extraItemChoosed = false;
    private AdapterView.OnItemClickListener _onItemClickListener;
    /**
     * Position last chosen in confirmation mode. The value -1 means none yet, so the first tap
     * always counts as a change.
     */
    private int _lastSelectedItemPosition = -1;

    @NonNull
    private final Context _context;
    @NonNull
    private final IDataSource _dataSource;

    @Nullable
    private IBinaryService _binaryDataProvider;

    /**
     * Column whose string value is shown as a row's text.
     */
    @Nullable
    private final String _columnMapping;

    /**
     * Column whose int value is stored in the label's tag in single-choice rows.
     */
    @Nullable
    private final String _valueMapping;

    /**
     * Column holding an image id. When it is null, rows get no image view and fillImageView is
     * skipped.
     */
    @Nullable
    private String _imageMapping = null;

    /**
     * Runs for every row tap through clickListener. The position comes from the PositionId tag set
     * by fillViewWithData, not from the view's place in the list. Multichoice is checked before
     * confirmation mode, so a multichoice adapter ignores _confirmationMode here. Any exception,
     * including a failed cast, goes to ExceptionHandler instead of leaving the click handler.
     */
    protected void handleItemClick(View clickedView) {
        try {
            int position = (Integer) clickedView.getTag(PositionId);
            if (_multichoice) {
                handleMultiChoice((Panel) clickedView, position);
                return;
            }

            if (_confirmationMode) {
                handleChoiceWithConfirmation((Panel) clickedView, position);
                return;
            }

            handleChoice((Panel) clickedView, position);
        } catch (Exception ex) {
            ExceptionHandler.handleException(ex);
        }
    }

    private void handleChoice(Panel clickedView, int position) throws Exception {
        DataRow dataRow = (DataRow) getItem(position);
        // Single choice replaces the whole selection with this one row; the extra row has none.
        _extraItemChoosed = dataRow == null;
        // Clearing first keeps at most one row selected after a single-choice tap.
        _dataSource.clearSelectedItems();
        if (dataRow != null) {
            _dataSource.addSelectedItem(dataRow);
        }
        if (_onItemClickListener != null) {
            // The extra row reports INVALID_ROW_ID. The parent argument is passed as null because
            // the adapter holds no reference to its AdapterView.
            long id = (dataRow != null) ? dataRow.getItemId() : AdapterView.INVALID_ROW_ID;
            _onItemClickListener.onItemClick(null, clickedView, position, id);
        }
    }

    /**
     * The selection changes only when the tapped position differs from _lastSelectedItemPosition,
     * but the listener is called on every tap. Example: a tap on 3 while last is -1 selects row 3
     * and redraws. A second tap on 3 skips the update and only calls the listener again.
     */
    private void handleChoiceWithConfirmation(Panel clickedView, int position) throws LibraryException {
        // The extra row is recognised by position before getItem is asked for a row.
        boolean isExtraItem = _hasExtraItem && position == getCount() - 1;
        DataRow dataRow = isExtraItem ? null : (DataRow) getItem(position);
        if (position != _lastSelectedItemPosition) {
            _lastSelectedItemPosition = position;
            _extraItemChoosed = isExtraItem;
            _dataSource.clearSelectedItems();
            if (dataRow != null) {
                _dataSource.addSelectedItem(dataRow);
            }
            // The redraw turns the old row's radio button off and the new one on.
            // fillConfirmationView reads that state back from the data source and
            // _extraItemChoosed.
            notifyDataSetChanged();
        }

        if (_onItemClickListener != null) {
            long id = (dataRow != null) ? dataRow.getItemId() : AdapterView.INVALID_ROW_ID;
            _onItemClickListener.onItemClick(null, clickedView, position, id);
        }
    }

    /**
     * Toggles the tapped row. The check box's current state decides whether the row is added to or
     * removed from the selected items, and then the box is flipped to match. There is no clear
     * here, so the other selected rows stay selected.
     */
    private void handleMultiChoice(Panel clickedView, int position) throws LibraryException {
        DataRow dataRow = (DataRow) getItem(position);

        if (dataRow != null) {
            // State is read from the row's own check box, which fillMultiView last synced with the
            // data source.
            ViewHolder holder = (ViewHolder) clickedView.getTag(HolderId);
            CheckBox checkBox = (CheckBox) holder.compoundButton;
            Boolean isChecked = checkBox.getIsChecked();
            if (isChecked != null && !isChecked) {
                _dataSource.addSelectedItem(dataRow);
            } else {
                _dataSource.deleteSelectedItem(dataRow);
            }

            checkBox.setIsChecked(!isChecked);
        }

        if (_onItemClickListener != null) {
            int id = dataRow.getItemId();
            _onItemClickListener.onItemClick(null, clickedView, position, id);
        }
    }

    public boolean isExtraItemChoosed() {
        return _extraItemChoosed;
    }

    /**
     * Stores the flag without a redraw, so visible radio buttons reflect it only after the next
     * refresh.
     */
    public void setExtraItemChoosed(boolean extraItemChoosed) {
        _extraItemChoosed = extraItemChoosed;
    }

    /**
     * Uses no image column and no binary service, so rows are built without an image view.
     */
    public ComboBoxAdapter(@NonNull Context context, @NonNull IDataSource dataSource, @Nullable String columnMapping, @Nullable String valueMapping) {
        this(context, dataSource, columnMapping, valueMapping, null, null);
    }

    public ComboBoxAdapter(@NonNull Context context, @NonNull IDataSource dataSource, @Nullable String columnMapping,
                           @Nullable String valueMapping, @Nullable String imageIndexMapping, @Nullable IBinaryService imageProvider) {
        _context = context;
        _dataSource = dataSource;
        // Refreshes the list each time the data source reports a finished load.
        dataSource.setOnLoaded(new IBaseDataSource.OnLoaded() {
            public void loaded() {
                notifyDataSetChanged();
            }
        });
        this._columnMapping = columnMapping;
        this._valueMapping = valueMapping;
        this._imageMapping = imageIndexMapping;
        this._binaryDataProvider = imageProvider;
    }


    /**
     * The extra row is appended after all data rows and is labelled OtherText.
     */
    public void setHasExtraItem(boolean hasExtra) {
        _hasExtraItem = hasExtra;
        notifyDataSetChanged();
    }

    /**
     * Multichoice takes precedence: while it is on, the mode stays 2 and only the flag is stored.
     * Turning multichoice off later picks confirmation mode up from that flag. setMultichoiceMode
     * applies the same three-way rule, so the order of the two calls gives the same mode.
     */
    public void setEnableConfirmationMode(boolean enableConfirmationMode) {
        _confirmationMode = enableConfirmationMode;

        if (_multichoice) {
            _choiceMode = 2;
        } else {
            if (enableConfirmationMode) {
                _choiceMode = 1;
            } else {
                _choiceMode = 0;
            }
        }

        // The redraw makes getView rebuild rows whose holder no longer fits the new mode.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        int count = _dataSource.getCount();
        // Example: 5 data rows with the extra row give a count of 6, and position 5 is the extra
        // row.
        if (_hasExtraItem) {
            count++;
        }

        return count;
    }

    @Override
    public Object getItem(int i) {
        // Positions index straight into the data source rows. The extra row has none.
        if (_hasExtraItem && i == getCount() - 1) {
            return null;
        }
        return _dataSource.getItems().getData().getRows().get(i);
    }

    @Override
    public long getItemId(int position) {
        if (_isSeletedNothing) {
            return -2L;
        }
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            View currentView = convertView;

            // A recycled view is reused only if its holder fits the current _choiceMode. After a
            // mode switch, an old row would otherwise reach a fill method that casts its compound
            // button to the wrong type.
            if (currentView == null || !matchesChoiceMode(currentView)) {
                currentView = createView();
            }
            fillViewWithData(currentView, position);

            return currentView;
        } catch (Exception ex) {
            ExceptionHandler.handleException(ex);
        }

        // After a failure the row is drawn as an empty plain View so the list can keep drawing.
        return new View(_context);
    }

    private void fillViewWithData(View currentView, int position) throws Exception {
        ViewHolder holder = (ViewHolder) currentView.getTag(HolderId);
        // The position is stored on every fill because the same view is reused for different
        // positions.
        currentView.setTag(PositionId, position);

        // The fill method always matches the view's layout, because matchesChoiceMode and
        // createView decide from the same _choiceMode.
        switch (_choiceMode) {
            case 0:
                fillSingleView((Panel) currentView, position, holder);
                break;
            case 1:
                fillConfirmationView((Panel) currentView, position, holder);
                break;
            case 2:
                fillMultiView((Panel) currentView, position, holder);
                break;
        }

        // holder.image exists exactly when _imageMapping was set at view creation. _imageMapping
        // is assigned only at construction, so the two agree.
        if (_imageMapping != null) {
            fillImageView(holder, position);
        }
    }

    private void fillImageView(ViewHolder holder, int position) throws Exception {
        ImageView imageView = holder.image;
        DataRow row = (DataRow) getItem(position);
        // The extra row and rows without an image id get no bitmap and a GONE image view, so the
        // label takes the room.
        Integer imageId = (row != null) ? row.getValueAsInt(_imageMapping) : null;

        if (imageId != null) {
            Bitmap image = _binaryDataProvider.getBitmap(imageId);
            imageView.setImageBitmap(image);
            imageView.setScaleType(android.widget.ImageView.ScaleType.CENTER_INSIDE);
        } else {
            imageView.setImageBitmap(null);
        }

        imageView.setVisibility(imageId == null ? View.GONE : View.VISIBLE);
    }

    /**
     * Single-choice rows are recognised by having no compound button. A view without a holder is
     * never reused.
     */
    private boolean matchesChoiceMode(View view) {
        ViewHolder holder = (ViewHolder) view.getTag(HolderId);
        if (holder == null) {
            return false;
        }
        switch (_choiceMode) {
            case 1:
                return holder.compoundButton instanceof RadioButton;
            case 2:
                return holder.compoundButton instanceof CheckBox;
            default:
                return holder.compoundButton == null;
        }
    }

    @Nullable
    private View createView() {
        // Returns null only for a mode outside 0 to 2, and the setters assign only those three
        // values.
        switch (_choiceMode) {
            case 0:
                return createSingleView();
            case 1:
                return createConfirmationView();
            case 2:
                return createMultiView();
            default:
                return null;
        }
    }

    /**
     * Expects every position to have a data row. setMultichoiceMode(true) clears _hasExtraItem.
     */
    private void fillMultiView(Panel panel, int position, ViewHolder holder) throws LibraryException {
        Label textView = holder.textView;
        CheckBox checkBox = (CheckBox) holder.compoundButton;
        DataRow dataRow = (DataRow) getItem(position);
        textView.setText(dataRow.getValueAsString(_columnMapping));
        // The box is set from the data source's selection, so a recycled view never keeps a
        // previous row's state.
        checkBox.setIsChecked(_dataSource.isSelected(dataRow));
    }

    private void fillConfirmationView(Panel panel, int position, ViewHolder holder) throws LibraryException {
        Label textView = holder.textView;
        RadioButton radioButton = (RadioButton) holder.compoundButton;
        int lastItemPosition = getCount() - 1;

        // The extra row shows OtherText, clears the label tag and takes its checked state from
        // _extraItemChoosed. The data source holds no selection for that row.
        if (_hasExtraItem && position == lastItemPosition) {
            textView.setText(OtherText);
            textView.setTag(null);
            radioButton.setChecked(_extraItemChoosed);
        } else {
            DataRow dataRow = (DataRow) getItem(position);
            textView.setText(dataRow.getValueAsString(_columnMapping));
            radioButton.setChecked(_dataSource.isSelected(dataRow));
        }
    }

    /**
     * Widok:
     * Panel(Horizontal) -
     * Label(color : Black, size : 14) -
     * CheckBox(readonly)
     */
    private View createMultiView() {
        ViewHolder holder = new ViewHolder();

        // The row layout is an optional image, then a label with weight 1 that takes the remaining
        // width, then the check box at the end.
        final Panel panel = new Panel(_context);
        panel.setBackgroundResource(R.drawable.list_selector_background);
        panel.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        panel.setGravity(Gravity.CENTER_VERTICAL);
        panel.setPadding(HorizontalPadding, VerticalPadding, HorizontalPadding, VerticalPadding);
        panel.setClickable(true);
        // All rows share the one clickListener and are told apart by their tags.
        panel.setOnClickListener(clickListener);

        if (_imageMapping != null) {
            ImageView image = new ImageView(_context);
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            image.setLayoutParams(layoutParams);
            image.setPadding(HorizontalPadding, 0, HorizontalPadding, 0);
            panel.addView(image);
            holder.image = image;
        }

        Label label = new Label(_context);
        label.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        label.setTextSize(ListTextSize);
        label.setTextColor(ListTextColor);

        CheckBox checkBox = new CheckBox(_context);
        checkBox.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The box is not clickable, so taps reach the panel and handleMultiChoice flips it.
        checkBox.setClickable(false);

        panel.addView(label);
        panel.addView(checkBox);

        holder.textView = label;
        holder.compoundButton = checkBox;
        // The holder tag lets getView, matchesChoiceMode and the click handlers reach the row's
        // parts without searching the view tree.
        panel.setTag(HolderId, holder);

        return panel;
    }

    /**
     * Widok:
     * Panel(Horizontal) -
     * Label(color : Black, size : 14) -
     * RadioButton(readonly)
     */
    private View createConfirmationView() {
        ViewHolder holder = new ViewHolder();
        final Panel panel = new Panel(_context);
        panel.setBackgroundResource(R.drawable.list_selector_background);
        panel.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        panel.setGravity(Gravity.CENTER_VERTICAL);
        panel.setPadding(HorizontalPadding, VerticalPadding, HorizontalPadding, VerticalPadding);
        panel.setClickable(true);
        panel.setOnClickListener(clickListener);

        if (_imageMapping != null) {
            ImageView image = new ImageView(_context);
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            image.setLayoutParams(layoutParams);
            image.setPadding(HorizontalPadding, 0, HorizontalPadding, 0);
            panel.addView(image);
            holder.image = image;
        }

        Label label = new Label(_context);
        label.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        label.setTextSize(ListTextSize);
        label.setTextColor(ListTextColor);

        RadioButton radioButton = new RadioButton(_context);
        radioButton.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The radio button is not clickable, so taps reach the panel and the checked state is set
        // only by fillConfirmationView.
        radioButton.setClickable(false);

        panel.addView(label);
        panel.addView(radioButton);

        holder.textView = label;
        holder.compoundButton = radioButton;
        panel.setTag(HolderId, holder);

        return panel;
    }

    /**
     * Widok:
     * Panel(Horizontal) -
     * Label(color : Black, size : 14)
     */
    private View createSingleView() {
        ViewHolder holder = new ViewHolder();

        final Panel panel = new Panel(_context);
        panel.setBackgroundResource(R.drawable.list_selector_background);
        panel.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        panel.setGravity(Gravity.CENTER_VERTICAL);
        panel.setPadding(HorizontalPadding, VerticalPadding, HorizontalPadding, VerticalPadding);
        panel.setClickable(true);
        panel.setOnClickListener(clickListener);

        if (_imageMapping != null) {
            ImageView image = new ImageView(_context);
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            image.setLayoutParams(layoutParams);
            image.setPadding(HorizontalPadding, 0, HorizontalPadding, 0);
            panel.addView(image);
            holder.image = image;
        }

        Label label = new Label(_context);
        label.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        label.setTextSize(ListTextSize);
        label.setTextColor(ListTextColor);
        label.setGravity(Gravity.CENTER_VERTICAL);

        panel.addView(label);

        holder.textView = label;
        // compoundButton stays null, and matchesChoiceMode uses that to recognise single-choice
        // rows.
        panel.setTag(HolderId, holder);

        return panel;
    }

    /**
     * Text and value are filled only when both mappings are set. Otherwise the label is left as it
     * was.
     */
    private void fillSingleView(Panel panel, int position, ViewHolder holder) throws LibraryException {
        Label textView = holder.textView;

        if (_columnMapping != null && _valueMapping != null) {
            DataRow currentItem = (DataRow) getItem(position);
            // The extra row, which has no data row, is labelled OtherText and has no value.
            String text = (currentItem != null) ? currentItem.getValueAsString(_columnMapping) : OtherText;
            Integer value = (currentItem != null) ? currentItem.getValueAsInt(_valueMapping) : null;
            textView.setText(text);
            // The label tag carries the row's int value, or null for the extra row or a missing
            // value.
            textView.setTag((value != null) ? value : null);
        }
    }

    /**
     * Created with each adapter instance before any row is built, and shared by every row view.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View clickedView) {
            handleItemClick(clickedView);
        }
    };

    /**
     * image is null unless _imageMapping is set, and compoundButton is null in single-choice rows.
     */
    private static class ViewHolder {
        Label textView;
        CompoundButton compoundButton;
        ImageView image;
    }

    /**
     * Switches getItemId between the constant -2 and the position, then redraws.
     */
    public void setSeletedNothing(boolean seletedNothing) {
        _isSeletedNothing = seletedNothing;
        notifyDataSetChanged();
    }

    /**
     * Turning multichoice on also drops the extra row. Turning it off falls back to mode 1 or 0
     * from _confirmationMode but does not restore the extra row.
     */
    public void setMultichoiceMode(boolean multichoice) {
        _multichoice = multichoice;
        if (multichoice) {
            _choiceMode = 2;
            // Multichoice always drops the extra row.
            _hasExtraItem = false;
        } else {
            if (_confirmationMode) {
                _choiceMode = 1;
            } else {
                _choiceMode = 0;
            }
        }

        notifyDataSetChanged();
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        _onItemClickListener = onItemClickListener;
    }

    @Nullable
    public AdapterView.OnItemClickListener getOnItemClickListener() {
        return _onItemClickListener;
    }

    /**
     * @param selectedItemPosition pozycja kliknietego elementu
     */
    @Deprecated
    public void setLastSelectedItemPosition(int selectedItemPosition) {
        // Only sets the position that handleChoiceWithConfirmation compares against. There is no
        // redraw.
        _lastSelectedItemPosition = selectedItemPosition;
    }
}
