/*
 * Holds one entry of an attribute's detail list: its own id, the owning attribute id, a name and a
 * sort position. Properties forward to explicit get and set methods and are renamed with JvmName
 * so their JVM signatures do not clash. Instances sort like attributes, by sequence and then by
 * name. The companion keeps a shared entity and loads details by id through
 * AttributeDetailRepository.
 */
package pl.zallatia.android.wapromobile.entity.attributes

import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityIdentity

import pl.zallatia.android.wapromobile.entity.BasePersistanceEntityElement
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.repository.attributes.AttributeDetailRepository

class AttributeDetail : BasePersistanceEntityElement, Comparable<AttributeDetail> {
    var attributeDetailId: Int?
        @JvmName("attributeDetailId_") get() = getAttributeDetailId()
        @JvmName("attributeDetailId_") set(value) { setAttributeDetailId(value) }
    var attributeId: Int?
        @JvmName("attributeId_") get() = getAttributeId()
        @JvmName("attributeId_") set(value) { setAttributeId(value) }
    var name: String?
        @JvmName("name_") get() = getName()
        @JvmName("name_") set(value) { setName(value) }
    var sequence: Int?
        @JvmName("sequence_") get() = getSequence()
        @JvmName("sequence_") set(value) { setSequence(value) }

    private var _attributeDetailId: Int? = null
    private var _attributeId: Int? = null
    private var _name: String? = null
    private var _sequence: Int? = null

    constructor(entity: Entity?) : super(entity) {}

    /**
     * Uses the shared companion entity built from EntityType.AttributeDetail.
     */
    constructor() : this(_entity) {}

    constructor(entity: Entity?, identity: EntityIdentity) : this(entity) {
        setIdentity(identity)
    }

    /**
     * Chains through the identity constructor with the shared entity, so the element's identity is
     * the AttributeDetailId key holding attributeDetailId before the fields are copied.
     */
    constructor(entity: Entity?, attributeDetailId: Int?, attributeId: Int?, name: String?, sequence: Int?) : this(_entity, EntityIdentity("AttributeDetailId", attributeDetailId)) {
        this._attributeDetailId = attributeDetailId
        this._attributeId = attributeId
        this._name = name
        this._sequence = sequence
    }

    constructor(attributeDetailId: Int?, attributeId: Int?, name: String?, sequence: Int?) : this(_entity, attributeDetailId, attributeId, name, sequence) {}

    fun getAttributeDetailId(): Int? {
        return _attributeDetailId
    }

    fun setAttributeDetailId(attributeDetailId: Int?) {
        this._attributeDetailId = attributeDetailId
    }

    fun getAttributeId(): Int? {
        return _attributeId
    }

    fun setAttributeId(attributeId: Int?) {
        this._attributeId = attributeId
    }

    fun getName(): String? {
        return _name
    }

    fun setName(name: String?) {
        this._name = name
    }

    fun getSequence(): Int? {
        return _sequence
    }

    fun setSequence(sequence: Int?) {
        this._sequence = sequence
    }

    /**
     * Sequence decides only when both are set and differ; e.g. 3 against 1 gives a positive
     * result. Otherwise names are compared, with a missing other name counting as empty and a
     * missing own name giving -1.
     */
    override fun compareTo(compareObject: AttributeDetail): Int {
        if (_sequence != null && compareObject.getSequence() != null && (_sequence != compareObject.getSequence())) {
            return _sequence!!.compareTo(compareObject.getSequence()!!);
        } else {
            return _name?.compareTo(compareObject.getName() ?: "") ?: -1
        }
    }

    companion object {
        private val _entity = Entity(EntityType.AttributeDetail.value)

        @JvmStatic
        fun find(aAttributeDetailId: Int?): AttributeDetail? {
            val attributeDetailRepository = AttributeDetailRepository(null)
            return attributeDetailRepository.find(EntityIdentity("AttributeDetailId", aAttributeDetailId)) as AttributeDetail?
        }
    }
}
