/*
 * Cash till row with an id, a name and a symbol, stored as a persistable entity element, with a
 * static find that loads one by id.
 */
package pl.zallatia.android.wapromobile.entity.dictionary;

import ZallaTia.Common.Entity.Entity;
import ZallaTia.Common.Entity.EntityIdentity;
import pl.zallatia.android.wapromobile.entity.BasePersistanceEntityElement;
import pl.zallatia.android.wapromobile.entity.EntityType;
import pl.zallatia.android.wapromobile.repository.datarepository.dictionary.TillRepository;

/**
 * Cash till.
 */
public class Till extends BasePersistanceEntityElement {
	private static final Entity _entity = new Entity(EntityType.Till.getValue());
	private Integer _tillId;
	private String _name;
	private String _symbol;

	public Till() {
		super(_entity);
	}

	public Till(final Integer tillId, final String name, final String symbol) {
		this();
		// Identity is set only here, under the key TillId that find also builds; setTillId does
		// not change it.
		setIdentity(new EntityIdentity("TillId", tillId));
		_tillId = tillId;
		_name = name;
		_symbol = symbol;
	}

	public Integer getTillId() {
		return _tillId;
	}

	public void setTillId(final Integer value) {
		_tillId = value;
	}

	public String getName() {
		return _name;
	}

	public void setName(final String value) {
		_name = value;
	}

	public String getSymbol() {
		return _symbol;
	}

	public void setSymbol(final String value) {
		_symbol = value;
	}

	/**
	 * Each call makes a new TillRepository with a null argument. The found element is cast to
	 * Till, and repository errors pass through.
	 */
	public static Till find(final Integer id) throws Exception {
		return (Till) new TillRepository(null).find(new EntityIdentity("TillId", id));
	}
}
