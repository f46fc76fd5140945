package pl.zallatia.android.wapromobile.printing.fiskalPrinter

import android.util.Log
import android.util.SparseArray
import java.nio.ByteBuffer
import java.util.Arrays
import java.util.Locale
import pl.zallatia.android.wapromobile.utils.Conversion
import pl.zallatia.android.wapromobile.utils.connection.IConnection

/**
 * Protokół komunikacyjny codepagowy
 */
class FiscalPrinterPosnetProtocol
/**
 * Konstruktor
 *
 * @param connection połączenie elementu
 * @param encoding   kodowanie
 */
(connection: IConnection, encoding: Int) {

    private var _errorMsg: String? = null
    private var _encoding: Int = encoding
    private var _connection: IConnection = connection

    /**
     * Tablica opisów błędów drukarki
     */
    private val errorsTable = SparseArray<String>()

    // This must stay below the errorsTable declaration, because Kotlin runs property initializers
    // and init blocks in declaration order. Only the entries registered here are available to
    // getErrorDescription.
    init {
        initializeOnlineErrorsTable()
    }

    /**
     * Pobiera opis ostatniego statusu błędnego
     * @return opis błędu
     */
    val errorMessage: String
        get() = _errorMsg ?: "Brak kodu błędu"

    /**
     * Inicjalizacja
     *
     * @return rezultat inicjalizacji
     */
    fun init(): Boolean {
        // Always succeeds; the connection is used as given.
        return true
    }

    /**
     * Pobiera kod błędu z zapytania
     * @param input zapytanie
     * @return kod błędu
     */
    private fun getErrorCode(input: String?): String {
        val unkown = "brak"

        if (input != null) {
            if (input.length > 0) {
                // For example, "x?2704\ty" yields "2704". With no '?', no TAB after it, or nothing
                // between them, the result is "brak".
                val startIdx = input.indexOf("?")

                if (startIdx > -1) {
                    val endIdx = input.indexOf(TAB.toChar(), startIdx)

                    if (endIdx > -1 && startIdx < endIdx) {
                        val ec = input.substring(startIdx + 1, endIdx)
                        if (ec.length > 0) {
                            return ec
                        }
                    }
                }
            }
        }
        return unkown
    }

    /**
     * Pobiera opis na bazie kodu błędu
     * @param ecode kod błędu
     * @return opis błędu
     */
    private fun getErrorDescription(ecode: String): String? {
        // The code text is read as a decimal number, while the table keys are written in hex. For
        // example, "2704" finds the 0xA90 entry, since 0xA90 is 2704. Non-numeric text such as
        // "brak", or a code not in the table, gives null.
        val x = ecode.toIntOrNull()
        if (x != null) {
            return errorsTable.get(x)
        }
        return null
    }

    /**
     * Wysyłanie polecenia
     *
     * @param command polecenie
     * @return rezultat wykonania
     */
    private fun sendCommand(command: String): Boolean {
        val buffer = buildCommand(command)
        if (buffer != null) {
            return writeToSocket(buffer, buffer.size)
        }

        return false
    }

    /**
     * Budowanie polecenia
     *
     * @param command polecenie
     * @return bufor polecenia
     */
    private fun buildCommand(command: String): ByteArray? {
        val bytes: ByteArray = Conversion.convertToCodePage(command, _encoding)
        // A null checksum aborts the frame, so sendCommand reports false without writing anything.
        val sum = checksumFromBytes(bytes, bytes.size) ?: return null

        // The 7 extra bytes are STX, '#', ETX and a four-byte checksum. The frame is STX, payload,
        // '#', checksum, ETX, and a checksum of any other length would not fit the buffer.
        val buffer = ByteBuffer.allocate(bytes.size + 7)
        buffer.put(STX)
        buffer.put(bytes)
        buffer.put("#".toByteArray())
        buffer.put(sum.toByteArray())
        buffer.put(ETX)

        return buffer.array()
    }

    /**
     * Pobiera odpowiedź ze strony drukarki
     *
     * @return bufor odpowiedzi
     */
    private fun getResponse(): Array<Byte> {
        val bRead = ByteArray(1)
        var hasByte = 1L
        var repeat = 0

        var result = mutableListOf<Byte>()

        // Bytes are read one at a time. Until the first byte arrives, an empty read is retried up
        // to 20 times with an extra 100 ms wait, which is roughly 2.2 s in all. Once any byte has
        // been received, the first empty or negative read ends the reply.
        while (hasByte == 1L) {
            Thread.sleep(10)

            hasByte = readByteFromSocket(bRead, 1).toLong()

            if (hasByte > 0) {
                result.add(bRead[0])
            }
            else {
                if (repeat < 20 && result.size == 0) {
                    repeat++
                    Thread.sleep(100)
                    hasByte = 1
                }
            }
        }

        return result.toTypedArray()
    }

    /**
     * Sprawdza odpowiedź drukarki
     *
     * @param command polecenie
     * @return rezultat sprawdzenia
     */
    private fun checkPrinterResponse(command: String?): Boolean {
        if (command == null) {
            return false
        }

        val buffer = getResponse()
        // A null checksum becomes the text "null", so the comparison can then only fail.
        var sum = checksum("$command" + TAB.toChar())?:"null"
        // The printer acknowledges by echoing the command name framed as STX, name, TAB, '#',
        // checksum, ETX. The checksum is taken over the name plus TAB. Any other reply, error
        // replies included, fails the comparison.
        val expectedResponse = STX.toChar() + command + TAB.toChar() + "#" + sum + ETX.toChar()

        val response = StringBuilder().apply {
            // Each byte is turned into one char, so only single-byte ASCII replies compare
            // meaningfully.
            buffer.forEachIndexed{index, b -> append(b.toChar()) }
        }

        if (expectedResponse == response.toString()) {
            return true
        }

        // Error replies carry the code after '?', ended by the next TAB.
        val ecode = getErrorCode(response.toString())

        Log.i("PrintCopyFaktura", "checkPrinterResponse błąd drukarki: $response")

        val ddesc = getErrorDescription(ecode)

        // Without a description, the raw reply is appended so the message still holds something to
        // diagnose.
        _errorMsg = if (ddesc != null) {
            "kod błędu: $ecode — $ddesc"
        } else {
            "kod błędu: $ecode\n$response"
        }

        return false
    }

    /**
     * Drukuj wymagany nagłówek
     *
     * @param bm co trzecia linia bitmapy
     * @param dm sposób drukowania: bold 1-tak, 0-nie
     * @return rezultat wydruku
     */
    fun printReceiptHeader(bm: Int, dm: Int): Boolean {
        // Every field, the last one included, ends with TAB, and any positive bm or dm is sent as
        // the flag value 1.
        val sb = StringBuilder("trinit${TAB.toChar()}")

        if (bm > 0) {
            sb.append("bm1").append(TAB.toChar())
        }

        if (dm > 0) {
            sb.append("dm1").append(TAB.toChar())
        }

        if (sendCommand(sb.toString())) {
            return checkPrinterResponse("trinit")
        }

        return false
    }

    /**
     * Drukuj nagłówek faktury
     *
     * @param nm zmienna wolna NM - 1-40 znaków
     * @param cc tryb cięcia - 0-ciecie pełne, 1-ciecie częściowe
     * @param co rodzaj dokumentu FV-zwykła, KF- korekta faktury, PZ-paragon z fakturą
     * @param ln nr linii wydruku od których ma być wydrukowany nagłówek (0-10) 0-wybór automatyczny
     * @param fn nr pliku nagłówka faktury
     * @return rezultat wydruku
     */
    fun printInvoiceHeader(nm: String?, cc: Int, co: Int, ln: Int, fn: Int): Boolean {
        val sb = StringBuilder()

        // The nm field is sent only when non-empty; cc and co are always sent.
        if (nm != null && nm.length >= 1) {
            sb
                .append("trfvinit${TAB.toChar()}").append("nm").append(nm).append(TAB.toChar())
                .append("cc").append(cc).append(TAB.toChar())
                .append("co").append(co).append(TAB.toChar())
        } else {
            sb
                .append("trfvinit${TAB.toChar()}").append("cc").append(cc).append(TAB.toChar())
                .append("co").append(co).append(TAB.toChar())
        }

        // Zero or negative ln and fn are omitted, leaving the printer's own choice.
        if (ln > 0) {
            sb.append("ln").append(ln).append(TAB.toChar())
        }

        if (fn > 0) {
            sb.append("fn").append(fn).append(TAB.toChar())
        }

        if (sendCommand(sb.toString())) {
            return checkPrinterResponse("trfvinit")
        }

        return false
    }

    /**
     * Drukuj komórkę danych nabywcy
     *
     * @param na nazwa pełna
     * @param ni numer NIP
     * @param ad Adres nabywcy – ulica nr domu
     * @param sc kod pocztowy
     * @param at miasto nabywcy
     * @return rezultat wydruku
     */
    fun printBuyerData(na: String, ni: String, ad: String?, sc: Int, at: Int): Boolean {
        var name = na
        var NIP = ni
        var adres = ad

        if (name.length != 0) {
            val tsl = split(name, 40, 256)
            // Whitespace-only names make split return null; the original name is then sent as it
            // is.
            if (tsl != null) {
                name = tsl
            }
        } else {
            throw IllegalArgumentException("Błędna nazwa nabywcy: Wymagana długość pola 1-256 znaków")
        }

        // An empty NIP is replaced with ten zeros so the ni field is never sent empty. Longer
        // values are cut to 20 characters.
        if (NIP.length < 1) {
            NIP = "0000000000"
        }

        if (NIP.length > 20) {
            NIP = NIP.substring(0, 20)
        }

        // A null address omits the ad field and an empty one throws. A whitespace-only address
        // makes split return null, so that field is omitted too.
        if (adres != null) {
            if (adres.length < 1) {
                throw IllegalArgumentException("Błędny adres nabywcy: Wymagana długość pola 1-256 znaków")
            }

            val tsl = split(adres, 40, 256)
            adres = tsl ?: null
        }

        val sb = StringBuilder("trfvbuyer")
        sb
            .append(TAB.toChar())
            .append("na").append(name).append(TAB.toChar())
            .append("ni").append(NIP).append(TAB.toChar())
        if (adres != null) {
            sb.append("ad").append(adres).append(TAB.toChar())
        }

        // A negative sc or at leaves that field out, so -1 means "not sent" and 0 is still sent.
        if (sc > -1) {
            sb.append("sc").append(sc).append(TAB.toChar())
        }

        if (at > -1) {
            sb.append("at").append(at).append(TAB.toChar())
        }

        if (sendCommand(sb.toString())) {
            return checkPrinterResponse("trfvbuyer")
        }

        return false
    }

    /**
     * Drukuj komórkę z numerem faktury
     *
     * @param nb numer
     * @param sc kod pocztowy miejsca wystawienia faktury
     * @param at nazwa miasta
     * @return rezultat wydruku
     */
    fun printNumberData(nb: String?, sc: Int, at: Int): Boolean {
        var numer = nb ?: ""

        // A null number is treated as empty and rejected. Anything over 40 characters is cut, not
        // rejected.
        if (numer.length < 1) {
            throw IllegalArgumentException("Błędny numer faktury: Wymagana długość pola 1-40 znaków")
        }

        if (numer.length > 40) {
            numer = numer.substring(0, 40)
        }

        val sb = StringBuilder("trfvnumber")
            .append(TAB.toChar())
            .append("nb").append(numer).append(TAB.toChar())

        if (sc > -1) {
            sb.append("sc").append(sc).append(TAB.toChar())
        }

        if (at > -1) {
            sb.append("at").append(at).append(TAB.toChar())
        }

        if (sendCommand(sb.toString())) {
            return checkPrinterResponse("trfvnumber")
        }

        return false
    }

    /**
     * Drukuj blok NIP
     *
     * @param ni numer NIP
     * @param dw dopisek NIP, 0- bezpoprzedzenia, 1- z poprzedzeniem
     * @param ds Opis poprzedzający numer NIP
     * @return rezultat wydruku
     */
    fun printBuyerNipData(ni: String, dw: Int, ds: String?): Boolean {
        var NIP = ni
        val dopisek = dw
        var DS = ds

        if (NIP.length < 1) {
            throw IllegalArgumentException("Błędny numer NIP nabywcy: Wymagana długość pola do 30 znaków")
        }

        if (NIP.length > 30) {
            NIP = NIP.substring(0, 30)
        }

        // A whitespace-only description becomes null and is omitted. At most 56 characters are
        // kept, broken after 40, e.g. 56 becomes 40+LF+16+LF.
        if (DS != null) {
            if (DS.length < 1) {
                throw IllegalArgumentException("Błędny opis poprzedzający numer NIP: Wymagana długość pola do 56 znaków")
            }

            DS = split(DS, 40, 56)
        }

        val sb = StringBuilder("trnipset")
            .append(TAB.toChar())
            .append("ni").append(NIP).append(TAB.toChar())

        // Any negative dw omits the field. The one-argument overload passes 0, which is sent as
        // dw0.
        if (dopisek > -1) {
            sb.append("dw").append(dopisek).append(TAB.toChar())
        }

        if (DS != null) {
            sb.append("ds").append(DS).append(TAB.toChar())
        }

        if (sendCommand(sb.toString())) {
            return checkPrinterResponse("trnipset")
        }

        return false
    }

    /**
     * Drukuj blok NIP
     *
     * @param ni numer NIP
     * @return rezultat wydruku
     */
    fun printBuyerNipData(ni: String): Boolean {
        return printBuyerNipData(ni, 0, null)
    }

    /**
     * Drukuj linię danych
     *
     * @param na nazwa towaru
     * @param vt stawka podatkowa - 0-23%, 1-8%, 2-5%, 3-ZW, 4-ZERO, 5-RAB, 6-ADR
     * @param pr cena jednostkowa lub wartość uzupełnianej pozycji
     * @param il podatek
     * @return rezultat wydruku
     */
    fun printLineData(na: String, vt: String?, pr: Double, il: Double): Boolean {
        if (na.length < 1) {
            throw IllegalArgumentException("Błędna nazwa towaru: Wymagana długość pola do 80 znaków")
        }

        val tsl = split(na, 40, 80)

        val vat = getVatId(vt)
        var cmd = "trline${TAB.toChar()}"
        cmd += "na${tsl ?: na}${TAB.toChar()}"
        cmd += "vt${vat}${TAB.toChar()}"
        // The price is sent without a decimal separator, in hundredths. For example, 12.5 goes out
        // as 1250.
        cmd += "pr${getNormalizedValueOf(pr)}${TAB.toChar()}"
        // The quantity uses Kotlin's Double text, so 1.0 is sent as "1.0".
        cmd += "il$il${TAB.toChar()}"

        //oczyszczanie komendy z nowych linii
        cmd = cmd.replace("\n", "")

        // Removing LF after the command is built also drops the breaks split added to the name.
        // Only the 80-character cap still affects it.
        if (sendCommand(cmd)) {
            return checkPrinterResponse("trline")
        }

        return false
    }

    /**
     * Pobiera identyfikator stawki VAT
     *
     * @param vtName nazwa stawki VAT
     * @return identyfikator
     */
    private fun getVatId(vtName: String?): Int {
        if (vtName == null) {
            return 0
        }

        // Letters are trimmed and compared case-insensitively. A to G map to 0 to 6, and null or
        // any other text falls back to 0.
        val normName = vtName.trim().uppercase(Locale.ROOT)

        return when (normName) {
            "A" -> 0
            "B" -> 1
            "C" -> 2
            "D" -> 3
            "E" -> 4
            "F" -> 5
            "G" -> 6
            else -> 0
        }

    }

    /**
     * Formatuje wartość do 2 miejsc po przecinku
     * @param d wartość do sformatowania
     * @return wartość sformatowana
     */
    private fun getNormalizedValueOf(d: Double): String {
        return getNormalizedValueOf(d, 2, true)
    }

    /**
     * Formatuje wartość do podanych miejsc po przecinku
     * @param d wartość do sformatowania
     * @param precission miejsca po przecinku
     * @return wartość sformatowana
     */
    private fun getNormalizedValueOf(d: Double, precission: Int): String {
        return getNormalizedValueOf(d, precission, false)
    }

    /**
     * Formatuje wartość do podanych miejsc po przecinku
     * @param d wartość do sformatowania
     * @param precission miejsca po przecinku
     * @return wartość sformatowana
     */
    private fun getNormalizedValueOf(d: Double, precission: Int, replaceComma: Boolean): String {
        if (replaceComma) {
            // String.format uses the default locale, so the separator may be '.' or ','. Both are
            // stripped so the value reads in hundredths. For example, -1.5 gives "-150", and
            // rounding follows Formatter's half-up rule.
            val x = String.format("%.${precission}f", d)
            return x.replace(".", "").replace(",","")
        }
        return String.format("%.${precission}f", d)
    }

    /**
     * Wydrukuj linię dowolnego, czystego tekstu
     *
     * @param na tekst drukowany
     * @return rezultat wydruku
     */
    fun printFreeData(na: String): Boolean {
        var cmd = "trfvfreedata${TAB.toChar()}"
        cmd += "tx${na}${TAB.toChar()}"
        cmd += "sc2${TAB.toChar()}"

        if (sendCommand(cmd)) {
            return checkPrinterResponse("trfvfreedata")
        }

        return false
    }

    /**
     * Drukuj dane o formie płatności
     *
     * @param wa kwota wpłaty lub zmiana (WA<0)
     * @param na nazwa formy płatności - 1-35 znaków
     * @param re numer porządkowy zakończenia
     * @return rezultat wydruku
     */
    fun printPaymentFormData(wa: Double, na: String?, re: Int): Boolean {
        var cmd = "trpayment${TAB.toChar()}"
        cmd += "ty${getPaymentFormId(na)}${TAB.toChar()}"
        cmd += "wa${getNormalizedValueOf(wa)}${TAB.toChar()}"

        // When no name is given, only the ty, wa and re fields are sent.
        if (na != null) {
            cmd += "na${na}${TAB.toChar()}"
        }

        cmd += "re${re}${TAB.toChar()}"

        if (sendCommand(cmd)) {
            return checkPrinterResponse("trpayment")
        }

        return false
    }

    /**
     * Pobiera identyfikator formy płatności
     *
     * @param pfName nazwa formy płatności
     * @return identyfikator
     */
    private fun getPaymentFormId(pfName: String?): Int {
        // Names must match exactly, including case and Polish letters. Null or any unlisted name
        // gives 6.
        if (pfName == null) {
            return 6
        }

        return when (pfName) {
            "gotówka" -> 0
            "karta kredytowa" -> 2
            "czek" -> 3
            "kredyt gotówkowy" -> 5
            "przelew" -> 8
            else -> 6
        }

    }

    /**
     * Drukuj formularz END - zakończenie wydruku paragonu
     *
     * @param op odpis przyjęty - wpłata w PLN
     * @param om odpis wydany - gotówka w PLN
     * @param to razem do zapłaty w PLN
     * @param fp forma płatności, 0-gotówka
     * @param re numer porządkowy zakończenia, max=3
     * @param fe Tryb faktury: 0 – nowa transakcja, 1 – 1. faktura, 2-n faktura
     * @return rezultat wydruku
     */
    fun printTransactionEnd(to: Double, op: Double, om: Double, fp: Double, re: Double, fe: Double): Boolean {
        val sb = StringBuilder("trend")
            .append(TAB.toChar())

        // Only positive amounts are sent. Each one goes through the same hundredths format, so
        // 12.5 becomes 1250, and zero or negative values are omitted.
        if (to > 0) {
            sb.append("to").append(getNormalizedValueOf(to)).append(TAB.toChar())
        }

        if (op > 0) {
            sb.append("op").append(getNormalizedValueOf(op)).append(TAB.toChar())
        }

        if (om > 0) {
            sb.append("om").append(getNormalizedValueOf(om)).append(TAB.toChar())
        }

        if (fp > 0) {
            sb.append("fp").append(getNormalizedValueOf(fp)).append(TAB.toChar())
        }

        if (re > 0) {
            sb.append("re").append(getNormalizedValueOf(re)).append(TAB.toChar())
        }

        //forma faktury, 0-paragon
        sb.append("fe").append(fe.toInt()).append(TAB.toChar())

        if (sendCommand(sb.toString())) {
            return checkPrinterResponse("trend")
        }

        return false
    }

    /**
     * Drukuj formularz trftrln - Blok stałych wierszy
     *
     * @param id numer kolejny 0-4 dokładaj w zmiennej IL
     * @param line wiersz
     * @return rezultat wydruku
     */
    fun printAdditionalInfo(id: String, line: String): Boolean {
        val sb = StringBuilder("trftrln")
            .append(TAB.toChar())

        // If either id or line is empty, a bare trftrln with no fields is still sent.
        if (id.length > 0 && line.length > 0) {
            sb.append("id${id}").append(TAB.toChar())
            sb.append("na").append(line).append(TAB.toChar())
        }

        if (sendCommand(sb.toString())) {
            return checkPrinterResponse("trftrln")
        }

        return false
    }

    /**
     * Drukuj formularz trftrend - zamknięcie sekcji stałej po wydrukowaniu bloku stałych wierszy
     *
     * @return rezultat wydruku
     */
    fun endAddInfo(): Boolean {
        val sb = StringBuilder("trftrend")
            .append(TAB.toChar())

        if (sendCommand(sb.toString())) {
            return checkPrinterResponse("trftrend")
        }

        return false
    }

    /**
     * Drukuj formularz END - zakończenie wydruku paragonu
     *
     * @param to razem do zapłaty w PLN
     * @param fp forma płatności, 0-gotówka
     */
    fun printTransactionEnd(to: Double, fp: Double): Boolean {
        // Passing 0.0 for op, om and re leaves those fields out of the trend command.
        return printTransactionEnd(to, 0.0, 0.0, fp, 0.0, 0.0)
    }

    /**
     * Drukuj paragon anulujący
     *
     * @return rezultat wydruku
     */
    fun printTransactionCancel(): Boolean {
        val sb = StringBuilder("prncancel")
            .append(TAB.toChar())

        if (sendCommand(sb.toString())) {
            return checkPrinterResponse("prncancel")
        }

        return false
    }

    /**
     * Metoda testowa - drukuje formularz z polskimi znakami
     *
     * @return komunikat wynikowy
     */
    fun testCommand(input: String): String {
        val sb = StringBuilder("formstart").append(TAB.toChar()).append("fn200").append(TAB.toChar()).append("fh0").append(TAB.toChar())
        var result = ""

        // Each command is sent only after the previous one was acknowledged. The Polish characters
        // check that convertToCodePage maps them for the chosen encoding.
        if (sendCommand(sb.toString()) && checkPrinterResponse("formstart")) {
            val sb2 = StringBuilder("formline").append(TAB.toChar()).append("s1wiersz1 = ąęłóśżźćń").append(TAB.toChar()).append("fn200").append(TAB.toChar()).append("fl0").append(TAB.toChar())

            if (sendCommand(sb2.toString())) {
                checkPrinterResponse("formline")
            }

            val sb3 = StringBuilder("formline").append(TAB.toChar()).append("s1wiersz2 = ĄĘŁÓŚŻŹĆŃ").append(TAB.toChar()).append("fn200").append(TAB.toChar()).append("fl1").append(TAB.toChar())

            if (sendCommand(sb3.toString())) {
                checkPrinterResponse("formline")
            }
        }

        // formend is sent even when formstart or a line failed, so the form is always closed. The
        // returned error may come from any earlier step whose message was kept.
        val sb2 = StringBuilder("formend").append(TAB.toChar()).append("fn200").append(TAB.toChar())

        if (sendCommand(sb2.toString()) && checkPrinterResponse("formend")) {
            result = "OK"
        } else {
            result = _errorMsg ?: ""
        }

        return result
    }

    /**
     * Zapis do gniazda
     *
     * @param command polecenie
     * @param length  ilość bajtów
     * @return rezultat wysyłki
     */
    private fun writeToSocket(command: ByteArray, length: Int): Boolean {
        return _connection.sendBytes(command, length)
    }

    /**
     * Odczyt z gniazda
     *
     * @param bRead bufor odpowiedzi
     * @param length ilość bajtów
     * @return ilość odczytanych bajtów
     */
    private fun readByteFromSocket(bRead: ByteArray, length: Int): Int {
        return _connection.readBytes(bRead, length)
    }

    /**
     * Inicjalizacja tablicy błędów
     */
    private fun initializeErrorsTable() {
        errorsTable.append(0x01, "Nie zainicjalizowany zegar RTC.")
        errorsTable.append(0x02, "Błąd bajtu kontrolnego.")
        errorsTable.append(0x03, "Zła ilość parametrów.")
        errorsTable.append(0x04, "Błąd danych.")
        errorsTable.append(
            0x05,
            "Błąd wykonania (zapisu) do zegara RTC lub błąd odczytu zegara RTC."
        )
        errorsTable.append(
            0x06,
            "Błąd odczytu totalizerów.\n" +
                    "Błąd operacji z pamięcią fiskalną.\n" +
                    "Przekroczona liczba zmian stawek (30).\n" +
                    "Przekroczona liczba zmian waluty ewidencyjnej (400)."
        )
        errorsTable.append(
            0x07,
            "Data wcześniejsza od daty ostatniego zapisu w pamięci fiskalnej (wykonanie raportu dobowego lub programowanie stawek PTU niemożliwe !)."
        )
        errorsTable.append(0x08, "Błąd operacji niezerowe totalizery !")
        errorsTable.append(
            0x09,
            "Błąd operacji I/O (np. nie usunięta zwora serwisowa).\n" +
                    "Błąd operacji I/O (nie przesłana baza towarowa z aplikacji)."
        )
        errorsTable.append(
            0x0B,
            "Błąd programowania stawek PTU (zła liczba stawek, lub niepoprawne wartości stawek)."
        )
        errorsTable.append(
            0x0C,
            "Błędny nagłówek, zbyt długi lub pusty (zawiera np. same spacje). Brak nagłówka przy programowaniu stawek PTU."
        )
        errorsTable.append(
            0x0D,
            "Próba fiskalizacji urządzenia w trybie fiskalnym."
        )
        errorsTable.append(0x10, "Błędna nazwa (pusta lub za długa).")
        errorsTable.append(0x11, "Błędne oznaczenie ilości (puste lub za długie).")
        errorsTable.append(
            0x12,
            "Błędne oznaczenie stawki PTU (lub brak), próba sprzedaży w stawce nieaktywnej lub próba sprzedaży towaru zablokowanego."
        )
        errorsTable.append(
            0x13,
            "Błąd wartości CENA (syntaktyka, zakres, brak lub zakończenie transakcji z rabatem/ narzutem przekraczającym sprzedaż minimalną/ maksymalną)."
        )
        errorsTable.append(
            0x14,
            "Błąd wartości BRUTTO lub RABAT (syntaktyka, zakres lub brak). Błąd niespełnienia warunku ilość x cena = brutto. Przy rabacie kwotowym uwzględnienie rabatu nie może prowadzić do ujemnego wyniku, niespełnienie powyższego daje błąd #20."
        )
        errorsTable.append(
            0x15,
            "Sekwencja odebrana przez drukarkę przy wyłączonym trybie transakcji lub przy obrocie opakowaniami."
        )
        errorsTable.append(
            0x16,
            "Błąd operacji STORNO (w wyniku wykonania tej operacji suma w danej grupie podatkowej wychodzi ujemna) lub błąd operacji z rabatem np. wartość towaru po uwzględnieniu rabatu wychodzi ujemna. Występuje również przy storno opakowania."
        )
        errorsTable.append(0x17, "zakończenie transakcji bez sprzedaży")
        errorsTable.append(
            0x19,
            "Błędny kod terminala/ kasjera (zła długość lub format) lub błędna treść dodatkowych linii."
        )
        errorsTable.append(
            0x1A,
            "Błąd kwoty 'WPŁATA' (syntaktyka; jeżeli różnica WPŁATA-TOTAL <0 to napisy 'gotówka', 'reszta' nie będą drukowane !), 'PRZYJĘCIE' przesłana w LBTRXEND nie jest zgodna z sumą wartości otrzymanych w sekwencjach LBDSPDEP. Błąd pola kwota_PLN w obsłudze form płatności."
        )
        errorsTable.append(0x1B, "Błędna suma całkowita TOTAL lub błędna kwota RABAT.")
        errorsTable.append(
            0x1C,
            "Przepełnienie totalizera (max. 99 999 999,99 dla jednej grupy podatkowej)."
        )
        errorsTable.append(
            0x1D,
            "Żądanie zakończenia (pozytywnego !) trybu transakcji, w momencie kiedy nie został on jeszcze włączony."
        )
        errorsTable.append(0x1E, "Błąd kwoty WPŁATA lub WYPŁATA (syntaktyka).")
        errorsTable.append(
            0x21,
            "Błąd napisu <zmiana> lub <kasjer> lub <numer> lub <kaucja> (np. za długi lub zawierający błędne znaki)."
        )
        errorsTable.append(0x22, "Błąd jednej z kwot lub pozostałych napisów.")
        errorsTable.append(0x23, "Zerowy stan totalizerów.")
        errorsTable.append(0x24, "Już istnieje zapis o tej dacie.")
        errorsTable.append(0x25, "Operacja przerwana z klawiatury (przed rozpoczęciem drukowania).")
        errorsTable.append(0x26, "Błąd nazwy.")
        errorsTable.append(0x27, "Błąd oznaczenia PTU.")
        errorsTable.append(
            0x28,
            "Brak nagłówka w pamięci RAM. Ten błąd pojawia się także w przypadku wystąpienia błędu blokującego tryb fiskalny."
        )
        errorsTable.append(
            0x29,
            "Błąd napisu <numer_kasy> (za długi lub zawierający błędne znaki)."
        )
        errorsTable.append(0x2A, "Błąd napisu <numer_kasjera>.")
        errorsTable.append(0x2B, "Błąd napisu <numer_par>.")
        errorsTable.append(0x2C, "Błąd napisu <kontrahent>.")
        errorsTable.append(0x2D, "Błąd napisu <terminal>.")
        errorsTable.append(0x2E, "Błąd napisu <nazwa_karty>.")
        errorsTable.append(0x2F, "Błąd napisu <numer_karty>.")
        errorsTable.append(0x30, "Błąd napisu <data_m>.")
        errorsTable.append(0x31, "Błąd napisu <data_r>.")
        errorsTable.append(0x32, "Błąd napisu <kod_autoryz>.")
        errorsTable.append(0x33, "Błąd wartości <kwota>.")
        errorsTable.append(
            0x52,
            "Przekroczona liczba programowania kodów autoryzacyjnych przez RS. Niedozwolony rozkaz w bieżącym stanie urządzenia. Minął czas pracy kasy, sprzedaż zablokowana."
        )
        errorsTable.append(0x53, "Zła wartość kaucji przesłanej w \$z.")
        errorsTable.append(
            0x54,
            "Przekroczona liczba wysłanych napisów na wyświetlacz. Przekroczony limit wystawionych faktur VAT."
        )
        errorsTable.append(0x55, "Nie zaprogramowano stawek VAT.")
        errorsTable.append(0x5A, "Operacja tylko z kaucjami, nie można wysłać towarów.")
        errorsTable.append(
            0x5B,
            "Była wysłana forma płatności, nie można wysłać towarów. Błąd w zakończeniu transakcji związany z formami płatności."
        )
        errorsTable.append(0x5C, "Przepełnienie bazy towarowej.")
        errorsTable.append(0x5D, "Błąd anulowania formy płatności.")
        errorsTable.append(0x5E, "Przekroczenie maksymalnej kwoty sprzedaży")
        errorsTable.append(0x5F, "Próba ponownego rozpoczęcia transakcji (drukarka w trybie transakcji).")
        errorsTable.append(0x60, "Przekroczony limit czasu na wydruk paragonu (20 minut).")
        errorsTable.append(0x61, "Blokada sprzedaży z powodu słabego akumulatora.")
        errorsTable.append(0x62, "Blokada sprzedaży z powodu założonej zwory serwisowej.")
        errorsTable.append(
            0x63,
            "Niedozwolony rozkaz w trakcie wystawiania faktury lub rozkaz związany z fakturą w trybie paragonu."
        )
        errorsTable.append(0x6E, "Brak miejsca w pamięci podręcznej kopii elektronicznej.")
        errorsTable.append(0x6F, "Dane z pamięci podręcznej kopii nieprzeniesione na nośnik.")
        errorsTable.append(0x70, "Drukarka nie jest gotowa, spróbuj ponownie.")
        errorsTable.append(
            0x71,
            "Waluta ewidencyjna była już zmieniana po ostatnim raporcie dobowym. Blokada sprzedaży z powodu nieudanej próby automatycznej zmiany waluty."
        )
        errorsTable.append(0x96, "Usługa o podanym identyfikatorze nie jest uruchomiona.")
        errorsTable.append(0xFF, "Nierozpoznana komenda.")
    }

    /**
     * Inicjalizacja tabeli błędów onlinowych
     */
    private fun initializeOnlineErrorsTable() {
        errorsTable.append(0xA90, "Zbyt słaby akumulator drukarki. Podłącz ładowarkę i poczekaj, aż drukarka się naładuje, a następnie powtórz wydruk.")
        errorsTable.append(0xA92, "Brak zasilacza. Podłącz zasilacz do drukarki i powtórz wydruk.")
        errorsTable.append(0xA93, "Błędna konfiguracja ładowarki. Sprawdź zasilanie drukarki lub skontaktuj się z serwisem.")
    }

    companion object {

        private val lineLength = 40

        /**
         * Loads the native library that supplies checksum and checksumFromBytes. It runs when the
         * companion is first initialized, before any frame is built, and a missing library fails
         * class initialization.
         */
        init {
            System.loadLibrary("printing")
        }

        /**
         * Znak startu
         */
        private val STX: Byte = 0x02

        /**
         * Znak zakończenia linii
         */
        private val ETX: Byte = 0x03

        /**
         * Znak tabulacji
         */
        private val TAB: Byte = 0x09

        /**
         * Znak nowej linii
         */
        private val LF: Byte = 0x0A

        /**
         * Dodaje tablicę do tablicy
         *
         * @param array1 tablica 1
         * @param array2 tablica 2
         * @return połączona tablica
         */
        @JvmStatic
        fun addAll(array1: ByteArray, array2: ByteArray): ByteArray {
            // The result holds array1 followed by array2. For example, [1,2] and [3] give [1,2,3].
            val lenght = array1.size + array2.size
            //join the 2 byte arrays
            val joinedArray      = Arrays.copyOf(array1, lenght)
            System.arraycopy(array2, 0, joinedArray, array1.size, array2.size)
            return joinedArray
        }

        /**
         * Dzieli wartość przez znak nowej linii
         *
         * @param message        wartość do podzielenia
         * @param lineLength     długość pojedynczej linii
         * @param msgMaxLength   maksymalna długość komunikatu
         * @return komentarz ze znakami nowej linii
         */
        private fun split(message: String?, lineLength: Int, msgMaxLength: Int): String? {
            // Null, empty or whitespace-only text gives null, so callers must handle a null
            // result.
            if (message == null || message.length == 0 || message.trim().length == 0) {
                return null
            }

            var msg = message

            // The text is capped before splitting, so msgMaxLength counts characters without the
            // added LFs.
            if (msg.length > msgMaxLength) {
                msg = msg.substring(0, msgMaxLength)
            }

            // Text shorter than one line is returned unchanged, with no LF. Longer text is cut
            // into lineLength chunks, each followed by LF, the last one included. For example, 85
            // characters at width 40 become 40+LF+40+LF+5+LF, and exactly 40 characters become
            // 40+LF.
            if (lineLength > 0 && lineLength <= msg.length) {
                val result = StringBuilder()
                for (i in 0 until msg.length step lineLength) {
                    val fragment = msg.substring(i, Math.min(i + lineLength, msg.length))
                    result.append(fragment).append(LF.toChar())
                }

                //jeśli rozdzielona wartość jest pusta
                if (result.length == 0) {
                    return null
                }

                msg = result.toString()
            }

            return msg
        }

        /**
         * Obliczanie sumy kontrolnej
         *
         * @param txt ciąg znaków dla którego chcemy wyliczyć sumę kontrolną
         * @return suma kontrolna
         */
        @JvmStatic
        private external fun checksum(txt: String): String?

        /**
         * Obliczanie sumy kontrolnej
         *
         * @param txt ciąg bajtów dla którego chcemy wyliczyć sumę kontrolną
         * @param size size of buffer
         * @return suma kontrolna
         */
        @JvmStatic
        private external fun checksumFromBytes(txt: ByteArray, size: Int): String?
    }
}
