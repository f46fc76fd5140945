/*
 * Holds one answer row of a survey result as a persistence entity, keeping every typed view of the
 * answer in one shared string field. Each setter writes a backing field, raises a property-change
 * notice under its own property name, then calls modified(). The selected, boolean and decimal
 * getters parse that string back and return null when it is missing or unparseable. The value
 * constructor writes the backing fields directly, so it raises no notices and makes no modified()
 * call.
 */
package pl.zallatia.android.wapromobile.entity.survey

import ZallaTia.Common.Entity.Entity
import pl.zallatia.android.wapromobile.entity.BasePersistanceEntityElement
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.entity.attributes.AttributeBinaryValue
import java.math.BigDecimal

class SurveyResultDetail(entity: Entity?) : BasePersistanceEntityElement(entity) {
    var binaryValue: MutableList<AttributeBinaryValue>? = null

    private var _surveyResultId: Int? = null
    var surveyResultId: Int?
        get() = _surveyResultId
        @Throws(Exception::class)
        set(surveyResultId) {
            _surveyResultId = surveyResultId
            onPropertyChange("SurveyResultId", surveyResultId)
            modified()
        }

    private var _surveyAnswerId: Int? = null
    var surveyAnswerId: Int?
        get() = _surveyAnswerId
        @Throws(Exception::class)
        set(surveyAnswerId) {
            _surveyAnswerId = surveyAnswerId
            onPropertyChange("SurveyAnswerId", surveyAnswerId)
            modified()
        }

    private var _value: String? = null
    var value: String?
        get() = _value
        @Throws(Exception::class)
        set(value) {
            _value = value
            onPropertyChange("Value", value)
            modified()
        }

    /**
     * Parses the shared string as an integer, so "3" gives 3, while null or text such as "2.5"
     * gives null rather than throwing.
     */
    var selectedValue: Int?
        get() {
            val valStr = value
            if (valStr == null) {
                return null
            } else {
                try {
                    return valStr.toInt()
                } catch (ex: NumberFormatException) {
                    return null
                }
            }
        }
        @Throws(Exception::class)
        set(selectedValue) {
            // Writes the backing field, not value, so only a "SelectedValue" notice is raised and
            // no "Value" notice.
            _value = selectedValue?.toString()
            onPropertyChange("SelectedValue", selectedValue)
            modified()
        }

    var booleanValue: Boolean?
        get() {
            val valStr = value
            if (valStr == null) {
                return null
            } else {
                // Only the exact string "1" reads as true; "0", "true" or any other text reads as
                // false.
                return valStr.compareTo("1") == 0
            }
        }
        @Throws(Exception::class)
        set(value) {
            // null stays null, true is stored as "1" and false as "0", which is the form the
            // getter reads back.
            _value = value?.let { v ->
                if (v) "1" else "0"
            }
            onPropertyChange("BooleanValue", value)
            modified()
        }


    var bigDecimalValue: BigDecimal?
        get() {
            val valStr = value
            if (valStr == null) {
                return null
            }
            try {
                // BigDecimal("12.50") keeps scale 2; text such as "abc" throws
                // NumberFormatException and the getter returns null.
                return BigDecimal(valStr)
            } catch (ex: NumberFormatException) {
                return null
            }
        }
        @Throws(Exception::class)
        set(value) {
            // toPlainString stores no exponent, so a value of 1E+3 is written as "1000", which
            // selectedValue can also parse.
            _value = value?.toPlainString()
            onPropertyChange("BigDecimalValue", value)
            modified()
        }
        
    /**
     * Reuses the one default entity held in the companion object.
     */
    constructor() : this(_entity)

    constructor(surveyResultId: Int?, surveyAnswerId: Int?, value: String?) : this(_entity) {
        // Backing fields are set directly, so construction raises no change notices.
        _surveyResultId = surveyResultId
        _surveyAnswerId = surveyAnswerId
        _value = value
    }

    companion object {
        private val _entity = Entity(EntityType.SurveyResultDetail.getValue())
    }
}
