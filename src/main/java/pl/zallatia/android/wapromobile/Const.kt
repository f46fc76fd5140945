/*
 * Central table of fixed values shared across the app: names of SharedPreferences files, keys
 * stored inside them, numeric input limits, document status labels and a currency suffix.
 * Preference constants come in two kinds, the SHPREF_ file names and the SHPref_ keys, and a key
 * identifies a value only together with the file it is used in. The strings are what get
 * persisted, so editing one leaves values saved earlier under the old string behind. Every const
 * val is copied into its callers at compile time, while the BigDecimal limits are real static
 * fields read at run time.
 */
package pl.zallatia.android.wapromobile

import java.math.BigDecimal
import java.math.MathContext

object Const {
    /**
     * Names of separate preference files, each holding one area of configuration, so keys below
     * that share a string, such as "Name", stay apart only when written to different files.
     */
    const val SHPREF_APP_CONFIG = "WAPROMOBILE_PREFS_APP_CONFIG"
    const val SHPREF_VERSION_CONFIG = "WAPROMOBILE_PREFS_VERSION_CONFIG"
    const val SHPREF_VARIANT_CONFIG = "WAPROMOBILE_PREFS_VARIANT_CONFIG"
    const val SHPREF_COMPANY_CONFIG = "WAPROMOBILE_PREFS_COMPANY_CONFIG"
    const val SHPREF_SELER_CONFIG = "WAPROMOBILE_PREFS_SELER_CONFIG"
    const val SHPREF_LICENCE_CONFIG = "WAPROMOBILE_PREFS_LICENCE_CONFIG"
    const val SHPREF_PRINT_CONFIG = "WAPROMOBILE_PREFS_PRINTER"
    const val SHPREF_SETTINGS = "WAPROMOBILE_PREFS_SETTINGS"
    const val SHPREF_PRINT_FISCAL_CONFIG = "WAPROMOBILE_PREFS_PRINTER_FISCAL"

    /**
     * One preference file per family of printable documents, so the same print option key can hold
     * a different value for each family.
     */
    const val SHPREF_PRINT_FINANCIAL_OPTIONS = "WAPROMOBILE_PREFS_PRINT_FINANCIAL"
    const val SHPREF_PRINT_OFFER_OPTIONS = "WAPROMOBILE_PREFS_PRINT_OFFER"
    const val SHPREF_PRINT_ORDER_OPTIONS = "WAPROMOBILE_PREFS_PRINT_ORDER"
    const val SHPREF_PRINT_TRADE_OPTIONS = "WAPROMOBILE_PREFS_PRINT_TRADE"
    const val SHPREF_PRINT_WAREHOUSE_OPTIONS = "WAPROMOBILE_PREFS_PRINT_WAREHOUSE"
    const val SHPREF_PRINT_FISKAL_OPTIONS = "WAPROMOBILE_PREFS_PRINT_FISKAL"

    /**
     * Keys for device connection settings; the Array key is separate from the single address key,
     * so the two values are stored independently.
     */
    const val SHPref_connection_ConnectionType = "ConnectionType"
    const val SHPref_connection_DeviceIpAddress = "DeviceIpAddress"
    const val SHPref_connection_DeviceIpMacAddress = "DeviceIpMacAddress"
    const val SHPref_connection_FiscalDeviceIpMacAddress = "FiscalDeviceIpMacAddress"
    const val SHPref_connection_DevicePort = "DevicePort"
    const val SHPref_connection_ConnectTimeout = "ConnectTimeout"
    const val SHPref_connection_DeviceIpAddress_Array = "DeviceIpAddressArray"

    /**
     * Keys for outgoing mail settings, each stored as its own entry.
     */
    const val SHPref_mail_login = "mail_login"
    const val SHPref_mail_from = "mail_from"
    const val SHPref_mail_haslo = "mail_haslo"
    const val SHPref_mail_port = "mail_port"
    const val SHPref_mail_server = "mail_server";
    const val SHPref_mail_emailFrom = "mail_emailFrom";

    /**
     * Keys for replication settings; as with the device address, the address list has its own key
     * next to the single address.
     */
    const val SHPref_repl_address = "repl_address"
    const val SHPref_repl_addressArray = "repl_address_array";
    const val SHPref_repl_interval = "repl_interval";
    const val SHPref_repl_userName = "repl_userName";
    const val SHPref_repl_password = "repl_password";
    const val SHPref_repl_port = "repl_port";
    const val SHPref_repl_systemId = "repl_systemId";
    const val SHPref_repl_timeout = "repl_timeout";

    const val SHPref_version = "AppVersion"
    const val SHPref_variant = "AppVariant"

    /**
     * Company contact and consent keys; Name, Surname, Phone, Fax and Email use the same strings
     * as the seller keys below, so the two sets must not share one preference file.
     */
    const val SHPref_Company_Name = "Name";
    const val SHPref_Company_Surname = "Surname";
    const val SHPref_Company_Phone = "Phone";
    const val SHPref_Company_MobilePhone = "MobilePhone";
    const val SHPref_Company_Fax = "Fax";
    const val SHPref_Company_Email = "Email";
    const val SHPref_Company_EmailForAgreement = "EmailForAgreement";
    const val SHPref_Company_IsAgreement = "IsAgreement";
    const val SHPref_Company_IsAgreementEmail = "IsAgreementEmail";

