/*
 * Holds one user's id pool row: its user, kind, start date and next value. Every field is a
 * nullable boxed value, read and written only through plain accessors, with no checks and no
 * derived values.
 */
package pl.zallatia.android.wapromobile.entity.userpool;

import ZallaTia.Common.Entity.Entity;
import ZallaTia.Common.Entity.EntityIdentity;
import java.util.Date;
import pl.zallatia.android.wapromobile.entity.BasePersistanceEntityElement;
import pl.zallatia.android.wapromobile.entity.EntityType;

/**
 * Next free id of a kind for the user.
 */
public class UserPool extends BasePersistanceEntityElement {
	/**
	 * Created once for the class, so every instance passes this same Entity to the base class.
	 */
	private static final Entity _entity = new Entity(EntityType.UserPool.getValue());
	private Integer _userId;
	private Integer _type;
	private Date _fromDate;
	private Integer _nextValue;

	public UserPool() {
		super(_entity);
	}

	public UserPool(final Integer userId, final Integer type, final Date fromDate, final Integer nextValue) {
		// Runs the no-argument constructor first, so the shared Entity reaches the base class
		// before the fields are set.
		this();
		_userId = userId;
		_type = type;
		_fromDate = fromDate;
		_nextValue = nextValue;
	}

	public Integer getUserId() {
		return _userId;
	}

	public void setUserId(final Integer value) {
		_userId = value;
	}

	public Integer getType() {
		return _type;
	}

	public void setType(final Integer value) {
		_type = value;
	}

	public Date getFromDate() {
		return _fromDate;
	}

	public void setFromDate(final Date value) {
		_fromDate = value;
	}

	public Integer getNextValue() {
		return _nextValue;
	}

	public void setNextValue(final Integer value) {
		_nextValue = value;
	}
}
