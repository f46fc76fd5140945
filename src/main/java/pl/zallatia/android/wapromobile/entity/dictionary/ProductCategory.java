package pl.zallatia.android.wapromobile.entity.dictionary;

import ZallaTia.Common.Entity.Entity;
import ZallaTia.Common.Entity.EntityIdentity;
import pl.zallatia.android.wapromobile.entity.BasePersistanceEntityElement;
import pl.zallatia.android.wapromobile.entity.EntityType;
import pl.zallatia.android.wapromobile.repository.product.ProductCategoryRepository;

/**
 * Product category of a warehouse.
 */
public class ProductCategory extends BasePersistanceEntityElement {
	private static final Entity _entity = new Entity(EntityType.ProductCategory.getValue());
	private Integer _categoryId;
	private String _name;
	private Integer _warehouseId;
	private Boolean _isDefault;
	private String _catalogMask;
	private String _tradeMask;

	public ProductCategory() {
		super(_entity);
	}

	public ProductCategory(final Integer categoryId, final String name, final Integer warehouseId, final Boolean isDefault, final String catalogMask, final String tradeMask) {
		this();
		setIdentity(new EntityIdentity("CategoryId", categoryId));
		_categoryId = categoryId;
		_name = name;
		_warehouseId = warehouseId;
		_isDefault = isDefault;
		_catalogMask = catalogMask;
		_tradeMask = tradeMask;
	}

	public Integer getCategoryId() {
		return _categoryId;
	}

	public void setCategoryId(final Integer value) {
		_categoryId = value;
	}

	public String getName() {
		return _name;
	}

	public void setName(final String value) {
		_name = value;
	}

	public Integer getWarehouseId() {
		return _warehouseId;
	}

	public void setWarehouseId(final Integer value) {
		_warehouseId = value;
	}

	public Boolean isDefault() {
		return _isDefault;
	}

	public void setDefault(final Boolean value) {
		_isDefault = value;
	}

	public String getCatalogMask() {
		return _catalogMask;
	}

	public void setCatalogMask(final String value) {
		_catalogMask = value;
	}

	public String getTradeMask() {
		return _tradeMask;
	}

	public void setTradeMask(final String value) {
		_tradeMask = value;
	}

	public static ProductCategory find(final Integer id) throws Exception {
		return (ProductCategory) new ProductCategoryRepository(null).find(new EntityIdentity("CategoryId", id));
	}
}
