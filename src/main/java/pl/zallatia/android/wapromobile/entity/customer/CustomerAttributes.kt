/*
 * Gathers a customer's attribute values and their attribute definitions in two parallel lists, so
 * one index addresses both a value and its definition. find loads stored values and drops those
 * without a definition, while prepareNew creates one blank value per customer attribute
 * definition. The index getters fall back to defaults when a list is null or the index is out of
 * range, and persist saves every value.
 */
package pl.zallatia.android.wapromobile.entity.customer

import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityIdentity
import pl.zallatia.android.wapromobile.entity.BasePersistanceEntityElement
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.entity.attributes.Attribute
import pl.zallatia.android.wapromobile.entity.attributes.AttributeType
import pl.zallatia.android.wapromobile.entity.attributes.AttributeValue
import pl.zallatia.android.wapromobile.entity.document.AppCardIdentifier
import pl.zallatia.android.wapromobile.repository.attributes.AttributeRepository
import pl.zallatia.android.wapromobile.repository.attributes.AttributeValueRepository

class CustomerAttributes : BasePersistanceEntityElement {
    /**
     * Element i defines value i; null until init or prepareFrom runs, and stays null if their
     * input was null.
     */
    private var attributeList: MutableList<Attribute>? = null
    private var attributeValueList: MutableList<AttributeValue>? = null

    private constructor() : super(_entity)

    /**
     * Copies the list and then keeps, for each value, the definition it finds, removing values
     * with no definition so both lists stay aligned. Values for ids 5, 9 and 7, where 9 has no
     * definition, leave two entries each, for 5 and 7.
     */
    private fun init(list: List<AttributeValue>?) {
        attributeValueList = if (list != null) ArrayList(list) else null

        if (attributeValueList != null) {
            attributeList = ArrayList()

            val indiciesToRemove = ArrayList<Int>()
            var i = 0
            for (value in attributeValueList as MutableList<AttributeValue>) {
                val attribute = Attribute.find(value.attributeId ?: 0)
                if (attribute == null) {
                    indiciesToRemove.add(i)
                } else {
                    attributeList!!.add(attribute)
                }
                i++
            }

            // Remove from the end so the remaining indices stay valid
            for (index in indiciesToRemove.reversed()) {
                attributeValueList!!.removeAt(index)
            }
        }
    }

    /**
     * Acts on the list passed in and ignores a null list or out-of-range index; attributeList is
     * left untouched.
     */
    fun replaceAttributeValueAtIndex(
        attributeValueList: MutableList<AttributeValue>?,
        index: Int,
        newValue: AttributeValue
    ) {
        if (attributeValueList != null && index >= 0 && index < attributeValueList.size) {
            attributeValueList[index] = newValue
        }
    }

    /**
     * Unlike the bounds-checked getters, this throws when the list is null or the index is out of
     * range.
     */
    fun getAttributeValueObj(index: Int): AttributeValue {
        return attributeValueList!![index]
    }

    /**
     * Returns the live list, so changes made through it alter this object.
     */
    val attrValueList: MutableList<AttributeValue>?
        get() = attributeValueList

    /**
     * Each new value carries the customer card id and empty text and goes through the setters, so
     * it is marked modified; sourceId stays null until setSourceId.
     */
    private fun prepareFrom(list: List<Attribute>?) {
        attributeList = if (list != null) ArrayList(list) else null

        if (attributeList != null) {
            attributeValueList = ArrayList()
            for (attribute in attributeList!!) {
                val attributeValue =
                    AttributeValue()
                attributeValue.appCardId = AppCardIdentifier.Customer.value
                attributeValue.attributeId = attribute.attributeId
                attributeValue.value = ""
                attributeValueList!!.add(attributeValue)
            }
        }
    }

    /**
     * Fills sourceId only where it is missing; a null id changes nothing.
     */
    fun setSourceId(sourceId: Int?) {
        if (sourceId == null)
            return

        if (attributeValueList == null)
            return

        for (attributeValue in attributeValueList!!) {
            if (attributeValue.sourceId == null) {
                attributeValue.sourceId = sourceId
            }
        }
    }

    val size: Int
        get() = if (attributeValueList == null) 0 else attributeValueList!!.size

