/*
 * Carries one location reading with who took it, when, where, how accurate it was and for which
 * entity element, ready for the persistence layer. Only the empty constructor exists, so no
 * identity is set here and every field starts null. Each setter for a stored reading value calls
 * modified() after assigning; setId and the two temporary-flag setters do not.
 */
package pl.zallatia.android.wapromobile.entity.gps;

import ZallaTia.Common.Entity.Entity;
import ZallaTia.Common.Entity.EntityIdentity;
import java.util.Date;
import pl.zallatia.android.wapromobile.entity.BasePersistanceEntityElement;
import pl.zallatia.android.wapromobile.entity.EntityType;

/**
 * Location reading kept for a customer or a visit. A change after it is saved marks it for an update.
 */
public class GeolocationLog extends BasePersistanceEntityElement {
	private static final Entity _entity = new Entity(EntityType.GeolocationLog.getValue());
	/**
	 * Plain field with no identity link: setId calls neither setIdentity nor modified.
	 */
	private Integer _id;
	/**
	 * Holds numbers matching GeolocationType values; GeolocationType.getType turns them back into
	 * constants.
	 */
	private Integer _geolocationTypeId;
	private Integer _userId;
	private Date _date;
	private Float _latitude;
	private Float _longitude;
	private Integer _ratio;
	/**
	 * Holds numbers matching GeolocationExecutionPoint values, such as 2 for CustomerCard.
	 */
	private Integer _geolocationExecutionPointId;
	/**
	 * Held as the enum itself, unlike the other kinds, so the stored number is reached through
	 * getValue.
	 */
	private GeolocationStatus _geolocationStatus;
	private Integer _entityId;
	private Integer _entityElementId;
	private Boolean _isTmpLog;

	public GeolocationLog() {
		super(_entity);
	}

	public Integer getId() {
		return _id;
	}

	public void setId(final Integer value) {
		_id = value;
	}

	public Integer getGeolocationTypeId() {
		return _geolocationTypeId;
	}

	public void setGeolocationTypeId(final Integer value) {
		_geolocationTypeId = value;
		modified();
	}

	public Integer getUserId() {
		return _userId;
	}

	public void setUserId(final Integer value) {
		_userId = value;
		modified();
	}

	public Date getDate() {
		return _date;
	}

	public void setDate(final Date value) {
		_date = value;
		modified();
	}

	public Float getLatitude() {
		return _latitude;
	}

	public void setLatitude(final Float value) {
		_latitude = value;
		modified();
	}

	public Float getLongitude() {
		return _longitude;
	}

	public void setLongitude(final Float value) {
		_longitude = value;
		modified();
	}

	public Integer getRatio() {
		return _ratio;
	}

	public void setRatio(final Integer value) {
		_ratio = value;
		modified();
	}

	public Integer getGeolocationExecutionPointId() {
		return _geolocationExecutionPointId;
	}

	public void setGeolocationExecutionPointId(final Integer value) {
		_geolocationExecutionPointId = value;
		modified();
	}

	public GeolocationStatus getGeolocationStatus() {
		return _geolocationStatus;
	}

	public void setGeolocationStatus(final GeolocationStatus value) {
		_geolocationStatus = value;
		modified();
	}

	public Integer getEntityId() {
		return _entityId;
	}

	public void setEntityId(final Integer value) {
		_entityId = value;
		modified();
	}

	public Integer getEntityElementId() {
		return _entityElementId;
	}

	public void setEntityElementId(final Integer value) {
		_entityElementId = value;
		modified();
	}

	/**
	 * Boxed Boolean that stays null until set, so unboxing it in a condition can throw
	 * NullPointerException.
	 */
	public Boolean isTmpLog() {
		return _isTmpLog;
	}

	/**
	 * Both this setter and setIsTmpLog assign the same field, and neither calls modified.
	 */
	public void setTmpLog(final Boolean value) {
		_isTmpLog = value;
	}

	public void setIsTmpLog(final Boolean value) {
		_isTmpLog = value;
	}
}
