/*
 * Builds PropertyValidation results for single form fields: each validator creates a result named
 * after the field and adds one Error ValidationInfo for each rule that fails, such as a missing
 * value, a number or date out of range, text that is too long or text in the wrong format. When no
 * rule fails, the validators add one bare ValidationInfo, so their results always hold at least
 * one entry. Message texts come from Android string resources reached through Application.instance
 * and are formatted with the field label. Range messages get a suffix from createMessageText that
 * lists the allowed bounds. The e-mail and web address validators reuse the length-aware
 * validateText, remove its lone success entry, add their own pattern check and then restore that
 * entry if nothing failed.
 */
package pl.zallatia.android.wapromobile.entity

import ZallaTia.Common.DateFormatter
import ZallaTia.Common.Dictionary.ContextType
import ZallaTia.Common.Dictionary.Dictionary
import ZallaTia.Common.Validation.PropertyValidation
import ZallaTia.Common.Validation.ValidationInfo
import ZallaTia.Common.Validation.ValidationType

import java.math.BigDecimal
import java.math.BigInteger
import java.text.NumberFormat
import java.text.ParseException
import java.util.Date
import java.util.regex.Pattern

import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.R

object EntityValidationHelper {

    /**
     * Created once, with the default locale, when the object is first used, and shared by every
     * createMessageText call; range bounds therefore show that locale's grouping and decimal
     * separators, e.g. 1234.5 may appear as 1,234.5 or 1 234,5.
     */
    private val _numberFormatter = NumberFormat.getNumberInstance()

    @JvmStatic
    fun getCorrectValidation(propertyName: String): PropertyValidation {
        val property = PropertyValidation()
        property.propertyName = propertyName
        property.validationInfoCollection.add(ValidationInfo())
        return property
    }

    @JvmStatic
    fun getErrorValidation(propertyName: String, message: String): PropertyValidation {
        val property = PropertyValidation()
        property.propertyName = propertyName

        val validationInfo = ValidationInfo()
        validationInfo.validationType = ValidationType.Error
        validationInfo.message = message
        property.validationInfoCollection.add(validationInfo)
        return property
    }

    @Deprecated("")
    @JvmStatic
    fun validateBigDecimal(propertyName: String, propertyLabel: String, propertyValue: BigDecimal?, isRequired: Boolean, minValueF: Float?, maxValueF: Float?): PropertyValidation {
        val property = PropertyValidation()
        property.propertyName = propertyName
        val validationInfoCollection = property.validationInfoCollection

        if (isRequired && propertyValue == null) {
            val validationInfo = ValidationInfo()
            validationInfo.validationType = ValidationType.Error
            validationInfo.message = requirementErrorMessage(propertyLabel)
            validationInfoCollection.add(validationInfo)
        }

        if (minValueF != null) {
            // The bound is passed through Float.toString so that the BigDecimal gets the short
            // decimal text: 0.1f becomes 0.1 instead of the longer exact binary expansion that
            // BigDecimal(Float) would hold.
            val minValue = BigDecimal(minValueF.toString())
            // A null value is replaced by the bound, which compares as 0, so a missing value never
            // adds the minimum error. Example: bound 5 with value 4.99 gives compareTo 1, which is
            // an error. BigDecimal.compareTo ignores scale, so 5.0 and 5.00 count as equal.
            if (minValue.compareTo(propertyValue ?: minValue) > 0) {
                val validationInfo = ValidationInfo()
                validationInfo.validationType = ValidationType.Error
                // The message lists both bounds through createMessageText, even though only the
                // minimum was broken.
                validationInfo.message = createMessageText(Application.instance.application.resources.getString(R.string.MinimumValueErrorMessage), minValueF, maxValueF)
                validationInfoCollection.add(validationInfo)
            }
        }
        if (maxValueF != null) {
            val maxValue = BigDecimal(maxValueF.toString())
            // Mirrors the minimum check: an error is added only when the value is strictly greater
            // than the bound, e.g. bound 10 with value 10.01.
            if (maxValue.compareTo(propertyValue ?: maxValue) < 0) {
                val validationInfo = ValidationInfo()
                validationInfo.validationType = ValidationType.Error
                validationInfo.message = createMessageText(Application.instance.application.resources.getString(R.string.MaximumValueErrorMessage), minValueF, maxValueF)
                validationInfoCollection.add(validationInfo)
            }
        }

        // The collection is empty here only if every check passed, so the result gets the single
        // default entry that marks success.
        if (property.validationInfoCollection.isEmpty()) {
            validationInfoCollection.add(ValidationInfo())
        }
        return property
    }

