/*
 * Records the price a product had on one document at a date, as a persistence entity whose
 * identity the full constructor keys on Id. The price is a BigDecimal, so it keeps the exact
 * decimal scale it was given. The setters change only the fields, and none of them calls
 * setIdentity or modified.
 */
package pl.zallatia.android.wapromobile.entity.priceHistory;

import ZallaTia.Common.Entity.Entity;
import ZallaTia.Common.Entity.EntityIdentity;
import java.math.BigDecimal;
import java.util.Date;
import pl.zallatia.android.wapromobile.entity.BasePersistanceEntityElement;
import pl.zallatia.android.wapromobile.entity.EntityType;

/**
 * Price a product was sold at on a document.
 */
public class PriceHistory extends BasePersistanceEntityElement {
	private static final Entity _entity = new Entity(EntityType.PriceHistory.getValue());
	private Integer _id;
	private Integer _documentId;
	private Integer _productId;
	/**
	 * Compare prices with compareTo, not equals, because BigDecimal equals treats 2.50 and 2.5 as
	 * different.
	 */
	private BigDecimal _price;
	private Date _date;

	public PriceHistory() {
		super(_entity);
	}

	public PriceHistory(final Integer id, final Integer documentId, final Integer productId, final BigDecimal price, final Date date) {
		this();
		setIdentity(new EntityIdentity("Id", id));
		_id = id;
		_documentId = documentId;
		_productId = productId;
		_price = price;
		_date = date;
	}

	public Integer getId() {
		return _id;
	}

	/**
	 * Leaves the identity on the constructor's id.
	 */
	public void setId(final Integer value) {
		_id = value;
	}

	public Integer getDocumentId() {
		return _documentId;
	}

	public void setDocumentId(final Integer value) {
		_documentId = value;
	}

	public Integer getProductId() {
		return _productId;
	}

	public void setProductId(final Integer value) {
		_productId = value;
	}

	public BigDecimal getPrice() {
		return _price;
	}

	public void setPrice(final BigDecimal value) {
		_price = value;
	}

	public Date getDate() {
		return _date;
	}

	public void setDate(final Date value) {
		_date = value;
	}
}
