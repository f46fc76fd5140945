/*
 * Drives a fiscal printer over an IConnection by formatting text commands, framing each one as ESC
 * P, the code-page payload, a two-digit XOR checksum and ESC \, and writing it to the connection.
 * Most public methods share the same path: they build the command text in m_buff, pass it to
 * SendCommand (BuildCommand, then writeToSocket) and, if the write succeeded, read the reply
 * through lastCmdOk, which sends an ENQ byte and checks the returned status nibble. GetLastError
 * sends DLE instead of ENQ and maps the returned bits to a ReceiptPrintError. Only init and
 * beginReportPrint send the CAN byte first. All waits come from Thread.sleep on PF_DELAY, so every
 * status check blocks the calling thread for hundreds of milliseconds.
 */
package pl.zallatia.android.wapromobile.printing.fiskalPrinter

import android.util.SparseArray

import java.io.UnsupportedEncodingException
import java.nio.ByteBuffer

import pl.zallatia.android.wapromobile.utils.Conversion
import pl.zallatia.android.wapromobile.utils.connection.IConnection

/**
 * The encoding number is passed unchanged to Conversion.convertToCodePage for every command. Both
 * constructor arguments are copied into fields by the init block at the end of the class.
 */
class FiscalPrinter constructor(connection: IConnection, encoding: Int) {
    private var _encoding = 0
    /**
     * Holds the text of the command being built. Each command method overwrites it before calling
     * SendCommand, so its contents only mean something within a single call.
     */
    private var m_buff: String? = ""
    private var _connection: IConnection? = null
    /**
     * Maps printer error numbers to message text. Only initializeErrorsTable adds entries to it.
     */
    private val errorsTable = SparseArray<String>()

    /**
     * Returns true only when both the CAN byte and the cancel command were written. It never reads
     * a printer status, and an encoding failure is printed and reported as false.
     */
    fun init(): Boolean {
        try {
            var ret: Boolean

            ret = Can()
            if (ret) 
			{
                // A failed CAN write skips the cancel command.
                ret = TrsExitCancel()
            }
            return ret
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }

        return false
    }

    @Throws(UnsupportedEncodingException::class, InterruptedException::class)
    fun beginReportPrint(): Boolean {

        // A failed CAN write returns false without sending the start command.
        var ret = Can();
        if (ret) {
            // With the constants, this formats "0;22;2$w", because %d prints 0x16 as 22.
            m_buff = java.lang.String.format("0;%d;%d\$w", FREE_PRINT_REPORT_NUMBER, FREE_PRINT_HEADER_NUMBER)
            ret = SendCommand(m_buff);
            if (ret) {
                ret = lastCmdOk();             
            }
        }
        return ret;
    }

    @Throws(UnsupportedEncodingException::class, InterruptedException::class)
    fun printReportLine(line: String?): Boolean
	{
		// Null or empty text is routed to the empty-line command, so no zero-length text field is
		// ever sent.
		if(line == null || line.length == 0)
		{
			return printReportEmptyLine()
		}
		else
		{
			// For line "ABC" this gives "22;14$wABC", and the next step appends \r. The text is
			// not shortened here.
			m_buff = java.lang.String.format("%d;%d\$w%s", FREE_PRINT_REPORT_NUMBER, FREE_PRINT_LINE_NUMBER, line);
			m_buff = m_buff+ '\r';
			var ret = SendCommand(m_buff);
			if (ret) 
			{
				ret = lastCmdOk();
			}
			return ret;
		}
    }

    @Throws(UnsupportedEncodingException::class, InterruptedException::class)
    fun printReportEmptyLine(): Boolean {

        // Formats "22;255$w". The second field is the literal 255 instead of
        // FREE_PRINT_LINE_NUMBER, and no text or \r follows.
        m_buff = java.lang.String.format("%d;255\$w", FREE_PRINT_REPORT_NUMBER);
        var ret = SendCommand(m_buff);
        if (ret) {
            ret = lastCmdOk();
        }
        return ret;
    }