    const val SHPref_User_IsAgreementTelemetry = "IsAgreementTelemetry";

    const val SHPref_SELER_Name = "Name";
    const val SHPref_SELER_SelerName = "SelerName";
    const val SHPref_SELER_Surname = "Surname";
    const val SHPref_SELER_Nip = "Nip";
    const val SHPref_SELER_Phone = "Phone";
    const val SHPref_SELER_Fax = "Fax";
    const val SHPref_SELER_City = "City";
    const val SHPref_SELER_PostalCode = "PostalCode";
    const val SHPref_SELER_Street = "Street";
    /**
     * The stored key string is spelled differently from the constant name, and values are saved
     * under the string, so it has to stay exactly as written.
     */
    const val SHPref_SELER_LocumNumber = "LocumNuber";
    const val SHPref_SELER_Email = "Email";
    const val SHPref_SELER_IsSaleInAsseco = "IsSaleInAsseco";

    /**
     * Printer selection and behaviour keys; the leading underscore in some of them is part of the
     * stored key.
     */
    const val SHPref_printer_PrinterType= "PrinterType";
    const val SHPref_printer_PrinterModel= "PrinterModel";
    const val SHPref_printer_PrinterProtocol= "PrinterProtocol";
    const val SHPref_printer_PrinterGraphicModelType= "PrinterGraphicModelType";
    const val SHPref_printer_PrinterThermalModelType= "PrinterThermalModelType";
    const val SHPref_printer_CodePage = "CodePage";
    const val SHPref_printer_NoAskBeforePrintingFiscal = "NoAskBeforePrintingFiscal";
    const val SHPref_printer_NipWarning = "_nipWarning";
    const val SHPref_printer_PrintSignFields = "_printSignFields";
    const val SHPref_printer_PositionNumber = "PositionNumber";
    const val SHPref_printer_PositionBuyer = "PositionBuyer";
    const val SHPref_printer_PrintAfterSaveFiscalDocument = "PrintAfterSaveFiscalDocument";
    const val SHPref_printer_PrintLengthA4  = "PrintLengthA4";
    const val SHPref_printer_PrintCopyFaktura = "PrintCopyFaktura";
    const val SHPref_printer_FiscalOptionsForFV = "FiscalOptionsForFV";

    /**
     * Keys for general application behaviour, from licence and login state to scanner, camera and
     * list display options.
     */
    const val SHPref_app_LicenceVersion = "LicenceVersion";
    const val SHPref_app_DemoVersion = "DemoVersion";
    const val SHPref_app_EnableFingerprintLogin = "_EnableFingerprintLogin";
    const val SHPref_app_Last_Login = "LastLogin";
    const val SHPref_app_LowMemoryWarning = "LowMemoryWarning";
    const val SHPref_app_UseCurrentPriceFromHistory = "UseCurrentPriceFromHistory";
    const val SHPref_app_SearchFilter_Barcode = "SearchFilterBarcode";
    const val SHPref_app_UseQRCodeScanner = "UseQRCodeScanner";
    const val SHPref_app_ContextMenuPositionBeforeDetails = "ContextMenuPositionBeforeDetails";
    const val SHPref_app_SortByDocumentPos = "SortByDocumentPos";
    /**
     * One default price form key per document type code; only the two-letter prefix differs, so a
     * new document type needs a key of the same shape.
     */
    const val SHPref_app_FV_DefPriceForm = "FV_DefPriceForm";
    const val SHPref_app_PA_DefPriceForm = "PA_DefPriceForm";
    const val SHPref_app_SU_DefPriceForm = "SU_DefPriceForm";
    const val SHPref_app_ZO_DefPriceForm = "ZO_DefPriceForm";
    const val SHPref_app_ZD_DefPriceForm = "ZD_DefPriceForm";
    const val SHPref_app_MW_DefPriceForm = "MW_DefPriceForm";
    const val SHPref_app_WZ_DefPriceForm = "WZ_DefPriceForm";
    const val SHPref_app_UseGMail = "UseGMail";
    const val SHPref_app_UseReader = "UseReader";
    const val SHPref_app_ReaderUsesBroadcastReceiverAPI = "ReaderUsesBroadcastReceiverAPI";
    const val SHPref_app_ReaderBroadcastAction = "ReaderBroadcastAction";
    const val SHPref_app_ReaderBroadcastExtras = "ReaderBroadcastExtras";
    const val SHPref_app_ReaderSoundConfirm = "ReaderSoundConfirm";
    /**
     * These keys use a lowercase preferences_ style unlike their neighbours; the key strings, not
     * the constant names, decide where values are stored.
     */
    const val SHPref_app_AlikeBacodes = "preferences_alike_barcodes";
    const val SHPref_app_WagoweBarcodes = "preferences_wagowe_barcodes";
    const val SHPref_app_WagoweBarcodesPLUlength = "preferences_wagowe_barcodes_plu_length";
    const val SHPref_app_FrightBillSearch = "preferences_fright_bills";
    const val SHPref_app_CameraLandscape = "preferences_camera_portrait";
    const val SHPref_app_CameraAutoFlashOn = "preferences_front_light";
    const val SHPref_app_ShowRemarksPanelOnVisit = "ShowRemarksPanelOnVisit";
    const val SHPref_app_UseIndexPanelOnDocumentPositions = "UseIndexPanelOnDocumentPositions";
    const val SHPref_app_SearchPanelAlwaysOnDisplay = "SearchPanelAlwaysOnDisplay";
    const val SHPref_app_OpenDocumentListOptionsMenu = "Open_Document_List_Options_Menu";
    const val SHPref_app_OpenConsumerAndProductListOptionsMenu = "Open_ConsumerAndProduct_List_Options_Menu";
    const val SHPref_app_ProductIndexClickable = "ProductIndexClickable";
    const val SHPref_app_FavouriteSortFirst = "FavouriteSortFirst";
    const val SHPref_app_FavouritePositionsMode = "FavouritePositionsMode";

