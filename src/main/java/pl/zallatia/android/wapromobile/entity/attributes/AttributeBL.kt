/*
 * Gathers attribute definitions for one card and reads their values. Definitions load lazily,
 * once, on the first call to simpleAttributes or to one of the product media lookups. They are
 * split into simple, photo and gallery lists that stay cached for the object's life.
 * getAttributeValue writes a value's text into a caller's buffer, while the two media lookups read
 * the first photo or gallery attribute's binary data through the attribute repositories.
 */
package pl.zallatia.android.wapromobile.entity.attributes

import ZallaTia.Common.Entity.EntityIdentity
import ZallaTia.Common.Files.IBinaryFile
import ZallaTia.Controls.MultiRowList.ImageCollection.BinaryFileCollection

import android.content.res.Resources

import java.util.ArrayList

import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.entity.document.AppCardIdentifier
import pl.zallatia.android.wapromobile.repository.attributes.AttributeBinaryValueRepository
import pl.zallatia.android.wapromobile.repository.attributes.AttributeRepository
import pl.zallatia.android.wapromobile.repository.attributes.AttributeValueBinaryCollectionRepository
import pl.zallatia.android.wapromobile.repository.attributes.AttributeValueRepository

class AttributeBL (aAppCardId: AppCardIdentifier) {

    private var _appCardId : AppCardIdentifier? = null;
    /**
     * Set after the first load, so later calls reuse the cached lists instead of appending the
     * same definitions again.
     */
    private var _loadAttribute: Boolean = false;
    private var _simpleAttributes: MutableList<Attribute>  = ArrayList()
    private var _photoAttributes: MutableList<Attribute>  = ArrayList()
    private var _galeryAttributes: MutableList<Attribute>  = ArrayList()
    /**
     * Resolved once per instance for the yes and no labels.
     */
    private var res: Resources = Application.getInstance().getApplication().getResources();

    val simpleAttributes : List<Attribute>  get() {
        if (_appCardId != null && _loadAttribute != true) {
            loadAttribute();
        }

        return _simpleAttributes
    }

    init {
        this._appCardId = aAppCardId
    }

    /**
     * Photo and Galery types go to their own lists; every other type, including a missing one,
     * counts as simple.
     */
    private fun loadAttribute() {

        val attributeRepository = AttributeRepository(null)

        var attributeList = attributeRepository.getAttributeList(EntityIdentity("AppCardId", _appCardId!!.value))
        for (attrDb in attributeList) {
            if (attrDb.getAttributeTypeId() != AttributeType.Photo.value) {
                if(attrDb.getAttributeTypeId() != AttributeType.Galery.value) {
                    _simpleAttributes.add(attrDb);
                } else {
                    _galeryAttributes.add(attrDb);
                }
            } else {
                _photoAttributes.add(attrDb);
            }
        }

        _loadAttribute = true;
    }

    /**
     * Returns false and leaves the buffer untouched when no value is stored. Yes/no attributes
     * append the localized TAK or NIE string; all others append the raw value text.
     */
    fun getAttributeValue(aAttribute: Attribute, aSourceId: Int, aValue: StringBuffer) : Boolean {
        val attributeValueRepository = AttributeValueRepository(null)
        val attributeValue = attributeValueRepository.getAttributeValue(_appCardId!!.value, aSourceId, aAttribute.getAttributeId());
        var result = false;

        if(attributeValue != null) {
            result = true;
            if (aAttribute.getAttributeTypeId() == AttributeType.YesNo.value) {
                if (attributeValue.toBool()) {
                    aValue.append(res.getString(R.string.TAK));
                } else {
                    aValue.append(res.getString(R.string.NIE));
                }
            } else {
                aValue.append(attributeValue.value);
            }
        }

        return result;
    }

    /**
     * Uses only the first photo attribute and always queries with the ProductPhoto card id,
     * whatever card this object was built for. The value's binary id is then looked up. Null comes
     * back when there is no photo attribute, no value, or no binary.
     */
    fun getProductFirstPhotoAttributeValue(catalogIndex: String?): AttributeBinaryValue? {
        var result : AttributeBinaryValue? = null

        if(_appCardId != null && _loadAttribute != true) {
            loadAttribute()
        }

        if (_photoAttributes.size > 0) {
            var attribute: Attribute? = _photoAttributes.get(0)
            var productAttributeValue: AttributeValue? = AttributeValueRepository(null).
                    getProductBinaryAttributeValue(AppCardIdentifier.ProductPhoto.value, attribute!!.getAttributeId(), catalogIndex)
            if (productAttributeValue != null) {
                val attibuteValueBinaryRepository = AttributeBinaryValueRepository(null)
                result = attibuteValueBinaryRepository.find(EntityIdentity("AttributeValueBinaryId",
                        productAttributeValue.attributeValueBinaryId)) as AttributeBinaryValue?
            }
        }
        return result
    }

    fun getProductFirstGalleryAttributeValue(catalogIndex: String?): BinaryFileCollection? {
        var result: BinaryFileCollection? = null

        if(_appCardId != null && _loadAttribute != true) {
            loadAttribute()
        }

        if (_galeryAttributes.size > 0) {
            var attribute: Attribute? = _galeryAttributes.get(0)
            var productAttributeValue: AttributeValue? = AttributeValueRepository(null).
                    getProductBinaryAttributeValue(AppCardIdentifier.ProductPhoto.value, attribute!!.getAttributeId(), catalogIndex)
            // A value without a collection id yields null, while a found collection with no
            // entries yields an empty BinaryFileCollection.
            if (productAttributeValue != null && productAttributeValue.attributeValueBinaryCollectionId != null) {
                val attributeValueBinaryCollection = AttributeValueBinaryCollectionRepository(null)
                        .getAttributeValueBinaryCollection(EntityIdentity("AttributeValueBinaryCollectionId", productAttributeValue.attributeValueBinaryCollectionId))
                result = BinaryFileCollection()
                // Each entry is cast to IBinaryFile; an entry of another type throws
                // ClassCastException.
                for (value in attributeValueBinaryCollection)
                  result!!.add(value as IBinaryFile)
            }
        }

        return result
    }
}
