/*
 * Holds one loyalty-points redemption record: the customer, document, optional document detail
 * line, product, user, issue date, document number, points, worth, description and a sync state.
 * The constructor copies every argument into a private backing field. Each public Kotlin property
 * reads its field through a matching explicit getter. After construction, only the redemption id
 * can be changed.
 */
package pl.zallatia.android.wapromobile.entity.loyalty

import java.math.BigDecimal
import java.util.Date

public class LoyaltyRedemption {
    var loyaltyRedemptionId: Int
        @JvmName("loyaltyRedemptionId_") get() = getLoyaltyRedemptionId()
        @JvmName("loyaltyRedemptionId_") set(value) { setLoyaltyRedemptionId(value) }
    val customerId: Int
        @JvmName("customerId_") get() = getCustomerId()
    val documentId: Int
        @JvmName("documentId_") get() = getDocumentId()
    val documentDetailId: Int?
        @JvmName("documentDetailId_") get() = getDocumentDetailId()
    val productId: Int
        @JvmName("productId_") get() = getProductId()
    val userId: Int
        @JvmName("userId_") get() = getUserId()
    val issueDate: Date?
        @JvmName("issueDate_") get() = getIssueDate()
    val documentNumber: String?
        @JvmName("documentNumber_") get() = getDocumentNumber()
    val points: BigDecimal
        @JvmName("points_") get() = getPoints()
    val worth: BigDecimal
        @JvmName("worth_") get() = getWorth()
    val description: String?
        @JvmName("description_") get() = getDescription()
    private var _loyaltyRedemptionId: Int = 0
    private var _customerId: Int = 0
    private var _documentId: Int = 0
    /**
     * The initializer is always overwritten by the constructor, which may store null here.
     */
    private var _documentDetailId: Int? = 0
    private var _productId: Int = 0
    private var _userId: Int = 0
    private var _issueDate: Date? = null
    private var _documentNumber: String? = null
    /**
     * _points and _worth have no initializer. Kotlin accepts this because the only constructor
     * assigns both.
     */
    private var _points: BigDecimal
    private var _worth: BigDecimal
    private var _description: String? = null
    /**
     * No property exposes the sync state; it is read only through getSynchState(). It defaults to
     * 0 when the constructor argument is omitted.
     */
    private var _synchState: Int = 0

    constructor(loyaltyRedemptionId: Int, customerId: Int, documentId: Int, documentDetailId: Int?, productId: Int, userId: Int, issueDate: Date?, documentNumber: String?, points : BigDecimal, worth : BigDecimal,  description: String?, synchState: Int = 0){
        _loyaltyRedemptionId = loyaltyRedemptionId
        _customerId = customerId
        _documentId = documentId
        _documentDetailId = documentDetailId
        _productId = productId
        _userId = userId
        _issueDate = issueDate
        _documentNumber = documentNumber
        _points = points
        _worth = worth
        _description = description
        _synchState = synchState
    }

    public fun getLoyaltyRedemptionId() : Int {return  _loyaltyRedemptionId}
    /**
     * This is the only setter in the class, so every other field keeps its constructor value.
     */
    public fun setLoyaltyRedemptionId(value:Int){_loyaltyRedemptionId = value}

    public fun getCustomerId() : Int {return  _customerId}
    public fun getDocumentId() : Int {return  _documentId}
    public fun getDocumentDetailId() : Int? {return  _documentDetailId}
    public fun getProductId() : Int {return  _productId}
    public fun getUserId() : Int {return  _userId}
    public fun getIssueDate() : Date? {return  _issueDate}
    public fun getDocumentNumber() : String? {return  _documentNumber}
    public fun getPoints() : BigDecimal {return  _points}
    public fun getWorth() : BigDecimal {return  _worth}
    public fun getDescription() : String? {return  _description}
    public fun getSynchState() : Int {return  _synchState}
}
