/*
 * Holds one row linking a signature to a document type and to one entity element, named by an
 * entity type id and that element's id, plus an integer hidden flag. All instances share one
 * static Entity descriptor built from the SignatureAssignment entity type, which the no-argument
 * constructor hands to the base class. The full constructor chains to it and then sets the
 * identity from the assignment id.
 */
package pl.zallatia.android.wapromobile.entity.signature;

import ZallaTia.Common.Entity.Entity;
import ZallaTia.Common.Entity.EntityIdentity;
import pl.zallatia.android.wapromobile.entity.BasePersistanceEntityElement;
import pl.zallatia.android.wapromobile.entity.EntityType;

/**
 * Who has to sign documents of a type: a customer (entity 1), a contact (5) or a user (14).
 */
public class SignatureAssignment extends BasePersistanceEntityElement {
	private static final Entity _entity = new Entity(EntityType.SignatureAssignment.getValue());
	private Integer _signatureAssignmentId;
	private Integer _signatureId;
	private Integer _signatureEntityTypeId;
	private Integer _signatureEntityElementId;
	private Integer _documentTypeId;
	private Integer _isHidden;

	public SignatureAssignment() {
		super(_entity);
	}

	public SignatureAssignment(final Integer signatureAssignmentId, final Integer signatureId, final Integer signatureEntityTypeId, final Integer signatureEntityElementId, final Integer documentTypeId, final Integer isHidden) {
		this();
		// The identity key is the column name SignatureAssignmentId; setSignatureAssignmentId
		// later changes only the field, not this identity.
		setIdentity(new EntityIdentity("SignatureAssignmentId", signatureAssignmentId));
		_signatureAssignmentId = signatureAssignmentId;
		_signatureId = signatureId;
		_signatureEntityTypeId = signatureEntityTypeId;
		_signatureEntityElementId = signatureEntityElementId;
		_documentTypeId = documentTypeId;
		_isHidden = isHidden;
	}

	public Integer getSignatureAssignmentId() {
		return _signatureAssignmentId;
	}

	public void setSignatureAssignmentId(final Integer value) {
		_signatureAssignmentId = value;
	}

	public Integer getSignatureId() {
		return _signatureId;
	}

	public void setSignatureId(final Integer value) {
		_signatureId = value;
	}

	public Integer getSignatureEntityTypeId() {
		return _signatureEntityTypeId;
	}

	public void setSignatureEntityTypeId(final Integer value) {
		_signatureEntityTypeId = value;
	}

	public Integer getSignatureEntityElementId() {
		return _signatureEntityElementId;
	}

	public void setSignatureEntityElementId(final Integer value) {
		_signatureEntityElementId = value;
	}

	public Integer getDocumentTypeId() {
		return _documentTypeId;
	}

	public void setDocumentTypeId(final Integer value) {
		_documentTypeId = value;
	}

	/**
	 * Returns the stored integer flag as is, null when never set, rather than a boolean.
	 */
	public Integer isHidden() {
		return _isHidden;
	}

	public void setHidden(final Integer value) {
		_isHidden = value;
	}
}
