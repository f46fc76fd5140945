/*
 * Holds one attribute definition: its card, type, name, value bounds, default, required flag,
 * order, dictionary, editability, list values and mask, all kept in nullable private fields.
 * Kotlin properties forward to explicit get and set methods, some of them read-only, and a few
 * values are derived when read. Instances sort by sequence and then by name, and validation covers
 * only the name. The companion keeps one shared Attribute entity for constructors that take none,
 * and it looks attributes up by id through AttributeRepository.
 */
package pl.zallatia.android.wapromobile.entity.attributes

import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityIdentity
import ZallaTia.Common.Validation.PropertyValidation

import android.util.Log

import pl.zallatia.android.wapromobile.entity.BasePersistanceEntityElement
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.entity.EntityValidationHelper
import pl.zallatia.android.wapromobile.entity.document.AppCardIdentifier
import pl.zallatia.android.wapromobile.repository.attributes.AttributeRepository

class Attribute : BasePersistanceEntityElement, Comparable<Attribute> {
    /**
     * Each property's accessors get a JvmName with a trailing underscore. This keeps their JVM
     * signatures from clashing with the explicit getAttributeId and setAttributeId style methods
     * below.
     */
    var attributeId: Int?
        @JvmName("attributeId_") get() = getAttributeId()
        @JvmName("attributeId_") set(value) { setAttributeId(value) }
    var attributeTypeId: Int?
        @JvmName("attributeTypeId_") get() = getAttributeTypeId()
        @JvmName("attributeTypeId_") set(value) { setAttributeTypeId(value) }
    var name: String?
        @JvmName("name_") get() = getName()
        @JvmName("name_") set(value) { setName(value) }
    var valueMin: String?
        @JvmName("valueMin_") get() = getValueMin()
        @JvmName("valueMin_") set(value) { setValueMin(value) }
    var valueMax: String?
        @JvmName("valueMax_") get() = getValueMax()
        @JvmName("valueMax_") set(value) { setValueMax(value) }
    var valueDefault: String?
        @JvmName("valueDefault_") get() = getValueDefault()
        @JvmName("valueDefault_") set(value) { setValueDefault(value) }
    var required: Int?
        @JvmName("required_") get() = getRequired()
        @JvmName("required_") set(value) { setRequired(value) }
    /**
     * Read-only. The raw editable flag has no setter and comes in only through the full
     * constructor.
     */
    val editable: Boolean
        @JvmName("editable_") get() = getEditable()
    val mask: String?
        @JvmName("mask_") get() = getMask()
    var sequence: Int?
        @JvmName("sequence_") get() = getSequence()
        @JvmName("sequence_") set(value) { setSequence(value) }
    val dictId: String
        @JvmName("dictId_") get() = getDictId()
    val listValues: String?
        @JvmName("listValues_") get() = getListValues()

    /**
     * Backing fields. _appCardId has no property and is reached only through getAppCardId and
     * setAppCardId.
     */
    private var _appCardId: Int? = null
    private var _attributeId: Int? = null
    private var _attributeTypeId: Int? = null
    private var _name: String? = null
    private var _valueMin: String? = null
    private var _valueMax: String? = null
    private var _valueDefault: String? = null
    private var _required: Int? = null
    private var _sequence: Int? = null
    private var _dictId: Int? = null
    private var _isEditable: Int? = null
    private var _listValues : String? = null
    private var _mask: String? = null

    constructor(entity: Entity?) : super(entity) {}

    /**
     * Uses the shared companion entity built from EntityType.Attribute.
     */
    constructor() : this(_entity) {}

    constructor(entity: Entity?, identity: EntityIdentity) : this(entity) {
        setIdentity(identity)
    }

    /**
     * Copies every field but sets no identity, unlike the constructor that takes an
     * EntityIdentity.
     */
    constructor(entity: Entity?, appCardId: Int?, attributeId: Int?, attributeTypeId: Int?, name: String?, valueMin: String?, valueMax: String?, valueDefault: String?, required: Int?, sequence: Int?, dict: Int?, isEditable: Int?, listValues: String?, mask: String?) : this(entity) {
        _appCardId = appCardId
        _attributeId = attributeId
        _attributeTypeId = attributeTypeId
        _name = name
        _valueMin = valueMin
        _valueMax = valueMax
        _valueDefault = valueDefault
        _required = required
        _sequence = sequence
        _dictId = dict
        _isEditable = isEditable
        _listValues = listValues
        _mask = mask
    }

