/*
 * Error row tied to a document, with an error type, a line id, a name, a description and a
 * position name. It is stored as a persistable entity element and holds no logic.
 */
package pl.zallatia.android.wapromobile.entity.document;

import ZallaTia.Common.Entity.Entity;
import ZallaTia.Common.Entity.EntityIdentity;
import pl.zallatia.android.wapromobile.entity.BasePersistanceEntityElement;
import pl.zallatia.android.wapromobile.entity.EntityType;

/**
 * Error the server reported for a sent document.
 */
public class DocumentError extends BasePersistanceEntityElement {
	/**
	 * One Entity for the DocumentError type, shared by all instances.
	 */
	private static final Entity _entity = new Entity(EntityType.DocumentError.getValue());
	private Integer _documentId;
	private Integer _type;
	private Integer _documentDetailId;
	private Integer _errorTypeId;
	private String _name;
	private String _description;
	private String _positionName;

	public DocumentError() {
		super(_entity);
	}

	public DocumentError(final Integer documentId, final Integer type, final Integer documentDetailId, final Integer errorTypeId, final String name, final String description, final String positionName) {
		this();
		// Identity uses only the document id, under the key DocumentId, so several errors of one
		// document share the same identity value. The detail id and error type are not part of it.
		setIdentity(new EntityIdentity("DocumentId", documentId));
		_documentId = documentId;
		// _type and _errorTypeId are separate integer codes; both are stored as given, with no
		// mapping to an enum here.
		_type = type;
		_documentDetailId = documentDetailId;
		_errorTypeId = errorTypeId;
		_name = name;
		_description = description;
		_positionName = positionName;
	}

	public Integer getDocumentId() {
		return _documentId;
	}

	/**
	 * Changes the field only; the identity from the constructor keeps the old id.
	 */
	public void setDocumentId(final Integer value) {
		_documentId = value;
	}

	public Integer getType() {
		return _type;
	}

	public void setType(final Integer value) {
		_type = value;
	}

	public Integer getDocumentDetailId() {
		return _documentDetailId;
	}

	public void setDocumentDetailId(final Integer value) {
		_documentDetailId = value;
	}

	public Integer getErrorTypeId() {
		return _errorTypeId;
	}

	public void setErrorTypeId(final Integer value) {
		_errorTypeId = value;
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

	public String getPositionName() {
		return _positionName;
	}

	public void setPositionName(final String value) {
		_positionName = value;
	}
}
