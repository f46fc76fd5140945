/*
 * Maps stored attribute type ids to constants. getType returns Invalid rather than null for a null
 * or unknown id, so getType(8) gives Photo and getType(null) gives Invalid.
 */
package pl.zallatia.android.wapromobile.entity.attributes;

/**
 * dbo_Attribute.AttributeTypeId; unknown ids are Invalid.
 */
public enum AttributeType {
	Invalid(0), Text(1), Integer(2), Real(3), Date(4), YesNo(5), Choice(6), Hyperlink(7), Photo(8), Galery(9);

	private final int _value;

	AttributeType(final int value) {
		_value = value;
	}

	public int getValue() {
		return _value;
	}

	public static AttributeType getType(final Integer value) {
		for (final AttributeType item : values()) {
			if (value != null && item._value == value)
				return item;
		}
		return Invalid;
	}
}
