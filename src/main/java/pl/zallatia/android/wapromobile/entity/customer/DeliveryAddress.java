/*
 * Holds a customer's delivery address keyed by DeliveryAddressId, and find looks one up through
 * DeliveryAddressRepository. The full constructor fills the id, the customer link, the name, the
 * location parts and the default flag. The contact person's names, phone, e-mail and remarks stay
 * null until their setters run. The setters only store values and never call modified(), unlike
 * those in CustomerContact and CustomerBankAccount.
 */
package pl.zallatia.android.wapromobile.entity.customer;

import ZallaTia.Common.Entity.Entity;
import ZallaTia.Common.Entity.EntityIdentity;
import pl.zallatia.android.wapromobile.entity.BasePersistanceEntityElement;
import pl.zallatia.android.wapromobile.entity.EntityType;
import pl.zallatia.android.wapromobile.repository.customer.DeliveryAddressRepository;

/**
 * Delivery address of a customer.
 */
public class DeliveryAddress extends BasePersistanceEntityElement {
	private static final Entity _entity = new Entity(EntityType.DeliveryAddress.getValue());
	private Integer _deliveryAddressId;
	private Integer _customerId;
	private String _name;
	private String _countryCode;
	private String _postalCode;
	private String _city;
	private String _street;
	private String _locumNumber;
	private Boolean _isDefault;
	private String _firstName;
	private String _lastName;
	private String _phoneNo;
	private String _email;
	private String _remarks;

	public DeliveryAddress() {
		super(_entity);
	}

	public DeliveryAddress(final Integer deliveryAddressId, final Integer customerId, final String name, final String countryCode, final String postalCode, final String city, final String street, final String locumNumber, final Boolean isDefault) {
		this();
		// this() binds the shared DeliveryAddress entity before the identity is set, so the
		// identity belongs to that entity kind.
		setIdentity(new EntityIdentity("DeliveryAddressId", deliveryAddressId));
		_deliveryAddressId = deliveryAddressId;
		_customerId = customerId;
		_name = name;
		_countryCode = countryCode;
		_postalCode = postalCode;
		_city = city;
		_street = street;
		_locumNumber = locumNumber;
		_isDefault = isDefault;
	}

	public Integer getDeliveryAddressId() {
		return _deliveryAddressId;
	}

	/**
	 * Changes only the field; setIdentity is not called again.
	 */
	public void setDeliveryAddressId(final Integer value) {
		_deliveryAddressId = value;
	}

	public Integer getCustomerId() {
		return _customerId;
	}

	public void setCustomerId(final Integer value) {
		_customerId = value;
	}

	public String getName() {
		return _name;
	}

	/**
	 * Also changes what getFirmName returns, since both read _name.
	 */
	public void setName(final String value) {
		_name = value;
	}

	public String getCountryCode() {
		return _countryCode;
	}

	public void setCountryCode(final String value) {
		_countryCode = value;
	}

	public String getPostalCode() {
		return _postalCode;
	}

	public void setPostalCode(final String value) {
		_postalCode = value;
	}

	public String getCity() {
		return _city;
	}

	public void setCity(final String value) {
		_city = value;
	}

	public String getStreet() {
		return _street;
	}

	public void setStreet(final String value) {
		_street = value;
	}

	public String getLocumNumber() {
		return _locumNumber;
	}

	public void setLocumNumber(final String value) {
		_locumNumber = value;
	}

	/**
	 * Raw Boolean; null when built by the no-argument constructor and never set.
	 */
	public Boolean isDefault() {
		return _isDefault;
	}

	/**
	 * Named setDefault, unlike setisDefault in CustomerContact and CustomerBankAccount. It stores
	 * the flag without touching other addresses of the same customer.
	 */
	public void setDefault(final Boolean value) {
		_isDefault = value;
	}

	/** The FirmName column, kept as the name. */
	public String getFirmName() {
		return _name;
	}

	public String getFirstName() {
		return _firstName;
	}

	/**
	 * Not part of the full constructor, so this setter and the ones below are the only way these
	 * contact fields get a value.
	 */
	public void setFirstName(final String value) {
		_firstName = value;
	}

	public String getLastName() {
		return _lastName;
	}

	public void setLastName(final String value) {
		_lastName = value;
	}

	public String getPhoneNo() {
		return _phoneNo;
	}

	public void setPhoneNo(final String value) {
		_phoneNo = value;
	}

	public String getEmail() {
		return _email;
	}

	public void setEmail(final String value) {
		_email = value;
	}

	public String getRemarks() {
		return _remarks;
	}

	public void setRemarks(final String value) {
		_remarks = value;
	}

	public static DeliveryAddress find(final Integer id) throws Exception {
		// Builds a new repository with a null argument on each call. The cast assumes that the
		// DeliveryAddressId lookup yields a DeliveryAddress.
		return (DeliveryAddress) new DeliveryAddressRepository(null).find(new EntityIdentity("DeliveryAddressId", id));
	}
}
