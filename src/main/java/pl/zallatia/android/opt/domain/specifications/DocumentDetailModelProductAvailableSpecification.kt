/*
 * Filters document lines by product availability. Pattern "1" keeps available products, any other
 * non-null pattern keeps unavailable ones, and a null pattern keeps every line.
 */
package pl.zallatia.android.opt.domain.specifications

import pl.zallatia.android.opt.domain.model.DocumentDetailModel
import pl.zallatia.android.opt.domain.model.Product
import pl.zallatia.android.opt.tools.specification.AbstractSpecification
import pl.zallatia.android.wapromobile.entity.product.ProductTypeType

class DocumentDetailModelProductAvailableSpecification(namePattern: String?): AbstractSpecification<DocumentDetailModel>() {
    private val isEmpty: Boolean
    private val isAvailable: Boolean

    init {
        isEmpty = namePattern == null
        isAvailable = if (!isEmpty) namePattern!!.compareTo("1") == 0 else true;
    }

    override fun isSatisfiedBy(documentDetailModel: DocumentDetailModel): Boolean {
        if (this.isEmpty)
            return true

        val product: Product = documentDetailModel.product ?: return false

        // Services, deposits and package-type products pass whatever their availability. A line
        // without a product was already rejected above.
        return if (product.isService || product.isDeposit || product.productTypeKt == ProductTypeType.Package.value) true else isAvailable == product.isAvailable
    }
}
