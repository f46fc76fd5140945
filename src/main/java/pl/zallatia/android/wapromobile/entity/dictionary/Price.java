/*
 * Dictionary price kind keyed by PriceId. Each setter assigns the field, then calls
 * onPropertyChange with the property name and new value, then modified, so both run with the
 * updated field in place; since those calls may throw, every setter declares Exception.
 * getValidateInfo has a rule only for Name.
 */
package pl.zallatia.android.wapromobile.entity.dictionary;

import ZallaTia.Common.Entity.Entity;
import ZallaTia.Common.Entity.EntityIdentity;
import ZallaTia.Common.Validation.PropertyValidation;
import pl.zallatia.android.wapromobile.entity.BasePersistanceEntityElement;
import pl.zallatia.android.wapromobile.entity.EntityType;
import pl.zallatia.android.wapromobile.entity.EntityValidationHelper;
import pl.zallatia.android.wapromobile.repository.datarepository.dictionary.PriceRepository;

/**
 * Price kind (dictionary of prices).
 */
public class Price extends BasePersistanceEntityElement {
	private static final Entity _entity = new Entity(EntityType.Price.getValue());
	private Integer _priceId;
	private String _name;
	/**
	 * Not set by the two-argument constructor; it stays null until setDefault is called.
	 */
	private Boolean _isDefault;

	public Price() {
		super(_entity);
	}

	public Price(final Integer priceId, final String name) {
		this();
		setIdentity(new EntityIdentity("PriceId", priceId));
		_priceId = priceId;
		_name = name;
	}

	public Integer getPriceId() {
		return _priceId;
	}

	/**
	 * Leaves the identity from the constructor untouched.
	 */
	public void setPriceId(final Integer value) throws Exception {
		_priceId = value;
		onPropertyChange("PriceId", value);
		modified();
	}

	public String getName() {
		return _name;
	}

	public void setName(final String value) throws Exception {
		_name = value;
		onPropertyChange("Name", value);
		modified();
	}

	public Boolean isDefault() {
		return _isDefault;
	}

	public void setDefault(final Boolean value) throws Exception {
		_isDefault = value;
		onPropertyChange("IsDefault", value);
		modified();
	}

	@Override
	public PropertyValidation getValidateInfo(final String propertyName) throws Exception {
		// Returns null when isConnectionAvailable is false or the property is not Name.
		if (isConnectionAvailable(propertyName) && propertyName.equals("Name"))
			return EntityValidationHelper.validateText(propertyName, "Nazwa", _name, 50, true);
		return null;
	}

	public static Price find(final Integer id) throws Exception {
		return (Price) new PriceRepository(null).find(new EntityIdentity("PriceId", id));
	}
}
