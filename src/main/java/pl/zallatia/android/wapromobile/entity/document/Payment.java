/*
 * Holds one card payment row, linked to a document by both its id and its number, for the
 * persistence layer to store. The full constructor keys the entity's identity on PaymentId, while
 * the empty one sets no identity itself. No setter here calls setIdentity or modified.
 */
package pl.zallatia.android.wapromobile.entity.document;

import ZallaTia.Common.Entity.Entity;
import ZallaTia.Common.Entity.EntityIdentity;
import java.util.Date;
import pl.zallatia.android.wapromobile.entity.BasePersistanceEntityElement;
import pl.zallatia.android.wapromobile.entity.EntityType;

/**
 * Card payment of a document.
 */
public class Payment extends BasePersistanceEntityElement {
	/**
	 * Shared by every instance; it tags all payments with the Payment entity type number.
	 */
	private static final Entity _entity = new Entity(EntityType.Payment.getValue());
	private Integer _paymentId;
	private Integer _documentId;
	private String _documentNumber;
	/**
	 * Held as an Integer, so it carries no fractional part.
	 */
	private Integer _amount;
	private String _currencySymbol;
	/**
	 * Kept as a raw number; nothing here checks its range.
	 */
	private Integer _status;
	private Date _paymentDate;

	public Payment() {
		super(_entity);
	}

	public Payment(final Integer paymentId, final Integer documentId, final String documentNumber, final Integer amount, final String currencySymbol, final Integer status, final Date paymentDate) {
		this();
		setIdentity(new EntityIdentity("PaymentId", paymentId));
		_paymentId = paymentId;
		_documentId = documentId;
		_documentNumber = documentNumber;
		_amount = amount;
		_currencySymbol = currencySymbol;
		_status = status;
		_paymentDate = paymentDate;
	}

	public Integer getPaymentId() {
		return _paymentId;
	}

	/**
	 * Changes only the field: the identity built in the constructor keeps the id it was given.
	 */
	public void setPaymentId(final Integer value) {
		_paymentId = value;
	}

	public Integer getDocumentId() {
		return _documentId;
	}

	public void setDocumentId(final Integer value) {
		_documentId = value;
	}

	public String getDocumentNumber() {
		return _documentNumber;
	}

	public void setDocumentNumber(final String value) {
		_documentNumber = value;
	}

	public Integer getAmount() {
		return _amount;
	}

	public void setAmount(final Integer value) {
		_amount = value;
	}

	public String getCurrencySymbol() {
		return _currencySymbol;
	}

	public void setCurrencySymbol(final String value) {
		_currencySymbol = value;
	}

	public Integer getStatus() {
		return _status;
	}

	public void setStatus(final Integer value) {
		_status = value;
	}

	public Date getPaymentDate() {
		return _paymentDate;
	}

	public void setPaymentDate(final Date value) {
		_paymentDate = value;
	}
}
