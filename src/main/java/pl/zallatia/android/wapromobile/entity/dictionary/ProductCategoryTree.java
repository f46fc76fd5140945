/*
 * Tree node keyed by CategoryId whose parent link is just another category id held in a field;
 * nothing here checks that the parent exists or that links form no cycle, and the setters only
 * assign fields without updating the identity set by the constructor.
 */
package pl.zallatia.android.wapromobile.entity.dictionary;

import ZallaTia.Common.Entity.Entity;
import ZallaTia.Common.Entity.EntityIdentity;
import pl.zallatia.android.wapromobile.entity.BasePersistanceEntityElement;
import pl.zallatia.android.wapromobile.entity.EntityType;

/**
 * Node of the product category tree.
 */
public class ProductCategoryTree extends BasePersistanceEntityElement {
	private static final Entity _entity = new Entity(EntityType.ProductCategoryTree.getValue());
	private Integer _categoryId;
	private String _name;
	/**
	 * A plain nullable id; nothing here gives null any meaning.
	 */
	private Integer _parentCategoryId;

	public ProductCategoryTree() {
		super(_entity);
	}

	public ProductCategoryTree(final Integer categoryId, final String name, final Integer parentCategoryId) {
		this();
		setIdentity(new EntityIdentity("CategoryId", categoryId));
		_categoryId = categoryId;
		_name = name;
		_parentCategoryId = parentCategoryId;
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

	public Integer getParentCategoryId() {
		return _parentCategoryId;
	}

	public void setParentCategoryId(final Integer value) {
		_parentCategoryId = value;
	}
}