    @Throws(UnsupportedEncodingException::class, InterruptedException::class)
    fun endReportPrint(): Boolean {
        // Formats "1;22;0;0$w". Unlike beginReportPrint, no CAN byte is sent first.
        m_buff = java.lang.String.format("1;%d;0;0\$w", FREE_PRINT_REPORT_NUMBER);
        var ret = SendCommand(m_buff);
        if (ret) {
            ret = lastCmdOk();
        }
        return ret;

    }

    /**
     * Returns the connection's own success flag. _connection is non-null here because the init
     * block assigns the constructor argument.
     */
    private fun writeToSocket(command: ByteArray, length: Int): Boolean {
        return _connection!!.sendBytes(command, length)
    }

    /**
     * Returns the connection's read count. ENQ and DLE treat any count below 1 as no answer for
     * that attempt.
     */
    private fun readByteFromSocket(bRead: ByteArray, length: Int): Int
        = _connection!!.readBytes(bRead, length)

    @Throws(InterruptedException::class, UnsupportedEncodingException::class)
    fun printReceiptHeader(c: Char, pn: Char, l1: String?, l2: String?, l3: String?): Boolean {
        // pn is compared as a character. At '0' or below, only c is sent and l1 to l3 are ignored;
        // for example, c='1' and pn='0' give "1$h".
        if (pn <= '0') {
            m_buff = java.lang.String.format("%c\$h", c)
        } else {
            // pn '1' sends one line, '2' sends two, and '3' or higher sends three, each ended by
            // \r. A null line contributes only its \r.
            m_buff = java.lang.String.format("%c;%c\$h", c, pn)
            // Lines of up to 40 characters are sent whole. Longer lines are cut to their first 40
            // characters.
            m_buff = m_buff+ if (l1 != null) l1.substring(0, if (l1.length > 40) 40 else l1.length) else ""
            m_buff = m_buff+ '\r'
            if (pn > '1') {
                m_buff = m_buff+ if (l2 != null) l2.substring(0, if (l2.length > 40) 40 else l2.length) else ""
                m_buff = m_buff+ '\r'
                if (pn > '2') {
                    m_buff = m_buff+ if (l3 != null) l3.substring(0, if (l3.length > 40) 40 else l3.length) else ""
                    m_buff = m_buff+ '\r'
                }
            }
        }
        var ret = SendCommand(m_buff)
        // A failed write returns before any wait or status poll.
        if (!ret)
            return false;

        // Waits one PF_DELAY (200 ms) before polling, whereas lastCmdOk waits twice that.
        Thread.sleep(PF_DELAY.toLong())

        var answ = ENQ()
        // 0xff is the value ENQ returns when no answer arrived.
        if (answ == 0xff.toByte())
            return false


        // Succeeds only when both the EnqCMD (0x04) and EnqPAR (0x02) bits are set. A nibble of 6
        // or 7 passes, while 4 fails; lastCmdOk tests only EnqCMD.
        return (answ.toInt() and (EnqCMD.toInt() or EnqPAR.toInt())) == (EnqCMD.toInt() or EnqPAR.toInt())
    }

