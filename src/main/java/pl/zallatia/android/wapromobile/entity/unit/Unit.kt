/*
 * Represents a measurement unit entity with an identifier, a name and a divisibility flag. Each
 * setter writes a backing field, raises a change notice and calls modified(). The value
 * constructor also sets an identity keyed "UnitId". Validation covers only Name, and only when
 * isConnectionAvailable returns true. The companion find loads a unit by identifier through
 * UnitRepository.
 */
package pl.zallatia.android.wapromobile.entity.unit

import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityIdentity
import ZallaTia.Common.Validation.PropertyValidation
import pl.zallatia.android.wapromobile.entity.BasePersistanceEntityElement
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.entity.EntityValidationHelper
import pl.zallatia.android.wapromobile.repository.product.UnitRepository

/**
 * Unit implementation for entity element
 */
class Unit(entity: Entity?) : BasePersistanceEntityElement(entity) {
    @JvmName("getUnitId_") fun getUnitId(): Int? = unitId
    @JvmName("getName_") fun getName(): String? = name

    private var _unitId: Int? = null

    /**
     * Identifier ID.
     */
    var unitId: Int?
        get() = _unitId
        @Throws(Exception::class)
        set(unitId) {
            _unitId = unitId
            onPropertyChange("UnitId", unitId)
            modified()
        }

    private var _name: String? = null

    /**
     * Unit name.
     */
    var name: String?
        get() = _name
        @Throws(Exception::class)
        set(name) {
            _name = name
            onPropertyChange("Name", name)
            modified()
        }

    private var _divisible: Boolean? = null

    var divisible: Boolean?
        get() = _divisible
        @Throws(Exception::class)
        set(divisible) {
            _divisible = divisible
            onPropertyChange("Divisible", divisible)
            modified()
        }


    /**
     * Constructor with entity and identity.
     */
    constructor(entity: Entity?, identity: EntityIdentity) : this(entity) {
        // The identity is applied after the primary constructor has run with the given entity.
        setIdentity(identity)
    }

    /**
     * Base constructor.
     */
    constructor() : this(_entity)

    /**
     * Construction with values.
     */
    constructor(unitId: Int?, name: String?, divisible: Boolean?) : this(_entity, EntityIdentity("UnitId", unitId)) {
        // The identity was already built from unitId in the delegating call. The fields are then
        // written directly, so no change notices are raised.
        _unitId = unitId
        _name = name
        _divisible = divisible
    }

    @Throws(Exception::class)
    override fun getValidateInfo(propertyName: String): PropertyValidation? {
        // Returns null for every property while isConnectionAvailable is false.
        if (isConnectionAvailable(propertyName)) {
            if (propertyName == "Name") {
                // Passes the label, the current name, 50 and true to validateText. Any other
                // property name falls through to null.
                return EntityValidationHelper.validateText(propertyName, Unit.FieldNameLabel, name, 50, true)
            }
        }

        return null
    }

    companion object {

        /**
         * Label Name.
         */
        private val FieldNameLabel = "Nazwa"

        /**
         * Default entity.
         */
        private val _entity = Entity(EntityType.Unit.getValue())

        @JvmStatic
        @Throws(Exception::class)
        fun find(unitId: Int): Unit {
            // The cast throws if the repository returns null or an object that is not a Unit.
            return UnitRepository(null).find(EntityIdentity("UnitId", unitId)) as Unit
        }
    }
}
