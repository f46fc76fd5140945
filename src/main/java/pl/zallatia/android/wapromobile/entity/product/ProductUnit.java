/*
 * Describes one unit of one product, with its conversion rate, divisibility and a display name,
 * identified by the pair of product unique id and unit id. The private identity helper builds that
 * two-part key for both the full constructor and find, so a constructed unit and a looked-up one
 * use the same key names. prepareNew resets an instance to a new row with default rate and
 * divisibility.
 */
package pl.zallatia.android.wapromobile.entity.product;

import java.math.BigDecimal;

import ZallaTia.Common.Entity.Entity;
import ZallaTia.Common.Entity.EntityIdentity;
import ZallaTia.Common.Entity.EntityState;
import pl.zallatia.android.wapromobile.entity.BasePersistanceEntityElement;
import pl.zallatia.android.wapromobile.entity.EntityType;
import pl.zallatia.android.wapromobile.repository.product.ProductUnitRepository;

/**
 * Unit a product is counted in, with its rate to the product's base unit.
 */
public class ProductUnit extends BasePersistanceEntityElement implements Cloneable {
	private static final Entity _entity = new Entity(EntityType.ProductUnit.getValue());
	private Integer _productUniqueId;
	private Integer _unitId;
	private BigDecimal _conversionRate;
	private Boolean _divisible;
	/**
	 * Not set by any constructor; it stays null until setName is called.
	 */
	private String _name;

	public ProductUnit() {
		super(_entity);
	}

	public ProductUnit(final Integer productUniqueId, final Integer unitId, final BigDecimal conversionRate, final Boolean divisible) {
		this();
		setIdentity(identity(productUniqueId, unitId));
		_productUniqueId = productUniqueId;
		_unitId = unitId;
		_conversionRate = conversionRate;
		_divisible = divisible;
	}

	/**
	 * Starts with ProductUniqueId and adds UnitId, so the identity holds both key parts, for
	 * example product 10 with unit 3.
	 */
	private static EntityIdentity identity(final Integer productUniqueId, final Integer unitId) {
		final EntityIdentity identity = new EntityIdentity("ProductUniqueId", productUniqueId);
		identity.addValue("UnitId", unitId);
		return identity;
	}

	public Integer getProductUniqueId() {
		return _productUniqueId;
	}

	public void setProductUniqueId(final Integer value) {
		_productUniqueId = value;
	}

	public Integer getUnitId() {
		return _unitId;
	}

	public void setUnitId(final Integer value) {
		_unitId = value;
	}

	public BigDecimal getConversionRate() {
		return _conversionRate;
	}

	public void setConversionRate(final BigDecimal value) {
		_conversionRate = value;
	}

	public Boolean getDivisible() {
		return _divisible;
	}

	public void setDivisible(final Boolean value) {
		_divisible = value;
	}

	public String getName() {
		return _name;
	}

	public void setName(final String value) {
		_name = value;
	}

	/** A new unit starts with the rate 1 and divisible. */
	public void prepareNew() {
		// Only the state, rate and divisibility change; the ids and name are left untouched.
		setState(EntityState.New);
		_conversionRate = BigDecimal.ONE;
		_divisible = true;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	/** Unit with the rate 1, used when the product has no row for the unit. */
	public static ProductUnit createFakeProductUnit(final Integer productUniqueId, final Integer unitId) {
		// With a rate of 1, converting a quantity by either multiplying or dividing leaves it
		// unchanged, so 3 stays 3.
		return new ProductUnit(productUniqueId, unitId, BigDecimal.ONE, true);
	}

	public static ProductUnit find(final Integer productUniqueId, final Integer unitId) throws Exception {
		return (ProductUnit) new ProductUnitRepository(null).find(identity(productUniqueId, unitId));
	}
}