    /**
     * Like the definition getters below, this returns a fallback, here Invalid, for a null list or
     * an index outside 0 to size-1.
     */
    fun getAttributeType(index: Int): AttributeType {
        if (attributeList == null) {
            return AttributeType.Invalid
        }

        if (index > -1 && index < attributeList!!.size) {
            return AttributeType.getType(attributeList!![index].attributeTypeId ?: 0)
        }

        return AttributeType.Invalid
    }

    fun getSequence(index: Int): Int {
        if (attributeList == null) {
            return 0
        }

        if (index > -1 && index < attributeList!!.size) {
            val sequence = attributeList!![index].sequence
            return sequence ?: 0

        }
        return 0
    }

    /**
     * The fallback is the string "0", while an in-range definition can still return null.
     */
    fun getDictId(index: Int): String? {
        if (attributeList == null) {
            return "0"
        }

        if (index > -1 && index < attributeList!!.size) {
            return attributeList!![index].dictId
        }
        return "0"
    }

    fun getListValues(index: Int): String? {
        if (attributeList == null) {
            return ""
        }

        if (index > -1 && index < attributeList!!.size) {
            val listValues = attributeList!![index].listValues
            return listValues ?: ""
        }

        return ""
    }

    fun getIsEditable(index: Int): Boolean {
        if (attributeList == null) {
            return true
        }

        if (index > -1 && index < attributeList!!.size) {
            return attributeList!![index].editable
        }
        return true
    }

    /**
     * A null list or out-of-range index counts as required, but an in-range flag counts only when
     * it equals 1.
     */
    fun getIsRequired(index: Int): Boolean {
        if (attributeList == null) {
            return true
        }

        if (index > -1 && index < attributeList!!.size) {
            val required = attributeList!![index].required
            return required != null && required == 1
        }
        return true
    }

    fun getDefValue(index: Int): String {
        if (attributeList == null) {
            return ""
        }

        if (index > -1 && index < attributeList!!.size) {
            val defValue = attributeList!![index].valueDefault
            return defValue ?: ""
        }
        return ""
    }

    fun getMask(index: Int): String {
        if (attributeList == null) {
            return ""
        }

        if (index > -1 && index < attributeList!!.size) {
            val mask = attributeList!![index].mask
            return mask ?: ""
        }

        return ""
    }

    fun getName(index: Int): String? {
        if (attributeList == null) {
            return null
        }

        if (index > -1 && index < attributeList!!.size) {
            return attributeList!![index].name
        }
        return null
    }

    fun getId(index: Int): Int {
        if (attributeList == null) {
            return 0
        }

        if (index > -1 && index < attributeList!!.size) {
            val attributeId = attributeList!![index].attributeId
            return attributeId ?: 0
        }
        return 0
    }

    /**
     * Reads go through AttributeValue.value, so text that does not fit the type comes back as an
     * empty string.
     */
    fun getValue(index: Int): String? {
        if (attributeValueList == null) {
            return null
        }

        if (index > -1 && index < attributeValueList!!.size) {
            return attributeValueList!![index].value
        }
        return null
    }

    fun getEntityElement(index: Int): BasePersistanceEntityElement? {
        if (attributeValueList == null) {
            return null
        }

        if (index > -1 && index < attributeValueList!!.size) {
            return attributeValueList!![index]
        }
        return null
    }

    /**
     * Only the value records are saved, each in list order.
     */
    override fun persist() {
        if (attributeValueList == null)
            return

        for (attributeValue in attributeValueList!!) {
            attributeValue.persist()
        }
    }

    companion object {
        private val _entity = Entity(EntityType.CustomerAttributes.value)

        @JvmStatic
        fun find(customerId: Int): CustomerAttributes {
            val list =
                AttributeValueRepository(null).getAttributeValueList(
                    AppCardIdentifier.Customer,
                    customerId
                )
            val customerAttributes =
                CustomerAttributes()
            customerAttributes.init(list)
            return customerAttributes
        }

        @JvmStatic
        fun prepareNew(): CustomerAttributes {
            val list =
                AttributeRepository(null).getAttributeList(
                    EntityIdentity("AppCardId",
                        AppCardIdentifier.Customer.value))
            val customerAttributes = CustomerAttributes()
            customerAttributes.prepareFrom(list)
            return customerAttributes
        }
    }
}
