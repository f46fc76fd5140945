/*
 * Describes a photo file as a BinaryFile of the Photo kind. It keeps its own deleted flag and file
 * name, and the overrides use these in place of the inherited ones.
 */
package ZallaTia.Common.Controller.Photo;

import ZallaTia.Common.Files.BinaryFile;
import ZallaTia.Common.Files.BinaryFileType;

import android.graphics.Bitmap;

import java.util.Date;

/** A photo saved to a file by a PhotoController, with its thumbnail. */
public class PhotoFile extends BinaryFile
{
	/**
	 * Starts false; set only through setIsDeleted.
	 */
	private boolean _isDeleted;
	private String _fileName;

	public PhotoFile(String path, Bitmap thumbnail, String description, String fileName, long size, String fileType,
			Date createdDate, Date modifiedDate)
	{
		super(null, null, fileName, BinaryFileType.Photo, path, (int)size, fileType, description, false, null, createdDate);
		setThumbnail(thumbnail);
		// The file name is also passed to super, but getFileName returns only this copy, so
		// setFileName changes just this field.
		_fileName = fileName;
	}

	@Override
	public boolean isDeleted() { return _isDeleted; }

	@Override
	public void setIsDeleted(boolean isDeleted) { _isDeleted = isDeleted; }

	@Override
	public String getFileName() { return _fileName; }

	@Override
	public void setFileName(String fileName) { _fileName = fileName; }
}
