package pl.zallatia.android.wapromobile.entity.document;

/**
 * Application cards that resources, surveys and attributes are tied to; values are stored (dbo_ResourceAssignment/dbo_SurveyAssignment.AppCardId, Customer = 2).
 */
public enum AppCardIdentifier {
	None(0), Product(1), Customer(2), ProductPhoto(3), Warehouse(4), Till(5), DocTrade(6), DocOrder(7), DocWarehouse(8), DocFinanse(9), DocTradeDetails(10), DocOrderDetails(11), DocWarhouseDetails(12), DocOfferDetails(13);

	private final int _value;

	AppCardIdentifier(final int value) {
		_value = value;
	}

	public int getValue() {
		return _value;
	}

	public static AppCardIdentifier getType(final Integer value) {
		for (final AppCardIdentifier item : values()) {
			if (value != null && item._value == value)
				return item;
		}
		return null;
	}
}
