/*
 * Describes whether a signature of one party role is required and active for one document type and
 * entity type. The full constructor keys the identity on SignatureId and copies the flags as boxed
 * Booleans. The setters change only the fields.
 */
package pl.zallatia.android.wapromobile.entity.signature;

import ZallaTia.Common.Entity.Entity;
import ZallaTia.Common.Entity.EntityIdentity;
import pl.zallatia.android.wapromobile.entity.BasePersistanceEntityElement;
import pl.zallatia.android.wapromobile.entity.EntityType;

/**
 * Signature required on documents of a type.
 */
public class Signature extends BasePersistanceEntityElement {
	private static final Entity _entity = new Entity(EntityType.Signature.getValue());
	private Integer _signatureId;
	private Integer _documentTypeId;
	/**
	 * Raw number; nothing here maps it to EntityType.
	 */
	private Integer _entityTypeId;
	private Integer _partyRoleId;
	private Boolean _isRequired;
	/**
	 * Separate from _isRequired, so a signature can be required yet inactive; nothing here
	 * combines the two flags.
	 */
	private Boolean _isActive;

	public Signature() {
		super(_entity);
	}

	public Signature(final Integer signatureId, final Integer documentTypeId, final Integer entityTypeId, final Integer partyRoleId, final Boolean isRequired, final Boolean isActive) {
		this();
		setIdentity(new EntityIdentity("SignatureId", signatureId));
		_signatureId = signatureId;
		_documentTypeId = documentTypeId;
		_entityTypeId = entityTypeId;
		_partyRoleId = partyRoleId;
		_isRequired = isRequired;
		_isActive = isActive;
	}

	public Integer getSignatureId() {
		return _signatureId;
	}

	/**
	 * Does not update the identity built by the constructor.
	 */
	public void setSignatureId(final Integer value) {
		_signatureId = value;
	}

	public Integer getDocumentTypeId() {
		return _documentTypeId;
	}

	public void setDocumentTypeId(final Integer value) {
		_documentTypeId = value;
	}

	public Integer getEntityTypeId() {
		return _entityTypeId;
	}

	public void setEntityTypeId(final Integer value) {
		_entityTypeId = value;
	}

	public Integer getPartyRoleId() {
		return _partyRoleId;
	}

	public void setPartyRoleId(final Integer value) {
		_partyRoleId = value;
	}

	/**
	 * Returns the boxed value, which is null after the empty constructor, so unboxing it in a
	 * condition can throw NullPointerException.
	 */
	public Boolean isRequired() {
		return _isRequired;
	}

	public void setRequired(final Boolean value) {
		_isRequired = value;
	}

	public Boolean isActive() {
		return _isActive;
	}

	public void setActive(final Boolean value) {
		_isActive = value;
	}
}
