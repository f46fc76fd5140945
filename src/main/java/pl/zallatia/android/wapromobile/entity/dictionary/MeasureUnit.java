/*
 * Dictionary entry keyed by UnitId with a name and a Boolean divisibility flag; the full
 * constructor sets the single-key identity and the fields, and find loads by the same key through
 * MeasureUnitRepository.
 */
package pl.zallatia.android.wapromobile.entity.dictionary;

import ZallaTia.Common.Entity.Entity;
import ZallaTia.Common.Entity.EntityIdentity;
import pl.zallatia.android.wapromobile.entity.BasePersistanceEntityElement;
import pl.zallatia.android.wapromobile.entity.EntityType;
import pl.zallatia.android.wapromobile.repository.datarepository.dictionary.MeasureUnitRepository;

/**
 * Unit of measure from the dictionary.
 */
public class MeasureUnit extends BasePersistanceEntityElement {
	private static final Entity _entity = new Entity(EntityType.MeasureUnit.getValue());
	private Integer _unitId;
	private String _name;
	/**
	 * Boxed Boolean, so it may be null when never set, and unboxing it then throws
	 * NullPointerException.
	 */
	private Boolean _divisible;

	public MeasureUnit() {
		super(_entity);
	}

	public MeasureUnit(final Integer unitId, final String name, final Boolean divisible) {
		this();
		setIdentity(new EntityIdentity("UnitId", unitId));
		_unitId = unitId;
		_name = name;
		_divisible = divisible;
	}

	public Integer getUnitId() {
		return _unitId;
	}

	/**
	 * Changes only the field, not the identity built in the constructor.
	 */
	public void setUnitId(final Integer value) {
		_unitId = value;
	}

	public String getName() {
		return _name;
	}

	public void setName(final String value) {
		_name = value;
	}

	public Boolean getDivisible() {
		return _divisible;
	}

	public void setDivisible(final Boolean value) {
		_divisible = value;
	}

	public static MeasureUnit find(final Integer id) throws Exception {
		return (MeasureUnit) new MeasureUnitRepository(null).find(new EntityIdentity("UnitId", id));
	}
}
