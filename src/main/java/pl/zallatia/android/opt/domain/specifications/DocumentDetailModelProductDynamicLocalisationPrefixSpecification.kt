/*
 * Keeps document lines whose product location path is the prefix itself or lies beneath it, with
 * segments separated by backslashes.
 */
package pl.zallatia.android.opt.domain.specifications

import pl.zallatia.android.opt.domain.model.DocumentDetailModel
import pl.zallatia.android.opt.tools.specification.AbstractSpecification

class DocumentDetailModelProductDynamicLocalisationPrefixSpecification(private val prefix: String): AbstractSpecification<DocumentDetailModel>() {

    override fun isSatisfiedBy(t: DocumentDetailModel): Boolean {
        val path = t.product?.locationTreePathKt
        if (path != null) {
            // Example: prefix A\B matches A\B and A\B\C but not A\BC.
            return path == prefix || path.startsWith("$prefix\\")
        }
        return false
    }
}
