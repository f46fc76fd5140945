package pl.zallatia.android.wapromobile.entity.dictionary;

import java.math.BigDecimal;

import pl.zallatia.android.wapromobile.entity.document.DocumentMath;
import pl.zallatia.android.wapromobile.entity.sku.CalculatedPriceType;

/**
 * One price a product can be sold or bought at, with both net and gross values.
 */
public class ProductPriceInfo {
	private CalculatedPriceType _priceType;
	private String _name;
	private String _description;
	private BigDecimal _netPrice = BigDecimal.ZERO;
	private BigDecimal _grossPrice = BigDecimal.ZERO;
	private BigDecimal _discount = BigDecimal.ZERO;

	public CalculatedPriceType getPriceType() {
		return _priceType;
	}

	public void setPriceType(final CalculatedPriceType value) {
		_priceType = value;
	}

	public String getName() {
		return _name;
	}

	public void setName(final String value) {
		_name = value;
	}

	public String getDescription() {
		return _description;
	}

	public void setDescription(final String value) {
		_description = value;
	}

	public BigDecimal getDiscount() {
		return _discount;
	}

	public void setDiscount(final BigDecimal value) {
		_discount = value;
	}

	public BigDecimal getNetPrice() {
		return _netPrice;
	}

	public BigDecimal getGrossPrice() {
		return _grossPrice;
	}

	/** Sets the net price and the gross price it gives at the tax rate (no rate: gross = net). */
	public void setNetPrice(final BigDecimal netPrice, final BigDecimal taxValue) {
		_netPrice = netPrice;
		_grossPrice = taxValue == null ? netPrice : DocumentMath.calculateGross(netPrice, taxValue);
	}

	/** Sets the gross price and the net price it gives at the tax rate (no rate: net = gross). */
	public void setGrossPrice(final BigDecimal grossPrice, final BigDecimal taxValue) {
		_grossPrice = grossPrice;
		_netPrice = taxValue == null ? grossPrice : DocumentMath.calculateNet(grossPrice, taxValue);
	}

	/** Sets both prices as shown, without recalculating either. */
	public void setViewPrice(final BigDecimal netPrice, final BigDecimal grossPrice) {
		_netPrice = netPrice;
		_grossPrice = grossPrice;
	}
}