    /**
     * Print option keys, kept apart from the printer keys above.
     */
    const val SHPref_print_IndexPrintMode = "IndexPrintMode";
    const val SHPref_print_NumOfCopies = "NumOfCopies";
    const val SHPref_print_PrintBarcode = "PrintBarcode";
    const val SHPref_print_PrintPrices = "PrintPrices";
    const val SHPref_print_PrintDiscount = "PrintDiscount";
    const val SHPref_print_DocumentRemarks = "DocumentRemarks";
    const val SHPref_print_PrintDetailRemarks = "PrintDetailRemarks";
    const val SHPref_print_PauseAfterFormFeed = "PauseAfterFormFeed";
    const val SHPref_print_PrintCNCode = "PrintCNCode";
    const val SHPref_print_PrintPKWiU = "PrintPKWiU";
    const val SHPref_print_PrintKSeF = "PrintKSeF";
    const val SHPref_print_UseColors = "UseColors";
    const val SHPref_print_PrintTitleOrginalOrCopy = "PrintTitleOrginalOrCopy";
    const val SHPref_print_PrintDeposit = "PrintDeposit";
    const val SHPref_print_PrintDocDetails = "PrintDocDetails";
    const val SHPref_print_PrintWarehouseDocument = "PrintWarehouseDocument";
    const val SHPref_print_PrintProductName = "PrintProductName";

    const val SHPref_licence_isLicenced = "IsLicenced";

    @JvmField val KMaxKwota = BigDecimal(9.9999999999E08, MathContext.DECIMAL128)
    @JvmField val KMaxIlosc = BigDecimal(99999.9999, MathContext.DECIMAL128)
    /**
     * The only negative limit in this group, -99.99.
     */
    @JvmField val KMaxRabat = BigDecimal(-99.99, MathContext.DECIMAL128)
    @JvmField val KMaxNarzut = BigDecimal(999.99, MathContext.DECIMAL128)
    /**
     * 9.9999999999999E09 is 9,999,999,999.9999, roughly ten times KMaxKwota with two more decimal
     * places.
     */
    @JvmField val KMaxWorth = BigDecimal(9.9999999999999E09, MathContext.DECIMAL128)

    /**
     * Length and day-count limits as plain Ints; the two day limits allow at most 999 days, three
     * digits.
     */
    const val KMaxDocNumberLength = 30;
    const val KMaxSourceNumberLength = 50;
    const val KMaxDataPlatnosciDni = 999;
    const val KMaxDataRealizacjiDni = 999;
    const val KMaxRemarksLength = 500;
    /**
     * A second remarks limit, twice KMaxRemarksLength; the two are independent constants and
     * neither is derived from the other.
     */
    const val DMaxRemarksLength = 1000;

    /**
     * Document status labels in Polish with diacritics; a label written without the accents is a
     * different string and will not equal these.
     */
    const val StatusNowy = "Nowy";
    const val StatusOczekujacy = "Oczekujący";
    const val StatusOdlozony = "Odłożony";
    const val StatusBledny = "Błędny";
    const val StatusZweryfikowany = "Zweryfikowany";
    const val StatusPotwierdzony = "Potwierdzony";
    const val StatusOdebranyDoEdycji = "Odebrany do weryfikacji";
    const val StatusNieznany = "Nieznany";

    const val SHPref_printer_blueToothCloseConnection = "blueToothCloseConnection";

    /**
     * Currency suffix, the Polish złoty sign.
     */
    const val CurrencyValue = "zł"

    /**
     * Its value is copied into each caller at compile time, so changing it only takes effect once
     * the callers are recompiled.
     */
    const val PDF_EXPORT_ENABLED = true;
}
