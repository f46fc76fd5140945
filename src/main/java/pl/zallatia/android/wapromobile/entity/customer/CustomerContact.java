/*
 * Holds a customer's contact person keyed by ContactId, with static helpers that use
 * CustomerContactRepository for single, default and per-customer lookups. Editable setters store
 * the value and then call modified(), while the ContactId and CustomerId setters only store it.
 * Validation is asked one property name at a time and returns null wherever no rule applies.
 */
package pl.zallatia.android.wapromobile.entity.customer;

import ZallaTia.Common.Entity.Entity;
import ZallaTia.Common.Entity.EntityIdentity;
import ZallaTia.Common.Validation.PropertyValidation;
import pl.zallatia.android.wapromobile.Application;
import pl.zallatia.android.wapromobile.R;
import pl.zallatia.android.wapromobile.entity.BasePersistanceEntityElement;
import pl.zallatia.android.wapromobile.entity.EntityValidationHelper;
import pl.zallatia.android.wapromobile.entity.EntityType;
import pl.zallatia.android.wapromobile.repository.customer.CustomerContactRepository;

/**
 * Contact person of a customer.
 */
public class CustomerContact extends BasePersistanceEntityElement {
	private static final Entity _entity = new Entity(EntityType.CustomerContact.getValue());
	private Integer _contactId;
	private Integer _customerId;
	private Boolean _isDefault;
	private String _position;
	private String _firstName;
	private String _lastName;
	private String _phoneNo;
	private String _cellPhoneNo;
	private String _fax;
	private String _email;
	private String _remarks;

	public CustomerContact() {
		super(_entity);
	}

	public CustomerContact(final Integer contactId, final Integer customerId, final Boolean isDefault, final String position, final String firstName, final String lastName, final String phoneNo, final String cellPhoneNo, final String fax, final String email, final String remarks) {
		this();
		// Binds the shared entity through this() and then sets the identity. Fields are assigned
		// directly, so modified() is not called while the contact is being built.
		setIdentity(new EntityIdentity("ContactId", contactId));
		_contactId = contactId;
		_customerId = customerId;
		_isDefault = isDefault;
		_position = position;
		_firstName = firstName;
		_lastName = lastName;
		_phoneNo = phoneNo;
		_cellPhoneNo = cellPhoneNo;
		_fax = fax;
		_email = email;
		_remarks = remarks;
	}

	public Integer getContactId() {
		return _contactId;
	}

	public void setContactId(final Integer value) {
		_contactId = value;
	}

	public Integer getCustomerId() {
		return _customerId;
	}

	public void setCustomerId(final Integer value) {
		_customerId = value;
	}

	public Boolean isDefault() {
		return _isDefault;
	}

	/**
	 * Stores the flag and then calls modified(); it does not clear the flag on other contacts of
	 * the same customer.
	 */
	public void setisDefault(final Boolean value) {
		_isDefault = value;
		modified();
	}

	public String getPosition() {
		return _position;
	}

	public void setPosition(final String value) {
		_position = value;
		modified();
	}

	public String getFirstName() {
		return _firstName;
	}

	public void setFirstName(final String value) {
		_firstName = value;
		modified();
	}

	public String getLastName() {
		return _lastName;
	}

	public void setLastName(final String value) {
		_lastName = value;
		modified();
	}

	public String getPhoneNo() {
		return _phoneNo;
	}

	public void setPhoneNo(final String value) {
		_phoneNo = value;
		modified();
	}

	public String getCellPhoneNo() {
		return _cellPhoneNo;
	}

	public void setCellPhoneNo(final String value) {
		_cellPhoneNo = value;
		modified();
	}

	public String getFax() {
		return _fax;
	}

	public void setFax(final String value) {
		_fax = value;
		modified();
	}

	public String getEmail() {
		return _email;
	}

	public void setEmail(final String value) {
		_email = value;
		modified();
	}

	public String getRemarks() {
		return _remarks;
	}

	public void setRemarks(final String value) {
		_remarks = value;
		modified();
	}

	public static CustomerContact find(final Integer id) throws Exception {
		// Builds a new repository with a null argument on each call. The cast assumes that the
		// ContactId lookup yields a CustomerContact.
		return (CustomerContact) new CustomerContactRepository(null).find(new EntityIdentity("ContactId", id));
	}

	/** Whether the customer has another default contact. */
	public boolean existDefaultContact() {
		// A null customer id is sent as 0. For example, with _customerId null and _contactId 7 the
		// repository receives 0 and 7, and a null contact id is passed on unchanged.
		return new CustomerContactRepository(null).existsDefaultContact(getCustomerId() == null ? 0 : getCustomerId(), getContactId());
	}

	/**
	 * Takes a primitive int, so a caller holding a null Integer fails on unboxing before the
	 * repository is reached.
	 */
	public static CustomerContact GetFirstDefaultContact(final int customerId) {
		return new CustomerContactRepository(null).findDefault(customerId);
	}

	public static java.util.List<CustomerContact> getCustomerContactList(final Integer customerId) {
		// Wraps the id under the CustomerId key rather than the ContactId key that find uses.
		return new CustomerContactRepository(null).getCustomerContactList(new EntityIdentity("CustomerId", customerId));
	}

	/** The names the edit screen marks required, and the e-mail's form. */
	@Override
	public PropertyValidation getValidateInfo(final String propertyName) throws Exception {
		// When isConnectionAvailable rejects the property, null is returned before the name is
		// checked.
		if (!isConnectionAvailable(propertyName)) {
			return null;
		}
		switch (propertyName) {
			// The label is read from app resources; true marks the field required.
			case "FirstName": return EntityValidationHelper.validateText(propertyName, Application.getInstance().getApplication().getResources().getString(R.string.FirstNameLabel), _firstName, true);
			case "LastName": return EntityValidationHelper.validateText(propertyName, Application.getInstance().getApplication().getResources().getString(R.string.LastNameLabel), _lastName, true);
			// Uses the fixed text E-mail instead of a resource label and passes 100 and false, so
			// unlike the names the address is not marked required.
			case "Email": return EntityValidationHelper.validateEMail(propertyName, "E-mail", _email, 100, false);
			// Position, phones, fax, remarks and the default flag have no check.
			default: return null;
		}
	}
}
