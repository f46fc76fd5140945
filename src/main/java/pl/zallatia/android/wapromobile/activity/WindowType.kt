/*
 * Lists the window kinds of the application, each tied to a fixed integer code, and converts such
 * a code back into its kind. Codes run from 1 to 87 in declaration order and are distinct, so a
 * lookup finds at most one entry; a new entry needs an unused code.
 */
package pl.zallatia.android.wapromobile.activity

enum class WindowType(private val _value: Int) {

    Login(1),
    Dashboard(2),
    CustomersList(3),
    Visit(4),
    Replication(5),
    About(6),
    CustomerCard(7),
    ProductsList(8),
    FinanceDocument(9),
    WarehouseDocument(10),
    TradeDocument(11),
    OrderDocument(12),
    ProductCard(13),
    UserMessages(14),
    CustomerEdit(15),
    DocumentsList(16),
    DocumentEdit(17),
    ContainerDialog(18),
    CustomerContactCard(19),
    CustomerContactEdit(20),
    BankAccountEdit(21),
    CustomerBankAccountCard(22),
    CustomerBankAccountEdit(23),
    UserMessageCard(24),
    Configuration(25),
    DocumentCard(26),
    DocumentDetailEdit(27),
    FinDocumentEdit(28),
    DocumentHeaderOptions(29),
    FinDetailDocumentEdit(30),
    Bills(31),
    DocumentError(32),
    DocumentErrorDetail(33),
    OrderProducerDocument(34),
    Calendar(35),
    Reports(36),
    ReportDetail(37),
    ReportParameter(38),
    RouteDetailCard(39),
    RouteDetailEdit(40),
    RouteDetailCopyMove(41),
    ChooseFile(42),
    DayReportEdit(43),
    PrinterOptions(44),
    DeviceList(45),
    Chart(46),
    Error(47),
    FatalError(48),
    RegisterApplication(49),
    GoogleCloudPrint(50),
    EmailChooser(51),
    Licence(52),
    WifiDevicesDiscovery(53),
    SurveyList(54),
    Survey(55),
    Product(56),
    ProductEdit(57),
    ProductCategoryList(58),
    ProductCategoryCardActivity(59),
    ProductCategoryEditActivity(60),
    UnitList(61),
    UnitCardActivity(62),
    UnitEditActivity(63),
    ProductUnitEditActivity(64),
    PriceList(65),
    PriceCardActivity(66),
    PriceEditActivity(67),
    ProductPriceEditActivity(68),
    CompanyEditActivity(69),
    IndividualPriceEditActivity(70),
    NotificationActivity(71),
    Target(72),
    TargetDetail(73),
    ReplicationLogs(74),
    DeliveryAddressEdit(75),
    DeliveryAddressCard(76),
    BarcodesList(77),
    LocationEditActivity(78),
    AddProductActivity(79),
    PaymentEdit(80),
    PaymentList(81),
    AssignmentList(82),
    OtherLicence(83),
    AssignmentDetailsList(84),
    VatGroupEdit(85),
    HistoryDocument(86),
    WarehouseDocDetailList(87);

    /**
     * The getter is renamed to value() on the JVM because the property's default getter,
     * getValue(), would clash with the explicit getValue() function below.
     */
    @get:JvmName("value")
    val value: Int
        get() = _value

    /**
     * Returns the same code as value, callable as getValue() from Java.
     */
    fun getValue(): Int = value

    companion object {

        /**
         * Scans the entries in order and stops at the first whose code equals value: getType(12)
         * gives OrderDocument, while null or a code such as 0 that no entry uses gives null.
         */
        @JvmStatic
        fun getType(value: Int?): WindowType? {
            var windowType: WindowType? = null
            val length = WindowType.entries.size
            var i = 0

            // The loop ends once a match is set or every entry has been checked.
            while (i < length && windowType == null) {
                val type = WindowType.entries[i]

                val typeValue = type.value
                if (value != null && typeValue == value) {
                    windowType = type
                }

                i++
            }

            return windowType
        }
    }
}
