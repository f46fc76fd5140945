/*
 * Links a product to a user, with an optional customer and document type. After construction only
 * the id can be replaced.
 */
package pl.zallatia.android.wapromobile.entity.favourite

class FavouriteProduct(
    private var _favouriteProductId : Int,
    private val _productId : Int,
    private val _customerId : Int?,
    private val _documentTypeId : Int?,
    private val _userId : Int,
    private val _synchState : Int = 0)
{
    /**
     * Same as the primary constructor with synchState 0, giving Java callers a five-argument form
     * without default arguments.
     */
    constructor(favouriteProductId: Int, productId: Int, customerId: Int?, documentTypeId: Int?, userId: Int) :
        this(favouriteProductId, productId, customerId, documentTypeId, userId, 0)

    var favouriteProductId : Int
        get() = _favouriteProductId
        set(value) {_favouriteProductId = value}

    val productId : Int
        get() = _productId

    val customerId : Int?
        get() = _customerId

    val documentTypeId : Int?
        get() = _documentTypeId

    val userId : Int
        get() = _userId

    val synchState : Int
        get() = _synchState
}
