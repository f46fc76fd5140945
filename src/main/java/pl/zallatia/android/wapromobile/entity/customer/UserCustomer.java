/*
 * Holds one row linking a user id and a customer id to an Integer flag named isHided, shares one
 * entity descriptor built from EntityType.UserCustomer, sets no identity in either constructor,
 * and has setters that only assign fields.
 */
package pl.zallatia.android.wapromobile.entity.customer;

import ZallaTia.Common.Entity.Entity;
import ZallaTia.Common.Entity.EntityIdentity;
import pl.zallatia.android.wapromobile.entity.BasePersistanceEntityElement;
import pl.zallatia.android.wapromobile.entity.EntityType;

/**
 * Customer hidden from or shown to a user.
 */
public class UserCustomer extends BasePersistanceEntityElement {
	private static final Entity _entity = new Entity(EntityType.UserCustomer.getValue());
	private Integer _userId;
	private Integer _customerId;
	private Integer _isHided;

	public UserCustomer() {
		super(_entity);
	}

	public UserCustomer(final Integer userId, final Integer customerId, final Integer isHided) {
		this();
		_userId = userId;
		_customerId = customerId;
		_isHided = isHided;
	}

	public Integer getUserId() {
		return _userId;
	}

	public void setUserId(final Integer value) {
		_userId = value;
	}

	public Integer getCustomerId() {
		return _customerId;
	}

	public void setCustomerId(final Integer value) {
		_customerId = value;
	}

	/**
	 * isHided and getIsHided read the same field, and setHided is the only setter for it.
	 */
	public Integer isHided() {
		return _isHided;
	}

	public Integer getIsHided() {
		return _isHided;
	}

	public void setHided(final Integer value) {
		_isHided = value;
	}
}
