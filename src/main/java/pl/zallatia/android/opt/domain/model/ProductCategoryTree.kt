/*
 * Holds a category's id, warehouse, name, parent id and level for a category tree. Build always
 * creates instances with level 0, while warehouseId and level stay writable afterwards.
 */
package pl.zallatia.android.opt.domain.model

class ProductCategoryTree protected constructor() {
    var categoryId: Int = 0
        private set
    var warehouseId = 0
    var categoryName: String = ""
        private set
    var parentCategoryId = 0
        private set
    var level = 0

    companion object {
        const val NULL_PARENT = -1;

        @JvmStatic
        fun Build(categoryId: Int, warehouseId: Int, categoryName: String,
                  parentCategoryId: Int): ProductCategoryTree {
            val productCategoryTree = ProductCategoryTree();
            productCategoryTree.categoryId = categoryId;
            productCategoryTree.warehouseId = warehouseId;
            productCategoryTree.categoryName = categoryName;

            productCategoryTree.parentCategoryId = parentCategoryId;
            productCategoryTree.level = 0;

            return productCategoryTree;
        }

        /**
         * Empty marks its parent with NULL_PARENT (-1) and uses 0 for the id and the warehouse.
         */
        @JvmField
        val Empty: ProductCategoryTree = Build(0, 0, "", NULL_PARENT)
    }
}
