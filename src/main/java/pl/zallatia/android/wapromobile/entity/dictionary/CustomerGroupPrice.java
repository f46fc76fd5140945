/*
 * Ties a customer group and a product category to a price kind id and a discount. The full
 * constructor builds a composite identity of GroupId then CategoryId, so two records with the same
 * group and category share one key. Setters only assign fields and leave that identity as built.
 */
package pl.zallatia.android.wapromobile.entity.dictionary;

import ZallaTia.Common.Entity.Entity;
import ZallaTia.Common.Entity.EntityIdentity;
import java.math.BigDecimal;
import pl.zallatia.android.wapromobile.entity.BasePersistanceEntityElement;
import pl.zallatia.android.wapromobile.entity.EntityType;

/**
 * Price kind and discount of a customer group for a product category.
 */
public class CustomerGroupPrice extends BasePersistanceEntityElement {
	private static final Entity _entity = new Entity(EntityType.CustomerGroupPrice.getValue());
	private Integer _groupId;
	private Integer _categoryId;
	private Integer _priceId;
	/**
	 * The discount is kept as given; nothing here checks its range or sign.
	 */
	private BigDecimal _discount;

	public CustomerGroupPrice() {
		super(_entity);
	}

	/**
	 * Any argument may be null; the values go into the identity and the fields unchanged.
	 */
	public CustomerGroupPrice(final Integer groupId, final Integer categoryId, final Integer priceId, final BigDecimal discount) {
		this();
		final EntityIdentity identity = new EntityIdentity("GroupId", groupId);
		identity.addValue("CategoryId", categoryId);
		setIdentity(identity);
		_groupId = groupId;
		_categoryId = categoryId;
		_priceId = priceId;
		_discount = discount;
	}

	public Integer getGroupId() {
		return _groupId;
	}

	public void setGroupId(final Integer value) {
		_groupId = value;
	}

	public Integer getCategoryId() {
		return _categoryId;
	}

	public void setCategoryId(final Integer value) {
		_categoryId = value;
	}

	public Integer getPriceId() {
		return _priceId;
	}

	public void setPriceId(final Integer value) {
		_priceId = value;
	}

	public BigDecimal getDiscount() {
		return _discount;
	}

	public void setDiscount(final BigDecimal value) {
		_discount = value;
	}
}