    @JvmStatic
    fun validateBigDecimal(propertyName: String, propertyLabel: String, propertyValue: BigDecimal?, isRequired: Boolean, minValueF: Double?, maxValueF: Double?): PropertyValidation {
        val property = PropertyValidation()
        property.propertyName = propertyName
        val validationInfoCollection = property.validationInfoCollection

        if (isRequired && propertyValue == null) {
            val validationInfo = ValidationInfo()
            validationInfo.validationType = ValidationType.Error
            validationInfo.message = requirementErrorMessage(propertyLabel)
            validationInfoCollection.add(validationInfo)
        }
        if (minValueF != null) {
            // Double.toString keeps the shortest decimal text of the bound, so 0.1 becomes
            // BigDecimal 0.1, while the Double itself is what createMessageText displays.
            val minValue = BigDecimal(minValueF.toString())
            if (minValue.compareTo(propertyValue ?: minValue) > 0) {
                val validationInfo = ValidationInfo()
                validationInfo.validationType = ValidationType.Error
                validationInfo.message = createMessageText(Application.instance.application.resources.getString(R.string.MinimumValueErrorMessage), minValueF, maxValueF)
                validationInfoCollection.add(validationInfo)
            }
        }
        if (maxValueF != null) {
            val maxValue = BigDecimal(maxValueF.toString())
            if (maxValue.compareTo(propertyValue ?: maxValue) < 0) {
                val validationInfo = ValidationInfo()
                validationInfo.validationType = ValidationType.Error
                validationInfo.message = createMessageText(Application.instance.application.resources.getString(R.string.MaximumValueErrorMessage), minValueF, maxValueF)
                validationInfoCollection.add(validationInfo)
            }
        }

        if (property.validationInfoCollection.isEmpty()) {
            validationInfoCollection.add(ValidationInfo())
        }
        return property
    }

    @JvmStatic
    fun validateBooleanValue(propertyName: String, propertyValue: Boolean?, requirementErrorMessage: String, requiredValue: Boolean?, isRequired: Boolean): PropertyValidation {
        val property = PropertyValidation()
        property.propertyName = propertyName
        val validationInfoCollection = property.validationInfoCollection

        if (isRequired && (propertyValue == null || propertyValue != requiredValue)) {
            val validationInfo = ValidationInfo()
            validationInfo.validationType = ValidationType.Error
            validationInfo.message = requirementErrorMessage
            validationInfoCollection.add(validationInfo)
        }

        if (property.validationInfoCollection.isEmpty()) {
            validationInfoCollection.add(ValidationInfo())
        }
        return property
    }

    @JvmStatic
    fun validateDate(propertyName: String, propertyDate: Date?, referenceDate: Date?, direction: Boolean, requirementErrorMessage: String?, formatErrorMessage: String?, isRequired: Boolean): PropertyValidation {
        val property = PropertyValidation()
        property.propertyName = propertyName
        val validationInfoCollection = property.validationInfoCollection

        if (isRequired && propertyDate == null) {
            val validationInfo = ValidationInfo()
            validationInfo.validationType = ValidationType.Error
            validationInfo.message = requirementErrorMessage ?: ""
            validationInfoCollection.add(validationInfo)
        }

        // Date.equals compares millisecond values, so only identical instants skip the check; for
        // those instants the after and before tests would be false anyway.
        if (propertyDate != null && referenceDate != null && !propertyDate.equals(referenceDate)) {

            // direction false: the date may not be after the reference; true: it may not be before it
            if ((direction == false && propertyDate.after(referenceDate)) || (direction == true && propertyDate.before(referenceDate))) {
                // Example: with direction false, a date one day later than the reference fails and
                // a date one day earlier passes.
                val validationInfo = ValidationInfo()
                validationInfo.validationType = ValidationType.Error
                validationInfo.message = formatErrorMessage ?: ""
                validationInfoCollection.add(validationInfo)
            }

        }

        if (property.validationInfoCollection.isEmpty()) {
            validationInfoCollection.add(ValidationInfo())
        }

        return property
    }

