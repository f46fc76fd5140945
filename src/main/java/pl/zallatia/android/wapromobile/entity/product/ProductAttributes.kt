/*
 * Builds a product's attributes as two index-aligned lists: attribute definitions and their
 * values, where position i in each describes the same attribute. find loads the stored values and
 * resolves each definition, dropping values whose definition is missing. prepareNew loads the
 * definitions for the product card and pairs each with an empty value. The indexed getters guard
 * the index and return fallback values, and persist saves each value in list order.
 */
package pl.zallatia.android.wapromobile.entity.product

import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityIdentity
import kotlin.jvm.JvmStatic
import pl.zallatia.android.wapromobile.entity.BasePersistanceEntityElement
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.entity.attributes.Attribute
import pl.zallatia.android.wapromobile.entity.attributes.AttributeType
import pl.zallatia.android.wapromobile.entity.attributes.AttributeValue
import pl.zallatia.android.wapromobile.entity.document.AppCardIdentifier
import pl.zallatia.android.wapromobile.repository.attributes.AttributeRepository
import pl.zallatia.android.wapromobile.repository.attributes.AttributeValueRepository

/**
 * The constructor is private, so instances come only from find or prepareNew, which fill the
 * lists.
 */
class ProductAttributes private constructor() : BasePersistanceEntityElement(_entity) {

    /**
     * Both lists stay null when the source list is null. In that case size is 0 and the getters
     * return their fallbacks.
     */
    private var attributeList: MutableList<Attribute>? = null
    private var attributeValueList : MutableList<AttributeValue>? = null

    private fun prepareFrom(attributeList: List<Attribute>?){
        // The source list is copied into a new ArrayList, so later changes here do not touch the
        // caller's list.
        this.attributeList = if(attributeList != null) ArrayList(attributeList) else null

        if (this.attributeList != null) {
            this.attributeValueList = ArrayList()

            for (att in this.attributeList!!) {
                // Each new value gets the product card id, its definition's attribute id and an
                // empty string. sourceId is left unset, so setSourceId can fill it in later.
                val attrValue = AttributeValue()
                attrValue.appCardId = AppCardIdentifier.Product.value
                attrValue.attributeId = att.attributeId
                attrValue.value = ""

                attributeValueList!!.add(attrValue)
            }
        }
    }

    private fun init(attributeValueList: List<AttributeValue>?){
        this.attributeValueList = if(attributeValueList != null) ArrayList(attributeValueList) else null

        if(this.attributeValueList != null){
            attributeList = ArrayList()
            val attributesIdxToRemove = ArrayList<Int>()

            this.attributeValueList!!.forEachIndexed { i, av ->
                val id = av.attributeId
                // A null attribute id is looked up as 0.
                val attribute = Attribute.find(id ?: 0)

                // Values whose definition cannot be found are dropped, which keeps the two lists
                // aligned. For example, values with ids [1, 7, 3] where 7 is unknown record index
                // 1; that entry is removed, leaving definitions [1, 3] and values [1, 3].
                if(attribute == null){
                    attributesIdxToRemove.add(i)
                }
                else {
                    attributeList!!.add(attribute)
                }
            }

            // remove from the end so the remaining indexes stay valid
            for(i in attributesIdxToRemove.asReversed())
                this.attributeValueList!!.removeAt(i)
        }
    }

    /**
     * This works on whichever list is passed in, not necessarily this object's. A null list or an
     * out-of-range index does nothing.
     */
    fun replaceAttributeValueAtIndex(attrValList: MutableList<AttributeValue>?, index:Int, newValue: AttributeValue) {
        if(attrValList != null && (index >= 0 && index < attrValList.size))
            attrValList.set(index, newValue)
    }

    fun getAttributeValueObj(index: Int): AttributeValue {
        // Unlike the other getters, this one has no guard: a null list or a bad index throws.
        return this.attributeValueList!!.get(index)
    }

    /**
     * This returns the internal list itself, so changes made through it are what persist saves.
     */
    val attrValueList: MutableList<AttributeValue>?
        get() = this.attributeValueList

