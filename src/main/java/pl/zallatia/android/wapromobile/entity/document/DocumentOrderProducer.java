/*
 * Producer order header stored as a persistable entity element: number, customer, order date,
 * payment form and term, status, remarks, alert pointer and warehouse. It also holds an in-memory
 * list of DocumentOrderProducerDetail lines. The static find loads a header by document id through
 * a new repository. The detail list is only a field here; nothing in this class loads or saves the
 * lines.
 */
package pl.zallatia.android.wapromobile.entity.document;

import ZallaTia.Common.Entity.Entity;
import ZallaTia.Common.Entity.EntityIdentity;
import java.util.Date;
import pl.zallatia.android.wapromobile.entity.BasePersistanceEntityElement;
import pl.zallatia.android.wapromobile.entity.EntityType;
import pl.zallatia.android.wapromobile.repository.document.DocumentOrderProducerRepository;

/**
 * Order to a producer made from an order document.
 */
public class DocumentOrderProducer extends BasePersistanceEntityElement {
	/**
	 * Shared Entity for the producer order type, passed to the base class by both constructors.
	 */
	private static final Entity _entity = new Entity(EntityType.DocOrderProducer.getValue());
	private Integer _documentId;
	private String _numOrderProd;
	private Integer _customerId;
	private Date _orderDate;
	private Integer _paymentFormId;
	private Integer _paymentTerm;
	private Integer _status;
	private String _remarks;
	private Integer _alertPointer;
	private Integer _warehouseId;

	public DocumentOrderProducer() {
		super(_entity);
	}

	public DocumentOrderProducer(final Integer documentId, final String numOrderProd, final Integer customerId, final Date orderDate, final Integer paymentFormId, final Integer paymentTerm, final Integer status, final String remarks, final Integer alertPointer, final Integer warehouseId) {
		this();
		// Identity uses the key DocumentId, the same key find builds; setDocumentId later changes
		// the field but not the identity.
		setIdentity(new EntityIdentity("DocumentId", documentId));
		_documentId = documentId;
		_numOrderProd = numOrderProd;
		_customerId = customerId;
		// The Date object is kept by reference, so changing it elsewhere also changes this order's
		// date.
		_orderDate = orderDate;
		_paymentFormId = paymentFormId;
		_paymentTerm = paymentTerm;
		_status = status;
		_remarks = remarks;
		_alertPointer = alertPointer;
		_warehouseId = warehouseId;
	}

	public Integer getDocumentId() {
		return _documentId;
	}

	public void setDocumentId(final Integer value) {
		_documentId = value;
	}

	public String getNumOrderProd() {
		return _numOrderProd;
	}

	public void setNumOrderProd(final String value) {
		_numOrderProd = value;
	}

	public Integer getCustomerId() {
		return _customerId;
	}

	public void setCustomerId(final Integer value) {
		_customerId = value;
	}

	public Date getOrderDate() {
		return _orderDate;
	}

	public void setOrderDate(final Date value) {
		_orderDate = value;
	}

	public Integer getPaymentFormId() {
		return _paymentFormId;
	}

	public void setPaymentFormId(final Integer value) {
		_paymentFormId = value;
	}

	public Integer getPaymentTerm() {
		return _paymentTerm;
	}

	public void setPaymentTerm(final Integer value) {
		_paymentTerm = value;
	}

	public Integer getStatus() {
		return _status;
	}

	public void setStatus(final Integer value) {
		_status = value;
	}

	public String getRemarks() {
		return _remarks;
	}

	public void setRemarks(final String value) {
		_remarks = value;
	}

	public Integer getAlertPointer() {
		return _alertPointer;
	}

	public void setAlertPointer(final Integer value) {
		_alertPointer = value;
	}

	public Integer getWarehouseId() {
		return _warehouseId;
	}

	public void setWarehouseId(final Integer value) {
		_warehouseId = value;
	}

	/**
	 * The repository result is cast to DocumentOrderProducer, and exceptions from the lookup reach
	 * the caller.
	 */
	public static DocumentOrderProducer find(final Integer id) throws Exception {
		return (DocumentOrderProducer) new DocumentOrderProducerRepository(null).find(new EntityIdentity("DocumentId", id));
	}

	/**
	 * Starts as an empty ArrayList, so a new order has no lines rather than a null list.
	 */
	private java.util.List<DocumentOrderProducerDetail> _detailList = new java.util.ArrayList<>();

	/**
	 * Returns the live list, not a copy, so adding or removing items changes this order's lines
	 * directly.
	 */
	public java.util.List<DocumentOrderProducerDetail> getDetailList() {
		return _detailList;
	}

	/**
	 * Replaces the list reference; passing null makes getDetailList return null afterwards.
	 */
	public void setDetailList(final java.util.List<DocumentOrderProducerDetail> value) {
		_detailList = value;
	}
}
