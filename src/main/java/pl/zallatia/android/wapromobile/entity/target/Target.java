/*
 * Holds one sales target of the user: its period, the target and current values, percentages of
 * value and time reached, and a status. The full constructor chains to the no-argument one, which
 * hands the shared static Entity descriptor to the base class, then sets an identity keyed
 * TargetId. Profile and algorithm names are not constructor arguments and stay null until set.
 * Static find loads a target by id through a TargetRepository, and one method formats the current
 * against the target value for display.
 */
package pl.zallatia.android.wapromobile.entity.target;

import ZallaTia.Common.Entity.Entity;
import ZallaTia.Common.Entity.EntityIdentity;
import java.math.BigDecimal;
import java.util.Date;
import pl.zallatia.android.wapromobile.entity.BasePersistanceEntityElement;
import pl.zallatia.android.wapromobile.entity.EntityType;
import pl.zallatia.android.wapromobile.repository.target.TargetRepository;

/**
 * Sales target of the user with its progress.
 */
public class Target extends BasePersistanceEntityElement {
	/**
	 * One descriptor for all targets, built from the Target entity type value.
	 */
	private static final Entity _entity = new Entity(EntityType.Target.getValue());
	private Integer _targetId;
	private String _name;
	private String _description;
	private Integer _targetTemplateId;
	private String _targetTemplateName;
	private Date _dateFrom;
	private Date _dateTo;
	private BigDecimal _targetValue;
	private BigDecimal _currentValue;
	/**
	 * The percentage fields are stored as given; none is computed from the values or dates here.
	 */
	private BigDecimal _currentValueInPercent;
	private BigDecimal _timeInPercent;
	private BigDecimal _currentTimeInPercent;
	private Integer _status;
	private String _profileName;
	private String _algorithmName;

	public Target() {
		super(_entity);
	}

	/**
	 * Every argument may be null; nothing is checked or derived here.
	 */
	public Target(final Integer targetId, final String name, final String description, final Integer targetTemplateId, final String targetTemplateName, final Date dateFrom, final Date dateTo, final BigDecimal targetValue, final BigDecimal currentValue, final BigDecimal currentValueInPercent, final BigDecimal timeInPercent, final BigDecimal currentTimeInPercent, final Integer status) {
		this();
		setIdentity(new EntityIdentity("TargetId", targetId));
		_targetId = targetId;
		_name = name;
		_description = description;
		_targetTemplateId = targetTemplateId;
		_targetTemplateName = targetTemplateName;
		_dateFrom = dateFrom;
		_dateTo = dateTo;
		_targetValue = targetValue;
		_currentValue = currentValue;
		_currentValueInPercent = currentValueInPercent;
		_timeInPercent = timeInPercent;
		_currentTimeInPercent = currentTimeInPercent;
		_status = status;
	}

	public Integer getTargetId() {
		return _targetId;
	}

	public void setTargetId(final Integer value) {
		_targetId = value;
	}

	public String getName() {
		return _name;
	}

	public void setName(final String value) {
		_name = value;
	}

	public String getDescription() {
		return _description;
	}

	public void setDescription(final String value) {
		_description = value;
	}

	public Integer getTargetTemplateId() {
		return _targetTemplateId;
	}

	public void setTargetTemplateId(final Integer value) {
		_targetTemplateId = value;
	}

	public String getTargetTemplateName() {
		return _targetTemplateName;
	}

	public void setTargetTemplateName(final String value) {
		_targetTemplateName = value;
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

	public BigDecimal getTargetValue() {
		return _targetValue;
	}

	public void setTargetValue(final BigDecimal value) {
		_targetValue = value;
	}

	public BigDecimal getCurrentValue() {
		return _currentValue;
	}

	public void setCurrentValue(final BigDecimal value) {
		_currentValue = value;
	}

	public BigDecimal getCurrentValueInPercent() {
		return _currentValueInPercent;
	}

	public void setCurrentValueInPercent(final BigDecimal value) {
		_currentValueInPercent = value;
	}

	public BigDecimal getTimeInPercent() {
		return _timeInPercent;
	}

	public void setTimeInPercent(final BigDecimal value) {
		_timeInPercent = value;
	}

	public BigDecimal getCurrentTimeInPercent() {
		return _currentTimeInPercent;
	}

	public void setCurrentTimeInPercent(final BigDecimal value) {
		_currentTimeInPercent = value;
	}

	public Integer getStatus() {
		return _status;
	}

	/**
	 * Returns the same field as getStatus.
	 */
	public Integer getTargetStatus() {
		return _status;
	}

	public void setStatus(final Integer value) {
		_status = value;
	}

	public String getProfileName() {
		return _profileName;
	}

	public void setProfileName(final String value) {
		_profileName = value;
	}

	public String getAlgorithmName() {
		return _algorithmName;
	}

	public void setAlgorithmName(final String value) {
		_algorithmName = value;
	}

	/**
	 * Looks the target up by TargetId through a repository created without a repository identity;
	 * a null result casts to null, and the repository's exceptions pass to the caller.
	 */
	public static Target find(final Integer id) throws Exception {
		return (Target) new TargetRepository(null).find(new EntityIdentity("TargetId", id));
	}

	/**
	 * A null value prints as 0, and toPlainString avoids exponent notation; e.g. current 250.5 and
	 * target null give "Wartość bieżąca: 250.5 / docelowa: 0", and a target of 1E+3 prints as
	 * 1000.
	 */
	public String getTargetValueAndCurrentValueString() {
		return "Wartość bieżąca: " + (_currentValue == null ? "0" : _currentValue.toPlainString())
				+ " / docelowa: " + (_targetValue == null ? "0" : _targetValue.toPlainString());
	}
}
