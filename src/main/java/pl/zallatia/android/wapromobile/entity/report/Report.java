/*
 * Describes one report request: a name, two value captions with type numbers, an optional date
 * range and a status, plus the rows attached to it. The full constructor keys the identity on
 * ReportId, and the six-argument one delegates to it with null dates and status. The rows live in
 * a list created with each instance, filled by addAllDetails and exposed as is by getDetails. find
 * loads a report through a ReportRepository built with a null argument.
 */
package pl.zallatia.android.wapromobile.entity.report;

import ZallaTia.Common.Entity.Entity;
import ZallaTia.Common.Entity.EntityIdentity;
import java.util.Date;
import pl.zallatia.android.wapromobile.entity.BasePersistanceEntityElement;
import pl.zallatia.android.wapromobile.entity.EntityType;
import pl.zallatia.android.wapromobile.repository.report.ReportRepository;

/**
 * Report requested from the server with its rows.
 */
public class Report extends BasePersistanceEntityElement {
	private static final Entity _entity = new Entity(EntityType.Report.getValue());
	private Integer _reportId;
	private String _name;
	private String _nameValue1;
	private String _nameValue2;
	private Integer _typeValue1;
	private Integer _typeValue2;
	private Date _dateFrom;
	private Date _dateTo;
	private Integer _status;

	public Report() {
		super(_entity);
	}

	public Report(final Integer reportId, final String name, final String nameValue1, final String nameValue2, final Integer typeValue1, final Integer typeValue2, final Date dateFrom, final Date dateTo, final Integer status) {
		this();
		setIdentity(new EntityIdentity("ReportId", reportId));
		_reportId = reportId;
		_name = name;
		_nameValue1 = nameValue1;
		_nameValue2 = nameValue2;
		_typeValue1 = typeValue1;
		_typeValue2 = typeValue2;
		_dateFrom = dateFrom;
		_dateTo = dateTo;
		_status = status;
	}

	public Integer getReportId() {
		return _reportId;
	}

	public void setReportId(final Integer value) {
		_reportId = value;
	}

	public String getName() {
		return _name;
	}

	public void setName(final String value) {
		_name = value;
	}

	public String getNameValue1() {
		return _nameValue1;
	}

	public void setNameValue1(final String value) {
		_nameValue1 = value;
	}

	public String getNameValue2() {
		return _nameValue2;
	}

	public void setNameValue2(final String value) {
		_nameValue2 = value;
	}

	public Integer getTypeValue1() {
		return _typeValue1;
	}

	public void setTypeValue1(final Integer value) {
		_typeValue1 = value;
	}

	public Integer getTypeValue2() {
		return _typeValue2;
	}

	public void setTypeValue2(final Integer value) {
		_typeValue2 = value;
	}

	public Date getDateFrom() {
		return _dateFrom;
	}

	public void setDateFrom(final Date value) {
		_dateFrom = value;
	}

	public Date getDateTo() {
		return _dateTo;
	}

	public void setDateTo(final Date value) {
		_dateTo = value;
	}

	public Integer getStatus() {
		return _status;
	}

	public void setStatus(final Integer value) {
		_status = value;
	}

	/**
	 * Created empty for every instance, because every constructor chain reaches the one that runs
	 * field initialisers, so getDetails never returns null.
	 */
	private final java.util.List<ReportValues> _details = new java.util.ArrayList<>();

	public Report(final Integer reportId, final String name, final String nameValue1, final String nameValue2, final Integer typeValue1, final Integer typeValue2) {
		this(reportId, name, nameValue1, nameValue2, typeValue1, typeValue2, null, null, null);
	}

	/**
	 * Appends rather than replaces and keeps duplicates; a null list throws NullPointerException
	 * from ArrayList.addAll.
	 */
	public void addAllDetails(final java.util.List<ReportValues> details) {
		_details.addAll(details);
	}

	/**
	 * Returns the live list, not a copy, so a caller's changes show up in the report.
	 */
	public java.util.List<ReportValues> getDetails() {
		return _details;
	}

	/**
	 * Repository errors pass through as Exception, and a result that is not a Report would fail
	 * the cast.
	 */
	public static Report find(final Integer id) throws Exception {
		return (Report) new ReportRepository(null).find(new EntityIdentity("ReportId", id));
	}
}
