/*
 * Holds the metadata of one stored file (ids, name, extension, path, size, dates, extra info) and
 * serves it through IBinaryFile. When no path is set, getPath looks it up through BinaryFileTools
 * and caches the result, and hasValue caches in turn whether that lookup produced a path.
 * getBitmap hands the stored path to BitmapManager. Equality uses ids when both sides have one and
 * falls back to paths otherwise, which is why hashCode is constant. Several interface members do
 * nothing or return fixed values.
 */
package ZallaTia.Common.Files;

import ZallaTia.Common.Bitmap.BitmapManager;

import android.graphics.Bitmap;

import java.util.Date;

public class BinaryFile implements IBinaryFile {
	/**
	 * Null means not yet computed. hasValue fills it once from getPath, and setHasValue can
	 * override it or reset it to null.
	 */
	private Boolean _hasValue;
	private Bitmap _thumbnail;

	private Integer _id;

	private String _name;

	private BinaryFileType _binaryFileType;

	private Integer _typeId;

	private String _path;

	private String _description;

	private int _size;

	private String _extension;

	private Date _creationDate;

	private boolean _isExternalFile;

	private String _binaryFileExtraInfo;

	/**
	 * The thumbnail and the cached hasValue flag are left null here and are set later through
	 * their setters.
	 */
	public BinaryFile(Integer id, Integer typeId, String name, BinaryFileType binaryFileType, String path,
			final int size, final String extension, final String description, boolean isExternalFile,
			final String binaryFileExtraInfo, final Date creationDate) {
		this._id = id;
		this._typeId = typeId;
		this._name = name;
		this._binaryFileType = binaryFileType;
		this._path = path;
		this._size = size;
		this._extension = extension;
		this._isExternalFile = isExternalFile;
		this._binaryFileExtraInfo = binaryFileExtraInfo;
		this._creationDate = creationDate;
		this._description = description;
	}

	/**
	 * Constructor BinaryFile class.
	 * 
	 * @param id
	 *            - identifier
	 * @param typeId
	 *            - type's id
	 * @param name
	 *            - name
	 * @param binaryFileType
	 *            - binary file's type
	 * @param path
	 *            - path
	 * @param extension
	 *            - extension
	 * @param description
	 *            - description
	 * @param binaryFileExtraInfo
	 *            - extra information
	 * @param creationDate
	 *            - creation date
	 */
	public BinaryFile(final Integer id, final Integer typeId, final String name, final BinaryFileType binaryFileType,
			final String path, final String extension, final String description, final String binaryFileExtraInfo,
			final Date creationDate) {
		// The short form passes a size of 0 and marks the file as not external.
		this(id, typeId, name, binaryFileType, path, 0, extension, description, false, binaryFileExtraInfo,
				creationDate);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}

		if (obj == this) {
			return true;
		}

		if (getClass() != obj.getClass()) {
			return false;
		}

		final BinaryFile toCompare = (BinaryFile) obj;

		// Compare by id (and type id when both known), otherwise by path.
		if (toCompare._id != null && this._id != null) {
			final boolean result = toCompare._id.equals(this._id);
			// With ids 5 and 5 and type ids 2 and 3, the result is false. With ids 5 and 5 and one
			// type id null, the result is true, because the id result is returned.
			if (result) {
				if (toCompare._typeId != null && this._typeId != null) {
					return toCompare._typeId.equals(this._typeId);
				}
			}

			return result;
		} else {
			// Without two ids, files are compared by their stored paths, with no lookup. A null
			// path on the compared object gives false.
			return toCompare._path != null && toCompare._path.equals(this._path);
		}
	}

	@Override
	public String getBinaryFileExtraInfo() {
		return _binaryFileExtraInfo;
	}

	@Override
	public Integer getBinaryFileId() {
		return _id;
	}

	@Override
	public BinaryFileType getBinaryFileType() {
		return _binaryFileType;
	}

	public Bitmap getBitmap() {
		// This reads the field rather than calling getPath, so it returns null without running the
		// path lookup.
		if (_path == null) {
			return null;
		}

		return BitmapManager.getInstance().loadBitmap(_path);
	}

	@Override
	public Date getCreationDate() {
		return _creationDate;
	}

	@Override
	public String getDescription() {
		return _description;
	}

	public String getExtension() {
		return _extension;
	}

	@Override
	public String getFileType() {
		// Returns the same value as getExtension.
		return _extension;
	}

	public String getFullName() {
		// Name and extension are joined as they are, with nothing inserted between them.
		return _name + _extension;
	}

	@Override
	public String getName() {
		return _name;
	}

	public void setName(final String name) {
		this._name = name;
	}

	@Override
	public String getPath() {
		if (_path == null) {
			// A found path is stored, so the lookup runs once. A null result leaves _path null,
			// and the lookup runs again on the next call.
			_path = BinaryFileTools.lookupBinaryFilePath(this);
		}
		return _path;
	}

	@Override
	public void setPath(final String path) {
		this._path = path;
	}

	@Override
	public Integer getSize() {
		return _size;
	}

	@Override
	public Bitmap getThumbnail() {
		return _thumbnail;
	}

	public void setThumbnail(final Bitmap thumbnail) {
		_thumbnail = thumbnail;
	}

	@Override
	public Integer getTypeId() {
		return _typeId;
	}

	public boolean hasValue() {
		if (_hasValue == null) {
			// Once computed, the flag does not follow a later setPath unless setHasValue resets or
			// overrides it.
			_hasValue = getPath() != null;
		}

		return _hasValue;
	}

	@Override
	public int hashCode() {
		// All files hash to 0, since a file with an id can equal one without an id by path.
		return 0;
	}

	@Override
	public boolean isDeleted() {
		return false;
	}

	@Override
	public boolean isExternalFile() {
		return _isExternalFile;
	}

	@Override
	public void setFileName(final String fileName) {
	}

	@Override
	public void setIsDeleted(final boolean isDeleted) {
	}

	public void setHasValue(final Boolean hasValue) {
		_hasValue = hasValue;
	}

	@Override
	public String getFileName() {
		return null;
	}

	@Override
	public Integer getSequence() {
		return null;
	}

	@Override
	public void setSequence(Integer sequence) throws Exception {

	}
}
