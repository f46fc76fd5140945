/*
 * Keeps an ordered list of photos, shows it as rows of a ContentView and puts a PhotoChoiceButton
 * below it for adding more. Every change to the list ends in rebuild: a photo is picked, a row is
 * deleted, setDataSource is called or deletePhotos is called. Rebuild rebuilds the rows from the
 * list and passes the row count to the button. Deletion from a row first drops the item from the
 * list, then rebuilds, then tells the outside listener.
 */
package ZallaTia.Controls.PhotoEdit;

import ZallaTia.Common.Controller.Photo.OnSelectedPhoto;
import ZallaTia.Common.Controller.Photo.PhotoFile;
import ZallaTia.Common.Exception.ExceptionHandler;
import ZallaTia.Common.Files.IBinaryFile;
import ZallaTia.Common.Files.IContentItem;
import ZallaTia.Controls.PhotoChoice.PhotoChoiceButton;
import ZallaTia.Controls.R;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Photos of a value with a button to take or pick one more. Deleting a photo marks it deleted,
 * removes its row and tells the listener set by setOnPhotoDeletedListener.
 */
public class PhotoEditView extends LinearLayout
{
	private final ContentView _contentView;
	private final PhotoChoiceButton _choiceButton;
	/**
	 * Photos in the order they were added; this is the list the content view builds its rows from.
	 */
	private final List<IBinaryFile> _photos = new ArrayList<IBinaryFile>();
	private OnEntityDeleted _onPhotoDeleted;

	/**
	 * Handler given to the content view. It removes the item before rebuilding so the new rows no
	 * longer contain it, and only then tells the listener set from outside, if one is set.
	 */
	private final OnEntityDeleted _photoDeleted = new OnEntityDeleted()
	{
		@Override
		public void deleted(IContentItem item) throws Exception
		{
			_photos.remove(item);
			rebuild();
			if (_onPhotoDeleted != null)
				_onPhotoDeleted.deleted(item);
		}
	};

	/**
	 * Called by the choice button; a null photo (nothing picked) leaves the list and the rows
	 * unchanged, and the choice number is not used.
	 */
	private final OnSelectedPhoto _selectedPhoto = new OnSelectedPhoto()
	{
		@Override
		public void selectedPhoto(PhotoFile photo, int choice) throws Exception
		{
			if (photo != null)
			{
				_photos.add(photo);
				rebuild();
			}
		}
	};

	public PhotoEditView(Context context)
	{
		super(context);
		setOrientation(VERTICAL);
		_contentView = new ContentView(context);
		_contentView.initParams(_photoDeleted, this, context.getString(R.string.PhotoTitle));
		_choiceButton = new PhotoChoiceButton(context, null);
		_choiceButton.setImageResource(R.drawable.ico_add_circle);
		_choiceButton.setOnSelectedPhoto(_selectedPhoto);
		LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// END puts the add button at the trailing edge; since the layout is vertical, it sits
		// below the rows.
		buttonParams.gravity = Gravity.END;
		addView(_contentView);
		addView(_choiceButton, buttonParams);
		// Builds the panel for the empty list so the button gets an initial collection size.
		rebuild();
	}

	private void rebuild()
	{
		try
		{
			// The row count returned by the panel tells the button how many photos are already
			// present. Exceptions are passed to ExceptionHandler, so a failing rebuild never
			// propagates into the click handlers that trigger it.
			_choiceButton.setPhotoCollectionSize(_contentView.rebuildContentPanel(getContext(), _photos));
		}
		catch (Exception ex)
		{
			ExceptionHandler.handleException(ex);
		}
	}

	/** Shows the photo (none for null), replacing the photos shown so far. */
	public void setDataSource(IBinaryFile photo)
	{
		// Photos replaced here are only dropped from the list, not marked deleted, unlike in
		// deletePhotos.
		_photos.clear();
		if (photo != null)
			_photos.add(photo);
		rebuild();
	}

	/** Marks every photo shown deleted and clears the view. */
	public void deletePhotos()
	{
		// Each photo is flagged before the list is cleared, so the file objects keep the deleted
		// mark after the view forgets them; the outside listener is not called here.
		for (IBinaryFile photo : _photos)
			photo.setIsDeleted(true);
		_photos.clear();
		rebuild();
	}

	/**
	 * Multi-choice mode is the inverse of the button's single-photo flag.
	 */
	public void setMultiChoiceMode(boolean multiChoice) { _choiceButton.setSinglePhoto(!multiChoice); }

	public void setDirectory(File directory) { _choiceButton.setDirectory(directory); }

	public void setHideSelectPhoto(boolean hide) { _choiceButton.setHideSelectPhoto(hide); }

	public void setOnPhotoDeletedListener(OnEntityDeleted listener) { _onPhotoDeleted = listener; }
}
