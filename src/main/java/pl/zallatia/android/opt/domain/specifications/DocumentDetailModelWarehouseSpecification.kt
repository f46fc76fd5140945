/*
 * Keeps document detail positions whose product's warehouse name contains the pattern, ignoring
 * case. An empty pattern matches every position.
 */
package pl.zallatia.android.opt.domain.specifications

import pl.zallatia.android.opt.domain.model.DocumentDetailModel
import pl.zallatia.android.opt.infrastructure.util.StringUtils
import pl.zallatia.android.opt.tools.specification.AbstractSpecification

/**
 * Specyfikacja obiektu DocumentDetailModel po magazynie
 **/
class DocumentDetailModelWarehouseSpecification(
        private val namePattern: String

) : AbstractSpecification<DocumentDetailModel>() {

    private val isEmpty = namePattern.isEmpty()

    override fun isSatisfiedBy(documentDetailModel: DocumentDetailModel): Boolean {
        if (isEmpty) {
            return true
        }

        // A missing product or warehouse makes the name null, and the helper receives it as is.
        return StringUtils.containsIgnoreCase(documentDetailModel.product?.warehouseKt?.name, namePattern)
    }

}
