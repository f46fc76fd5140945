/*
 * Links one document, by id, to a verification link string, for storage through the persistence
 * base class. The full constructor keys the identity on QrcodeId, spelled with that casing, and
 * copies the fields. The setters change only the fields and never the identity.
 */
package pl.zallatia.android.wapromobile.entity.document;

import ZallaTia.Common.Entity.Entity;
import ZallaTia.Common.Entity.EntityIdentity;
import pl.zallatia.android.wapromobile.entity.BasePersistanceEntityElement;
import pl.zallatia.android.wapromobile.entity.EntityType;

/**
 * KSeF verification link of an invoice.
 */
public class QRCodeKSeF extends BasePersistanceEntityElement {
	private static final Entity _entity = new Entity(EntityType.QRCodeKSeF.getValue());
	private Integer _qrcodeId;
	private Integer _documentId;
	private String _link;

	public QRCodeKSeF() {
		super(_entity);
	}

	public QRCodeKSeF(final Integer qrcodeId, final Integer documentId, final String link) {
		this();
		setIdentity(new EntityIdentity("QrcodeId", qrcodeId));
		_qrcodeId = qrcodeId;
		_documentId = documentId;
		// Stored as given: neither the constructor nor setLink checks that it is a well-formed
		// address.
		_link = link;
	}

	public Integer getQrcodeId() {
		return _qrcodeId;
	}

	public void setQrcodeId(final Integer value) {
		_qrcodeId = value;
	}

	public Integer getDocumentId() {
		return _documentId;
	}

	public void setDocumentId(final Integer value) {
		_documentId = value;
	}

	public String getLink() {
		return _link;
	}

	public void setLink(final String value) {
		_link = value;
	}
}
