package pl.zallatia.android.wapromobile.entity.attributes;

/**
 * Called when the value of an attribute has changed.
 */
public interface OnAttributeValueChanged {

	void valueChanged(Integer attributeId);
}
