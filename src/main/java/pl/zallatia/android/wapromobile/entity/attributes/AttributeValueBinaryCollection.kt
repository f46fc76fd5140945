/*
 * Pairs a binary attribute value id with a collection id as a persisted entity element. The
 * constructors set both ids directly, and copyValues copies another instance's ids and state into
 * this one; both getters are private, so the ids are read only inside this class.
 */
package pl.zallatia.android.wapromobile.entity.attributes

import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityIdentity
import ZallaTia.Common.Entity.EntityState
import pl.zallatia.android.wapromobile.entity.BasePersistanceEntityElement
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.utils.Cloner

class AttributeValueBinaryCollection : BasePersistanceEntityElement, Cloneable{

    private var _attributeValueBinaryCollectionId:Int? = null
    private var _attributeValueBinaryId:Int? = null

    public override fun clone(): Any {
        return super.clone()
    }

    private val attributeValueBinaryId:Int?
        get() = _attributeValueBinaryId

    private val attributeValueBinaryCollectionId:Int?
        get() = _attributeValueBinaryCollectionId

    constructor(entity: Entity?) : super(entity)
    constructor(entity: Entity?, identity: EntityIdentity) : super(entity) {
        setIdentity(identity)
    }
    /**
     * Binds the shared AttributeValueBinaryCollection entity descriptor from the companion object.
     */
    constructor() : this(_entity)
    constructor(entity: Entity?, attributeValueBinaryCollectionId:Int?, attributeValueBinaryId: Int?) : super(entity) {
        _attributeValueBinaryCollectionId = attributeValueBinaryCollectionId
        _attributeValueBinaryId           = attributeValueBinaryId
    }
    constructor(attributeValueBinaryCollectionId:Int?, attributeValueBinaryId: Int?) : this(_entity, attributeValueBinaryCollectionId, attributeValueBinaryId) {}

    fun copyValues(attributeValueBinaryCollection: AttributeValueBinaryCollection) {
        _attributeValueBinaryCollectionId = Cloner.clone(attributeValueBinaryCollection.attributeValueBinaryCollectionId)
        _attributeValueBinaryId           = Cloner.clone(attributeValueBinaryCollection.attributeValueBinaryId)
        // The state is rebuilt from the source's state value instead of sharing the source's state
        // object.
        setState(EntityState.getType(Cloner.clone(attributeValueBinaryCollection.state.value)))
    }

    companion object {
        private val _entity = Entity(EntityType.AttributeValueBinaryCollection.value)
    }
}