    @Throws(InterruptedException::class, UnsupportedEncodingException::class)
    fun printReceiptPosition(pi: Int, pr: Char, szNaz: String, szIl: String, cPtu: Char, cena: Double, brutto: Double, rabat: Double): Boolean {
        // Double.toString gives "12.5" for 12.5, but switches to exponent form such as "1.0E7"
        // from ten million upward. The %.10s fields then keep at most the first 10 characters.
        val SzCena = cena.toString()
        val SzBrutto = brutto.toString()
        // pr at '0' or below omits pr and the rabat field. For example, pi=1, pr='0',
        // szNaz="Milk", szIl="2", cPtu='A', cena=1.5 and brutto=3.0 give "1$lMilk\r2\rA/1.5/3.0/".
        // Names are cut to 40 characters and quantities to 16.
        if (pr <= '0') {
            m_buff = java.lang.String.format("%d\$l%.40s\r%.16s\r%c/%.10s/%.10s/", pi, szNaz, szIl, cPtu, SzCena, SzBrutto)
        } else {
            val SzRabat = rabat.toString()
            // Otherwise pr follows pi after a semicolon, and the rabat text is added as a fourth
            // slash-ended field.
            m_buff = java.lang.String.format("%d;%c\$l%.40s\r%.16s\r%c/%.10s/%.10s/%.10s/", pi, pr, szNaz, szIl, cPtu, SzCena, SzBrutto, SzRabat)
        }
        var ret = SendCommand(m_buff)
        if (ret) {
            ret = lastCmdOk()
        }
        return ret
    }

    @Throws(InterruptedException::class, UnsupportedEncodingException::class)
    fun TrsExit(pr: Char, pn: Char, pc: Char, px: Char, py: Char, szKod: String, szL1: String, szL2: String, szL3: String, szL4: String, wplata: Double, total: Double, rabat: Double): Boolean {
        // Shadowed so that pn can be reset below.
        var pn = pn
        val Swplata = wplata.toString()
        val Stotal = total.toString()
        val Srabat = rabat.toString()
        // pn above '4' becomes '0', so such a call sends no buyer lines.
        if (pn > '4') pn = '0'
        // Without buyer lines, szL1 to szL4 are ignored and szKod is cut to 3 characters. For
        // example, all flags '0', szKod="ABCD", wplata=50.0 and total=42.5 give
        // "1;0;0;0;0;0$eABC\r50.0/42.5/".
        if (pn <= '0') {
            if (px > '0') {
                m_buff = java.lang.String.format("1;%c;%c;%c;%c;%c\$e%.3s\r%.10s/%.10s/%.10s/", pr, pn, pc, px, py, szKod, Swplata, Stotal, Srabat)
            } else {
                m_buff = java.lang.String.format("1;%c;%c;%c;%c;%c\$e%.3s\r%.10s/%.10s/", pr, pn, pc, px, py, szKod, Swplata, Stotal)
            }
        } else if (pn > '0') {
            // szL1 is always added, even when empty. A non-empty szL2 is prefixed with "NIP
            // NABYWCY: ", while an empty szL2 adds no line at all. szL3 is added from pn '2' and
            // szL4 from pn '3' or '4'.
            var NabywcaLin = ""
            NabywcaLin = NabywcaLin + szL1
            NabywcaLin = NabywcaLin + '\r'
            if (szL2.length > 0) {
                NabywcaLin = NabywcaLin + "NIP NABYWCY: " + szL2
                NabywcaLin = NabywcaLin + '\r'
            }
            if (pn > '1') {
                NabywcaLin = NabywcaLin + szL3
                NabywcaLin = NabywcaLin + '\r'
                if (pn > '2') {
                    NabywcaLin = NabywcaLin + szL4
                    NabywcaLin = NabywcaLin + '\r'
                }
            }
            // A buyer block longer than 123 characters is cut to 122 and keeps its final \r.
            if (NabywcaLin.length > 123) NabywcaLin = NabywcaLin.substring(0, 122) + '\r'
            // The rabat amount is sent only when px is above '0'.
            if (px > '0') {
                // After the cut above the block is at most 123 characters, so %.123s does not
                // shorten it further.
                m_buff = java.lang.String.format("1;%c;%c;%c;%c;%c\$e%.3s\r%.123s%.10s/%.10s/%.10s/", pr, pn, pc, px, py, szKod, NabywcaLin, Swplata, Stotal, Srabat)
            } else {
                m_buff = java.lang.String.format("1;%c;%c;%c;%c;%c\$e%.3s\r%.123s%.10s/%.10s/", pr, pn, pc, px, py, szKod, NabywcaLin, Swplata, Stotal)
            }
        }
        var ret = SendCommand(m_buff)
        // Success depends on the write and on lastCmdOk's EnqCMD bit, not on the EnqPAR bit that
        // the header methods also require.
        if (ret) ret = lastCmdOk()
        return ret
    }

