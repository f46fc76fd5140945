/*
 * Builds the view of one photo row from inputs fixed at construction; build creates a new row each
 * time it is called. A tap on the thumbnail passes a copy of the photo collection to showImage of
 * the application context, but only when that context implements IApplication. The delete button,
 * which is missing on read-only rows, flags the photo deleted and moves focus to the root view. It
 * then reports the separate entity item, not the photo, to the deletion callback.
 */
package ZallaTia.Controls.PhotoEdit;

import ZallaTia.Common.Exception.ExceptionHandler;
import ZallaTia.Common.Files.IBinaryFile;
import ZallaTia.Common.Files.IContentItem;
import ZallaTia.Controls.IApplication;
import ZallaTia.Controls.R;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Row of one photo: thumbnail (a tap opens the photos in the image viewer), name and date, and a
 * delete button unless the content is read-only. Delete marks the photo deleted and reports the entity.
 */
public class PhotoRowBuilder
{
	private final Context _context;
	private final IBinaryFile _photo;
	private final OnEntityDeleted _onDeleted;
	private final boolean _isDone;
	/**
	 * Receives focus after a delete; may be null.
	 */
	private final View _rootView;
	/**
	 * Photos handed to the viewer; a new copy is made on every tap, so the viewer gets the
	 * collection as it is at that moment.
	 */
	private final ArrayList<IBinaryFile> _imageCollection;
	private final String _photoTitleName;
	/**
	 * Item reported to the deletion callback; it is passed as given and need not be the same
	 * object as the photo.
	 */
	private final IContentItem _entity;

	public PhotoRowBuilder(Context context, IBinaryFile photo, OnEntityDeleted onDeleted, boolean isDone, View rootView,
			ArrayList<IBinaryFile> imageCollection, String photoTitleName, IContentItem entity)
	{
		_context = context;
		_photo = photo;
		_onDeleted = onDeleted;
		_isDone = isDone;
		_rootView = rootView;
		_imageCollection = imageCollection;
		_photoTitleName = photoTitleName;
		_entity = entity;
	}

	public View build()
	{
		LinearLayout row = new LinearLayout(_context);
		row.setGravity(Gravity.CENTER_VERTICAL);
		// Top and bottom padding are half of HorizontalPadding by integer division, so an odd
		// value rounds down.
		row.setPadding(ViewSettings.HorizontalPadding, ViewSettings.HorizontalPadding / 2, ViewSettings.HorizontalPadding, ViewSettings.HorizontalPadding / 2);
		ImageView thumbnail = new ImageView(_context);
		thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
		thumbnail.setImageBitmap(_photo.getThumbnail());
		thumbnail.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// When the application context does not implement IApplication, a tap on the
				// thumbnail does nothing.
				if (_context.getApplicationContext() instanceof IApplication)
					((IApplication)_context.getApplicationContext()).showImage(_context, new ArrayList<IBinaryFile>(_imageCollection), _photo, _photoTitleName, null);
			}
		});
		row.addView(thumbnail, new LinearLayout.LayoutParams(ViewSettings.ThumbnailSize, ViewSettings.ThumbnailSize));
		TextView description = new TextView(_context);
		description.setTextColor(ViewSettings.DescriptionColor);
		description.setPadding(ViewSettings.HorizontalPadding, 0, 0, 0);
		// A null name shows as empty text. A second line with day.month.year and 24-hour time is
		// added only when a creation date exists, using the device's default locale.
		String name = _photo.getName() != null ? _photo.getName() : "";
		description.setText(_photo.getCreationDate() == null ? name
				: name + "\n" + new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(_photo.getCreationDate()));
		// Width 0 with weight 1 gives the text all the space left between the thumbnail and the
		// delete button.
		row.addView(description, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		if (!_isDone)
		{
			ImageView delete = new ImageView(_context);
			delete.setImageResource(R.drawable.ico_delete);
			delete.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					try
					{
						// The flag is set before the callback runs, so the photo stays marked
						// deleted even if the listener throws.
						_photo.setIsDeleted(true);
						if (_rootView != null)
							_rootView.requestFocus();
						if (_onDeleted != null)
							_onDeleted.deleted(_entity);
					}
					catch (Exception ex)
					{
						// Listener failures are reported through ExceptionHandler and are not
						// thrown out of the click handler.
						ExceptionHandler.handleException(ex);
					}
				}
			});
			row.addView(delete);
		}
		return row;
	}
}
