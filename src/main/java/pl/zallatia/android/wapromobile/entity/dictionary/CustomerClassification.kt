/*
 * Holds one customer classification record, keyed by "ClassificationId": an id, a name, a
 * description and an integer default marker. The short constructors forward to ones that take an
 * Entity, falling back to the class's shared Entity, and those set the identity before the body
 * fills the fields. Unlike Company, the setters only store values, with no change notification and
 * no modified marking. find loads a record through CustomerClassificationRepository.
 */
package pl.zallatia.android.wapromobile.entity.dictionary

import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityElement
import ZallaTia.Common.Entity.EntityIdentity
import ZallaTia.Common.Entity.EntityState

import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.repository.datarepository.dictionary.CustomerClassificationRepository

class CustomerClassification : EntityElement {
    var classificationId: Int?
        @JvmName("classificationId_") get() = getClassificationId()
        @JvmName("classificationId_") set(value) { setClassificationId(value) }
    var name: String?
        @JvmName("name_") get() = getName()
        @JvmName("name_") set(value) { setName(value) }
    var isDefault: Int?
        @JvmName("isDefault_") get() = getIsDefault()
        @JvmName("isDefault_") set(value) { setIsDefault(value) }

    private var _classificationId: Int? = null
    private var _name: String? = null
    private var _description: String? = null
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
     * This form leaves _isDefault null; the four-value constructor is the one that sets it.
     */
    constructor(classificationId: Int?, name: String?, description: String?)
        : this(_entity, classificationId, name, description)

    constructor(entity: Entity, classificationId: Int?, name: String?, description: String?)
        : this(entity, EntityIdentity("ClassificationId", classificationId)) {
        // setIdentity already ran in the delegated constructor with the same id, so the identity
        // and _classificationId agree at first. A later setClassificationId changes only the
        // field.
        this._classificationId = classificationId
        this._name = name
        this._description = description
    }

    constructor(classificationId: Int?, name: String?, description: String?, isDefault: Int?)
        : this(_entity, classificationId, name, description, isDefault)

    constructor(entity: Entity, classificationId: Int?, name: String?, description: String?, isDefault: Int?)
        : this(entity, EntityIdentity("ClassificationId", classificationId)) {

        this._classificationId = classificationId
        this._name = name
        this._description = description
        this._isDefault = isDefault
    }

    fun getClassificationId(): Int? {
        return _classificationId
    }

    fun setClassificationId(classificationId: Int?) {
        this._classificationId = classificationId
    }

    fun getName(): String? {
        return _name
    }

    fun setName(name: String?) {
        this._name = name
    }

    fun getDescription(): String? {
        return _description
    }

    fun setDescription(description: String?) {
        this._description = description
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
        private val _entity = Entity(EntityType.CustomerClassification.value)

        @JvmStatic
        @Throws(Exception::class)
        fun find(customerClassificationId: Int): CustomerClassification? {
            val identity = EntityIdentity("ClassificationId", customerClassificationId)
            return CustomerClassificationRepository(null).find(identity) as CustomerClassification?
        }
    }
}
