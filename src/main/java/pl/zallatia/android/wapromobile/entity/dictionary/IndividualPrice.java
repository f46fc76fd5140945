/*
 * Holds an individual price keyed by source type, source id and product unique id, stored either
 * as typed net and gross or as a price list reference with a discount. Setting the price id,
 * discount, price list or product mode each calls updateProductPrice, which recomputes the two
 * derived WithProductPrice values from the matching ProductPrice in the list, so those setters may
 * be called in any order. The constructor assigns fields directly and does not recompute.
 * getValidateInfo supplies rules for four property names, and find rebuilds the three-part
 * identity to load through IndividualPriceRepository.
 */
package pl.zallatia.android.wapromobile.entity.dictionary;

import ZallaTia.Common.Entity.Entity;
import ZallaTia.Common.Entity.EntityIdentity;
import ZallaTia.Common.Entity.EntityState;
import ZallaTia.Common.Validation.PropertyValidation;
import java.math.BigDecimal;
import java.math.MathContext;
import java.util.List;
import pl.zallatia.android.wapromobile.entity.customer.Customer;
import pl.zallatia.android.wapromobile.entity.product.Product;
import pl.zallatia.android.wapromobile.entity.sku.PriceSourceType;
import pl.zallatia.android.wapromobile.entity.BasePersistanceEntityElement;
import pl.zallatia.android.wapromobile.entity.EntityType;
import pl.zallatia.android.wapromobile.entity.EntityValidationHelper;
import pl.zallatia.android.wapromobile.repository.datarepository.dictionary.IndividualPriceRepository;

/**
 * Price of a product agreed for one customer or group.
 */
public class IndividualPrice extends BasePersistanceEntityElement {
	private static final Entity _entity = new Entity(EntityType.IndividualPrice.getValue());
	private Integer _sourceType;
	/**
	 * Holds either a customer id or a customer group id; SourceId and SourceId2 are two property
	 * names over this one field, validated with different labels.
	 */
	private Integer _sourceId;
	private Integer _productUniqueId;
	private String _individualIndex;
	private String _individualName;
	private Integer _priceMode;
	private Integer _priceId;
	private BigDecimal _discount;
	private BigDecimal _netPrice;
	private BigDecimal _grossPrice;
	private String _name;
	private Boolean _isDefault;
	private Product _product;
	private List<ProductPrice> _priceList;
	/**
	 * Derived values, written by updateProductPrice and cleared by it first, so they stay null
	 * until a price list and a price id are both set.
	 */
	private BigDecimal _netPriceWithProductPrice;
	private BigDecimal _grossPriceWithProductPrice;

	public IndividualPrice() {
		super(_entity);
	}

	/**
	 * Builds the identity in the key order SourceType, SourceId, ProductUniqueId, matching find;
	 * the derived prices stay null because no recalculating setter runs.
	 */
	public IndividualPrice(final Integer sourceType, final Integer sourceId, final Integer productUniqueId, final String individualIndex, final String individualName, final Integer priceMode, final Integer priceId, final BigDecimal discount, final BigDecimal netPrice, final BigDecimal grossPrice) {
		this();
		final EntityIdentity identity = new EntityIdentity("SourceType", sourceType);
		identity.addValue("SourceId", sourceId);
		identity.addValue("ProductUniqueId", productUniqueId);
		setIdentity(identity);
		_sourceType = sourceType;
		_sourceId = sourceId;
		_productUniqueId = productUniqueId;
		_individualIndex = individualIndex;
		_individualName = individualName;
		_priceMode = priceMode;
		_priceId = priceId;
		_discount = discount;
		_netPrice = netPrice;
		_grossPrice = grossPrice;
	}

	public Integer getSourceType() {
		return _sourceType;
	}

	public void setSourceType(final Integer value) {
		_sourceType = value;
	}

	public Integer getSourceId() {
		return _sourceId;
	}

	public void setSourceId(final Integer value) {
		_sourceId = value;
	}

	public Integer getProductUniqueId() {
		return _productUniqueId;
	}

	public void setProductUniqueId(final Integer value) {
		_productUniqueId = value;
	}

	public String getIndividualIndex() {
		return _individualIndex;
	}

	public void setIndividualIndex(final String value) {
		_individualIndex = value;
	}

	public String getIndividualName() {
		return _individualName;
	}

	public void setIndividualName(final String value) {
		_individualName = value;
	}

	public Integer getPriceMode() {
		return _priceMode;
	}

	public void setPriceMode(final Integer value) {
		_priceMode = value;
	}

	public Integer getPriceId() {
		return _priceId;
	}

	public void setPriceId(final Integer value) {
		_priceId = value;
		updateProductPrice();
	}

	public BigDecimal getDiscount() {
		return _discount;
	}

	public void setDiscount(final BigDecimal value) {
		_discount = value;
		updateProductPrice();
	}

	public BigDecimal getNetPrice() {
		return _netPrice;
	}

	public void setNetPrice(final BigDecimal value) {
		_netPrice = value;
	}

	public BigDecimal getGrossPrice() {
		return _grossPrice;
	}

	public void setGrossPrice(final BigDecimal value) {
		_grossPrice = value;
	}

	/** Price taken from a product price list (PriceMode 1) instead of typed net and gross. */
	public Boolean getPriceProductMode() {
		return _priceMode != null && _priceMode == 1;
	}

