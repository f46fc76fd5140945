/*
 * Shows each BinaryFileItem as a row with a thumbnail, a name label and a "more" button, and
 * routes taps to two callbacks: a tap on the row goes to onReviewClicked, and a tap on the button
 * goes to onSelectedBinaryFile. createRow builds a row once and stores one ViewHolder as the tag
 * of both the row and its button. fillViewsWithData fills that holder's views and updates its
 * current item on every bind, and both click listeners read the item from the holder when the tap
 * happens. The items are copied into the adapter's own list when it is constructed.
 */
package ZallaTia.Controls.BinaryFile.Views.List;

import ZallaTia.Common.Bitmap.BitmapMerge;
import ZallaTia.Common.Exception.ExceptionHandler;
import ZallaTia.Common.Exception.LibraryException;
import ZallaTia.Common.Files.BinaryFileType;
import ZallaTia.Controls.BinaryFile.BinaryFileItem;
import ZallaTia.Controls.BinaryFile.Listeners.OnSelectedBinaryFile;
import ZallaTia.Controls.DisplayMeasure;
import ZallaTia.Controls.HorizontalSpacer;
import ZallaTia.Controls.ImageView;
import ZallaTia.Controls.Label;
import ZallaTia.Controls.R;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class ListViewAdapter extends BaseAdapter {
    /**
     * These sizes are scaled once, when the class loads, and are shared by all rows.
     */
    private static final int SmallPadding = DisplayMeasure.getInstance().scalePixelLength(3);
    private static final int Padding = DisplayMeasure.getInstance().scalePixelLength(10);
    private static final int ImageSize = DisplayMeasure.getInstance().scalePixelLength(70);
    private static final int BinaryFilePadding = DisplayMeasure.getInstance().scalePixelLength(10);
    private static final int NameTextColor = Color.rgb(0, 0, 0);

    /**
     * Decoded by the first adapter that is constructed and shared by all instances; it marks the
     * thumbnails of items without a value.
     */
    private static Bitmap NoFile = null;

    private List<BinaryFileItem> _dataSource;
    private Context _context;
    private OnSelectedBinaryFile _onSelectedBinaryFile;
    private OnSelectedBinaryFile _onReviewClicked;

    public ListViewAdapter(Context context, List<BinaryFileItem> dataSource, OnSelectedBinaryFile onSelectedBinaryFile, OnSelectedBinaryFile onReviewClicked) throws Exception {
        this._dataSource = new ArrayList<>();

        this._context = context;
        // Copies the items, so later changes to the caller's list never reach this adapter, not
        // even through refreshAdapter.
        this._dataSource.addAll(dataSource);
        this._onSelectedBinaryFile = onSelectedBinaryFile;
        this._onReviewClicked = onReviewClicked;

        if (NoFile == null) {
            NoFile = BitmapFactory.decodeResource(context.getResources(), R.drawable.sticker);
        }
    }

    public int getCount() {
        return this._dataSource.size();
    }

    public Object getItem(int position) {
        return this._dataSource.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            LinearLayout row;

            // A view is reused only if its tag is a ViewHolder. The cast that follows relies on
            // every such view being a LinearLayout row made by createRow.
            if (convertView == null || !(convertView.getTag() instanceof ViewHolder)) {
                row = createRow();
            } else {
                row = (LinearLayout) convertView;
            }

            fillViewsWithData(position, (ViewHolder) row.getTag());
            return row;
        } catch (LibraryException ex) {
            ExceptionHandler.handleException(ex);
            return new LinearLayout(this._context);
        }
    }

    private LinearLayout createRow() {
        ViewHolder holder = new ViewHolder();
        LinearLayout row = new LinearLayout(_context);

        row.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
        row.setClickable(true);
        row.setOnClickListener(_onItemClicked);
        row.setTag(holder);

        ImageView thumbnail = new ImageView(_context);
        thumbnail.setLayoutParams(new LinearLayout.LayoutParams(ImageSize, ImageSize));

        Label name = new Label(_context);
        // A weight of 1 lets the name take all the width left between the fixed-size thumbnail and
        // the button.
        name.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        name.setPadding(Padding, SmallPadding, SmallPadding, Padding);
        name.setGravity(Gravity.CENTER_VERTICAL);
        name.setTextColor(NameTextColor);

        LinearLayout actionButton = createActionButton(holder);

        row.addView(thumbnail);
        row.addView(name);
        row.addView(actionButton);

        // The row's tag already refers to this same holder object, so filling its fields after
        // setting the tag is enough for the row.
        holder.thumbnail = thumbnail;
        holder.name = name;

        row.setTag(holder);

        return row;
    }

    /**
     * The button is clickable on its own, so taps inside it reach _itemActionButtonClick and not
     * the row's listener. Its tag is the same holder as the row's, so it reports the same file.
     */
    private LinearLayout createActionButton(ViewHolder holder) {
        LinearLayout button = new LinearLayout(_context);
        button.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        button.setGravity(Gravity.CENTER);
        button.setPadding(Padding, 0, Padding, 0);
        button.setClickable(true);
        button.setOnClickListener(_itemActionButtonClick);
        button.setTag(holder);

        HorizontalSpacer spacer = new HorizontalSpacer(_context);
        Resources resources = _context.getResources();

        ImageView image = new ImageView(_context);
        image.setPadding(Padding, 0, 0, 0);
        // The icon is decoded again for every new row; it is not cached the way NoFile is.
        image.setImageBitmap(BitmapFactory.decodeResource(resources, R.drawable.ico_more_horizontal));

        button.addView(spacer);
        button.addView(image);

        return button;
    }

    private void fillViewsWithData(int position, ViewHolder holder) throws LibraryException {
        ImageView thumbnail = holder.thumbnail;
        Label name = holder.name;

        BinaryFileItem item = (BinaryFileItem) getItem(position);
        String nameText = item.getName();

        // Items without content get a "no file" marker drawn over the thumbnail.
        thumbnail.setImageBitmap(item.hasValue() ? item.getThumbnail() : BitmapMerge.merge(item.getThumbnail(), NoFile, BitmapMerge.Align.BottomRight));
        name.setText(nameText);

        // Every type except Photo is inset by BinaryFilePadding; photos fill the thumbnail, and
        // their padding is set back to zero because a reused row may still carry another item's
        // inset.
        if (item.getBinaryFileType() != BinaryFileType.Photo) {
            thumbnail.setPadding(BinaryFilePadding, BinaryFilePadding, BinaryFilePadding, BinaryFilePadding);
        } else {
            thumbnail.setPadding(0, 0, 0, 0);
        }

        // Updated on every bind, so both listeners report the item the row shows now and not the
        // item it was first built for.
        holder.file = item;
    }

    /**
     * Only redraws the rows from the adapter's own copied list; it does not reread the caller's
     * list.
     */
    public void refreshAdapter() {
        this.notifyDataSetChanged();
    }

    /**
     * The tag here is the ViewHolder that createRow set on the button. A null callback is ignored,
     * and exceptions go to ExceptionHandler.
     */
    private View.OnClickListener _itemActionButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                ViewHolder holder = (ViewHolder) view.getTag();
                BinaryFileItem selectedFile = holder.file;

                if (_onSelectedBinaryFile != null) {
                    _onSelectedBinaryFile.selectedFile(selectedFile);
                }
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }
        }
    };

    /**
     * Does the same as the action button listener, but for a tap on the row itself, and reports to
     * _onReviewClicked.
     */
    private View.OnClickListener _onItemClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                ViewHolder holder = (ViewHolder) view.getTag();
                BinaryFileItem selectedFile = holder.file;

                if (_onReviewClicked != null) {
                    _onReviewClicked.selectedFile(selectedFile);
                }
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }
        }
    };

    /**
     * Holds the row's child views along with the item currently bound to that row.
     */
    static class ViewHolder {
        ImageView thumbnail;
        Label name;
        BinaryFileItem file;
    }
}
