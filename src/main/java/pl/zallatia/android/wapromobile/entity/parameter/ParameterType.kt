/*
 * Maps the integer ids of the application's settings parameters to named enum constants and back.
 * Each constant stores its id, and value exposes it. getParameterType reverses the mapping with a
 * linear search and returns null for ids that have no constant. The nested objects hold the
 * integer codes that particular parameters may take as their setting values.
 */
package pl.zallatia.android.wapromobile.entity.parameter

import kotlin.jvm.JvmStatic

/**
 * Ids are sparse and are not the ordinal; for example, 7, 13 to 15 and 128 to 145 are absent.
 * Store and compare value, never ordinal, because inserting a constant shifts ordinals.
 */
enum class ParameterType(private val _value: Int) {

    /**
     * This is the only negative id. The lookup needs no special case for it:
     * getParameterType(-100) returns OldScriptVersion.
     */
    OldScriptVersion(-100),
    RoutePlanHourStart(3),
    RoutePlanHourIncrement(4),
    DetailSaveMode(5),
    DefaultInvoicePlaceFromCustomer(6),
    ViewPurchasePrices(8),
    DiscountHeader(9),
    CashPaymentId(10),
    QuantityDecPlaces(11),
    SaleBelowStock(12),
    BlockOrderFromBlockedCustomer(16),
    SaleBelowPurchasePrice(17),
    ChangePriceFromPriceList(18),
    ChangePriceByHand(19),
    ChangeDiscountByHand(20),
    UserLogin(21),
    MileageCounter(22),
    FiscalPrinterTaxRates(24),
    AutoBackupMode(25),
    BackupEveryDocument(26),
    BackupDestination(27),
    RouteControlDisabled(28),
    BarcodePrefix(29),
    BarcodeSuffix(30),
    DocumentDetailSortMode(31),
    AutoOrderReservation(33),
    ShowOnStockByDefault(34),
    ProductUnitsSortMode(36),
    CreateNewDocumentFromBrowser(37),
    AutoFilterByTextMinLength(38),
    DisableVisualCustomDraw(39),
    ProductsSortMode(40),
    CustomerColor(41),
    MultiLevelProductCategories(42),
    CanAcceptOrderDocumentWithoutDetails(43),
    ShowAttributeValueInOrderSumaryDocument(44),
    AuditOfPayments(47),
    MinimalMarkupOnRequest(49),
    MinimalMarkupOnSale(50),
    MaximumDocumentPositionDiscountOffset(51),
    MaximumCounterPartyDiscountOffset(52),
    RequestCustomerGeolocation(53),
    RequestVisitGeolocation(54),
    AutomaticGeolocationInterval(55),
    TradeDocumentDetailView(56),
    OrderAndWarehouseDocumentDetailView(57),
    ShowDiscountViewOnDocumentDetail(58),
    ShowPriceViewOnDocumentDetail(59),
    SkipToPostionStep(60),
    CanAddAndEditProduct(61),
    CanRevertDataBase(62),
    CanRealizeReplicatedWarehouseDocumentToTrade(63),
    CanRealizeReplicatedOrderDocumentToTrade(64),
    CanAddPhotoFromGaleryToSurvey(66),
    CanUseCurrency(68),
    SetPWDocAsPostponed(69),
    DayReport_ON_OFF(73),
    ShowStockOnPositions_ON_OFF(74),
    ChangeDiscountInPositionDetails_ON_OFF(75),
    ChangePriceListInPositionDetails_ON_OFF(76),
    ShowPayerBills_ON_OFF(77),
    MoveOrderDate(78),
    ModeWorkAPK(79),
    AutoreplicationMode(80),
    AutoreplicationcIntervalMinutes(81),
    SetPZDocAsPostponed(84),
    CanRealizeReplicatedOrderDocumentToWarehouse(85),
    DocCreationDateChange(86),
    CanCreateWZbeforVerification(87),
    OrdersInCurrency(88),
    AddProductBelowStock(89),
    RegonCustomerIntegration(91),
    ProductNameLength(92),
    TradeDocumentVerifiedOffer(93),
    PrintDBONumber(94),
    SetMWDocAsPostponed(95),
    CashLimitDocs(96),
    CropQrTo20(97),
    ApplyCustomerRemarksToDocument(98),
    CanChangeUnitWhileWerify(99),
    AllowPaymentFormOnOrderDocument(102),
    EnableLocations(105),
    CustomerContactNeeded(107),
    DEBarcodePerDayHandl(108),
    DEBarcodePerDayMagInw(109),
    DEContactPerDayHandl(110),
    DEContactPerDayMag(111),
    EnablePayments(112),
    SetDefaultCategory(113),
    RequireDeliveryAddress(114),
    CustomerVisibility(115),
    Bundling(116),
    DepositSale(117),
    DeleteDocDetailsREM(118),
    HideStocksOnREM(119),
    SettlementOfPackagings(120),
    AcceptOffer(121),
    FilterSelectedOff(122),
    RecountVAT(123),
    LastCustomerPrice(124),
    ControlDayReport(125),
    SendToKsef(126),
    DefaultDocDate(127),
    SellHistory(146),
    LocationCodeType(147),
    RemarksViewPlace(148),
    RemarksDays(149),
    MaxPhotosReplication(150),
    DeleteServerDocuments(154),
    LoyaltyProgramEnabled(155);

