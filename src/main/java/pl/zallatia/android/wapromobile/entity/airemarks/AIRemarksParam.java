/*
 * Holds one row of AI remarks settings keyed by AIRemarksParamId. The full constructor sets the
 * identity and every field, the plain setters change fields without any change tracking, and two
 * helpers turn the nullable flags into plain booleans.
 */
package pl.zallatia.android.wapromobile.entity.airemarks;

import ZallaTia.Common.Entity.Entity;
import ZallaTia.Common.Entity.EntityIdentity;
import pl.zallatia.android.wapromobile.entity.BasePersistanceEntityElement;
import pl.zallatia.android.wapromobile.entity.EntityType;

/**
 * Settings of the AI remarks for a document type.
 */
public class AIRemarksParam extends BasePersistanceEntityElement {
	private static final Entity _entity = new Entity(EntityType.AIRemarksParam.getValue());
	private Integer _aIRemarksParamId;
	private String _name;
	private Boolean _isActive;
	private Boolean _skipEmpty;
	private Boolean _translationActive;
	private Integer _documentTypeId;
	private String _addTask;
	private Integer _addField1;

	public AIRemarksParam() {
		super(_entity);
	}

	public AIRemarksParam(final Integer aIRemarksParamId, final String name, final Boolean isActive, final Boolean skipEmpty, final Boolean translationActive, final Integer documentTypeId, final String addTask, final Integer addField1) {
		// this() binds the shared AIRemarksParam entity before the identity is set, so the
		// identity always belongs to this entity kind.
		this();
		setIdentity(new EntityIdentity("AIRemarksParamId", aIRemarksParamId));
		_aIRemarksParamId = aIRemarksParamId;
		_name = name;
		_isActive = isActive;
		_skipEmpty = skipEmpty;
		_translationActive = translationActive;
		_documentTypeId = documentTypeId;
		_addTask = addTask;
		_addField1 = addField1;
	}

	public Integer getAIRemarksParamId() {
		return _aIRemarksParamId;
	}

	/**
	 * Changes only the field; setIdentity is not called again.
	 */
	public void setAIRemarksParamId(final Integer value) {
		_aIRemarksParamId = value;
	}

	public String getName() {
		return _name;
	}

	public void setName(final String value) {
		_name = value;
	}

	/**
	 * Returns the raw flag, which may be null when the row was built with the no-argument
	 * constructor and the setter has not run.
	 */
	public Boolean isActive() {
		return _isActive;
	}

	public void setActive(final Boolean value) {
		_isActive = value;
	}

	public Boolean getSkipEmpty() {
		return _skipEmpty;
	}

	public void setSkipEmpty(final Boolean value) {
		_skipEmpty = value;
	}

	public Boolean getTranslationActive() {
		return _translationActive;
	}

	public void setTranslationActive(final Boolean value) {
		_translationActive = value;
	}

	public Integer getDocumentTypeId() {
		return _documentTypeId;
	}

	public void setDocumentTypeId(final Integer value) {
		_documentTypeId = value;
	}

	public String getAddTask() {
		return _addTask;
	}

	public void setAddTask(final String value) {
		_addTask = value;
	}

	public Integer getAddField1() {
		return _addField1;
	}

	public void setAddField1(final Integer value) {
		_addField1 = value;
	}

	/**
	 * Null counts as false: a row with no SkipEmpty value gives false here, just as an explicit
	 * FALSE does.
	 */
	public boolean skipEmptyRemarks() {
		return Boolean.TRUE.equals(_skipEmpty);
	}

	/**
	 * Uses the same null-as-false rule as skipEmptyRemarks, so callers need no null check.
	 */
	public boolean isTranslationActive() {
		return Boolean.TRUE.equals(_translationActive);
	}
}
