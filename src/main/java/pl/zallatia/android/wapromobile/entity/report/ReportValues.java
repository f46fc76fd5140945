/*
 * Carries one report row: a resource id, a name and two decimal values, tied to a report by
 * ReportId. The full constructor uses ReportId alone as the identity key, so all rows of one
 * report share the same identity value. The setters change only the fields and never the identity.
 */
package pl.zallatia.android.wapromobile.entity.report;

import ZallaTia.Common.Entity.Entity;
import ZallaTia.Common.Entity.EntityIdentity;
import java.math.BigDecimal;
import pl.zallatia.android.wapromobile.entity.BasePersistanceEntityElement;
import pl.zallatia.android.wapromobile.entity.EntityType;

/**
 * Row of a report.
 */
public class ReportValues extends BasePersistanceEntityElement {
	private static final Entity _entity = new Entity(EntityType.ReportValues.getValue());
	private Integer _reportId;
	/**
	 * Raw number with no lookup here.
	 */
	private Integer _resourceId;
	private String _name;
	/**
	 * BigDecimal keeps the scale it was given; either value may be null.
	 */
	private BigDecimal _value1;
	private BigDecimal _value2;

	public ReportValues() {
		super(_entity);
	}

	public ReportValues(final Integer reportId, final Integer resourceId, final String name, final BigDecimal value1, final BigDecimal value2) {
		this();
		setIdentity(new EntityIdentity("ReportId", reportId));
		_reportId = reportId;
		_resourceId = resourceId;
		_name = name;
		_value1 = value1;
		_value2 = value2;
	}

	public Integer getReportId() {
		return _reportId;
	}

	/**
	 * Leaves the identity at the constructor's report id.
	 */
	public void setReportId(final Integer value) {
		_reportId = value;
	}

	public Integer getResourceId() {
		return _resourceId;
	}

	public void setResourceId(final Integer value) {
		_resourceId = value;
	}

	public String getName() {
		return _name;
	}

	public void setName(final String value) {
		_name = value;
	}

	public BigDecimal getValue1() {
		return _value1;
	}

	public void setValue1(final BigDecimal value) {
		_value1 = value;
	}

	public BigDecimal getValue2() {
		return _value2;
	}

	public void setValue2(final BigDecimal value) {
		_value2 = value;
	}
}
