/*
 * Enumerates repository kinds, each tied to the integer id that a RepositoryIdentity carries, and
 * resolves an id back to its constant. Low codes and the block from 1000 to 1036 are interleaved
 * in declaration order, so a constant's position says nothing about its code. getType scans all
 * constants and falls back to Unknown (code 0) for any id that has no constant.
 */
package pl.zallatia.android.wapromobile.repository

enum class RepositoryType(@get:JvmName("value") val value: Int) {
    Unknown(0),
    CustomerList(1),
    BarcodeList(2),
    CustomerClassification(7),
    CustomerGroup(8),
    ProductWarehouseList(9),
    FinancialDocumentList(11),
    WarehouseDocumentList(12),
    TradeDocumentList(13),
    PaymentForm(14),
    CountryRegion(15),
    ProductCategory(16),
    ProductType(17),
    Warehouse(19),
    WarehouseList(20),
    ProductCategoryList(21),
    CustomerClassificationList(22),
    CustomerGroupList(23),
    UserMessageList(24),
    User(25),
    OrderDocumentList(26),
    PaymentFormList(27),
    MeasureUnit(28),
    ProductWarehouse(29),
    ProductPrice(30),
    Price(31),
    ProductUnit(32),
    CustomerContactList(33),
    CustomerBankAccountList(34),
    ProductStockList(35),
    ProductPriceList(36),
    ProductUnitList(37),
    IndividualPrice(38),
    Parameter(39),
    CustomerGroupPrice(40),
    Company(41),
    DocumentDetailList(42),
    RouteKindList(43),
    TillList(44),
    BillsList(45),
    DocumentErrorList(46),
    OrderProducerList(47),
    ReportList(48),
    ReportDetailList(49),
    Product(50),
    SurveyList(51),
    PaymentFormListAudited(52),
    ProductCategoryTree(53),
    ProductTypeList(54),
    UnitList(55),
    PriceList(56),
    IndividualPriceSource(57),
    TaxList(58),
    CurrencyList(59),
    TargetList(60),
    /**
     * Code 72 is declared between 60 and 61; since no two constants share a code, lookup does not
     * depend on declaration order.
     */
    ArchivedTargetList(72),
    DocumentDetailsProductList(61),
    PaymentFormListActive(62),
    DeliveryAddressList(63),
    SignatureAssignmentList(64),
    ProductUnitSale(65),
    ProductUnitPurchase(66),
    ProductUnitForWerify(67),
    PaymentList(68),
    WarehouseForDocWerifyList(69),
    DeliveryFormList(70),
    DocumentDetailListWerify(71),
    DataProductCardInfo(1000),
    DataProductCardStock(1001),
    DataProductCardPrice(1002),
    DataProductCardUnit(1003),
    DataCustomerCardInfo(1010),
    DataCustomerCardDetail(1011),
    DataCustomerCardAddress(1012),
    DataCustomerCardContact(1013),
    DataCustomerCardSale(1014),
    DataCustomerCardBlockade(1015),
    DataCustomerCardBankAccount(1016),
    DataDocumentHeader(1017),
    DataDocumentDetailList(1018),
    DataFinancialDocumentHeader(1019),
    DataFinancialDocDetailList(1020),
    DataCalendarRoutesList(1021),
    DataRouteDetail(1022),
    DataProductCardCategory(1023),
    DataUnitCard(1024),
    DataPriceCard(1025),
    DataTargetCardDetail(1026),
    DataDocumentDetailListREM(1027),
    DataDocumentDetailListWithNoPrices(1028),
    DataCustomerVerificationList(1029),
    DataCustomerCardDeliveryAddress(1030),
    FreeLocationList(1031),
    SignedLocationList(1032),
    BarcodesList(1033),
    FlatLocationList(1034),
    ProductAssignmentList(1035),
    DataCustomerCardVatGroup(1036),
    /**
     * Codes 73 to 75 are declared after the 1000 block but belong to the low range.
     */
    CustomerVatGroupList(73),
    HistoryDocumentList(74),
    WarehouseDocDetailList(75);
    fun getValue(): Int = value

    companion object {
        @JvmStatic
        fun getType(value: Int): RepositoryType {
            // Example: getType(1027) returns DataDocumentDetailListREM, while getType(3) or
            // getType(10) match no constant and return Unknown. values() builds a new array on
            // each call, and the loop stops at the first match.
            var repositoryType = Unknown
            for (type in values()) {
                if (type.value == value) {
                    repositoryType = type
                    break
                }
            }

            return repositoryType
        }
    }
}
