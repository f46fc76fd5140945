/*
 * Describes one carrier by id, name and a tracking address string, as a persistence entity whose
 * identity the full constructor keys on ShippingCompanyId. The empty constructor sets no identity,
 * and the setters change only the fields, so a changed id does not move the identity.
 */
package pl.zallatia.android.wapromobile.entity.document;

import ZallaTia.Common.Entity.Entity;
import ZallaTia.Common.Entity.EntityIdentity;
import pl.zallatia.android.wapromobile.entity.BasePersistanceEntityElement;
import pl.zallatia.android.wapromobile.entity.EntityType;

/**
 * Carrier with its parcel tracking address.
 */
public class ShippingCompany extends BasePersistanceEntityElement {
	private static final Entity _entity = new Entity(EntityType.ShippingCompany.getValue());
	private Integer _shippingCompanyId;
	private String _name;
	/**
	 * Kept verbatim; nothing here fills in a parcel number or checks the format.
	 */
	private String _urlTracking;

	public ShippingCompany() {
		super(_entity);
	}

	public ShippingCompany(final Integer shippingCompanyId, final String name, final String urlTracking) {
		this();
		setIdentity(new EntityIdentity("ShippingCompanyId", shippingCompanyId));
		_shippingCompanyId = shippingCompanyId;
		_name = name;
		_urlTracking = urlTracking;
	}

	public Integer getShippingCompanyId() {
		return _shippingCompanyId;
	}

	public void setShippingCompanyId(final Integer value) {
		_shippingCompanyId = value;
	}

	public String getName() {
		return _name;
	}

	public void setName(final String value) {
		_name = value;
	}

	public String getUrlTracking() {
		return _urlTracking;
	}

	public void setUrlTracking(final String value) {
		_urlTracking = value;
	}
}