    @JvmStatic
    fun validateDate(propertyName: String, propertyValue: Date?, requirementErrorMessage: String, isRequired: Boolean, minValue: Date?, minimumValueErrorMessage: String, maxValue: Date?, maximumValueErrorMessage: String): PropertyValidation {
        val property = PropertyValidation()
        property.propertyName = propertyName
        val validationInfoCollection = property.validationInfoCollection

        if (isRequired && propertyValue == null) {
            val validationInfo = ValidationInfo()
            validationInfo.validationType = ValidationType.Error
            validationInfo.message = requirementErrorMessage
            validationInfoCollection.add(validationInfo)
        }
        if (minValue != null) {
            // As in the numeric checks, a null date is compared with the bound itself and so never
            // triggers a range error.
            if (minValue.compareTo(propertyValue ?: minValue) > 0) {
                val validationInfo = ValidationInfo()
                validationInfo.validationType = ValidationType.Error
                validationInfo.message = minimumValueErrorMessage + " " + DateFormatter.getInstance().formatDate(minValue)
                validationInfoCollection.add(validationInfo)
            }
        }
        if (maxValue != null) {
            if (maxValue.compareTo(propertyValue ?: maxValue) < 0) {
                val validationInfo = ValidationInfo()
                validationInfo.validationType = ValidationType.Error
                validationInfo.message = maximumValueErrorMessage + " " + DateFormatter.getInstance().formatDate(maxValue)
                validationInfoCollection.add(validationInfo)
            }
        }

        if (property.validationInfoCollection.isEmpty()) {
            validationInfoCollection.add(ValidationInfo())
        }
        return property
    }

    @Deprecated("")
    @JvmStatic
    fun validateDecimal(propertyName: String, propertyValue: Float?, requirementErrorMessage: String, isRequired: Boolean, minValue: Float?, minimumValueErrorMessage: String, maxValue: Float?, maximumValueErrorMessage: String): PropertyValidation {
        val property = PropertyValidation()
        property.propertyName = propertyName
        val validationInfoCollection = property.validationInfoCollection

        if (isRequired && propertyValue == null) {
            val validationInfo = ValidationInfo()
            validationInfo.validationType = ValidationType.Error
            validationInfo.message = requirementErrorMessage
            validationInfoCollection.add(validationInfo)
        }
        if (minValue != null) {
            if (minValue.compareTo(propertyValue ?: minValue) > 0) {
                val validationInfo = ValidationInfo()
                validationInfo.validationType = ValidationType.Error
                validationInfo.message = createMessageText(minimumValueErrorMessage, minValue, maxValue)
                validationInfoCollection.add(validationInfo)
            }
        }
        if (maxValue != null) {
            if (maxValue.compareTo(propertyValue ?: maxValue) < 0) {
                val validationInfo = ValidationInfo()
                validationInfo.validationType = ValidationType.Error
                validationInfo.message = createMessageText(maximumValueErrorMessage, minValue, maxValue)
                validationInfoCollection.add(validationInfo)
            }
        }

        if (property.validationInfoCollection.isEmpty()) {
            validationInfoCollection.add(ValidationInfo())
        }
        return property
    }

