/*
 * Warehouse row with an id, a name, a symbol and a separate synchronization symbol, stored as a
 * persistable entity element. The static find loads one by id through a new repository.
 */
package pl.zallatia.android.wapromobile.entity.dictionary;

import ZallaTia.Common.Entity.Entity;
import ZallaTia.Common.Entity.EntityIdentity;
import pl.zallatia.android.wapromobile.entity.BasePersistanceEntityElement;
import pl.zallatia.android.wapromobile.entity.EntityType;
import pl.zallatia.android.wapromobile.repository.datarepository.dictionary.WarehouseRepository;

/**
 * Warehouse from the dictionary.
 */
public class Warehouse extends BasePersistanceEntityElement {
	/**
	 * Shared by every Warehouse and passed to the base class as its entity type.
	 */
	private static final Entity _entity = new Entity(EntityType.Warehouse.getValue());
	private Integer _warehouseId;
	private String _name;
	private String _symbol;
	private String _synchronizeSymbol;

	public Warehouse() {
		super(_entity);
	}

	public Warehouse(final Integer warehouseId, final String name, final String symbol, final String synchronizeSymbol) {
		this();
		// Identity is fixed here under the key WarehouseId; setWarehouseId later updates the field
		// only.
		setIdentity(new EntityIdentity("WarehouseId", warehouseId));
		_warehouseId = warehouseId;
		_name = name;
		_symbol = symbol;
		_synchronizeSymbol = synchronizeSymbol;
	}

	public Integer getWarehouseId() {
		return _warehouseId;
	}

	public void setWarehouseId(final Integer value) {
		_warehouseId = value;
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

	public String getSynchronizeSymbol() {
		return _synchronizeSymbol;
	}

	public void setSynchronizeSymbol(final String value) {
		_synchronizeSymbol = value;
	}

	/**
	 * The looked-up element is cast to Warehouse, and any repository exception reaches the caller.
	 */
	public static Warehouse find(final Integer id) throws Exception {
		return (Warehouse) new WarehouseRepository(null).find(new EntityIdentity("WarehouseId", id));
	}
}