    @Throws(InterruptedException::class, UnsupportedEncodingException::class)
    fun TrsExit(pr: Char, szKod: String, wplata: Double, total: Double): Boolean {
        val Swplata = wplata.toString()
        val Stotal = total.toString()
        // Sends only pr, the code and two amounts. For example, pr='1', szKod="01", 10.0 and 10.0
        // give "1;1$e01\r10.0/10.0/".
        m_buff = java.lang.String.format("1;%c\$e%.3s\r%.10s/%.10s/", pr, szKod, Swplata, Stotal)
        var ret = SendCommand(m_buff)
        if (ret) ret = lastCmdOk()
        return ret
    }

    /**
     * Writes the single CAN byte (0x18) without the ESC P frame or checksum. It reports only
     * whether the write succeeded.
     */
    fun Can(): Boolean {
        return writeToSocket(byteArrayOf(Can), 1);
    }

    @Throws(UnsupportedEncodingException::class)
    fun TrsExitCancel(): Boolean {
        return SendCommand("0\$e")
    }

    // Polls the printer status; returns the low nibble of the 0x6X answer, or -1 if none arrived.
    @Throws(InterruptedException::class)
    private fun ENQ(): Byte {
        var answ : Byte = 0xFF.toByte()
        val bRead = ByteArray(1)
        // Makes up to 20 reads, each after a 200 ms sleep, so a missing answer costs about 4 s
        // before -1 is returned.
        var retryCount = 20
        // If the ENQ byte cannot be written, no read is attempted and -1 is returned at once.
        if (writeToSocket(byteArrayOf(Enq), 1)) {
            var isAccepted = false
            do {
                Thread.sleep(PF_DELAY.toLong())
                if (readByteFromSocket(bRead, 1) >= 1 && (bRead[0].toInt() and 0xf0) == 0x60) {
                    // A valid answer ranges from 0 to 15, so it can never equal -1. For example,
                    // 0x66 yields 6, while bytes outside 0x60..0x6F are skipped and reading
                    // continues.
                    answ = (bRead[0].toInt() and 0xf).toByte()
                    isAccepted = true
                }
                retryCount--
            } while (!isAccepted && retryCount > 0)
        }

        return answ
    }

    // Polls the printer error state; returns the low nibble of the 0x7X answer, or -1 if none arrived.
    @Throws(InterruptedException::class)
    private fun DLE(): Byte {
        var answ : Byte= 0xFF.toByte()
        val bRead = ByteArray(1)
        // Uses the same 20 × 200 ms polling as ENQ but accepts only bytes from 0x70 to 0x7F.
        var retryCount = 20
        if (writeToSocket(byteArrayOf(Dle), 1)) {
            var isAccepted = false
            do {
                Thread.sleep(PF_DELAY.toLong())
                if (readByteFromSocket(bRead, 1) >= 1 && (bRead[0].toInt() and 0xf0) == 0x70) {
                    answ = (bRead[0].toInt() and 0xf).toByte()
                    isAccepted = true
                }
                retryCount--
            } while (!isAccepted && retryCount > 0)
        }
        return answ
    }

    @Throws(UnsupportedEncodingException::class)
    private fun SendCommand(buffer: String?): Boolean {
        val data = BuildCommand(buffer)
        return writeToSocket(data, data.size)
    }