    @JvmStatic
    fun validateEMail(propertyName: String, propertyLabel: String, propertyValue: String?, length: Int, isRequired: Boolean): PropertyValidation {
        val property = validateText(propertyName, propertyLabel, propertyValue, length, isRequired)
        val validationInfoCollection = property.validationInfoCollection

        // drop the lone Ok entry so further errors are not mixed with it
        if (validationInfoCollection.count() == 1 && validationInfoCollection[0].validationType == ValidationType.Ok) {
            validationInfoCollection.removeAt(0)
        }

        // A null or empty value skips the pattern: an optional empty field passes, and a required
        // one has already failed inside validateText.
        if (!propertyValue.isNullOrEmpty()) {
            val result = Regex("^(([a-zA-Z0-9_]+[a-zA-Z0-9_\\-\\.]*)@([a-zA-Z0-9_\\-\\.]+)\\.([a-zA-Z]{2,5}){1,25})++((\\s*)[;,\\s](\\s*)(([a-zA-Z0-9_]+[a-zA-Z0-9_\\-\\.]*)@([a-zA-Z0-9_\\-\\.]+)\\.([a-zA-Z]{2,5}){1,25})++)*$")
                    .matches(propertyValue)
            if (!result) {
                val validationInfo = ValidationInfo()
                validationInfo.validationType = ValidationType.Error
                validationInfo.message = Application.instance.application.resources.getString(R.string.EmailProperlyErrorMessage)
                validationInfoCollection.add(validationInfo)
            }
        }

        // Puts back the success entry removed above when no required, length or format error was
        // found.
        if (property.validationInfoCollection.isEmpty()) {
            validationInfoCollection.add(ValidationInfo())
        }
        return property
    }

    @JvmStatic
    fun validateId(propertyName: String, propertyLabel: String, propertyValue: Int?, isRequired: Boolean): PropertyValidation {
        val property = PropertyValidation()
        property.propertyName = propertyName
        val validationInfoCollection = property.validationInfoCollection

        if ((propertyValue == null || propertyValue.toInt() == 0) && isRequired) {
            val validationInfo = ValidationInfo()
            validationInfo.validationType = ValidationType.Error
            validationInfo.message = requirementErrorMessage(propertyLabel)
            validationInfoCollection.add(validationInfo)
        }
        if (property.validationInfoCollection.isEmpty()) {
            validationInfoCollection.add(ValidationInfo())
        }
        return property
    }

    @JvmStatic
    fun validateIdCollection(propertyName: String, propertyLabel: String, idCollection: MutableList<Int>?, isRequired: Boolean): PropertyValidation {
        val property = PropertyValidation()
        property.propertyName = propertyName
        val validationInfoCollection = property.validationInfoCollection

        if ((idCollection == null || idCollection.isEmpty()) && isRequired) {
            val validationInfo = ValidationInfo()
            validationInfo.validationType = ValidationType.Error
            validationInfo.message = requirementErrorMessage(propertyLabel)
            validationInfoCollection.add(validationInfo)
        }
        if (property.validationInfoCollection.isEmpty()) {
            validationInfoCollection.add(ValidationInfo())
        }
        return property
    }

    @JvmStatic
    fun validateInteger(propertyName: String, propertyLabel: String, propertyValue: Int?, isRequired: Boolean, minValue: Int?, maxValue: Int?): PropertyValidation {
        val property = PropertyValidation()
        property.propertyName = propertyName
        val validationInfoCollection = property.validationInfoCollection

        if (isRequired && propertyValue == null) {
            val validationInfo = ValidationInfo()
            validationInfo.validationType = ValidationType.Error
            validationInfo.message = requirementErrorMessage(propertyLabel)
            validationInfoCollection.add(validationInfo)
        }

        if (minValue != null) {
            // Int.compareTo is positive when the bound exceeds the value, e.g. minimum 1 with
            // value 0. A null value equals the bound and passes.
            if (minValue.compareTo(propertyValue ?: minValue) > 0) {
                val validationInfo = ValidationInfo()
                validationInfo.validationType = ValidationType.Error
                validationInfo.message = createMessageText(Application.instance.application.resources.getString(R.string.MinimumValueErrorMessage), minValue, maxValue)
                validationInfoCollection.add(validationInfo)
            }
        }
        if (maxValue != null) {
            if (maxValue.compareTo(propertyValue ?: maxValue) < 0) {
                val validationInfo = ValidationInfo()
                validationInfo.validationType = ValidationType.Error
                validationInfo.message = createMessageText(Application.instance.application.resources.getString(R.string.MaximumValueErrorMessage), minValue, maxValue)
                validationInfoCollection.add(validationInfo)
            }
        }

        if (property.validationInfoCollection.isEmpty()) {
            validationInfoCollection.add(ValidationInfo())
        }
        return property
    }

