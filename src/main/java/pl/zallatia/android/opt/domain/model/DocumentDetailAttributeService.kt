/*
 * Checks one attribute value of a card and document line against its attribute definition: a
 * required flag and a minimum and maximum, read as dates, integers, reals or text lengths. Set
 * `attribute` before the first read of `attributeValue`, since the value built on that read takes
 * its id from it and is kept. `validate` works on the stored value directly, stops at the first
 * failed rule and leaves the reason in `message`.
 */
package pl.zallatia.android.opt.domain.model

import ZallaTia.Common.Exception.ExceptionHandler
import pl.zallatia.android.wapromobile.entity.attributes.Attribute
import pl.zallatia.android.wapromobile.entity.attributes.AttributeType
import pl.zallatia.android.wapromobile.entity.attributes.AttributeValue
import java.text.ParseException
import java.text.SimpleDateFormat

class DocumentDetailAttributeService(private val _appCardId: Int?, private val _docDetailId: Int?) {
    companion object {
        private val infoRequired = "Atrybut '%s' jest wymagany."
        private val infoMin = "Minimalna wartość dla atrybutu '%s' to %s."
        private val infoMax = "Maksymalna wartość dla atrybutu '%s' to %s."
        private val infoMinString = "Minimalna długość tekstu dla atrybutu '%s' to %s."
        private val infoMaxString = "Maksymalna długość tekstu dla atrybutu '%s' to %s."
    }

    private var _attributeValue: AttributeValue? = null
    var attribute: Attribute? = null

    var attributeValue: AttributeValue
        get() {
            // The value is built once and cached, so if `attribute` is still null at that point
            // its attribute id stays null.
            if (_attributeValue == null)
                _attributeValue =
                    AttributeValue(_appCardId, _docDetailId, attribute?.attributeId, null, null, null, null)

            return _attributeValue!!
        }
        @Throws(CloneNotSupportedException::class)
        set(value) {
            // Keeps a new instance filled by copyValues, not the object that was passed in.
            _attributeValue = AttributeValue()
            _attributeValue!!.copyValues(value)
        }

    /**
     * Only a failed rule writes this, and it is never reset to empty, so read it only after
     * validate returns false.
     */
    var message: String = ""
        private set

    fun validate(): Boolean {
        // With no definition there is nothing to check, so the value counts as valid.
        if (attribute == null)
            return true
        with(attribute!!) {
            if (required != null) {
                if (required == 1) {
                    // Only a required flag of exactly 1 applies. A value that was never read or
                    // set fails here too, because the backing field is checked rather than the
                    // getter.
                    if (_attributeValue == null || _attributeValue?.value == null || _attributeValue?.value == "") {
                        message = infoRequired.format(this.name)
                        return false
                    }
                }
            }
            // Bounds apply only to non-empty values, so an empty optional value passes. A null
            // type id is looked up as 0.
            if (valueMin != null && _attributeValue != null && _attributeValue?.value != null && _attributeValue?.value != "") {
                when (AttributeType.getType(attributeTypeId ?: 0)) {
                    AttributeType.Date -> {
                        try {
                            val sdf = SimpleDateFormat("yyyy-MM-dd")
                            // If either date parses to null, the whole validation returns true and
                            // the maximum check is skipped. A ParseException is handled and the
                            // code goes on to the maximum check.
                            val currentDate = sdf.parse(_attributeValue!!.value) ?: return true
                            val minDate = sdf.parse(valueMin) ?: return true
                            if (currentDate.before(minDate)) {
                                message = infoMin.format(this.name, this.valueMin)
                                return false
                            }
                        } catch (e: ParseException) {
                            ExceptionHandler.handleException(e)
                        }
                    }
                    // Non-numeric text makes toInt throw, and nothing here catches it. For
                    // example, a value of "7" with a minimum of "10" fails with the minimum
                    // message.
                    AttributeType.Integer -> if (_attributeValue!!.value!!.toInt() < valueMin!!.toInt()) {
                        message = infoMin.format(this.name, this.valueMin)
                        return false
                    }
                    AttributeType.Real -> if (_attributeValue!!.value!!.toDouble() < valueMin!!.toDouble()) {
                        message = infoMin.format(this.name, this.valueMin)
                        return false
                    }
                    // For text, the bound is a length: "ab" against a minimum of "3" gives 2 < 3
                    // and fails.
                    AttributeType.Text -> if ((_attributeValue!!.value?.length ?: 0) < valueMin!!.toInt()) {
                        message = infoMinString.format(this.name, this.valueMin)
                        return false
                    }
                    // This returns at once, so hyperlinks never reach the maximum check.
                    AttributeType.Hyperlink -> return true
                    else -> {}
                }
            }
            // This mirrors the minimum checks. Here hyperlinks fall into the empty else branch.
            if (valueMax != null && _attributeValue != null && _attributeValue?.value != null && _attributeValue?.value != "") {
                when (AttributeType.getType(attributeTypeId ?: 0)) {
                    AttributeType.Date -> {
                        try {
                            val sdf = SimpleDateFormat("yyyy-MM-dd")
                            val currentDate = sdf.parse(_attributeValue!!.value) ?: return true
                            val maxDate = sdf.parse(valueMax) ?: return true
                            if (currentDate.after(maxDate)) {
                                message = infoMax.format(this.name, this.valueMax)
                                return false
                            }
                        } catch (e: ParseException) {
                            ExceptionHandler.handleException(e)
                        }
                    }
                    // A value of "15" with a maximum of "10" fails here.
                    AttributeType.Integer -> if (_attributeValue!!.value!!.toInt() > valueMax!!.toInt()) {
                        message = infoMax.format(this.name, this.valueMax)
                        return false
                    }
                    AttributeType.Real -> if (_attributeValue!!.value!!.toDouble() > valueMax!!.toDouble()) {
                        message = infoMax.format(this.name, this.valueMax)
                        return false
                    }
                    AttributeType.Text -> if ((_attributeValue!!.value?.length ?: 0) > valueMax!!.toInt()) {
                        message = infoMaxString.format(this.name, this.valueMax)
                        return false
                    }
                    else -> {}
                }
            }
        }
        // Reached only when every applicable rule held.
        return true
    }
}
