/*
 * Shows image thumbnails in a horizontal scroll row, with an empty-list message below it.
 * setImageData copies the files that are not deleted into _files, and refresh rebuilds the row
 * from that list. Each thumbnail is tagged with its file and shares one click handler, which reads
 * the tag to tell the viewer which image was tapped. Changing the item height or hiding the empty
 * message also rebuilds the row.
 */
package ZallaTia.Controls.Gallery;

import ZallaTia.Common.Exception.ExceptionHandler;
import ZallaTia.Common.Files.IBinaryFile;
import ZallaTia.Controls.DisplayMeasure;
import ZallaTia.Controls.EmptyView;
import ZallaTia.Controls.IApplication;
import ZallaTia.Controls.MultiRowList.ImageCollection.BinaryFileCollection;
import ZallaTia.Controls.Panel;
import ZallaTia.Controls.R;

import android.content.Context;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * Horizontal strip of image thumbnails. A tap goes to the listener set by setOnImageClicked
 * (called with this view); without one the application's image viewer opens on the tapped image.
 */
public class GalleryView extends Panel
{
	/**
	 * Both sizes are converted once, when the class loads, with the density DisplayMeasure has at
	 * that time; a later initialize does not change them.
	 */
	private static final int DefaultItemHeight = DisplayMeasure.getInstance().scalePixelLength(90);
	private static final int Spacing = DisplayMeasure.getInstance().scalePixelLength(4);

	private final LinearLayout _images;
	private final EmptyView _emptyView;
	private final ArrayList<IBinaryFile> _files = new ArrayList<IBinaryFile>();
	private Integer _binarySourceTypeId;
	private int _itemHeight = DefaultItemHeight;
	private boolean _hideEmptyMessage;
	private View.OnClickListener _onImageClicked;

	private final View.OnClickListener _imageClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			try
			{
				// A custom handler receives the gallery, not the tapped image; the default path
				// passes a copy of the file list and the tapped file taken from the view's tag.
				if (_onImageClicked != null)
					_onImageClicked.onClick(GalleryView.this);
				else if (getContext().getApplicationContext() instanceof IApplication)
					((IApplication)getContext().getApplicationContext()).showImage(getContext(), new ArrayList<IBinaryFile>(_files),
							(IBinaryFile)v.getTag(), getResources().getString(R.string.PhotoTitle), null);
			}
			catch (Exception ex)
			{
				// An exception from the handler or the viewer goes to ExceptionHandler instead of
				// leaving the click.
				ExceptionHandler.handleException(ex);
			}
		}
	};

	public GalleryView(Context context)
	{
		super(context);
		setOrientation(VERTICAL);
		HorizontalScrollView scroll = new HorizontalScrollView(context);
		scroll.setHorizontalScrollBarEnabled(false);
		_images = new LinearLayout(context);
		// No right padding, because each image adds a right margin of Spacing, which leaves an
		// even 4 dip gap before and after every thumbnail.
		_images.setPadding(Spacing, Spacing, 0, Spacing);
		scroll.addView(_images);
		_emptyView = new EmptyView(context);
		addView(scroll, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		addView(_emptyView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		// The list is still empty here, so the empty message starts visible.
		refresh();
	}

	public Integer getBinarySourceTypeId() { return _binarySourceTypeId; }

	public void setBinarySourceTypeId(Integer binarySourceTypeId) { _binarySourceTypeId = binarySourceTypeId; }

	public void setItemHeight(int height)
	{
		_itemHeight = height;
		refresh();
	}

	public void setOnImageClicked(View.OnClickListener listener) { _onImageClicked = listener; }

	public void setEmptyInfoText(String text) { _emptyView.setText(text); }

	public void hideEmptyMessage()
	{
		_hideEmptyMessage = true;
		refresh();
	}

	/** Shows the files of the collection that are not deleted; null clears the gallery. */
	public void setImageData(BinaryFileCollection imageData)
	{
		// Cleared first, so null leaves an empty gallery.
		_files.clear();
		if (imageData != null)
			for (IBinaryFile file : imageData.getCollection())
				if (!file.isDeleted())
					_files.add(file);
		refresh();
	}

	private void refresh()
	{
		// Every refresh drops all thumbnails and creates one ImageView per file again.
		_images.removeAllViews();
		for (IBinaryFile file : _files)
		{
			ImageView image = new ImageView(getContext());
			image.setAdjustViewBounds(true);
			image.setScaleType(ImageView.ScaleType.FIT_CENTER);
			image.setImageBitmap(file.getThumbnail());
			image.setTag(file);
			image.setOnClickListener(_imageClick);
			// Height is fixed and width wraps; with adjustViewBounds the width follows the
			// bitmap's ratio, so a 200 by 100 thumbnail at 90 px high is about 180 px wide.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, _itemHeight);
			params.rightMargin = Spacing;
			_images.addView(image, params);
		}
		// Shown only when there are no files and hideEmptyMessage has not been called; nothing in
		// this class clears that flag again.
		_emptyView.setVisibility(_files.isEmpty() && !_hideEmptyMessage ? VISIBLE : GONE);
	}
}
