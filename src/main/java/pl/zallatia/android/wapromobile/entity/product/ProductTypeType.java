/*
 * Maps the stored product kind numbers 0, 1, 2 and 5 to constants and back through getValue.
 */
package pl.zallatia.android.wapromobile.entity.product;

/**
 * Product kinds (dbo_Product.ProductType, see ProductTypeRepository).
 */
public enum ProductTypeType {
	Product(0), Service(1), Package(2), Deposit(5);

	private final int _value;

	ProductTypeType(final int value) {
		_value = value;
	}

	public int getValue() {
		return _value;
	}

	/**
	 * The numbers have a gap, so getProductType(3), getProductType(4) or getProductType(null)
	 * returns null.
	 */
	public static ProductTypeType getProductType(final Integer value) {
		for (final ProductTypeType item : values()) {
			if (value != null && item._value == value)
				return item;
		}
		return null;
	}
}