    @JvmStatic
    fun validateNumber(propertyName: String, propertyLabel: String, propertyValue: String?, isRequired: Boolean): PropertyValidation {
        val property = PropertyValidation()
        property.propertyName = propertyName
        val validationInfoCollection = property.validationInfoCollection

        if ((propertyValue == null || propertyValue.isEmpty()) && isRequired) {
            val validationInfo = ValidationInfo()
            validationInfo.validationType = ValidationType.Error
            validationInfo.message = requirementErrorMessage(propertyLabel)
            validationInfoCollection.add(validationInfo)
        }
        if (!propertyValue.isNullOrEmpty()) {
            try {
                // The parsed number is discarded; all that matters is whether parsing throws.
                propertyValue.toInt()
            } catch (e: NumberFormatException) {
                val validationInfo = ValidationInfo()
                validationInfo.validationType = ValidationType.Error
                validationInfo.message = Application.instance.application.resources.getString(R.string.FormatErrorMessage)
                validationInfoCollection.add(validationInfo)
            }
        }

        if (property.validationInfoCollection.isEmpty()) {
            validationInfoCollection.add(ValidationInfo())
        }
        return property
    }

    @JvmStatic
    @Throws(ParseException::class)
    fun validateNumberValue(propertyName: String, propertyLabel: String, propertyValue: String, minValue: BigDecimal?, maxValue: BigDecimal?): PropertyValidation {
        val property = PropertyValidation()
        property.propertyName = propertyName
        val validationInfoCollection = property.validationInfoCollection

        // The default locale decides the decimal separator, so '1,5' parses as 1.5 under a comma
        // locale. The result is a Long or a Double depending on the text.
        val propertyNumber = NumberFormat.getInstance().parse(propertyValue)
        val value = if (propertyNumber != null) {
            // Going through toString keeps the decimal text, so Double 1.5 becomes BigDecimal 1.5;
            // exponent text such as 1.0E10 is also accepted by the BigDecimal constructor.
            BigDecimal(propertyNumber.toString())
        } else {
            val validationInfo = ValidationInfo()
            validationInfo.validationType = ValidationType.Error
            validationInfo.message = Application.instance.application.resources.getString(R.string.RequiredErrorMessage)
            validationInfoCollection.add(validationInfo)
            null
        }

        // Range checks run only when a number was obtained, so a null parse result adds just one
        // entry.
        if (value != null) {
            if (minValue != null) {
                // The bounds are inclusive: with a minimum of 10, a value of 10 passes and 9.99
                // fails.
                if (minValue.compareTo(value) > 0) {
                    val validationInfo = ValidationInfo()
                    validationInfo.validationType = ValidationType.Error
                    validationInfo.message = Application.instance.application.resources.getString(R.string.FormatErrorMessage)
                    validationInfoCollection.add(validationInfo)
                }
            }
            if (maxValue != null) {
                if (maxValue.compareTo(value) < 0) {
                    val validationInfo = ValidationInfo()
                    validationInfo.validationType = ValidationType.Error
                    validationInfo.message = Application.instance.application.resources.getString(R.string.FormatErrorMessage)
                    validationInfoCollection.add(validationInfo)
                }
            }
        }

        if (property.validationInfoCollection.isEmpty()) {
            validationInfoCollection.add(ValidationInfo())
        }

        return property
    }

    @JvmStatic
    fun validateText(propertyName: String, propertyLabel: String, propertyValue: String?, isRequired: Boolean): PropertyValidation {
        val property = PropertyValidation()
        property.propertyName = propertyName
        val validationInfoCollection = property.validationInfoCollection

        if (isRequired) {
            if (propertyValue.isNullOrEmpty()) {
                val validationInfo = ValidationInfo()
                validationInfo.validationType = ValidationType.Error
                validationInfo.message = requirementErrorMessage(propertyLabel)
                validationInfoCollection.add(validationInfo)
            }
        }
        if (property.validationInfoCollection.isEmpty()) {
            validationInfoCollection.add(ValidationInfo())
        }
        return property
    }

