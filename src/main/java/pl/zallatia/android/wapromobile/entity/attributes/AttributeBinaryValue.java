/*
 * Represents a photo stored as an attribute value and exposes it to the file layer through
 * IBinaryFile, mapping its id, creation date and name onto that interface. Most setters only store
 * a field, but setPath and setIsDeleted also notify an optional OnAttributeValueChanged listener,
 * so the owner can react to a new or removed photo. The constructor does not set the path, the
 * compression format or the deleted flag, so they start as null, null and false.
 */
package pl.zallatia.android.wapromobile.entity.attributes;

import ZallaTia.Common.Entity.Entity;
import ZallaTia.Common.Entity.EntityIdentity;
import ZallaTia.Common.Files.BinaryFileType;
import ZallaTia.Common.Files.IBinaryFile;
import android.graphics.Bitmap;
import java.util.Date;
import pl.zallatia.android.wapromobile.entity.BasePersistanceEntityElement;
import pl.zallatia.android.wapromobile.entity.EntityType;

/**
 * File (photo) kept as the value of an attribute.
 */
public class AttributeBinaryValue extends BasePersistanceEntityElement implements IBinaryFile {
	private static final Entity _entity = new Entity(EntityType.BinaryAttributeValue.getValue());
	private Integer _attributeBinaryValueId;
	private String _description;
	private String _fileType;
	private Integer _size;
	private String _name;
	private Bitmap _thumbnail;
	private Boolean _isDoCopy;
	private Date _createDate;
	private Integer _sequence;
	private String _path;
	private Bitmap.CompressFormat _compressFormat;
	private boolean _isDeleted;

	public AttributeBinaryValue() {
		super(_entity);
	}

	public AttributeBinaryValue(final Integer attributeBinaryValueId, final String description, final String fileType, final Integer size, final String name, final Bitmap thumbnail, final Boolean isDoCopy, final Date createDate, final Integer sequence) {
		// this() binds the shared BinaryAttributeValue entity (id 69) before the identity is set
		// under AttributeBinaryValueId.
		this();
		setIdentity(new EntityIdentity("AttributeBinaryValueId", attributeBinaryValueId));
		_attributeBinaryValueId = attributeBinaryValueId;
		_description = description;
		_fileType = fileType;
		_size = size;
		_name = name;
		_thumbnail = thumbnail;
		_isDoCopy = isDoCopy;
		_createDate = createDate;
		_sequence = sequence;
	}

	public Integer getAttributeBinaryValueId() {
		return _attributeBinaryValueId;
	}

	public void setAttributeBinaryValueId(final Integer value) {
		_attributeBinaryValueId = value;
	}

	public String getDescription() {
		return _description;
	}

	public void setDescription(final String value) {
		_description = value;
	}

	public String getFileType() {
		return _fileType;
	}

	public void setFileType(final String value) {
		_fileType = value;
	}

	public Integer getSize() {
		return _size;
	}

	public void setSize(final Integer value) {
		_size = value;
	}

	public String getName() {
		return _name;
	}

	public void setName(final String value) {
		_name = value;
	}

	public Bitmap getThumbnail() {
		return _thumbnail;
	}

	public void setThumbnail(final Bitmap value) {
		_thumbnail = value;
	}

	public Boolean isDoCopy() {
		return _isDoCopy;
	}

	public void setDoCopy(final Boolean value) {
		_isDoCopy = value;
	}

	public Date getCreateDate() {
		return _createDate;
	}

	public void setCreateDate(final Date value) {
		_createDate = value;
	}

	public Integer getSequence() {
		return _sequence;
	}

	public void setSequence(final Integer value) {
		_sequence = value;
	}

	public String getPath() {
		return _path;
	}

	public void setPath(final String value) {
		// Stores the path before notifying, so a listener that reads getPath or hasValue already
		// sees the new value.
		_path = value;
		valueChanged();
	}

	public Bitmap.CompressFormat getCompressFormat() {
		return _compressFormat;
	}

	public void setCompressFormat(final Bitmap.CompressFormat value) {
		_compressFormat = value;
	}

	/**
	 * Optional; while it is null, changes are stored without any notification.
	 */
	private OnAttributeValueChanged _onValueChanged;

	/**
	 * Writes the same field that setAttributeBinaryValueId writes and getBinaryFileId reads;
	 * neither setter calls setIdentity.
	 */
	public void setAttributeValueBinaryId(final Integer value) {
		_attributeBinaryValueId = value;
	}

	public void setOnValueChanged(final OnAttributeValueChanged value) {
		_onValueChanged = value;
	}

	public OnAttributeValueChanged getOnValueChanged() {
		return _onValueChanged;
	}

	/**
	 * Passes null as the attribute id, so the listener learns that something changed but not which
	 * attribute.
	 */
	private void valueChanged() {
		if (_onValueChanged != null)
			_onValueChanged.valueChanged(null);
	}

	/** A photo is there when it has a thumbnail or a file path. */
	public boolean hasValue() {
		// For example, a photo loaded with only a file path and no thumbnail still counts as
		// present.
		return _thumbnail != null || _path != null;
	}

	@Override
	public boolean isDeleted() {
		return _isDeleted;
	}

	@Override
	public void setIsDeleted(final boolean isDeleted) {
		// Marking a photo deleted or restored notifies the listener in the same way as a path
		// change.
		_isDeleted = isDeleted;
		valueChanged();
	}

	@Override
	public String getBinaryFileExtraInfo() {
		return null;
	}

	@Override
	public Integer getBinaryFileId() {
		return _attributeBinaryValueId;
	}

	@Override
	public BinaryFileType getBinaryFileType() {
		// Always Photo, whatever _fileType holds.
		return BinaryFileType.Photo;
	}

	@Override
	public Date getCreationDate() {
		return _createDate;
	}

	@Override
	public Integer getTypeId() {
		// Returns the entity id of BinaryAttributeValue, the same id the shared entity was built
		// with.
		return EntityType.BinaryAttributeValue.getValue();
	}

	@Override
	public boolean isExternalFile() {
		return false;
	}

	@Override
	public String getFileName() {
		// Shares _name with getName and setName, so a rename through either pair changes both.
		return _name;
	}

	@Override
	public void setFileName(final String fileName) {
		_name = fileName;
	}
}