    // Frame: ESC P, encoded payload, two hex digits of the XOR checksum, ESC \
    @Throws(UnsupportedEncodingException::class)
    private fun BuildCommand(dane: String?): ByteArray {
        var dane = dane
        // A null text becomes an empty payload, which still gets a frame and a checksum.
        val data = Conversion.convertToCodePage(dane ?: "", _encoding)
        // The checksum starts at 0xFF and XORs every payload byte. For payload bytes 0x31 0x24,
        // 0xFF^0x31 = 0xCE and then ^0x24 = 0xEA, which is sent as the text "EA".
        var suma = 0xFF
        var i = 0
        while (i < data.size) {
            // Bytes of 0x80 and above sign-extend in toInt(), which changes only the bits above
            // the low eight; the and 0xFF below removes those bits.
            suma = suma xor data[i].toInt()
            i++
        }
        // The 6 extra bytes are 2 for ESC P, 2 checksum characters and 2 for ESC \, so the buffer
        // is filled exactly and array() returns the whole frame.
        val packet = ByteBuffer.allocate(data.size + 3 + 3)
        packet.put(ESC_P)
        packet.put(data)
        dane = java.lang.String.format("%02X", suma and 0xFF)
        // Both hex digits are ASCII, so this always yields exactly two bytes.
        val xorByte = dane!!.toByteArray()
        packet.put(xorByte)
        packet.put(ESC_E)
        return packet.array()
    }

    @Throws(InterruptedException::class)
    fun GetLastError(): ReceiptPrintError {
        // No answer maps to ErrCommunication. When both bits are set, paper-out wins over the
        // mechanism bit, and with neither bit set the result stays KNoError. For example, nibble 3
        // gives ErrPaperOut, 1 gives ErrPrintingMechanism and 0 gives KNoError.
        var etrPrintErr = ReceiptPrintError.KNoError
        val b = DLE()

        if (b != 0xff.toByte()) {
            if ((b.toInt() and DlePE.toInt()) == DlePE.toInt()) {
                etrPrintErr = ReceiptPrintError.ErrPaperOut
            } else if ((b.toInt() and DleERR.toInt()) == DleERR.toInt()) {
                etrPrintErr = ReceiptPrintError.ErrPrintingMechanism
                return etrPrintErr
            }
        } else {
            etrPrintErr = ReceiptPrintError.ErrCommunication
        }
        return etrPrintErr
    }

    @Throws(InterruptedException::class)
    fun lastCmdOk(): Boolean {
        var ret = false
        // Waits 400 ms before ENQ, which sleeps a further 200 ms before each read, so even a
        // prompt answer takes about 600 ms.
        Thread.sleep(2 * PF_DELAY.toLong())
        val answ = ENQ()
        if (answ != 0xff.toByte()) {
            // Only the EnqCMD bit (0x04) counts. Nibbles 4 and 5 mean success, while 2 or no
            // answer means failure.
            if ((answ.toInt() and EnqCMD.toInt()) == EnqCMD.toInt()) {
                ret = true
            }
        }
        return ret
    }

