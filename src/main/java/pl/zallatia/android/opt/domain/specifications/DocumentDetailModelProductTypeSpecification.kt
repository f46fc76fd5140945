/*
 * Keeps document detail positions whose product type equals the given integer. Passing null
 * switches the filter off, so every position matches.
 */
package pl.zallatia.android.opt.domain.specifications

import pl.zallatia.android.opt.domain.model.DocumentDetailModel
import pl.zallatia.android.opt.tools.specification.AbstractSpecification

/**
 * Specyfikacja filtrujaca produkty po typie
 **/
class DocumentDetailModelProductTypeSpecification(
        namePattern: Int?

) : AbstractSpecification<DocumentDetailModel>() {

    // wartość zastępcza, gdy typ nie został podany
    private val namePattern: Int = namePattern ?: -2147483488
    /**
     * Inside initializers, the nullable constructor parameter shadows the property of the same
     * name. So this flag records whether null was passed, not the converted Int.
     */
    private val isEmpty = namePattern == null

    override fun isSatisfiedBy(documentDetailModel: DocumentDetailModel): Boolean {
        if (isEmpty)
            return true

        val product = documentDetailModel.product
        // Positions without a product never match a given type.
        return product != null && product.productTypeKt == namePattern
    }

}