    val value: Int
        get() {
            return _value
        }

    companion object {

        @JvmStatic
        fun getParameterType(value: Int): ParameterType? {
            // values() builds a new array on each call, and the scan stops at the first match. For
            // example, getParameterType(155) returns LoyaltyProgramEnabled, while
            // getParameterType(7) returns null, so callers must handle null. If two constants ever
            // shared an id, the one declared first would be returned.
            return ParameterType.values().firstOrNull { pt -> pt.value == value }
        }
    }

    object SettlementOfPackagingsParam {
        /**
         * These codes are not in declaration order (ALWAYS is 1, USER_DECIDES 2, NEVER 3), so
         * compare with the named constants, not by position or magnitude.
         */
        const val NEVER = 3
        const val ALWAYS = 1
        const val USER_DECIDES = 2
    }

    object LocationCodeTypeParam {
        const val CODE_128 = 1
        const val QR = 2
    }

    object RemarksViewPlaceParam {
        const val NONE = 1
        const val CUSTOMER = 3
        const val VISIT   = 2
        const val VISIT_AND_CUSTOMER = 4
    }

    /** Send to KSeF selection parameter. */
    object SendToKsefParam {
        /**
         * This uses the same 1/2/3 coding as SettlementOfPackagingsParam.
         */
        const val ALWAYS = 1
        const val USER_DECIDES = 2
        const val NEVER = 3
    }

    /** Parametr 80 */
    object Parameter80 {
        /**
         * These are codes for the parameter with id 80, which in this enum is AutoreplicationMode.
         */
        const val NO = 1
        const val YES = 2
        const val YES_BY_APK = 3
    }

    /** PZ Doc as Postponed */
    object PZDocAsPostponed {
        /**
         * NO_BY_APK is 3, after YES, so a greater value does not mean a more permissive setting.
         */
        const val NO = 1
        const val YES = 2
        const val NO_BY_APK = 3
    }

    /** MW Doc as Postponed */
    object MWDocAsPostponed {
        const val NO = 1
        const val YES = 2
        const val NO_BY_APK = 3
    }

    /** Payer Bills */
    object ShowPayerBills {
        /**
         * Unlike the other code sets here, this one starts at 0.
         */
        const val NO = 0
        const val ONLY_WITH_PAYER = 1
        const val YES = 2
    }

    object DocCreationDateChangeValues {
        /**
         * DISABLED_ALL is 2 and the partial restrictions are 3 and 4, so checks such as value >
         * ENABLED match all three disabled modes.
         */
        const val ENABLED = 1
        const val DISABLED_UP = 3
        const val DISABLED_DOWN = 4
        const val DISABLED_ALL = 2
    }

    /** Day report */
    object DayReport {
        /**
         * The off-plan variants sit between the plain ones (NO 1, NO_OFF_PLAN 2, YES 3,
         * YES_OFF_PLAN 4), so a yes/no decision cannot be made by comparing against a single
         * threshold.
         */
        const val NO = 1
        const val YES = 3
        const val NO_OFF_PLAN = 2
        const val YES_OFF_PLAN = 4
    }
}
