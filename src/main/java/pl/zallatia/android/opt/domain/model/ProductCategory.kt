/*
 * Holds a category id, a name and a mutable level. Build creates instances with level 0, and Empty
 * is a shared instance with id 0 and a blank name.
 */
package pl.zallatia.android.opt.domain.model

class ProductCategory protected constructor() {
    var categoryId : Int = 0
        private set
    var categoryName : String = ""
        private set
    var level = 0

    companion object {
        const val NULL_PARENT = -1;

        @JvmStatic
        fun Build(categoryId : Int, categoryName : String, parentCategoryId : Int): ProductCategory {
            val productTreeItem = ProductCategory();

            productTreeItem.categoryId = categoryId;
            productTreeItem.categoryName = categoryName;
            productTreeItem.level = 0;

            return productTreeItem;
        }

        /**
         * A single shared instance; because level is public, changing it affects every user.
         */
        @JvmField
        val Empty : ProductCategory = Build(0, "", NULL_PARENT)
    }
}
