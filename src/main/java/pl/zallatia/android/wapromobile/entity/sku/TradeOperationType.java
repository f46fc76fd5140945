package pl.zallatia.android.wapromobile.entity.sku;

/**
 * Direction of trade: sale to or purchase from a customer.
 */
public enum TradeOperationType {
	Sale(0), Purchase(1);

	private final int _value;

	TradeOperationType(final int value) {
		_value = value;
	}

	public int getValue() {
		return _value;
	}

	public static TradeOperationType getTradeOperationType(final Integer value) {
		for (final TradeOperationType item : values()) {
			if (value != null && item._value == value)
				return item;
		}
		return null;
	}
}