    @Throws(InterruptedException::class, UnsupportedEncodingException::class)
    fun printInvoicetHeader(
        pOpis: Int, pMarg: Int,
        pFormType: Int, pk: Int, pPaper: Int, pSig: Int,
        numer: String, nabywca: Array<String?>, nip: String,
        terminPlat: String, formaPlat: String?, odbiorca: String, wystawiajacy: String, nrSys: String
    ): Boolean {
        // Only the first three nabywca entries are used, each cut to 87 characters. Missing or
        // null entries become empty lines.
        val maxSize = 87
        val outArr = arrayOf("", "", "")
        val inputLength = nabywca.size
        var answ: Byte

        for (i in 0..2) {
            var temp: String? = null

            if (i < inputLength) {
                temp = nabywca[i]
            }

            if (temp != null) {
                val size = if (temp.length > maxSize) maxSize else temp.length
                temp = temp.substring(0, size)
                outArr[i] = temp
            } else {
                outArr[i] = ""
            }
        }
        var cmdText = outArr[0]
        var lineText = outArr[1]
        var addText = outArr[2]
        // The sixth numeric field is always 0, and ten text fields each end in \r. For example,
        // pOpis=1, pMarg=0, pFormType=2, pk=0, pPaper=1 and pSig=1 start "1;0;1;1;0;2;0;1;0;1$h".
        // The numer, nip and later fields are not shortened, and a null formaPlat becomes an empty
        // field.
        m_buff =
            String.format(
                "1;0;1;%d;%d;%d;%d;%d;%d;%d\$h%s\r%s\r%s\r%s\r%s\r%s\r%s\r%s\r%s\r%s\r",
                pOpis,
                pMarg,
                pFormType,
                pk,
                pPaper,
                0,
                pSig,
                numer,
                cmdText,
                lineText,
                addText,
                nip,
                terminPlat,
                formaPlat ?: "",
                odbiorca,
                wystawiajacy,
                nrSys
            )

        var ret = SendCommand(m_buff)
        if (!ret) return false
        Thread.sleep(PF_DELAY.toLong())
        answ = ENQ()
        // Uses the same 200 ms wait and the same two-bit ENQ check as printReceiptHeader.
        return if (answ == 0xff.toByte()) false else (answ.toInt() and (EnqCMD.toInt() or EnqPAR.toInt())) == (EnqCMD.toInt() or EnqPAR.toInt())
    }