    @Throws(Exception::class)
    fun setSourceId(sourceId: Int?) {
        // Only values whose sourceId is still null are filled. A null argument or a null list does
        // nothing.
        if(sourceId != null && this.attributeValueList != null)
            for (caa in this.attributeValueList!!)
                if(caa.sourceId == null)
                    caa.sourceId = sourceId
    }

    val size: Int
        get() = if(attributeValueList != null)
                    attributeValueList!!.size
                else
                    0

    fun getAttributeType(index: Int): AttributeType {
        // Out of range gives AttributeType.Invalid. A null type id is resolved as type 0.
        return if(attributeList != null && index > -1 && index < attributeList!!.size) AttributeType.getType(attributeList!![index].attributeTypeId?: 0) else AttributeType.Invalid
    }

    fun getSequence(index: Int): Int {
        return if(attributeList != null && index > -1 && index < attributeList!!.size) {        attributeList!![index].sequence ?: 0    }else 0
    }

    fun getDictId(index: Int): String {
        return if(attributeList != null && index > -1 && index < attributeList!!.size) {
                    // Note that the fallback here is the string "0", not an empty string.
                    attributeList!![index].dictId
                } else "0"
    }

    fun getListValues(index: Int): String {
        return if(attributeList != null && index > -1 && index < attributeList!!.size) attributeList!![index].listValues?: "" else ""
    }

    fun getIsEditable(index: Int): Boolean {
        // Out-of-range indexes report editable and required as true.
        return if(attributeList != null && index > -1 && index < attributeList!!.size) attributeList!![index].editable else true
    }

    fun getIsRequired(index: Int): Boolean {
        // Only a stored 1 counts as required; any other number is not required.
        return if(attributeList != null && index > -1 && index < attributeList!!.size) (attributeList!![index].required == 1) else true
    }

    fun getDefValue(index: Int) : String{
        return if(attributeList != null && index > -1 && index < attributeList!!.size) attributeList!![index].valueDefault?: "" else ""
    }

    fun getMask(index: Int): String {
        return if(attributeList != null && index > -1 && index < attributeList!!.size) attributeList!![index].mask?: "" else ""
    }

    fun getName(index: Int): String? {
        return if(attributeList != null && index > -1 && index < attributeList!!.size) attributeList!![index].name else null
    }

    fun getId(index: Int): Int {
        return if(attributeList != null && index > -1 && index < attributeList!!.size) attributeList!![index].attributeId?: 0 else 0
    }

    fun getValue(index: Int): String? {
        return if(attributeValueList != null && index > -1 && index < attributeValueList!!.size) attributeValueList!![index].value else null
    }

    fun getEntityElement(index: Int): BasePersistanceEntityElement? {
        return if(attributeValueList != null && index > -1 && index < attributeValueList!!.size) attributeValueList!![index] else null
    }

    @Throws(Exception::class)
    override fun persist() {
        // This does nothing when the list is null. An exception from one value propagates and the
        // remaining values are not persisted.
        attributeValueList?.forEach { it.persist() }
    }

    companion object {
        private val _entity : Entity = Entity(EntityType.ProductAttributes.value)
        @JvmStatic
        @Throws(Exception::class)
        fun find(productId: Int): ProductAttributes{
            // This loads the values stored for this product on the product card. init then
            // resolves their definitions.
            val attributeValueList = (AttributeValueRepository(null)).getAttributeValueList(AppCardIdentifier.Product, productId)

            val attributes = ProductAttributes()
            attributes.init(attributeValueList)

            return attributes
        }

        @JvmStatic
        @Throws(Exception::class)
        fun prepareNew(): ProductAttributes{
            // The identity selects the attribute definitions whose AppCardId matches the product
            // card.
            val attrIden = EntityIdentity("AppCardId", AppCardIdentifier.Product.value)

            val attributeList = (AttributeRepository(null)).getAttributeList(attrIden)

            val attributes = ProductAttributes()
            attributes.prepareFrom(attributeList)

            return attributes
        }
    }
}
