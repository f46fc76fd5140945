/*
 * Keeps document lines whose product id is in the favourite set.
 */
package pl.zallatia.android.opt.domain.specifications

import pl.zallatia.android.opt.domain.model.DocumentDetailModel
import pl.zallatia.android.opt.tools.specification.AbstractSpecification

class DocumentDetailModelFavouriteSpecification(private val favouriteIds: Set<Int>): AbstractSpecification<DocumentDetailModel>() {

    override fun isSatisfiedBy(documentDetailModel: DocumentDetailModel): Boolean {
        // A missing product maps to -1, so such a line matches only if the set holds -1.
        return favouriteIds.contains(documentDetailModel.product?.productIdKt ?: -1)
    }
}