    constructor(appCardId: Int?, attributeId: Int?, attributeTypeId: Int?, name: String?, valueMin: String?, valueMax: String?, valueDefault: String?, required: Int?, sequence: Int?, dict: Int?, isEditable: Int?, listValues: String?, mask: String?) : this(_entity, appCardId, attributeId, attributeTypeId, name, valueMin, valueMax, valueDefault, required, sequence, dict, isEditable, listValues, mask) {}

    fun getAppCardId(): Int? {
        return _appCardId
    }

    fun setAppCardId(appCardId: Int?) {
        this._appCardId = appCardId
    }

    fun getAttributeId(): Int? {
        return _attributeId
    }

    fun setAttributeId(attributeId: Int?) {
        this._attributeId = attributeId
    }

    fun getAttributeTypeId(): Int? {
        return _attributeTypeId
    }

    fun setAttributeTypeId(attributeTypeId: Int?) {
        this._attributeTypeId = attributeTypeId
    }

    fun getName(): String? {
        return _name
    }

    fun setName(name: String?) {
        this._name = name
    }

    fun getValueMin(): String? {
        return _valueMin
    }

    fun setValueMin(valueMin: String?) {
        this._valueMin = valueMin
    }

    fun getValueMax(): String? {
        return _valueMax
    }

    fun setValueMax(valueMax: String?) {
        this._valueMax = valueMax
    }

    fun getValueDefault(): String? {
        return _valueDefault
    }

    fun setValueDefault(valueDefault: String?) {
        this._valueDefault = valueDefault
    }

    fun getRequired(): Int? {
        return _required
    }

    fun setRequired(required: Int?) {
        this._required = required
    }

    /**
     * A missing flag counts as editable. Otherwise only 1 counts, so 0 or 2 gives false.
     */
    fun getEditable(): Boolean {
        if (_isEditable != null) {
            return _isEditable == 1;
        }
        return true;
    }

    fun getMask(): String? {
        return _mask;
    }

    fun getSequence(): Int? {
        return _sequence
    }

    fun setSequence(sequence: Int?) {
        this._sequence = sequence
    }

    /**
     * Returns the id as decimal text, e.g. 12 gives "12", and "0" when no dictionary is set.
     */
    fun getDictId(): String {
        if(_dictId != null) {
            return _dictId.toString()
        } else {
            return "0";
        }
    }

    fun getListValues(): String?  {
        return _listValues;
    }

    /**
     * Resets the product-card fields to empty values. The dictionary, editable flag, list values
     * and mask keep what they had.
     */
    fun setDefaults() {
        _appCardId = AppCardIdentifier.Product.value
        _attributeId = -1;
        _attributeTypeId = AttributeType.Invalid.value
        _name    = ""
        _valueMin     = ""
        _valueMax = ""
        _valueDefault = ""
        _required = 0
        _sequence = 0
    }

    /**
     * Sequence decides only when both are set and differ; e.g. 2 against 5 gives a negative
     * result. Otherwise names are compared, with the other's missing name counting as empty text
     * and a missing own name returning -1.
     */
    override fun compareTo(compareObject: Attribute): Int {

        if ((this._sequence != null && compareObject.getSequence() != null) && ((this._sequence  != compareObject.getSequence())))
            return this._sequence!!.compareTo(compareObject.getSequence() ?: 0) //Sortuj po pozycji na liście (sekwencji)

        return this._name?.compareTo(compareObject.getName() ?: "") ?: -1//Sortuj po nazwie (nie mają ustawionych sekwencji)
    }

    /**
     * Returns null when isConnectionAvailable rejects the property. Of all property names, only
     * Name gets a rule: EntityValidationHelper.validateText with limit 50 and true.
     */
    override fun getValidateInfo(propertyName: String): PropertyValidation? {
        Log.e("dsd", propertyName)

        when {
            !isConnectionAvailable(propertyName) -> {
                return null
            }
            //Name
            propertyName == "Name" -> {
                return EntityValidationHelper.validateText(propertyName, "322", _name, 50, true)
            }
            else -> {
                return null
            }
        }
    }

    companion object {
        /**
         * Shared by every Attribute built without its own entity.
         */
        private val _entity            = Entity(EntityType.Attribute.value)

        @JvmStatic
        fun find(attributeId: Int): Attribute? {
            return AttributeRepository(null).find(EntityIdentity("AttributeId", attributeId)) as Attribute?
        }
    }
}
