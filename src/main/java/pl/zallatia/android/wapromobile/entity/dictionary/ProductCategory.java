/*
 * Product category keyed by CategoryId, tied to a warehouse id and carrying a default flag and two
 * mask strings. Each setter assigns its field before calling onPropertyChange with the matching
 * property name and then modified, so both run with the new value in place, and any exception they
 * throw reaches the caller. Only Name has a validation rule, and find loads by the single
 * CategoryId key through ProductCategoryRepository.
 */
package pl.zallatia.android.wapromobile.entity.dictionary;

import ZallaTia.Common.Entity.Entity;
import ZallaTia.Common.Entity.EntityIdentity;
import ZallaTia.Common.Validation.PropertyValidation;
import pl.zallatia.android.wapromobile.entity.BasePersistanceEntityElement;
import pl.zallatia.android.wapromobile.entity.EntityType;
import pl.zallatia.android.wapromobile.entity.EntityValidationHelper;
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

	/**
	 * Sets the identity and fields directly, without calling onPropertyChange or modified.
	 */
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

	/**
	 * Changes the field and raises the change, but the identity from the constructor keeps the old
	 * id.
	 */
	public void setCategoryId(final Integer value) throws Exception {
		_categoryId = value;
		onPropertyChange("CategoryId", value);
		modified();
	}

	public String getName() {
		return _name;
	}

	public void setName(final String value) throws Exception {
		_name = value;
		onPropertyChange("Name", value);
		modified();
	}

	public Integer getWarehouseId() {
		return _warehouseId;
	}

	public void setWarehouseId(final Integer value) throws Exception {
		_warehouseId = value;
		onPropertyChange("WarehouseId", value);
		modified();
	}

	public Boolean isDefault() {
		return _isDefault;
	}

	/**
	 * The property name raised is IsDefault, which differs from the method name.
	 */
	public void setDefault(final Boolean value) throws Exception {
		_isDefault = value;
		onPropertyChange("IsDefault", value);
		modified();
	}

	public String getCatalogMask() {
		return _catalogMask;
	}

	public void setCatalogMask(final String value) throws Exception {
		_catalogMask = value;
		onPropertyChange("CatalogMask", value);
		modified();
	}

	public String getTradeMask() {
		return _tradeMask;
	}

	public void setTradeMask(final String value) throws Exception {
		_tradeMask = value;
		onPropertyChange("TradeMask", value);
		modified();
	}

	@Override
	public PropertyValidation getValidateInfo(final String propertyName) throws Exception {
		// Any property other than Name, or a false isConnectionAvailable, returns null.
		if (isConnectionAvailable(propertyName) && propertyName.equals("Name"))
			return EntityValidationHelper.validateText(propertyName, "Nazwa", _name, 50, true);
		return null;
	}

	/**
	 * The cast throws ClassCastException if the repository returns another type.
	 */
	public static ProductCategory find(final Integer id) throws Exception {
		return (ProductCategory) new ProductCategoryRepository(null).find(new EntityIdentity("CategoryId", id));
	}
}
