/*
 * Delivery form row with an id, a company id and a name, stored as a persistable entity element
 * with no logic beyond getters and setters.
 */
package pl.zallatia.android.wapromobile.entity.document;

import ZallaTia.Common.Entity.Entity;
import ZallaTia.Common.Entity.EntityIdentity;
import pl.zallatia.android.wapromobile.entity.BasePersistanceEntityElement;
import pl.zallatia.android.wapromobile.entity.EntityType;

/**
 * Form of delivery.
 */
public class DeliveryForm extends BasePersistanceEntityElement {
	/**
	 * Shared Entity for the DeliveryForm type, given to the base class.
	 */
	private static final Entity _entity = new Entity(EntityType.DeliveryForm.getValue());
	private Integer _deliveryFormId;
	private Integer _companyId;
	private String _name;

	public DeliveryForm() {
		super(_entity);
	}

	public DeliveryForm(final Integer deliveryFormId, final Integer companyId, final String name) {
		this();
		// Identity is set only here, under the key DeliveryFormId. The company id is not part of
		// it, and setDeliveryFormId leaves it unchanged.
		setIdentity(new EntityIdentity("DeliveryFormId", deliveryFormId));
		_deliveryFormId = deliveryFormId;
		_companyId = companyId;
		_name = name;
	}

	public Integer getDeliveryFormId() {
		return _deliveryFormId;
	}

	public void setDeliveryFormId(final Integer value) {
		_deliveryFormId = value;
	}

	public Integer getCompanyId() {
		return _companyId;
	}

	public void setCompanyId(final Integer value) {
		_companyId = value;
	}

	public String getName() {
		return _name;
	}

	public void setName(final String value) {
		_name = value;
	}
}