    /**
     * Keys are appended in ascending order, which is the case SparseArray.append is optimized for.
     * The numbers have gaps, such as 10, 14 and 15, so SparseArray.get returns null for an
     * unlisted number. Some entries hold several alternative messages in one string, separated by
     * \n or spaces.
     */
    private fun initializeErrorsTable() {
        errorsTable.append(1, "Nie zainicjalizowany zegar RTC.")
        errorsTable.append(2, "Błąd bajtu kontrolnego.")
        errorsTable.append(3, "Zła ilość parametrów.")
        errorsTable.append(4, "Błąd danych.")
        errorsTable.append(5, "Błąd wykonania (zapisu) do zegara RTC lub błąd odczytu zegara RTC.")
        errorsTable.append(
            6,
            "" +
                    "Błąd odczytu totalizerów.\n" +
                    "Błąd operacji z pamięcią fiskalną.\n" +
                    "Przekroczona liczba zmian stawek (30).\n" +
                    "Przekroczona liczba zmian waluty ewidencyjnej (400)."
        )
        errorsTable.append(
            7,
            "Data wcześniejsza od daty ostatniego zapisu w pamięci fiskalnej (wykonanie raportu dobowego lub programowanie stawek PTU niemożliwe !)."
        )
        errorsTable.append(8, "Błąd operacji niezerowe totalizery !")
        errorsTable.append(
            9,
            "" +
                    "Błąd operacji I/O (np. nie usunięta zwora serwisowa).\n" +
                    "Błąd operacji I/O (nie przesłana baza towarowa z aplikacji)."
        )
        errorsTable.append(
            11,
            "Błąd programowania stawek PTU (zła liczba stawek, lub niepoprawne wartości stawek)."
        )
        errorsTable.append(
            12,
            "Błędny nagłówek, zbyt długi lub pusty (zawiera np. same spacje). Brak " +
                    "nagłówka przy programowaniu stawek PTU."
        )
        errorsTable.append(13, "Próba fiskalizacji urządzenia w trybie fiskalnym.")
        errorsTable.append(16, "Błędna nazwa (pusta lub za długa).")
        errorsTable.append(17, "Błędne oznaczenie ilości (puste lub za długie).")
        errorsTable.append(
            18,
            "Błędne oznaczenie stawki PTU (lub brak), próba sprzedaży w stawce nieaktywnej lub próba sprzedaży towaru zablokowanego."
        )
        errorsTable.append(
            19,
            "Błąd wartości CENA (syntaktyka, zakres, brak lub zakończenie transakcji z rabatem/ narzutem przekraczającym sprzedaż minimalną/ maksymalną)."
        )
        errorsTable.append(
            20,
            "" +
                    "Błąd wartości BRUTTO lub RABAT (syntaktyka, zakres lub brak). " +
                    "Błąd niespełnienia warunku ilość x cena = brutto. " +
                    "Przy rabacie kwotowym uwzględnienie rabatu nie może prowadzić do ujemnego wyniku, niespełnienie powyższego daje błąd #20."
        )
        errorsTable.append(
            21,
            "Sekwencja odebrana przez drukarkę przy wyłączonym trybie transakcji lub " +
                    "przy obrocie opakowaniami."
        )
        errorsTable.append(
            22,
            "Błąd operacji STORNO (w wyniku wykonania tej operacji suma w danej grupie " +
                    "podatkowej wychodzi ujemna) lub błąd operacji z rabatem np." +
                    " wartość towaru po uwzględnieniu rabatu wychodzi ujemna. Występuje również przy storno opakowania."
        )
        errorsTable.append(23, "zakończenie transakcji bez sprzedaży")
        errorsTable.append(25, "Błędny kod terminala/ kasjera (zła długość lub format) lub błędna treść dodatkowych linii.")
        errorsTable.append(
            26,
            "" +
                    "Błąd kwoty 'WPŁATA' (syntaktyka; jeżeli różnica WPŁATA-TOTAL <0 to napisy 'gotówka', 'reszta' nie będą drukowane !), 'PRZYJĘCIE' przesłana w LBTRXEND nie jest zgodna z sumą wartości otrzymanych w sekwencjach LBDSPDEP. " +
                    "Błąd pola kwota_PLN w obsłudze form płatności."
        )
        errorsTable.append(27, "Błędna suma całkowita TOTAL lub błędna kwota RABAT.")
        errorsTable.append(28, "Przepełnienie totalizera (max. 99 999 999,99 dla jednej grupy podatkowej).")
        errorsTable.append(
            29,
            "" +
                    "Żądanie zakończenia (pozytywnego !) trybu transakcji, w " +
                    "momencie kiedy nie został on jeszcze włączony."
        )
        errorsTable.append(30, "Błąd kwoty WPŁATA lub WYPŁATA (syntaktyka).")
        errorsTable.append(
            33, "Błąd napisu <zmiana> lub <kasjer> lub <numer> lub <kaucja> (np. za " +
                    "długi lub zawierający błędne znaki)."
        )
        errorsTable.append(34, "Błąd jednej z kwot lub pozostałych napisów.")
        errorsTable.append(35, "Zerowy stan totalizerów.")
        errorsTable.append(36, "Już istnieje zapis o tej dacie.")
        errorsTable.append(37, "Operacja przerwana z klawiatury (przed rozpoczęciem drukowania).")
        errorsTable.append(38, "Błąd nazwy.")
        errorsTable.append(39, "Błąd oznaczenia PTU.")
        errorsTable.append(
            40,
            "Brak nagłówka w pamięci RAM. Ten błąd pojawia się także w przypadku wystąpienia błędu blokującego tryb fiskalny."
        )
        errorsTable.append(41, "Błąd napisu <numer_kasy> (za długi lub zawierający błędne znaki).")
        errorsTable.append(42, "Błąd napisu <numer_kasjera>.")
        errorsTable.append(43, "Błąd napisu <numer_par>.")
        errorsTable.append(44, "Błąd napisu <kontrahent>.")
        errorsTable.append(45, "Błąd napisu <terminal>.")
        errorsTable.append(46, "Błąd napisu <nazwa_karty>.")
        errorsTable.append(47, "Błąd napisu <numer_karty>.")
        errorsTable.append(48, "Błąd napisu <data_m>.")
        errorsTable.append(49, "Błąd napisu <data_r>.")
        errorsTable.append(50, "Błąd napisu <kod_autoryz>.")
        errorsTable.append(51, "Błąd wartości <kwota>.")
        errorsTable.append(
            82,
            "Przekroczona liczba programowania kodów autoryzacyjnych przez RS. " +
                    "Niedozwolony rozkaz w bieżącym stanie urządzenia. Minął czas pracy " +
                    "kasy, sprzedaż zablokowana."
        )
        errorsTable.append(83, "Zła wartość kaucji przesłanej w \$z.")
        errorsTable.append(84, "Przekroczona liczba wysłanych napisów na wyświetlacz. Przekroczony limit wystawionych faktur VAT.")
        errorsTable.append(85, "Nie zaprogramowano stawek VAT.")
        errorsTable.append(90, "Operacja tylko z kaucjami, nie można wysłać towarów.")
        errorsTable.append(
            91, "Była wysłana forma płatności, nie można wysłać towarów. Błąd w " +
                    "zakończeniu transakcji związany z formami płatności."
        )
        errorsTable.append(92, "Przepełnienie bazy towarowej.")
        errorsTable.append(93, "Błąd anulowania formy płatności.")
        errorsTable.append(94, "Przekroczenie maksymalnej kwoty sprzedaży")
        errorsTable.append(
            95, "" +
                    "Próba ponownego rozpoczęcia transakcji (drukarka w trybie " +
                    "transakcji)."
        )
        errorsTable.append(96, "Przekroczony limit czasu na wydruk paragonu (20 minut).")
        errorsTable.append(97, "Blokada sprzedaży z powodu słabego akumulatora.")
        errorsTable.append(98, "Blokada sprzedaży z powodu założonej zwory serwisowej.")
        errorsTable.append(
            99, "Niedozwolony rozkaz w trakcie wystawiania faktury lub rozkaz " +
                    "związany z fakturą w trybie paragonu."
        )
        errorsTable.append(110, "Brak miejsca w pamięci podręcznej kopii elektronicznej.")
        errorsTable.append(111, "Dane z pamięci podręcznej kopii nieprzeniesione na nośnik.")
        errorsTable.append(112, "Drukarka nie jest gotowa, spróbuj ponownie.")
        errorsTable.append(
            113,
            "Waluta ewidencyjna była już zmieniona po ostatnim raporcie dobowym. Blokada sprzedaży z powodu nieudanej próby automatycznej zmiany waluty."
        )
        errorsTable.append(150, "Usługa o podanym identyfikatorze nie jest uruchomiona.")
        errorsTable.append(255, "Nierozpoznana komenda.")
    }

