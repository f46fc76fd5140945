/*
 * Holds one attribute value for an app card and source as a persisted entity element. Each setter
 * stores its field, raises a named property change and marks the record modified, while the
 * all-field constructors assign fields directly with neither. Reading value checks the stored text
 * against its attribute's type and returns an empty string where it does not fit.
 */
package pl.zallatia.android.wapromobile.entity.attributes

import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityIdentity
import ZallaTia.Common.Entity.EntityState
import java.text.ParseException
import java.text.SimpleDateFormat
import pl.zallatia.android.wapromobile.entity.BasePersistanceEntityElement
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.utils.Cloner

class AttributeValue : BasePersistanceEntityElement, Cloneable {
    /**
     * The JVM getter is renamed because the explicit getAttributeValueBinaryCollectionId method
     * below already has that signature; catalogIndex and getCatalogIndex clash the same way.
     */
    val attributeValueBinaryCollectionId: Int?
        @JvmName("attributeValueBinaryCollectionId_") get() = getAttributeValueBinaryCollectionId()
    val catalogIndex: String?
        @JvmName("catalogIndex_") get() = getCatalogIndex()
    /**
     * Renamed since the attributeId property already generates a getter with this JVM signature;
     * getValue is renamed for the same reason.
     */
    @JvmName("getAttributeId_") fun getAttributeId(): Int? = attributeId
    @JvmName("getValue_") fun getValue(): String? = value
    private var _appCardId: Int? = null
    private var _sourceId: Int? = null
    private var _attributeId: Int? = null
    private var _value: String? = null
    val attributeValueBinaryId: Int?
        get() = _attributeValueBinaryId
    private var _attributeValueBinaryId: Int? = null
    private var _catalogIndex: String? = null
    private var _attributeValueBinaryCollectionId: Int? = null

    public override fun clone(): Any {
        return super.clone()
    }

    var appCardId: Int?
        get() = _appCardId
        set(value) {
            _appCardId = value
            onPropertyChange("AppCardId", value)
            modified()
        }

    var sourceId: Int?
        get() = _sourceId
        set(value) {
            _sourceId = value
            onPropertyChange("SourceId", value)
            modified()
        }

    var attributeId: Int?
        get() = _attributeId
        set(value) {
            _attributeId = value
            onPropertyChange("AttributeId", value)
            modified()
        }

    var value: String?
        get() {
            // The attribute is looked up by id, with 0 when unset; if the lookup or type mapping
            // throws, the raw stored text is returned unchecked.
            val type: AttributeType
            try {
                val attribute = Attribute.find(attributeId ?: 0)
                type = AttributeType.getType(attribute?.attributeTypeId ?: 0)
            } catch (ex: Exception) {
                return _value
            }

            // Integer and Real text that does not parse reads as an empty string: as Integer, "12"
            // stays "12" but "1.5" becomes an empty string; null passes through as null.
            when (type) {
                AttributeType.Integer ->
                    try {
                        _value?.toInt()
                        return _value
                    } catch (ex: NumberFormatException) {
                        return ""
                    }
                AttributeType.Real ->
                    try {
                        _value?.toDouble()
                        return _value
                    } catch (ex: NumberFormatException) {
                        return ""
                    }
                // Date text survives only if one of the patterns in canBeParsedToDate accepts it;
                // null stays null.
                AttributeType.Date ->
                {
                    if (_value != null) {
                        if (!canBeParsedToDate(_value!!)) {
                            return ""
                        }
                    }
                    return _value
                }
                else -> return _value
            }
        }
        set(value) {
            // The text is stored unchecked, since type checks happen only on read, so the stored
            // text can differ from what the getter returns.
            _value = value
            this.onPropertyChange("Value", value)
            modified()
        }

    constructor(entity: Entity?) : super(entity)
    constructor(entity: Entity?, identity: EntityIdentity) : super(entity) {
        setIdentity(identity)
    }
    constructor() : this(_entity)
    /**
     * Fills the backing fields directly, so no property change fires and the record is not marked
     * modified.
     */
    constructor(
        entity: Entity?, appCardId: Int?, sourceId: Int?,
        attributeId: Int?, value: String?,
        attributeValueBinaryId: Int?, catalogIndex: String?, attributeValueBinaryCollectionId: Int?
    ) : super(entity) {
        _appCardId = appCardId
        _sourceId = sourceId
        _attributeId = attributeId
        _value = value
        _attributeValueBinaryId = attributeValueBinaryId
        _catalogIndex = catalogIndex
        _attributeValueBinaryCollectionId = attributeValueBinaryCollectionId
    }

    constructor(
        appCardId: Int?, sourceId: Int?,
        attributeId: Int?, value: String?,
        attributeValueBinaryId: Int?, catalogIndex: String?, attributeValueBinaryCollectionId: Int?
    ) : this(_entity, appCardId, sourceId, attributeId, value, attributeValueBinaryId, catalogIndex, attributeValueBinaryCollectionId) {
    }

    /**
     * True only for text that parses as a non-zero integer: "1" or "-3" give true, while "0",
     * null, "1.0" or other text give false.
     */
    fun toBool(): Boolean {
        return if (((_value?.length ?: 0) > 0) && ((_value?.toIntOrNull() ?: 0) != 0)) true else false
    }

    /**
     * Fields are read through the getters, so value arrives already filtered by type; they are
     * assigned directly, so no change notifications fire, and the state is looked up again from
     * the source's state value.
     */
    fun copyValues(attributeValue: AttributeValue) {
        _appCardId = Cloner.clone(attributeValue.appCardId)
        _sourceId = Cloner.clone(attributeValue.sourceId)
        _attributeId = Cloner.clone(attributeValue.attributeId)
        _value = Cloner.clone(attributeValue.value)
        _attributeValueBinaryId = Cloner.clone(attributeValue.attributeValueBinaryId)
        _catalogIndex = Cloner.clone(attributeValue.getCatalogIndex())
        setState(EntityState.getType(Cloner.clone(attributeValue.state.value)))
        _attributeValueBinaryCollectionId =
            Cloner.clone(attributeValue.getAttributeValueBinaryCollectionId())
    }

    fun getCatalogIndex(): String? {
        return _catalogIndex
    }

    fun getAttributeValueBinaryCollectionId(): Int? {
        return _attributeValueBinaryCollectionId
    }

    companion object {
        private val _entity = Entity(EntityType.AttributeValue.value)

        private fun canBeParsedToDate(dateString: String): Boolean {
            val formats = listOf(
                "yyyy-MM-dd",
                "dd.MM.yyyy",
                "MM/dd/yyyy",
                "dd-MM-yyyy",
                "yyyy/MM/dd",
                "dd MMM yyyy",
                "dd MMMM yyyy",
                "EEE, dd MMM yyyy"
            )
            for (format in formats) {
                if (isValidDate(dateString, format)) {
                    return true
                }
            }
            return false
        }

        private fun isValidDate(dateString: String, format: String): Boolean {
            // Non-lenient parsing rejects out-of-range parts such as month 13 instead of rolling
            // them over. parse(String) stops at the end of the match, so trailing text such as
            // "2024-01-05xyz" still passes. The month and day names use the default locale.
            val dateFormat = SimpleDateFormat(format)
            dateFormat.isLenient = false
            return try {
                dateFormat.parse(dateString)
                true
            } catch (e: ParseException) {
                false
            }
        }
    }
}
