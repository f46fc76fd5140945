package ZallaTia.Controls.Signature;

import ZallaTia.Common.Entity.EntityState;

import android.graphics.Bitmap;

/** A signature drawn in SignatureEdit and saved as an image file at getPath(). */
public class SignatureFile
{
	private final String _path;
	private final Bitmap _value;
	private final Bitmap _thumbnail;
	private final String _fileType;
	private final long _fileSize;

	public SignatureFile(String path, Bitmap value, Bitmap thumbnail, String fileType, long fileSize)
	{
		_path = path;
		_value = value;
		_thumbnail = thumbnail;
		_fileType = fileType;
		_fileSize = fileSize;
	}

	public String getPath() { return _path; }

	/** The full picture. */
	public Bitmap getValue() { return _value; }

	public Bitmap getThumbnail() { return _thumbnail; }

	/** The file extension with its dot, e.g. ".png". */
	public String getFileType() { return _fileType; }

	public long getFileSize() { return _fileSize; }

	/** A signature file is always newly drawn; stored signatures come back as pictures only. */
	public EntityState getState() { return EntityState.New; }
}
