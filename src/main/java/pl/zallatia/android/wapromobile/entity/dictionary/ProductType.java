/*
 * Product type row with an integer id and a name, stored as a persistable entity element.
 */
package pl.zallatia.android.wapromobile.entity.dictionary;

import ZallaTia.Common.Entity.Entity;
import ZallaTia.Common.Entity.EntityIdentity;
import pl.zallatia.android.wapromobile.entity.BasePersistanceEntityElement;
import pl.zallatia.android.wapromobile.entity.EntityType;

/**
 * Product kind from the dictionary.
 */
public class ProductType extends BasePersistanceEntityElement {
	/**
	 * A single Entity for the ProductType type, shared by all instances and passed to the base
	 * class.
	 */
	private static final Entity _entity = new Entity(EntityType.ProductType.getValue());
	private Integer _productTypeId;
	private String _name;

	public ProductType() {
		super(_entity);
	}

	public ProductType(final Integer productTypeId, final String name) {
		this();
		// Identity is set only here, under the key ProductTypeId; setProductTypeId later changes
		// the field but not the identity.
		setIdentity(new EntityIdentity("ProductTypeId", productTypeId));
		_productTypeId = productTypeId;
		_name = name;
	}

	public Integer getProductTypeId() {
		return _productTypeId;
	}

	public void setProductTypeId(final Integer value) {
		_productTypeId = value;
	}

	public String getName() {
		return _name;
	}

	public void setName(final String value) {
		_name = value;
	}
}