    /**
     * ESC_P and ESC_E enclose every framed command, while the CAN, ENQ and DLE bytes are written
     * alone.
     */
    companion object {
        private val ESC_P = byteArrayOf(0x1B, 0x50)
        private val ESC_E = byteArrayOf(0x1B, 0x5C)
        /**
         * Bit masks tested against the low nibble of an ENQ answer.
         */
        private const val EnqPAR = 0x02.toByte()
        private const val EnqCMD = 0x04.toByte()
        /**
         * Bit masks tested by GetLastError against the low nibble of a DLE answer.
         */
        private const val DleERR = 0x01.toByte()
        private const val DlePE = 0x02.toByte()
        /**
         * The property Can shares its name with the Can() function, and byteArrayOf(Can) resolves
         * to this constant.
         */
        private const val Can = 0x18.toByte()
        private const val Enq = 0x05.toByte()
        private const val Dle = 0x10.toByte()
        /**
         * Base delay in milliseconds for every Thread.sleep in the class.
         */
        private const val PF_DELAY = 200
        /**
         * These values are printed with %d, so 0x16 appears as 22 and 0xE as 14 in the report
         * commands.
         */
        private const val FREE_PRINT_REPORT_NUMBER = 0x16
        private const val FREE_PRINT_HEADER_NUMBER = 2
        private const val FREE_PRINT_LINE_NUMBER = 0xE
    }

    /**
     * Runs after the property initializers above it, so these assignments replace the 0 and null
     * defaults.
     */
    init {
        this._encoding = encoding
        this._connection = connection
    }
}
