/*
 * Maps each persisted entity kind to a fixed integer id and back: the constructor keeps the id in
 * _value, getValue hands it to Entity instances and binary file type ids, and getType turns a
 * stored id back into its constant.
 */
package pl.zallatia.android.wapromobile.entity;

/**
 * Entity ids of the application; stored values (signatures: 1 customer, 5 contact, 14 user) must stay.
 */
public enum EntityType {
	/**
	 * Ids run from 1 here to 88 at UserCustomer with no gap or repeat. A new kind needs the next
	 * unused id, because lookups compare _value and not the constant's position.
	 */
	Customer(1),
	ProductWarehouse(2),
	Document(3),
	DeliveryAddress(4),
	CustomerContact(5),
	DocumentList(6),
	DocumentDetail(7),
	DocumentCreate(8),
	PaymentForm(9),
	Unit(10),
	ProductCategory(11),
	Warehouse(12),
	FinancialDocument(13),
	User(14),
	CustomerBankAccount(15),
	RouteDetail(16),
	Parameter(17),
	FinancialDocDetail(18),
	Company(19),
	UserMessage(20),
	SignatureAssignment(21),
	Price(22),
	ReportValues(23),
	DocumentEdit(24),
	ProductUnit(25),
	ProductPrice(26),
	CustomerGroup(27),
	Survey(28),
	Product(29),
	IndividualPrice(30),
	CustomerAttributes(31),
	Target(32),
	CustomerVatGroup(33),
	CustomerClassification(34),
	Barcode(35),
	ProductType(36),
	DeliveryForm(37),
	SurveyResultDetail(38),
	SurveyResult(39),
	RouteDetailModification(40),
	Route(41),
	ReportRequest(42),
	RefreshDocument(43),
	ProductAssignment(44),
	FlatLocation(45),
	DocumentType(46),
	DayReport(47),
	Chart(48),
	Bill(49),
	AttributeValue(50),
	Attribute(51),
	UserPool(52),
	UserDevice(53),
	Tax(54),
	RepositoryQueryParameter(55),
	RepositoryQuery(56),
	ProductCategoryTree(57),
	ProductAttributes(58),
	PriceHistory(59),
	MeasureUnit(60),
	GeolocationLog(61),
	GPSSupport(62),
	DocumentTax(63),
	DocOrderProducer(64),
	DocNumeration(65),
	CustomerGroupPrice(66),
	Currency(67),
	CountryRegion(68),
	BinaryAttributeValue(69),
	AttributeValueBinaryCollection(70),
	AttributeDetail(71),
	AIRemarks(72),
	AIRemarksParam(73),
	AIServiceDictionary(74),
	BinaryAttributeValueSignature(75),
	DatabaseInfo(76),
	DocNumerationDef(77),
	DocOrderProducerDetail(78),
	DocRemarks(79),
	DocumentError(80),
	Payment(81),
	QRCodeKSeF(82),
	Report(83),
	RouteKind(84),
	ShippingCompany(85),
	Signature(86),
	Till(87),
	UserCustomer(88);

	private final int _value;

	EntityType(final int value) {
		_value = value;
	}

	public int getValue() {
		return _value;
	}

	/**
	 * Scans every constant in declaration order, so each call is linear in the 88 constants.
	 * getType(29) returns Product, while 0, 89 or any other unlisted id returns null, which
	 * callers must check before use.
	 */
	public static EntityType getType(final int value) {
		for (final EntityType type : values()) {
			if (type._value == value)
				return type;
		}
		return null;
	}
}
