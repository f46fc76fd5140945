/*
 * Numbering state row holding a user, a document category, a document type, a resource, a period
 * string and the next value. It is a plain holder with no logic, stored as a persistable entity
 * element.
 */
package pl.zallatia.android.wapromobile.entity.docNumeration;

import ZallaTia.Common.Entity.Entity;
import ZallaTia.Common.Entity.EntityIdentity;
import pl.zallatia.android.wapromobile.entity.BasePersistanceEntityElement;
import pl.zallatia.android.wapromobile.entity.EntityType;

/**
 * Next number of a document kind in a period.
 */
public class DocNumeration extends BasePersistanceEntityElement {
	/**
	 * Shared Entity for the DocNumeration type, passed to the base class by every constructor.
	 */
	private static final Entity _entity = new Entity(EntityType.DocNumeration.getValue());
	private Integer _userId;
	private Integer _docCategory;
	private Integer _docType;
	private Integer _resourceId;
	private String _period;
	private Integer _nextValue;

	public DocNumeration() {
		super(_entity);
	}

	public DocNumeration(final Integer userId, final Integer docCategory, final Integer docType, final Integer resourceId, final String period, final Integer nextValue) {
		this();
		// Identity carries only the user id, under the key UserId. Category, type, resource and
		// period are not part of it, and setUserId does not update it.
		setIdentity(new EntityIdentity("UserId", userId));
		_userId = userId;
		_docCategory = docCategory;
		_docType = docType;
		_resourceId = resourceId;
		_period = period;
		// nextValue is stored as given; nothing here increments it or checks it for null.
		_nextValue = nextValue;
	}

	public Integer getUserId() {
		return _userId;
	}

	public void setUserId(final Integer value) {
		_userId = value;
	}

	public Integer getDocCategory() {
		return _docCategory;
	}

	public void setDocCategory(final Integer value) {
		_docCategory = value;
	}

	public Integer getDocType() {
		return _docType;
	}

	public void setDocType(final Integer value) {
		_docType = value;
	}

	public Integer getResourceId() {
		return _resourceId;
	}

	public void setResourceId(final Integer value) {
		_resourceId = value;
	}

	public String getPeriod() {
		return _period;
	}

	public void setPeriod(final String value) {
		_period = value;
	}

	public Integer getNextValue() {
		return _nextValue;
	}

	public void setNextValue(final Integer value) {
		_nextValue = value;
	}
}
