/*
 * Describes one warehouse place by id, name and a type id, stored under the FlatLocation entity
 * type rather than one named after the class. The full constructor keys the identity on
 * LocationId, and the setters change only the fields.
 */
package pl.zallatia.android.wapromobile.entity.location;

import ZallaTia.Common.Entity.Entity;
import ZallaTia.Common.Entity.EntityIdentity;
import pl.zallatia.android.wapromobile.entity.BasePersistanceEntityElement;
import pl.zallatia.android.wapromobile.entity.EntityType;

/**
 * Place in a warehouse (aisle, bay, rack, shelf...).
 */
public class Location extends BasePersistanceEntityElement {
	private static final Entity _entity = new Entity(EntityType.FlatLocation.getValue());
	private Integer _locationId;
	private String _name;
	/**
	 * Raw number that nothing here checks or maps.
	 */
	private Integer _locationTypeId;

	public Location() {
		super(_entity);
	}

	public Location(final Integer locationId, final String name, final Integer locationTypeId) {
		this();
		setIdentity(new EntityIdentity("LocationId", locationId));
		_locationId = locationId;
		_name = name;
		_locationTypeId = locationTypeId;
	}

	public Integer getLocationId() {
		return _locationId;
	}

	/**
	 * Does not update the identity set by the constructor.
	 */
	public void setLocationId(final Integer value) {
		_locationId = value;
	}

	public String getName() {
		return _name;
	}

	public void setName(final String value) {
		_name = value;
	}

	public Integer getLocationTypeId() {
		return _locationTypeId;
	}

	public void setLocationTypeId(final Integer value) {
		_locationTypeId = value;
	}
}
