/*
 * Holds one assignment of a customer to a group, keyed by CustomerGroupAssignmentId, with an
 * optional date range and a role. The full constructor sets the identity and every field; the
 * setters only store values and never call modified().
 */
package pl.zallatia.android.wapromobile.entity.customer;

import ZallaTia.Common.Entity.Entity;
import ZallaTia.Common.Entity.EntityIdentity;
import java.util.Date;
import pl.zallatia.android.wapromobile.entity.BasePersistanceEntityElement;
import pl.zallatia.android.wapromobile.entity.EntityType;

/**
 * Membership of a customer in a VAT group.
 */
public class CustomerVatGroup extends BasePersistanceEntityElement {
	private static final Entity _entity = new Entity(EntityType.CustomerVatGroup.getValue());
	private Integer _customerGroupAssignmentId;
	private Integer _customerId;
	private String _type;
	private Integer _customerGroupId;
	/**
	 * Either bound may be null, and nothing here checks that _dateFrom comes before _dateTo.
	 */
	private Date _dateFrom;
	private Date _dateTo;
	private Integer _role;

	public CustomerVatGroup() {
		super(_entity);
	}

	public CustomerVatGroup(final Integer customerGroupAssignmentId, final Integer customerId, final String type, final Integer customerGroupId, final Date dateFrom, final Date dateTo, final Integer role) {
		this();
		// The identity uses the assignment id, so the customer id is a plain field and not part of
		// the identity.
		setIdentity(new EntityIdentity("CustomerGroupAssignmentId", customerGroupAssignmentId));
		_customerGroupAssignmentId = customerGroupAssignmentId;
		_customerId = customerId;
		_type = type;
		_customerGroupId = customerGroupId;
		_dateFrom = dateFrom;
		_dateTo = dateTo;
		_role = role;
	}

	public Integer getCustomerGroupAssignmentId() {
		return _customerGroupAssignmentId;
	}

	/**
	 * Changes only the field; setIdentity is not called again.
	 */
	public void setCustomerGroupAssignmentId(final Integer value) {
		_customerGroupAssignmentId = value;
	}

	public Integer getCustomerId() {
		return _customerId;
	}

	public void setCustomerId(final Integer value) {
		_customerId = value;
	}

	/**
	 * Returned as stored text; its value is not parsed or checked here.
	 */
	public String getType() {
		return _type;
	}

	public void setType(final String value) {
		_type = value;
	}

	public Integer getCustomerGroupId() {
		return _customerGroupId;
	}

	public void setCustomerGroupId(final Integer value) {
		_customerGroupId = value;
	}

	public Date getDateFrom() {
		return _dateFrom;
	}

	public void setDateFrom(final Date value) {
		_dateFrom = value;
	}

	public Date getDateTo() {
		return _dateTo;
	}

	public void setDateTo(final Date value) {
		_dateTo = value;
	}

	public Integer getRole() {
		return _role;
	}

	public void setRole(final Integer value) {
		_role = value;
	}
}