    @JvmStatic
    fun checkName(propertyName: String, propertyValue: String?): String {
        if (propertyValue.isNullOrEmpty()) {
            return "$propertyName, "
        }
        return ""
    }

    @JvmStatic
    fun getReqValidationObj(names: String): PropertyValidation {
        val property = PropertyValidation()
        property.propertyName = names
        val validationInfoCollection = property.validationInfoCollection
        val validationInfo = ValidationInfo()
        validationInfo.validationType = ValidationType.Error
        validationInfo.message = requirementErrorMessage(names)
        validationInfoCollection.add(validationInfo)
        return property
    }

    @JvmStatic
    fun validateText(propertyName: String, propertyLabel: String?, propertyValue: String?, length: Int, isRequired: Boolean): PropertyValidation {
        val property = PropertyValidation()
        property.propertyName = propertyName
        val validationInfoCollection = property.validationInfoCollection

        if (isRequired) {
            if (propertyValue.isNullOrEmpty()) {
                val validationInfo = ValidationInfo()
                validationInfo.validationType = ValidationType.Error
                validationInfo.message = requirementErrorMessage(propertyLabel
                        ?: "")
                validationInfoCollection.add(validationInfo)
            }
        }
        if (propertyValue != null && propertyValue.length > length) {
            val validationInfo = ValidationInfo()
            validationInfo.validationType = ValidationType.Error
            // The length message is two formatted resources joined by a space: the label-based
            // message, then the limit inserted into MaxLengthMessage.
            validationInfo.message = lengthErrorMessage(propertyLabel
                    ?: "") + " " + String.format(Application.instance.application.resources.getString(R.string.MaxLengthMessage), length)
            validationInfoCollection.add(validationInfo)


        }

        if (property.validationInfoCollection.isEmpty()) {
            validationInfoCollection.add(ValidationInfo())
        }
        return property
    }

    @JvmStatic
    fun validateCode(propertyName: String, propertyLabel: String, propertyValue: String?, length: Int, isRequired: Boolean): PropertyValidation {
        val property = PropertyValidation()
        property.propertyName = propertyName
        val validationInfoCollection = property.validationInfoCollection

        if (isRequired) {
            if (propertyValue.isNullOrEmpty()) {
                val validationInfo = ValidationInfo()
                validationInfo.validationType = ValidationType.Error
                validationInfo.message = requirementErrorMessage(propertyLabel)
                validationInfoCollection.add(validationInfo)
            }
        }
        if (propertyValue != null && propertyValue.length > length) {
            val validationInfo = ValidationInfo()
            validationInfo.validationType = ValidationType.Error
            validationInfo.message = lengthErrorMessage(propertyLabel) + " " + String.format(Application.instance.application.resources.getString(R.string.MaxLengthMessage), length)
            validationInfoCollection.add(validationInfo)
        }
        if (!propertyValue.isNullOrEmpty()) {
            // digits separated by single spaces or hyphens, starting and ending with a digit
            val result = Regex("^[0-9][0-9\\- ]*[0-9]$").matches(propertyValue)
                    && propertyValue.indexOf("  ") <= -1
                    && propertyValue.indexOf("--") <= -1
            if (!result) {
                val validationInfo = ValidationInfo()
                validationInfo.validationType = ValidationType.Error
                validationInfo.message = String.format(Application.instance.application.resources.getString(R.string.CodeProperlyErrorMessage), propertyLabel)
                validationInfoCollection.add(validationInfo)
            }
        }

        if (property.validationInfoCollection.isEmpty()) {
            validationInfoCollection.add(ValidationInfo())
        }
        return property
    }

