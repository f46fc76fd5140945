/*
 * Shows each BinaryFileItem as a square image tile in an adapter-backed view, and passes the
 * tapped tile's item to a callback. getView builds an ImageView only when no view is handed in for
 * reuse, and setImageData rebinds the bitmap, the padding and the tag on every call. The click
 * listener is attached once and reads the item from the view's tag when the tap happens, so a
 * reused view always reports the item it shows at that moment.
 */
package ZallaTia.Controls.BinaryFile.Views.Grid;

import ZallaTia.Common.Bitmap.BitmapMerge;
import ZallaTia.Common.Exception.ExceptionHandler;
import ZallaTia.Common.Files.BinaryFileType;
import ZallaTia.Controls.BinaryFile.BinaryFileItem;
import ZallaTia.Controls.BinaryFile.Listeners.OnSelectedBinaryFile;
import ZallaTia.Controls.DisplayMeasure;
import ZallaTia.Controls.R;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class GridViewAdapter extends BaseAdapter {
    private static final int BinaryFilePadding = DisplayMeasure.getInstance().scalePixelLength(25);

    /**
     * Decoded by the first adapter that is constructed and then shared by every instance. It is
     * the marker drawn over the thumbnails of items that have no value.
     */
    private static Bitmap NoFile = null;

    private List<BinaryFileItem> _dataSource;
    private Context _context;
    private OnSelectedBinaryFile _onReviewClicked;

    private int _imageSize;

    public GridViewAdapter(Context context, List<BinaryFileItem> dataSource, OnSelectedBinaryFile onReviewClicked) throws Exception {
        this._dataSource = new ArrayList<>();
        // This is the default tile edge. setImageSize changes it only for ImageViews created
        // later, because existing views keep the layout params they were built with.
        this._imageSize = DisplayMeasure.getInstance().scalePixelLength(70);

        this._context = context;
        // Keeps the caller's list itself rather than a copy, so changes the caller makes to that
        // list are what getCount and getView see.
        this._dataSource = dataSource;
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

    /**
     * -1 is the value of AdapterView.ITEM_VIEW_TYPE_IGNORE, the view type that the framework's
     * recycler leaves out.
     */
    public int getItemViewType(int position) {
        return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        // The listener can be attached once, at creation, because it looks up the item through the
        // tag and not through the position.
        if (convertView == null) {
            imageView = new ImageView(this._context);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setLayoutParams(new AbsListView.LayoutParams(this._imageSize, this._imageSize));
            imageView.setClickable(true);
            imageView.setOnClickListener(this._onClickListener);
        } else {
            imageView = (ImageView) convertView;
        }

        // This runs for reused views too, so the previous item's bitmap, padding and tag are
        // always replaced.
        setImageData(position, imageView);
        return imageView;
    }

    private void setImageData(int position, ImageView imageView) {
        BinaryFileItem item = this._dataSource.get(position);
        // Items without content get a "no file" marker drawn over the thumbnail.
        imageView.setImageBitmap(item.hasValue() ? item.getThumbnail() : BitmapMerge.merge(item.getThumbnail(), NoFile, BitmapMerge.Align.BottomRight));
        imageView.setTag(item);

        // Only File items are inset, by BinaryFilePadding on all four sides. Every other type
        // fills the tile, and its padding is set back to zero so that a reused view does not keep
        // a File item's inset.
        if (item.getBinaryFileType() == BinaryFileType.File) {
            imageView.setPadding(BinaryFilePadding, BinaryFilePadding, BinaryFilePadding, BinaryFilePadding);
        } else {
            imageView.setPadding(0, 0, 0, 0);
        }
    }

    public void setImageSize(int size) {
        this._imageSize = size;
    }

    private View.OnClickListener _onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                // The tag was set in setImageData. Exceptions from the cast or from the callback
                // go to ExceptionHandler.
                BinaryFileItem selectedFile = (BinaryFileItem) view.getTag();
                if (_onReviewClicked != null) {
                    _onReviewClicked.selectedFile(selectedFile);
                }
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }
        }
    };
}
