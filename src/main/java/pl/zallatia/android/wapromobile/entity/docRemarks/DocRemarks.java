/*
 * Ready document remark row with an id, level, source, document type, remark text and a default
 * flag, stored as a persistable entity element with no logic of its own.
 */
package pl.zallatia.android.wapromobile.entity.docRemarks;

import ZallaTia.Common.Entity.Entity;
import ZallaTia.Common.Entity.EntityIdentity;
import pl.zallatia.android.wapromobile.entity.BasePersistanceEntityElement;
import pl.zallatia.android.wapromobile.entity.EntityType;

/**
 * Ready remark offered for a document.
 */
public class DocRemarks extends BasePersistanceEntityElement {
	private static final Entity _entity = new Entity(EntityType.DocRemarks.getValue());
	private Integer _docRemarksId;
	private Integer _levelId;
	private Integer _sourceId;
	private Integer _docTypeId;
	private String _remarks;
	private Boolean _isDefault;

	public DocRemarks() {
		super(_entity);
	}

	public DocRemarks(final Integer docRemarksId, final Integer levelId, final Integer sourceId, final Integer docTypeId, final String remarks, final Boolean isDefault) {
		this();
		// Identity is set only here, under the key DocRemarksId; setDocRemarksId changes the field
		// alone.
		setIdentity(new EntityIdentity("DocRemarksId", docRemarksId));
		_docRemarksId = docRemarksId;
		_levelId = levelId;
		_sourceId = sourceId;
		_docTypeId = docTypeId;
		_remarks = remarks;
		_isDefault = isDefault;
	}

	public Integer getDocRemarksId() {
		return _docRemarksId;
	}

	public void setDocRemarksId(final Integer value) {
		_docRemarksId = value;
	}

	public Integer getLevelId() {
		return _levelId;
	}

	public void setLevelId(final Integer value) {
		_levelId = value;
	}

	public Integer getSourceId() {
		return _sourceId;
	}

	public void setSourceId(final Integer value) {
		_sourceId = value;
	}

	public Integer getDocTypeId() {
		return _docTypeId;
	}

	public void setDocTypeId(final Integer value) {
		_docTypeId = value;
	}

	public String getRemarks() {
		return _remarks;
	}

	public void setRemarks(final String value) {
		_remarks = value;
	}

	/**
	 * Returns the boxed flag as stored, so it may be null, for example after the no-argument
	 * constructor. Unboxing it straight into a boolean would then throw NullPointerException.
	 */
	public Boolean isDefault() {
		return _isDefault;
	}

	/**
	 * Stores null as is; unlike a primitive flag, null is not turned into false.
	 */
	public void setDefault(final Boolean value) {
		_isDefault = value;
	}
}