    @JvmStatic
    fun validateWebAddress(propertyName: String, propertyLabel: String, propertyValue: String?, length: Int, isRequired: Boolean): PropertyValidation {
        val property = validateText(propertyName, propertyLabel, propertyValue, length, isRequired)
        val validationInfoCollection = property.validationInfoCollection
        if (validationInfoCollection.count() == 1 && validationInfoCollection[0].validationType == ValidationType.Ok) {
            validationInfoCollection.removeAt(0)
        }
        if (!propertyValue.isNullOrEmpty()) {
            val result = Regex("^(((https?|ftp)\\:\\/\\/)?((\\[?(\\d{1,3}\\.){3}\\d{1,3}\\]?)|(([-a-zA-Z0-9]+\\.)+[a-zA-Z]{2,4}))(\\:\\d+)?(/[-a-zA-Z0-9._?,'+&amp;%$#=~\\\\]+)*/?)$").matches(propertyValue)
            if (!result) {
                val validationInfo = ValidationInfo()
                validationInfo.validationType = ValidationType.Error
                validationInfo.message = Application.instance.application.resources.getString(R.string.WebAddressProperlyErrorMessage)
                validationInfoCollection.add(validationInfo)
            }
        }

        if (property.validationInfoCollection.isEmpty()) {
            validationInfoCollection.add(ValidationInfo())
        }
        return property
    }

    @JvmStatic
    fun validateBigInteger(propertyName: String, propertyValue: BigInteger?, requirementErrorMessage: String, isRequired: Boolean, minValueI: Int?, minimumValueErrorMessage: String, maxValueI: Int?, maximumValueErrorMessage: String): PropertyValidation {
        val property = PropertyValidation()
        property.propertyName = propertyName
        val validationInfoCollection = property.validationInfoCollection

        if (isRequired && propertyValue == null) {
            val validationInfo = ValidationInfo()
            validationInfo.validationType = ValidationType.Error
            validationInfo.message = requirementErrorMessage
            validationInfoCollection.add(validationInfo)
        }
        if (minValueI != null) {
            // The Int bound becomes a BigInteger through its decimal text, so the comparison is
            // exact at any size, e.g. a value of 2^40 against a maximum of 100 fails.
            val minValue = BigInteger(minValueI.toString())
            if (minValue.compareTo(propertyValue ?: minValue) > 0) {
                val validationInfo = ValidationInfo()
                validationInfo.validationType = ValidationType.Error
                validationInfo.message = createMessageText(minimumValueErrorMessage, minValueI, maxValueI)
                validationInfoCollection.add(validationInfo)
            }
        }
        if (maxValueI != null) {
            val maxValue = BigInteger(maxValueI.toString())
            if (maxValue.compareTo(propertyValue ?: maxValue) < 0) {
                val validationInfo = ValidationInfo()
                validationInfo.validationType = ValidationType.Error
                validationInfo.message = createMessageText(maximumValueErrorMessage, minValueI, maxValueI)
                validationInfoCollection.add(validationInfo)
            }
        }

        if (property.validationInfoCollection.isEmpty()) {
            validationInfoCollection.add(ValidationInfo())
        }
        return property
    }

    @JvmStatic
    fun mergeValidationInfo(firstProperty: PropertyValidation?, secondProperty: PropertyValidation?) {
        if (firstProperty == null || secondProperty == null) {
            return
        }

        val firstValidationCollection = firstProperty.validationInfoCollection
        val secondValidationCollection = secondProperty.validationInfoCollection

        firstValidationCollection.addAll(secondValidationCollection)
        return
    }

    /**
     * Appends a range line to the message: a newline, then a prefix translated by Dictionary from
     * a fixed key with an inline default in the UserMessage context, then 'min - max.'. A null
     * bound shows as the infinity sign, so minimum 0 with no maximum gives '<message>\n<prefix>0 -
     * ∞.'.
     */
    private fun createMessageText(errorMessage: String, minValue: Number?, maxValue: Number?): String {
        val stringBuilder = StringBuilder(errorMessage)
        val minimumValueErrorMessage = Dictionary.getInstance().translate("9036f237-15dc-471c-914e-960157447594", "Dostępny zakres: ", ContextType.UserMessage)

        stringBuilder.append("\n")
        stringBuilder.append(minimumValueErrorMessage)
        stringBuilder.append(if (minValue == null) "\u221e" else _numberFormatter.format(minValue))
        stringBuilder.append(" - ")
        stringBuilder.append(if (maxValue != null) _numberFormatter.format(maxValue) else "\u221e")
        stringBuilder.append(".")

        return stringBuilder.toString()
    }

