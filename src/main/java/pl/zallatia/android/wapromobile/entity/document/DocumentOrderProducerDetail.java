/*
 * Producer order line with a line id, a product unique id, a BigDecimal quantity and a unit id. It
 * is stored as a persistable entity element and holds no logic.
 */
package pl.zallatia.android.wapromobile.entity.document;

import ZallaTia.Common.Entity.Entity;
import ZallaTia.Common.Entity.EntityIdentity;
import java.math.BigDecimal;
import pl.zallatia.android.wapromobile.entity.BasePersistanceEntityElement;
import pl.zallatia.android.wapromobile.entity.EntityType;

/**
 * Line of an order to a producer.
 */
public class DocumentOrderProducerDetail extends BasePersistanceEntityElement {
	private static final Entity _entity = new Entity(EntityType.DocOrderProducerDetail.getValue());
	private Integer _documentDetailId;
	private Integer _productUniqueId;
	private BigDecimal _quantity;
	private Integer _unitId;

	public DocumentOrderProducerDetail() {
		super(_entity);
	}

	public DocumentOrderProducerDetail(final Integer documentDetailId, final Integer productUniqueId, final BigDecimal quantity, final Integer unitId) {
		this();
		// Identity is set only here, under the key DocumentDetailId. The product and unit are not
		// part of it, and setDocumentDetailId does not refresh it.
		setIdentity(new EntityIdentity("DocumentDetailId", documentDetailId));
		_documentDetailId = documentDetailId;
		_productUniqueId = productUniqueId;
		// Quantity is stored as given, with no scale, sign or null check, and no conversion by
		// unit id is made here.
		_quantity = quantity;
		_unitId = unitId;
	}

	public Integer getDocumentDetailId() {
		return _documentDetailId;
	}

	public void setDocumentDetailId(final Integer value) {
		_documentDetailId = value;
	}

	public Integer getProductUniqueId() {
		return _productUniqueId;
	}

	public void setProductUniqueId(final Integer value) {
		_productUniqueId = value;
	}

	public BigDecimal getQuantity() {
		return _quantity;
	}

	public void setQuantity(final BigDecimal value) {
		_quantity = value;
	}

	public Integer getUnitId() {
		return _unitId;
	}

	public void setUnitId(final Integer value) {
		_unitId = value;
	}
}
