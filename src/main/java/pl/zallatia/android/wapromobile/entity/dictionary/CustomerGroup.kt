/*
 * Holds one customer group, keyed by "GroupId": its id, a price id, a BigDecimal discount, a name
 * and an integer default marker. Constructors without an Entity use the class's shared Entity and
 * delegate, so the identity is set before the fields are filled. The setters only store values;
 * they notify no one and mark nothing as modified. find fetches a group through
 * CustomerGroupRepository.
 */
package pl.zallatia.android.wapromobile.entity.dictionary

import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityElement
import ZallaTia.Common.Entity.EntityIdentity
import ZallaTia.Common.Entity.EntityState

import java.math.BigDecimal

import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.repository.datarepository.dictionary.CustomerGroupRepository

class CustomerGroup : EntityElement {
    var groupId: Int?
        @JvmName("groupId_") get() = getGroupId()
        @JvmName("groupId_") set(value) { setGroupId(value) }
    var priceId: Int?
        @JvmName("priceId_") get() = getPriceId()
        @JvmName("priceId_") set(value) { setPriceId(value) }
    var discount: BigDecimal?
        @JvmName("discount_") get() = getDiscount()
        @JvmName("discount_") set(value) { setDiscount(value) }
    var name: String?
        @JvmName("name_") get() = getName()
        @JvmName("name_") set(value) { setName(value) }
    var isDefault: Int?
        @JvmName("isDefault_") get() = getIsDefault()
        @JvmName("isDefault_") set(value) { setIsDefault(value) }

    private var _groupId: Int? = null
    private var _priceId: Int? = null
    private var _discount: BigDecimal? = null
    private var _name: String? = null
    private var _isDefault: Int? = null

    /**
     * Every instance starts in EntityState.New, whichever constructor is used.
     */
    constructor(entity: Entity) : super(EntityState.New, entity)

    constructor() : this(_entity)

    constructor(entity: Entity, identity: EntityIdentity) : super(EntityState.New, entity) {
        setIdentity(identity)
    }

    /**
     * This form leaves _isDefault null; the five-value constructor is the one that sets it.
     */
    constructor(groupId: Int?, priceId: Int?, discount: BigDecimal?, name: String?)
        : this(_entity, groupId, priceId, discount, name)

    constructor(entity: Entity, groupId: Int?, priceId: Int?, discount: BigDecimal?, name: String?)
        : this(entity, EntityIdentity("GroupId", groupId)) {

        // The identity was already built from the same groupId, so it matches _groupId until
        // setGroupId changes the field alone.
        this._groupId = groupId
        this._priceId = priceId
        this._discount = discount
        this._name = name
    }

    constructor(groupId: Int?, priceId: Int?, discount: BigDecimal?, name: String?, isDefault: Int?)
        : this(_entity, groupId, priceId, discount, name, isDefault)

    constructor(entity: Entity, groupId: Int?, priceId: Int?, discount: BigDecimal?, name: String?, isDefault: Int?)
        : this(entity, EntityIdentity("GroupId", groupId)) {

        this._groupId = groupId
        this._priceId = priceId
        this._discount = discount
        this._name = name
        this._isDefault = isDefault
    }

    fun getGroupId(): Int? {
        return _groupId
    }

    fun setGroupId(groupId: Int?) {
        this._groupId = groupId
    }

    fun getPriceId(): Int? {
        return _priceId
    }

    fun setPriceId(priceId: Int?) {
        this._priceId = priceId
    }

    fun getDiscount(): BigDecimal? {
        return _discount
    }

    /**
     * Stores the BigDecimal as given, with no scaling or rounding.
     */
    fun setDiscount(discount: BigDecimal?) {
        this._discount = discount
    }

    fun getName(): String? {
        return _name
    }

    fun setName(name: String?) {
        this._name = name
    }

    fun getIsDefault(): Int? {
        return _isDefault
    }

    fun setIsDefault(isDefault: Int?) {
        this._isDefault = isDefault
    }

    companion object {

        /**
         * One Entity shared by every instance built without an explicit entity.
         */
        private val _entity = Entity(EntityType.CustomerGroup.value)

        @JvmStatic
        @Throws(Exception::class)
        fun find(groupId: Int?): CustomerGroup? {
            return CustomerGroupRepository(null).find(EntityIdentity("GroupId", groupId)) as CustomerGroup?
        }
    }
}
