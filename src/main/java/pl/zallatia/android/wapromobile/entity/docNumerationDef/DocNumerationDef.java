/*
 * Numbering definition row for a document category and type. It holds a resource id, periodicity,
 * resource dependency and numeration mode as integer codes, plus a number template string. It is a
 * plain holder stored as a persistable entity element, and nothing here interprets the codes or
 * the template.
 */
package pl.zallatia.android.wapromobile.entity.docNumerationDef;

import ZallaTia.Common.Entity.Entity;
import ZallaTia.Common.Entity.EntityIdentity;
import pl.zallatia.android.wapromobile.entity.BasePersistanceEntityElement;
import pl.zallatia.android.wapromobile.entity.EntityType;

/**
 * How documents of a kind are numbered.
 */
public class DocNumerationDef extends BasePersistanceEntityElement {
	/**
	 * Single Entity for the DocNumerationDef type, shared by every instance.
	 */
	private static final Entity _entity = new Entity(EntityType.DocNumerationDef.getValue());
	private Integer _documentCategory;
	private Integer _documentType;
	private Integer _resourceId;
	/**
	 * Integer code with no range check; this class does not define what each value means.
	 */
	private Integer _periodicity;
	private Integer _resourceDependency;
	private Integer _numerationMode;
	private String _numberTemplate;

	public DocNumerationDef() {
		super(_entity);
	}

	public DocNumerationDef(final Integer documentCategory, final Integer documentType, final Integer resourceId, final Integer periodicity, final Integer resourceDependency, final Integer numerationMode, final String numberTemplate) {
		this();
		// Identity is built from the document type alone, under the key DocumentType, not from
		// category or resource. setDocumentType does not refresh it.
		setIdentity(new EntityIdentity("DocumentType", documentType));
		_documentCategory = documentCategory;
		_documentType = documentType;
		_resourceId = resourceId;
		_periodicity = periodicity;
		_resourceDependency = resourceDependency;
		_numerationMode = numerationMode;
		// The template string is stored as given and is not parsed or checked here.
		_numberTemplate = numberTemplate;
	}

	public Integer getDocumentCategory() {
		return _documentCategory;
	}

	public void setDocumentCategory(final Integer value) {
		_documentCategory = value;
	}

	public Integer getDocumentType() {
		return _documentType;
	}

	public void setDocumentType(final Integer value) {
		_documentType = value;
	}

	public Integer getResourceId() {
		return _resourceId;
	}

	public void setResourceId(final Integer value) {
		_resourceId = value;
	}

	public Integer getPeriodicity() {
		return _periodicity;
	}

	public void setPeriodicity(final Integer value) {
		_periodicity = value;
	}

	public Integer getResourceDependency() {
		return _resourceDependency;
	}

	public void setResourceDependency(final Integer value) {
		_resourceDependency = value;
	}

	public Integer getNumerationMode() {
		return _numerationMode;
	}

	public void setNumerationMode(final Integer value) {
		_numerationMode = value;
	}

	public String getNumberTemplate() {
		return _numberTemplate;
	}

	public void setNumberTemplate(final String value) {
		_numberTemplate = value;
	}
}
