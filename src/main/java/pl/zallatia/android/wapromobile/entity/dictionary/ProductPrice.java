/*
 * Price of one product in one price kind, keyed by ProductUniqueId plus PriceId. IndividualPrice
 * holds lists of these and matches them by price id to derive discounted prices. The two static
 * finds differ: the one-argument form builds only the ProductUniqueId key, while the two-argument
 * form builds the full pair as the constructor does.
 */
package pl.zallatia.android.wapromobile.entity.dictionary;

import ZallaTia.Common.Entity.Entity;
import ZallaTia.Common.Entity.EntityIdentity;
import ZallaTia.Common.Entity.EntityState;
import java.math.BigDecimal;
import pl.zallatia.android.wapromobile.entity.product.Product;
import pl.zallatia.android.wapromobile.entity.BasePersistanceEntityElement;
import pl.zallatia.android.wapromobile.entity.EntityType;
import pl.zallatia.android.wapromobile.repository.datarepository.dictionary.ProductPriceRepository;

/**
 * Price of a product in one price kind.
 */
public class ProductPrice extends BasePersistanceEntityElement {
	/**
	 * Optional link to the product object; no constructor sets it and it is not part of the
	 * identity.
	 */
	private Product _product;
	private static final Entity _entity = new Entity(EntityType.ProductPrice.getValue());
	private Integer _productUniqueId;
	private Integer _priceId;
	private BigDecimal _netPrice;
	private BigDecimal _grossPrice;
	private String _name;
	private Boolean _isDefault;

	public ProductPrice() {
		super(_entity);
	}

	/**
	 * The identity order is ProductUniqueId then PriceId; name and default flag stay null.
	 */
	public ProductPrice(final Integer productUniqueId, final Integer priceId, final BigDecimal netPrice, final BigDecimal grossPrice) {
		this();
		final EntityIdentity identity = new EntityIdentity("ProductUniqueId", productUniqueId);
		identity.addValue("PriceId", priceId);
		setIdentity(identity);
		_productUniqueId = productUniqueId;
		_priceId = priceId;
		_netPrice = netPrice;
		_grossPrice = grossPrice;
	}

	public Integer getProductUniqueId() {
		return _productUniqueId;
	}

	public void setProductUniqueId(final Integer value) {
		_productUniqueId = value;
	}

	public Integer getPriceId() {
		return _priceId;
	}

	public void setPriceId(final Integer value) {
		_priceId = value;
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

	public String getName() {
		return _name;
	}

	public void setName(final String value) {
		_name = value;
	}

	/**
	 * Pairs with both setIsDefault and setDefault, which write the same field.
	 */
	public Boolean getIsDefault() {
		return _isDefault;
	}

	public void setIsDefault(final Boolean value) {
		_isDefault = value;
	}

	public void setDefault(final Boolean value) {
		_isDefault = value;
	}

	public Product getProduct() {
		return _product;
	}

	public void setProduct(final Product value) {
		_product = value;
	}

	public static ProductPrice find(final Integer id) throws Exception {
		// Uses a key with ProductUniqueId alone, unlike the constructor's two-part identity, so
		// which price comes back when a product has several is up to the repository.
		return (ProductPrice) new ProductPriceRepository(null).find(new EntityIdentity("ProductUniqueId", id));
	}

	public void prepareNew() {
		// Marks the entity New without touching any field.
		setState(EntityState.New);
	}

	/**
	 * Builds the same two-part key as the constructor.
	 */
	public static ProductPrice find(final Integer productUniqueId, final Integer priceId) throws Exception {
		final EntityIdentity identity = new EntityIdentity("ProductUniqueId", productUniqueId);
		identity.addValue("PriceId", priceId);
		return (ProductPrice) new ProductPriceRepository(null).find(identity);
	}
}
