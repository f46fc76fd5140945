package pl.zallatia.android.opt.domain.model

import pl.zallatia.android.wapromobile.entity.product.ProductAssignment as ProductAssignmentEntity

/**
 * The protected constructor leaves Build as the way to create instances, so the private setters
 * are only called there.
 */
class ProductAssignment protected constructor(){
    var productAssignmentId = 0
        private set
    var productId = 0
        private set
    var productAssignedId = 0
        private set
    var amount = 0.0
        private set
    var minAmount = 0.0
        private set
    var unit: String? = null
        private set
    var unitId = 0
        private set
    var amountAssignment = 0.0
        private set
    var conversionRate = 0.0
        private set
    var isRounding = false
        private set
    var type: String? = null
        private set
    var order = 0
        private set

    companion object {
        @JvmStatic
        @Throws(Exception::class)
        fun Build(assignmentEntity: ProductAssignmentEntity?): ProductAssignment? {
            // Unlike the other fields, unit and type are passed through unchanged and may stay
            // null.
            if (assignmentEntity == null)
                return null

            // Missing entity values fall back to zero / false
            return Build(
                if (assignmentEntity.productAssignmentId != null) assignmentEntity.productAssignmentId!! else 0,
                if (assignmentEntity.productId != null) assignmentEntity.productId!! else 0,
                if (assignmentEntity.productAssignedId != null) assignmentEntity.productAssignedId!! else 0,
                if (assignmentEntity.amount != null) assignmentEntity.amount!!.toDouble() else 0.0,
                if (assignmentEntity.minAmount != null) assignmentEntity.minAmount!!.toDouble() else 0.0,
                assignmentEntity.unit,
                if (assignmentEntity.unitId != null) assignmentEntity.unitId!! else 0,
                if (assignmentEntity.amountAssignment != null) assignmentEntity.amountAssignment!!.toDouble() else 0.0,
                if (assignmentEntity.conversionRate != null) assignmentEntity.conversionRate!!.toDouble() else 0.0,
                if (assignmentEntity.rounding != null) assignmentEntity.rounding!! else false,
                assignmentEntity.type,
                if (assignmentEntity.order != null) assignmentEntity.order!! else 0
            )
        }

        /**
         * Performs no checks, so values such as a zero conversion rate are stored as given.
         */
        @JvmStatic
        fun Build(productAssignmentId: Int, productId: Int, productAssignedId: Int, amount: Double, minAmount: Double, unit: String?, unitId: Int, amountAssignment: Double, conversionRate: Double, rounding: Boolean, type: String?, order: Int
        ): ProductAssignment {
            val pa = ProductAssignment()
            pa.productAssignmentId = productAssignmentId
            pa.productId = productId
            pa.productAssignedId = productAssignedId
            pa.amount = amount
            pa.minAmount = minAmount
            pa.unit = unit
            pa.unitId = unitId
            pa.amountAssignment = amountAssignment
            pa.conversionRate = conversionRate
            pa.isRounding = rounding
            pa.type = type
            pa.order = order
            return pa
        }

        /**
         * String constants spelled like the property names; only six of the twelve properties have
         * one.
         */
        const val ProductAssignmentId = "ProductAssignmentId"
        const val ProductId = "ProductId"
        const val ProductAssignedId = "ProductAssignedId"
        const val Amount = "Amount"
        const val Unit = "Unit"
        const val Order = "Order"
    }
}
