/*
 * Describes how one product is tied to an assigned product, with amounts, a unit, a conversion
 * rate, a rounding flag, a type text and an order number. It is a plain carrier: the full
 * constructor copies all twelve values and keys the identity on ProductAssignmentId, and no setter
 * checks a value or touches the identity. Nothing here computes with the amounts; callers combine
 * them.
 */
package pl.zallatia.android.wapromobile.entity.product;

import ZallaTia.Common.Entity.Entity;
import ZallaTia.Common.Entity.EntityIdentity;
import java.math.BigDecimal;
import pl.zallatia.android.wapromobile.entity.BasePersistanceEntityElement;
import pl.zallatia.android.wapromobile.entity.EntityType;

/**
 * Product assigned to another one (packaging, deposit) with the amounts.
 */
public class ProductAssignment extends BasePersistanceEntityElement {
	private static final Entity _entity = new Entity(EntityType.ProductAssignment.getValue());
	private Integer _productAssignmentId;
	private Integer _productId;
	private Integer _productAssignedId;
	/**
	 * The BigDecimal values keep the scale they were given; compare them with compareTo, since
	 * equals tells 1.0 from 1.00.
	 */
	private BigDecimal _amount;
	private BigDecimal _minAmount;
	/**
	 * Unit name kept beside _unitId; nothing here keeps the two in step.
	 */
	private String _unit;
	private Integer _unitId;
	private BigDecimal _amountAssignment;
	private BigDecimal _conversionRate;
	/**
	 * Boxed flag that may be null; unboxing it in a condition then throws NullPointerException.
	 */
	private Boolean _rounding;
	private String _type;
	/**
	 * Nullable Integer; nothing here gives it a default.
	 */
	private Integer _order;

	public ProductAssignment() {
		super(_entity);
	}

	/**
	 * The three leading Integer ids share a type, as do the four BigDecimal values, so swapped
	 * arguments still compile and go unnoticed.
	 */
	public ProductAssignment(final Integer productAssignmentId, final Integer productId, final Integer productAssignedId, final BigDecimal amount, final BigDecimal minAmount, final String unit, final Integer unitId, final BigDecimal amountAssignment, final BigDecimal conversionRate, final Boolean rounding, final String type, final Integer order) {
		this();
		setIdentity(new EntityIdentity("ProductAssignmentId", productAssignmentId));
		_productAssignmentId = productAssignmentId;
		_productId = productId;
		_productAssignedId = productAssignedId;
		_amount = amount;
		_minAmount = minAmount;
		_unit = unit;
		_unitId = unitId;
		_amountAssignment = amountAssignment;
		_conversionRate = conversionRate;
		_rounding = rounding;
		_type = type;
		_order = order;
	}

	public Integer getProductAssignmentId() {
		return _productAssignmentId;
	}

	/**
	 * Does not rebuild the identity, which keeps the constructor's id.
	 */
	public void setProductAssignmentId(final Integer value) {
		_productAssignmentId = value;
	}

	public Integer getProductId() {
		return _productId;
	}

	public void setProductId(final Integer value) {
		_productId = value;
	}

	public Integer getProductAssignedId() {
		return _productAssignedId;
	}

	public void setProductAssignedId(final Integer value) {
		_productAssignedId = value;
	}

	public BigDecimal getAmount() {
		return _amount;
	}

	public void setAmount(final BigDecimal value) {
		_amount = value;
	}

	public BigDecimal getMinAmount() {
		return _minAmount;
	}

	public void setMinAmount(final BigDecimal value) {
		_minAmount = value;
	}

	public String getUnit() {
		return _unit;
	}

	public void setUnit(final String value) {
		_unit = value;
	}

	public Integer getUnitId() {
		return _unitId;
	}

	public void setUnitId(final Integer value) {
		_unitId = value;
	}

	public BigDecimal getAmountAssignment() {
		return _amountAssignment;
	}

	public void setAmountAssignment(final BigDecimal value) {
		_amountAssignment = value;
	}

	public BigDecimal getConversionRate() {
		return _conversionRate;
	}

	public void setConversionRate(final BigDecimal value) {
		_conversionRate = value;
	}

	public Boolean getRounding() {
		return _rounding;
	}

	public void setRounding(final Boolean value) {
		_rounding = value;
	}

	public String getType() {
		return _type;
	}

	public void setType(final String value) {
		_type = value;
	}

	public Integer getOrder() {
		return _order;
	}

	public void setOrder(final Integer value) {
		_order = value;
	}
}
