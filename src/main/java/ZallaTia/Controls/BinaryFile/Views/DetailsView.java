/*
 * setBinaryFileItem must be called before showDialog, which reads the item for every line.
 * showDialog builds a vertical layout with the thumbnail and one text line per non-empty detail,
 * then shows it in a Dialog whose action button passes the item to the review listener.
 */
package ZallaTia.Controls.BinaryFile.Views;

import ZallaTia.Common.Exception.ExceptionHandler;
import ZallaTia.Common.Files.BinaryFileType;
import ZallaTia.Controls.BinaryFile.BinaryFileItem;
import ZallaTia.Controls.BinaryFile.Listeners.OnSelectedBinaryFile;
import ZallaTia.Controls.Dialog.Dialog;
import ZallaTia.Controls.Dialog.OnClickListener;
import ZallaTia.Controls.DisplayMeasure;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Locale;

/** Dialog with the details of a file; its action button opens the file. */
public class DetailsView
{
	/**
	 * Height given to the thumbnail row; its width fills the dialog.
	 */
	private static final int ImageSize = DisplayMeasure.getInstance().scalePixelLength(120);
	private final Context _context;
	private final OnSelectedBinaryFile _onReviewClicked;
	private BinaryFileItem _item;

	public DetailsView(Context context, OnSelectedBinaryFile onReviewClicked)
	{
		_context = context;
		_onReviewClicked = onReviewClicked;
	}

	public void setBinaryFileItem(BinaryFileItem item) { _item = item; }

	public void showDialog()
	{
		LinearLayout content = new LinearLayout(_context);
		content.setOrientation(LinearLayout.VERTICAL);
		ImageView image = new ImageView(_context);
		image.setImageBitmap(_item.getThumbnail());
		content.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ImageSize));
		// Photo and Media get their own labels; any other type, including null, shows the generic
		// label.
		addLine(content, "Typ", _item.getBinaryFileType() == BinaryFileType.Photo ? "Zdjęcie"
				: _item.getBinaryFileType() == BinaryFileType.Media ? "Multimedia" : "Plik");
		addLine(content, "Rozszerzenie", _item.getFileType());
		// Size rounds up to whole kilobytes: 1 byte gives 1 KB, 1024 gives 1 KB and 1025 gives 2
		// KB; a null or zero size leaves the line out.
		addLine(content, "Rozmiar", _item.getSize() != null && _item.getSize() > 0 ? (_item.getSize() + 1023) / 1024 + " KB" : null);
		addLine(content, "Data utworzenia", _item.getCreationDate() != null
				? new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(_item.getCreationDate()) : null);
		addLine(content, "Opis", _item.getDescription());
		new Dialog.Builder(_context).setTitle(_item.getName()).setContentView(content)
				.setActionButtonText("Podgląd").setActionButtonListener(new OnClickListener()
				{
					@Override
					public boolean onClick(View view)
					{
						try
						{
							// Without a listener the action button does nothing; an exception from
							// the listener goes to ExceptionHandler instead of reaching the
							// dialog.
							if (_onReviewClicked != null)
								_onReviewClicked.selectedFile(_item);
						}
						catch (Exception ex)
						{
							ExceptionHandler.handleException(ex);
						}
						return true;
					}
				}).setCancelButtonText("Zamknij").create().show();
	}

	private void addLine(LinearLayout content, String label, String value)
	{
		// Null or empty values are skipped, so a missing detail leaves no bare label.
		if (value == null || value.length() == 0)
			return;
		TextView text = new TextView(_context);
		text.setText(label + ": " + value);
		content.addView(text);
	}
}
