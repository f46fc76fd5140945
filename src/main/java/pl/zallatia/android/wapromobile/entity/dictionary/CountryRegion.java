/*
 * Dictionary entry keyed by RegionId: the two-argument constructor stores the id both as the
 * entity identity and in a field, and find builds the same single-key identity to load an entry
 * through CountryRegionRepository.
 */
package pl.zallatia.android.wapromobile.entity.dictionary;

import ZallaTia.Common.Entity.Entity;
import ZallaTia.Common.Entity.EntityIdentity;
import pl.zallatia.android.wapromobile.entity.BasePersistanceEntityElement;
import pl.zallatia.android.wapromobile.entity.EntityType;
import pl.zallatia.android.wapromobile.repository.datarepository.dictionary.CountryRegionRepository;

/**
 * Region (voivodeship) of a country.
 */
public class CountryRegion extends BasePersistanceEntityElement {
	private static final Entity _entity = new Entity(EntityType.CountryRegion.getValue());
	private Integer _regionId;
	private String _name;

	public CountryRegion() {
		super(_entity);
	}

	public CountryRegion(final Integer regionId, final String name) {
		this();
		setIdentity(new EntityIdentity("RegionId", regionId));
		_regionId = regionId;
		_name = name;
	}

	public Integer getRegionId() {
		return _regionId;
	}

	/**
	 * Changes only the field; the identity set by the constructor keeps the old id.
	 */
	public void setRegionId(final Integer value) {
		_regionId = value;
	}

	public String getName() {
		return _name;
	}

	public void setName(final String value) {
		_name = value;
	}

	public static CountryRegion find(final Integer id) throws Exception {
		return (CountryRegion) new CountryRegionRepository(null).find(new EntityIdentity("RegionId", id));
	}
}
