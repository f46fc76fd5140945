/*
 * Holds one signature image tied to a document and a signature assignment, keyed by
 * AttributeValueBinarySignatureId and bound to the BinaryAttributeValueSignature entity. It keeps
 * both a thumbnail and a full bitmap, an optional file path with its compression format, and a
 * _lackReason text. The setters only store values: none of them marks the entity modified or
 * notifies anyone.
 */
package pl.zallatia.android.wapromobile.entity.attributes;

import ZallaTia.Common.Entity.Entity;
import ZallaTia.Common.Entity.EntityIdentity;
import android.graphics.Bitmap;
import java.util.Date;
import pl.zallatia.android.wapromobile.entity.BasePersistanceEntityElement;
import pl.zallatia.android.wapromobile.entity.EntityType;

/**
 * Signature of a document (image) with the assignment it fulfils.
 */
public class AttributeValueBinarySignature extends BasePersistanceEntityElement {
	private static final Entity _entity = new Entity(EntityType.BinaryAttributeValueSignature.getValue());
	private Integer _attributeValueBinarySignatureId;
	private Integer _documentId;
	/**
	 * Kept as an Integer, not a Boolean, and its getter returns it unchanged, so null, 0, 1 or any
	 * other stored number passes straight through to callers.
	 */
	private Integer _isFinancialDocument;
	private Integer _signatureAssignmentId;
	private Integer _sequence;
	private String _name;
	private String _description;
	private String _fileType;
	private Integer _size;
	private Bitmap _thumbnail;
	/**
	 * Full-size bitmap kept next to _thumbnail. The two are set separately, and nothing in this
	 * class keeps them in step.
	 */
	private Bitmap _value;
	private Date _createDate;
	private String _path;
	private Bitmap.CompressFormat _compressFormat;
	/**
	 * Text stored as given; nothing in this class checks it against whether a bitmap is present.
	 */
	private String _lackReason;
	private Boolean _isCustomerSignature;
	private Boolean _isDoCopy;

	public AttributeValueBinarySignature() {
		super(_entity);
	}

	public AttributeValueBinarySignature(final Integer attributeValueBinarySignatureId, final Integer documentId, final Integer isFinancialDocument, final Integer signatureAssignmentId, final Integer sequence, final String name, final String description, final String fileType, final Integer size, final Bitmap thumbnail, final Bitmap value, final Date createDate, final String path, final Bitmap.CompressFormat compressFormat, final String lackReason, final Boolean isCustomerSignature) {
		// Sets the identity after binding the shared entity. Every field except _isDoCopy comes
		// from the arguments, so that flag stays null until setDoCopy is called.
		this();
		setIdentity(new EntityIdentity("AttributeValueBinarySignatureId", attributeValueBinarySignatureId));
		_attributeValueBinarySignatureId = attributeValueBinarySignatureId;
		_documentId = documentId;
		_isFinancialDocument = isFinancialDocument;
		_signatureAssignmentId = signatureAssignmentId;
		_sequence = sequence;
		_name = name;
		_description = description;
		_fileType = fileType;
		_size = size;
		_thumbnail = thumbnail;
		_value = value;
		_createDate = createDate;
		_path = path;
		_compressFormat = compressFormat;
		_lackReason = lackReason;
		_isCustomerSignature = isCustomerSignature;
	}

	public Integer getAttributeValueBinarySignatureId() {
		return _attributeValueBinarySignatureId;
	}

	/**
	 * Changes only the field; setIdentity is not called again.
	 */
	public void setAttributeValueBinarySignatureId(final Integer value) {
		_attributeValueBinarySignatureId = value;
	}

	public Integer getDocumentId() {
		return _documentId;
	}

	public void setDocumentId(final Integer value) {
		_documentId = value;
	}

	/**
	 * Named like a boolean check, but returns the stored Integer, which may be null.
	 */
	public Integer isFinancialDocument() {
		return _isFinancialDocument;
	}

	public void setFinancialDocument(final Integer value) {
		_isFinancialDocument = value;
	}

	public Integer getSignatureAssignmentId() {
		return _signatureAssignmentId;
	}

	public void setSignatureAssignmentId(final Integer value) {
		_signatureAssignmentId = value;
	}

	public Integer getSequence() {
		return _sequence;
	}

	public void setSequence(final Integer value) {
		_sequence = value;
	}

	public String getName() {
		return _name;
	}

	public void setName(final String value) {
		_name = value;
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

	public Bitmap getThumbnail() {
		return _thumbnail;
	}

	public void setThumbnail(final Bitmap value) {
		_thumbnail = value;
	}

	public Bitmap getValue() {
		return _value;
	}

	/**
	 * Replaces only the full bitmap; the thumbnail, size and file type stay as they were.
	 */
	public void setValue(final Bitmap value) {
		_value = value;
	}

	public Date getCreateDate() {
		return _createDate;
	}

	public void setCreateDate(final Date value) {
		_createDate = value;
	}

	public String getPath() {
		return _path;
	}

	/**
	 * Only stores the path; unlike AttributeBinaryValue.setPath, it notifies no listener.
	 */
	public void setPath(final String value) {
		_path = value;
	}

	public Bitmap.CompressFormat getCompressFormat() {
		return _compressFormat;
	}

	public void setCompressFormat(final Bitmap.CompressFormat value) {
		_compressFormat = value;
	}

	public String getLackReason() {
		return _lackReason;
	}

	public void setLackReason(final String value) {
		_lackReason = value;
	}

	/**
	 * Returns the raw Boolean, which is null when the no-argument constructor was used and the
	 * setter has not run.
	 */
	public Boolean isCustomerSignature() {
		return _isCustomerSignature;
	}

	public void setCustomerSignature(final Boolean value) {
		_isCustomerSignature = value;
	}

	public Boolean isDoCopy() {
		return _isDoCopy;
	}

	public void setDoCopy(final Boolean value) {
		_isDoCopy = value;
	}
}
