/*
 * Holds a currency keyed by CurrencyId with its symbol and BigDecimal rate. The full constructor
 * sets the identity and the fields, and the setters store values without change tracking.
 */
package pl.zallatia.android.wapromobile.entity.currency;

import ZallaTia.Common.Entity.Entity;
import ZallaTia.Common.Entity.EntityIdentity;
import java.math.BigDecimal;
import pl.zallatia.android.wapromobile.entity.BasePersistanceEntityElement;
import pl.zallatia.android.wapromobile.entity.EntityType;

/**
 * Currency with its exchange rate.
 */
public class Currency extends BasePersistanceEntityElement {
	private static final Entity _entity = new Entity(EntityType.Currency.getValue());
	private Integer _currencyId;
	private String _symbol;
	private BigDecimal _rate;

	public Currency() {
		super(_entity);
	}

	public Currency(final Integer currencyId, final String symbol, final BigDecimal rate) {
		this();
		setIdentity(new EntityIdentity("CurrencyId", currencyId));
		_currencyId = currencyId;
		_symbol = symbol;
		// The rate is kept as the BigDecimal passed in; no scale or rounding is applied here.
		_rate = rate;
	}

	public Integer getCurrencyId() {
		return _currencyId;
	}

	/**
	 * Changes only the field; setIdentity is not called again.
	 */
	public void setCurrencyId(final Integer value) {
		_currencyId = value;
	}

	public String getSymbol() {
		return _symbol;
	}

	public void setSymbol(final String value) {
		_symbol = value;
	}

	public BigDecimal getRate() {
		return _rate;
	}

	public void setRate(final BigDecimal value) {
		_rate = value;
	}
}
