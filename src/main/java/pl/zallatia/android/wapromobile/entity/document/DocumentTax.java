/*
 * Per-tax-rate totals of one document, stored as a persistable entity element. The add methods
 * accumulate net, tax, gross and deposit worths into the row through one null-tolerant helper.
 * Equality and hash are by object identity, and rows can be cloned.
 */
package pl.zallatia.android.wapromobile.entity.document;

import ZallaTia.Common.Entity.Entity;
import ZallaTia.Common.Entity.EntityIdentity;
import java.math.BigDecimal;
import pl.zallatia.android.wapromobile.entity.BasePersistanceEntityElement;
import pl.zallatia.android.wapromobile.entity.EntityType;

/**
 * Totals of a document for one tax rate.
 */
public class DocumentTax extends BasePersistanceEntityElement implements Cloneable {
	private static final Entity _entity = new Entity(EntityType.DocumentTax.getValue());
	private Integer _documentId;
	private String _taxCode;
	private BigDecimal _worthNet;
	private BigDecimal _worthTax;
	private BigDecimal _worthGross;
	private BigDecimal _taxValue;
	private BigDecimal _worthNetDeposit;
	private BigDecimal _worthGrossDeposit;

	public DocumentTax() {
		super(_entity);
	}

	public DocumentTax(final Integer documentId, final String taxCode, final BigDecimal worthNet, final BigDecimal worthTax, final BigDecimal worthGross) {
		this();
		// Identity uses only the document id, under the key DocumentId, so all tax rows of one
		// document carry the same identity value. Tax value, deposit worths and the deposit flag
		// start null.
		setIdentity(new EntityIdentity("DocumentId", documentId));
		_documentId = documentId;
		_taxCode = taxCode;
		_worthNet = worthNet;
		_worthTax = worthTax;
		_worthGross = worthGross;
	}

	public Integer getDocumentId() {
		return _documentId;
	}

	public void setDocumentId(final Integer value) {
		_documentId = value;
	}

	public String getTaxCode() {
		return _taxCode;
	}

	public void setTaxCode(final String value) {
		_taxCode = value;
	}

	public BigDecimal getWorthNet() {
		return _worthNet;
	}

	public void setWorthNet(final BigDecimal value) {
		_worthNet = value;
	}

	public BigDecimal getWorthTax() {
		return _worthTax;
	}

	public void setWorthTax(final BigDecimal value) {
		_worthTax = value;
	}

	public BigDecimal getWorthGross() {
		return _worthGross;
	}

	public void setWorthGross(final BigDecimal value) {
		_worthGross = value;
	}

	public BigDecimal getTaxValue() {
		return _taxValue;
	}

	public void setTaxValue(final BigDecimal value) {
		_taxValue = value;
	}

	public BigDecimal getWorthNetDeposit() {
		return _worthNetDeposit;
	}

	public void setWorthNetDeposit(final BigDecimal value) {
		_worthNetDeposit = value;
	}

	public BigDecimal getWorthGrossDeposit() {
		return _worthGrossDeposit;
	}

	public void setWorthGrossDeposit(final BigDecimal value) {
		_worthGrossDeposit = value;
	}

	/** Whether a deposit line has been summed into this tax; once true it stays true. */
	public Boolean _isDeposit;

	public Boolean getDeposit() {
		return _isDeposit;
	}

	public void setDeposit(final Boolean value) {
		_isDeposit = value;
	}

	/** A tax row equals only itself (EntityElement compares entity types), so removing the unsaved taxes keeps the saved ones. */
	@Override
	public boolean equals(final Object obj) {
		return this == obj;
	}

	@Override
	public int hashCode() {
		// The identity hash keeps hashCode consistent with the reference equality above, so hash
		// sets and maps also treat two rows with equal values as distinct.
		return System.identityHashCode(this);
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Returns the superclass clone. Since the add methods assign a new BigDecimal instead of
		// changing one in place, sums added to a copy leave the original row's totals as they
		// were.
		return super.clone();
	}

	/**
	 * Each add method goes through add below, so a null running total takes the added value and a
	 * null addition leaves the total alone.
	 */
	public void addWorthNetDeposit(final BigDecimal value) {
		_worthNetDeposit = add(_worthNetDeposit, value);
	}

	public void addWorthGrossDeposit(final BigDecimal value) {
		_worthGrossDeposit = add(_worthGrossDeposit, value);
	}

	public void addWorthNet(final BigDecimal value) {
		_worthNet = add(_worthNet, value);
	}

	public void addWorthTax(final BigDecimal value) {
		_worthTax = add(_worthTax, value);
	}

	public void addWorthGross(final BigDecimal value) {
		_worthGross = add(_worthGross, value);
	}

	/**
	 * Null-tolerant sum: add(null, 5) gives 5, add(3, null) gives 3, add(3, 5) gives 8, and
	 * add(null, null) stays null.
	 */
	private static BigDecimal add(final BigDecimal a, final BigDecimal b) {
		return a == null ? b : b == null ? a : a.add(b);
	}
}