	public void setPriceProductMode(final Boolean value) {
		// Null counts as false, so setPriceProductMode(null) stores mode 0.
		_priceMode = Boolean.TRUE.equals(value) ? 1 : 0;
		updateProductPrice();
	}

	/**
	 * Reads the same field as getSourceId, under the property name SourceId2.
	 */
	public Integer getSourceId2() {
		return _sourceId;
	}

	public void setSourceId2(final Integer value) {
		_sourceId = value;
	}

	public String getCustomerName() throws Exception {
		// A null source id returns null without a lookup; otherwise Customer.find runs on every
		// call, and a missing customer also gives null.
		final Customer customer = _sourceId == null ? null : Customer.find(_sourceId);
		return customer == null ? null : customer.getName();
	}

	public String getCustGroupName() throws Exception {
		// Queries CustomerGroup.find with the source id on each call and returns its name, or null
		// if nothing is found.
		final CustomerGroup group = CustomerGroup.find(_sourceId);
		return group == null ? null : group.getName();
	}

	public Product getProduct() {
		return _product;
	}

	public void setProduct(final Product value) {
		_product = value;
	}

	public List<ProductPrice> getPriceList() {
		return _priceList;
	}

	public void setPriceList(final List<ProductPrice> value) {
		_priceList = value;
		// The list is kept by reference, so later changes to its entries are not reflected in the
		// derived prices until another recalculating setter runs.
		updateProductPrice();
	}

	public List<ProductPrice> getProductPriceList() {
		return _priceList;
	}

	public BigDecimal getNetPriceWithProductPrice() {
		return _netPriceWithProductPrice;
	}

	public void setNetPriceWithProductPrice(final BigDecimal value) {
		_netPriceWithProductPrice = value;
	}

	public BigDecimal getGrossPriceWithProductPrice() {
		return _grossPriceWithProductPrice;
	}

	public void setGrossPriceWithProductPrice(final BigDecimal value) {
		_grossPriceWithProductPrice = value;
	}

	/** The edit screen shows only the controls of the chosen kind and mode, and hidden ones are not validated. */
	@Override
	public PropertyValidation getValidateInfo(final String propertyName) throws Exception {
		// Nothing is checked unless isConnectionAvailable returns true for the property; then only
		// SourceId, SourceId2, PriceId and NetPrice have rules, and every other name returns null.
		if (isConnectionAvailable(propertyName)) {
			if (propertyName.equals("SourceId"))
				return EntityValidationHelper.validateId(propertyName, "Kontrahent", _sourceId, true);
			if (propertyName.equals("SourceId2"))
				return EntityValidationHelper.validateId(propertyName, "Grupa kontrahenta", _sourceId, true);
			if (propertyName.equals("PriceId"))
				return EntityValidationHelper.validateId(propertyName, "Cennik", _priceId, true);
			// Checks the net price unless it is null or zero, in which case the gross price is
			// checked instead, so an entry typed only as gross is still validated.
			if (propertyName.equals("NetPrice"))
				return EntityValidationHelper.validateBigDecimal(propertyName, "Netto", _netPrice != null && _netPrice.signum() != 0 ? _netPrice : _grossPrice, true, 0.01, (Double) null);
		}
		return null;
	}

	/** Net and gross of the chosen product price list, less the discount in percent. */
	public void updateProductPrice() {
		// Both results are cleared first, so a missing list, missing price id or no matching entry
		// leaves them null rather than stale.
		_netPriceWithProductPrice = null;
		_grossPriceWithProductPrice = null;
		if (_priceList == null || _priceId == null)
			return;
		for (final ProductPrice price : _priceList) {
			// The first list entry with an equal price id wins and the loop stops; later entries
			// with the same id are ignored.
			if (_priceId.equals(price.getPriceId())) {
				// The discount is a percentage: for 10 the factor is (100 - 10) / 100 = 0.9, so a
				// list net of 50.00 gives 45 and a gross of 61.50 gives 55.35, with no rounding or
				// scale applied; a null discount keeps the list prices.
				final BigDecimal factor = _discount == null ? BigDecimal.ONE
						: BigDecimal.valueOf(100).subtract(_discount).divide(BigDecimal.valueOf(100), MathContext.DECIMAL128);
				_netPriceWithProductPrice = price.getNetPrice() == null ? null : price.getNetPrice().multiply(factor);
				_grossPriceWithProductPrice = price.getGrossPrice() == null ? null : price.getGrossPrice().multiply(factor);
				return;
			}
		}
	}

	public void prepareNew() {
		setState(EntityState.New);
		// A new entry starts as an AppCardCustomer source in typed-price mode 0; other fields keep
		// whatever they held.
		_sourceType = PriceSourceType.AppCardCustomer.getValue();
		_priceMode = 0;
	}

	public String getName() {
		return _name;
	}

	public void setName(final String value) {
		_name = value;
	}

	public Boolean isDefault() {
		return _isDefault;
	}

	public void setDefault(final Boolean value) {
		_isDefault = value;
	}

	/**
	 * Builds the same three-part key as the constructor; the cast throws ClassCastException if the
	 * repository returns another type.
	 */
	public static IndividualPrice find(final Integer sourceType, final Integer sourceId, final Integer productUniqueId) throws Exception {
		final EntityIdentity identity = new EntityIdentity("SourceType", sourceType);
		identity.addValue("SourceId", sourceId);
		identity.addValue("ProductUniqueId", productUniqueId);
		return (IndividualPrice) new IndividualPriceRepository(null).find(identity);
	}
}