    @JvmStatic
    fun requirementErrorMessage(labelName: String): String {
        // Inserts the label into the RequiredErrorMessage resource with String.format. The
        // resource is read through the application instance on every call.
        return String.format(Application.instance.application.resources.getString(R.string.RequiredErrorMessage), labelName)
    }

    @JvmStatic
    fun lengthErrorMessage(labelName: String): String {
        // Uses the same formatting as requirementErrorMessage with LengthErrorMessage.
        // validateText, validateCode and validatePostalCode append the length limit after it.
        return String.format(Application.instance.application.resources.getString(R.string.LengthErrorMessage), labelName)
    }

    @JvmStatic
    fun properlyErrorMessage(labelName: String): String {
        // Uses the same label formatting with the ProperlyErrorMessage resource.
        return String.format(Application.instance.application.resources.getString(R.string.ProperlyErrorMessage), labelName)
    }

    @JvmStatic
    fun validateIp(ip: String): Boolean {
        val pattern = Pattern.compile("^([01]?[0-9]{1,2}|2[0-4][0-9]|25[0-5])\\.([01]?[0-9]{1,2}|2[0-4][0-9]|25[0-5])\\.([01]?[0-9]{1,2}|2[0-4][0-9]|25[0-5])\\.([01]?[0-9]{1,2}|2[0-4][0-9]|25[0-5])$")
        return pattern.matcher(ip).matches()
    }

    @JvmStatic
    fun validateEmailAddress(email: String?): Boolean {
        if (email == null) {
            return false
        }
        val pattern: Pattern = Pattern.compile("^(([a-zA-Z0-9_]+[a-zA-Z0-9_\\-\\.]*)@([a-zA-Z0-9_\\-\\.]+)\\.([a-zA-Z]{2,5}){1,25})++((\\s*)[;,\\s](\\s*)(([a-zA-Z0-9_]+[a-zA-Z0-9_\\-\\.]*)@([a-zA-Z0-9_\\-\\.]+)\\.([a-zA-Z]{2,5}){1,25})++)*$")
        return pattern.matcher(email).matches()
    }

    @JvmStatic
    fun validatePostalCode(propertyName: String, propertyLabel: String, propertyValue: String?, length: Int, isRequired: Boolean): PropertyValidation {
        val property = PropertyValidation()
        property.propertyName = propertyName
        val validationInfoCollection = property.validationInfoCollection

        if (isRequired) {
            if (propertyValue.isNullOrEmpty()) {
                val validationInfo = ValidationInfo()
                validationInfo.validationType = ValidationType.Error
                validationInfo.message = requirementErrorMessage(propertyLabel)
                validationInfoCollection.add(validationInfo)
            }
        }
        if (propertyValue != null && propertyValue.length > length) {
            val validationInfo = ValidationInfo()
            validationInfo.validationType = ValidationType.Error
            validationInfo.message = lengthErrorMessage(propertyLabel) + " " + String.format(Application.instance.application.resources.getString(R.string.MaxLengthMessage), length)
            validationInfoCollection.add(validationInfo)
        }
        if (!propertyValue.isNullOrEmpty()) {
            val result = Regex("\\d{2}-\\d{3}").matches(propertyValue)
            if (!result) {
                val validationInfo = ValidationInfo()
                validationInfo.validationType = ValidationType.Error
                // The label is placed in front of the postalCodeValidator text with a space,
                // instead of being formatted into it.
                validationInfo.message = propertyLabel + " " + Application.instance.application.resources.getString(R.string.postalCodeValidator)
                validationInfoCollection.add(validationInfo)
            }
        }
        if (property.validationInfoCollection.isEmpty()) {
            validationInfoCollection.add(ValidationInfo())
        }
        return property
    }
}
