/*
 * Filters document lines by a case-insensitive substring match of the product category name
 * against the pattern. An empty pattern keeps every line.
 */
package pl.zallatia.android.opt.domain.specifications

import pl.zallatia.android.opt.domain.model.DocumentDetailModel
import pl.zallatia.android.opt.infrastructure.util.StringUtils
import pl.zallatia.android.opt.tools.specification.AbstractSpecification

class DocumentDetailModelProductCategorySpecification(private val namePattern: String): AbstractSpecification<DocumentDetailModel>() {
    private val isEmpty: Boolean = namePattern.length == 0

    override fun isSatisfiedBy(documentDetailModel: DocumentDetailModel): Boolean {
        if (this.isEmpty) {
            return true
        }
        // A missing product or category passes null to the matcher.
        return StringUtils.containsIgnoreCase(documentDetailModel.product?.categoryKt?.categoryName, namePattern);
    }
}
