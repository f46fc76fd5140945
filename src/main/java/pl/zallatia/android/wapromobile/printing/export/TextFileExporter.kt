package pl.zallatia.android.wapromobile.printing.export

import ZallaTia.Common.Exception.ExceptionHandler
import android.content.Context
import android.graphics.Bitmap
import pl.zallatia.android.wapromobile.Configuration
import pl.zallatia.android.wapromobile.printing.printbuilder.HorizontalLine
import pl.zallatia.android.wapromobile.printing.printbuilder.PageNumberField
import pl.zallatia.android.wapromobile.printing.printbuilder.PrintBase
import pl.zallatia.android.wapromobile.printing.printbuilder.PrintElement
import pl.zallatia.android.wapromobile.printing.printbuilder.PrintRow
import pl.zallatia.android.wapromobile.printing.printbuilder.PrintSection
import pl.zallatia.android.wapromobile.printing.printbuilder.PrintTable
import pl.zallatia.android.wapromobile.utils.Conversion
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.UnsupportedEncodingException
import java.nio.ByteBuffer
import java.util.Arrays

/**
 * Eksporter konwertuje raport na plik tekstowy w tym celu tworzy listę stringów,
 * które będą zapisane w tablicy a ona w pliku.
 */
open class TextFileExporter(print: PrintBase, context: Context) : BaseExporter(print, context) {

    /** Tryb, w którym bajty wyjściowe są budowane z linii sekcji (mOutputBytes). */
    private var _isCompart = false

    fun setIsCompart(isCompart: Boolean) {
        _isCompart = isCompart
    }

    /** Strona kodowa bajtów wyjściowych w trybie compart. */
    private var mOutCodePage: Int = 0

    fun setOutputCodePage(codePage: Int) {
        mOutCodePage = codePage
    }

    /** Bieżąca wysokość wiersza. */
    protected var mCurrentLineHeight: Float = 0.0f

    /** Bieżąca pozycja pionowa wydruku. */
    protected var mCurrentPrintYPos: Float = 0.0f

    /** Wysokość bieżacej sekcji. */
    protected var mCurrentSectionHeight: Float = 0.0f

    /** Flaga: dopełnić wydruk pustymi wierszami do długości strony A4. */
    protected var mIsPrintLengthA4: Boolean = false

    /** Liczba wierszy całej strony A4. */
    protected var mPageA4Length: Int = 0

    /** Gęstość fontu nadawana liniom sekcji. */
    protected var mLowerFontDensity: Int = 3

    init {
        // Szerokość strony w znakach, bez podziału na strony.
        mPageWidthChar = 136
        mPageHeightChar = -2
        mBreakPages = false
    }

    /* Bloki bajtów wyjściowych budowane w trybie compart. */
    private val mOutputBytes: MutableList<ByteArray> = ArrayList()

    override val lines: List<String>
        get() = mLines

    /**
     * Wygeneruj tablice bajtów na podstawie tablicy linii tekstu
     * (lub zwróć kopię bajtów zbudowanych w trybie compart).
     */
    @Throws(UnsupportedEncodingException::class)
    open fun getBytes(codePage: Int): List<ByteArray> {
        if (mOutputBytes.isNotEmpty()) return ArrayList(mOutputBytes)
        val result = ArrayList<ByteArray>()
        for (line in mLines) {
            val lineBytes = Conversion.convertToCodePage(line, codePage)
            result.add(lineBytes)
        }
        return result
    }

    /**
     * Funkcja zapisuje zawartość tablicy do pliku.
     */
    @Throws(Exception::class)
    override fun saveToFile(fileName: String, codePage: Int) {
        val convertPrintToText = Configuration.getDictionaryForPrintToTextFile()
        val txtFile = File("$fileName.txt")
        val out = FileOutputStream(txtFile)
        val outputChannel = out.channel

        val records = getBytes(codePage)
        for (record in records) {
            val outputBuffer = ByteBuffer.wrap(record)
            outputChannel.write(outputBuffer)
        }
        outputChannel.close()
        out.close()
    }

    /**
     * Główna funkcja eksportu: generuje tablicę linii tekstowych z sekcji wydruku.
     */
    override fun export() {
        reset()

        if (_isCompart) {
            mOutputBytes.clear()
            mOutputBytes.add(byteArrayOf())
        }

        // Wyeksportuj najpierw kolejne sekcje
        for (section in mPrint.getSections()) {
            if (section.type == PrintSection.PAGE_FOOTER) {
                // Zlicz rozmiar stopki przed wydrukiem, na potrzeby podziału stron.
                mPageFooterHeightChar += section.rows.size
            }

            exportSection(section, mBreakPages)
        }

        // Wydrukuj na końcu sekcje które powinny być na końcu strony.
        if (mBreakPages) {
            goToEndOfPage()

            for (section in mPrint.getSections()) {
                // Wydrukuj ponownie stopkę.
                if (section.type == PrintSection.PAGE_FOOTER) {
                    exportSection(section, false)
                }
            }

            // Drukuj numer strony
            addPageNumber()
        }

        mLines.add(newLine)

        // Wypełnij resztę strony pustymi wierszami
        if (mIsPrintLengthA4 && mPageA4Length > 0) {
            var i = mLines.size
            while (i < mPageA4Length) {
                mLines.add(newLine)
                i++
            }
        }
    }

    protected open fun addPageNumber() {
    }


    /**
     * Wyeksportuj zawartość tablicy wierszy.
     * @param rows - wiersze do eksportu.
     * @param keepTogether - flaga czy trzymać sekcję razem.
     * @param startRow - indeks pierwszego wiersza.
     */
    protected fun exportRows(
        sectionLines: MutableList<SectionLine>,
        rows: List<PrintRow>,
        keepTogether: Boolean,
        printHeaderOnNewPage: Boolean,
        startRow: Int
    ) {
        var i = startRow
        val l = rows.size

        while (i < l) {
            // Pobierz wiersz.
            val row = rows[i]

            // Sprawdź czy wiersz należy uwzględnić.
            if (!(mCurrentPageNumber == 1 || (!row.isPrintOnlyOnFirstPage && mCurrentPageNumber > 1))) {
                i++
                continue
            }

            resetLineHeight()

            mCurrentXPos = 0

            var isNewLine = true
            var content = ""
            var posOfsset: Int

            // Pobierz elementy wiersza.
            val rowCells = row.printElements

            for (element in rowCells) {
                // Element z surowymi bajtami: zapisz zgromadzony tekst,
                // a następnie blok raw (w linii lub osobny).
                val rawBytes = element.rawBytes
                if (rawBytes != null && rawBytes.size > 0) {
                    if (content.length != 0) {
                        sectionLines.add(
                            SectionLine.text(
                                content,
                                mCurrentLineHeight,
                                mLowerFontDensity
                            )
                        )
                        content = ""
                    }
                    if (element.isInlineRaw) {
                        sectionLines.add(
                            SectionLine.inlineRaw(
                                rawBytes,
                                mCurrentLineHeight,
                                mLowerFontDensity
                            )
                        )
                    } else {
                        sectionLines.add(
                            SectionLine.raw(
                                rawBytes,
                                mCurrentLineHeight,
                                mLowerFontDensity
                            )
                        )
                    }
                    isNewLine = false
                    continue
                }

                val elementDensity = element.fontDensity
                val elementOptions = element.fontOptions

                // Obsługa gęstości fontu.
                if (element !is PrintTable) {
                    content += setFontDensity(elementDensity)
                    content += setFontOptions(elementOptions)
                }

                posOfsset = 0

                // Linia pozioma.
                if (element is HorizontalLine) {
                    content += printHorizontalLine(element)
                    content += setFontOptions(0)
                    continue
                }

                if (element is PrintTable) {
                    val offset =
                        if (element.isSkipFirstHeader) element.headerRowsTxt else 0
                    exportRows(sectionLines, element.rows, keepTogether, printHeaderOnNewPage, offset)
                    isNewLine = false
                    continue
                }

                // Pobierz wartość elementu.
                var value: String?

                // Numer strony lub wartość elementu.
                if (element is PageNumberField) {
                    value = printPageNumber(element)
                } else {
                    value = element.value
                }

                // Pobierz wartość elementu.
                if (value == null) { // element nie przechowuje teksu

                    // Sprawdź czy element przechowuje bitmapę.
                    val bb = element.bitmap

                    if (bb != null) {
                        val centered = element.horizontalAlignment == 2
                        val raw = encodeBitmap24Dot(bb, centered)

                        // Zapisz zgromadzony tekst.
                        if (content.length != 0) {
                            sectionLines.add(
                                SectionLine.text(
                                    content,
                                    mCurrentLineHeight,
                                    mLowerFontDensity
                                )
                            )
                            content = ""
                        }

                        sectionLines.add(SectionLine.raw(raw, mCurrentLineHeight, mLowerFontDensity))
                        isNewLine = false


                        continue
                    }

                    value = ""
                }

                // Usuń bezużyteczne znaki
                val fixedValue = value.replace("\r\n", " ").replace("\n", " ")

                val valueLength = fixedValue.length
                val elementWidth = element.widthChar
                val elementWidthInPercent =
                    element.widthPercent
                val alignment = element.alignText
                var separatorSize =
                    if (element.hasSeparator()) 1 else 0
                val xPosChar: Int = element.xPosChar + separatorSize

                var textLength: Int =
                    calculateWidthChat(elementWidth, elementWidthInPercent, valueLength, xPosChar)

                val isElementWrapped = element.isWrapped

                // Dopełnij odstęp do pozycji elementu.
                if (mCurrentXPos < xPosChar) {
                    val diff = xPosChar - mCurrentXPos

                    if (diff > 0) {
                        val fillCharacter = ' '
                        val fill = CharArray(diff)
                        Arrays.fill(fill, fillCharacter)

                        // Ustaw podstawowy font.
                        content += setFontOptions(0)
                        content += String(fill)

                        // Oblicz przesunięcie.
                        posOfsset += java.lang.String.valueOf(fill).length

                        // Przywróć font elementu.
                        content += setFontDensity(elementDensity)
                        content += setFontOptions(elementOptions)
                    }
                }

                posOfsset += textLength

                // Wyrównaj wartość.
                value = align(fixedValue, alignment, valueLength, textLength)

                // Dodaj separator.
                if (element.hasSeparator()) {
                    value = element.separator + value
                }

                // Dodaj wartość do zmiennej.
                content += value

                // Ustaw podstawowy font.
                content += setFontOptions(0)

                mCurrentXPos += posOfsset
            }
            // Oblicz wysokość wiersza (także dla tekstu zgromadzonego po bloku raw lub bitmapie).
            if (isNewLine || content.length != 0) {
                var sectionLine: SectionLine
                mCurrentSectionHeight +=
                    mCurrentLineHeight
                sectionLine =
                    SectionLine(content, mCurrentLineHeight)
                sectionLine.setFontDensity(mLowerFontDensity)

                sectionLines.add(sectionLine)
            }

            i++
        }
    }

    /**
     * Wyeksportuj zawartość sekcji.
     * Sekcje to: nagłówek, stopka, wiersze.
     * Wiersze mogą tworzyc stronę raportu.
     * Sekcja posiada flagę, który definiuje charakterystykę.
     *
     * @param section - sekcja.
     */
    protected open fun exportSection(section: PrintSection, breakPages: Boolean) {
        val sectionLines = ArrayList<SectionLine>()
        val rows = section.rows
        val keepTogether = section.isKeepTogether
        val printHeaderOnNewPage = section.isPrintHeaderOnNewPage
        mCurrentSectionHeight = 0.0f


        exportRows(sectionLines, rows, keepTogether, printHeaderOnNewPage, 0)

        if (_isCompart) {
            try {
                appendSectionLines(sectionLines)
            } catch (e: UnsupportedEncodingException) {
                ExceptionHandler.handleException(e)
            }
        }

        addSection(sectionLines, mCurrentSectionHeight, keepTogether, printHeaderOnNewPage, breakPages)
    }

    /** Dokłada linie sekcji do mOutputBytes (tryb compart). */
    @Throws(UnsupportedEncodingException::class)
    private fun appendSectionLines(sectionLines: List<SectionLine>) {
        val sectionLinesSize = sectionLines.size

        for (i in 0 until sectionLinesSize) {
            val sectionLine = sectionLines[i]

            if (sectionLine.isRaw) {
                val bytes = sectionLine.raw
                if (bytes != null && bytes.size > 0) {
                    mOutputBytes.add(bytes)
                    mOutputBytes.add(byteArrayOf())
                }
                continue
            }

            var line = sectionLine.text
            if (line == null) {
                val cs = sectionLine.content
                line = cs?.toString() ?: ""
            }
            line = line.replace("\r\n", "\n").replace('\r', '\n')

            if (line.endsWith("\n")) {
                var end = line.length
                while (end > 0 && line[end - 1] == '\n') end--
                line = line.substring(0, end)
            }

            mOutputBytes.add(byteArrayOf())
            val lineBytes = Conversion.convertToCodePage(line, mOutCodePage)
            mOutputBytes.add(lineBytes)

            // dodaj blok zamykający linię
            // (chyba że następny jest blok 'raw inline')
            val nextIndex = i + 1
            val emitNewline =
                !(nextIndex < sectionLines.size
                        && sectionLines[nextIndex].isRaw
                        && sectionLines[nextIndex].isInline)

            if (emitNewline) {
                mOutputBytes.add(Conversion.convertToCodePage(newLine, mOutCodePage))
            }
        }
    }

    /**
     * Dodaj treśc sekcji do strony.
     */
    protected open fun addSection(
        sectionLines: List<SectionLine>,
        sectionHeight: Float,
        keepTogether: Boolean,
        printHeaderOnNewPage: Boolean,
        breakPages: Boolean
    ) {
        // Sprawdż czy przenieśc sekcję na następną strone.
        if (breakPages && keepTogether) {
            if (mCurrentRowNumber + mPageFooterHeightChar >= mPageHeightChar) {
                // Przenieś sekcję na następną strone.
                addNewPage(printHeaderOnNewPage)
            }
        }

        // Wypisz kolejne linie do pliku.
        for (sectionLine in sectionLines) {
            if (sectionLine.isRaw) {
                // Bloki raw (np. bitmapa) nie trafiają do listy tekstowej.
                continue
            }
            addLine(sectionLine, breakPages, printHeaderOnNewPage)
        }
    }

    /**
     * Dodaj bieżącą stronę do wyjściowego wynaiku.
     */
    protected fun addNewPage(printHeaderOnNewPage: Boolean) {
        // Przesuń pozycję do pozycji przed stopką.
        goToEndOfPage()

        // Wydrukuj stopkę na dole strony.
        for (section in mPrint.getSections()) {
            // Wydrukuj ponownie stopkę.
            if (section.type == PrintSection.PAGE_FOOTER) {
                exportSection(section, false)
            }
        }

        // Wydrukuj numer strony
        addPageNumber()

        // Znak wysunięcia strony.
        mLines.add(formFeed)
        mCurrentRowNumber = 0
        mCurrentPrintYPos = 0.0f

        // Zwiększ numer strony.
        mCurrentPageNumber++

        // Wydrukuj sekcje nagłówka.
        for (section in mPrint.getSections()) {
            if (section.type == PrintSection.PAGE_HEADER) {
                exportSection(section, false)
            }
        }

        // Wydrukuj nagłówek ponownie na nowej stronie.
        if (printHeaderOnNewPage) {
            for (section in mPrint.getSections()) {
                if (section.type == PrintSection.PRINT_HEADER) {
                    exportSection(section, false)
                }
            }
        }
    }

    /**
     * Dodaj linię tekstu do tablicy linii wyjściowych.
     */
    protected open fun addLine(
        sectionLine: SectionLine,
        breakPages: Boolean,
        printHeaderOnNewPage: Boolean
    ) {
        // Sprawdzieć czy minęła strona.
        if (breakPages && mCurrentRowNumber + mPageFooterHeightChar >= mPageHeightChar) {
            addNewPage(printHeaderOnNewPage)
        }

        var line = sectionLine.text
        if (line == null) {
            val cs = sectionLine.content
            line = cs?.toString() ?: ""
        }

        line = line + newLine

        mCurrentRowNumber++

        // Dodaj do tablica linijek wyjściowych.
        mLines.add(line)
    }

    /**
     * Zeruje wysokość bieżącego wiersza; domyślnie nic nie robi.
     */
    protected open fun resetLineHeight() {
    }

    /**
     * Przejdź do końca strony.
     */
    protected open fun goToEndOfPage() {
        while (mCurrentRowNumber < mPageHeightChar - mPageFooterHeightChar) {
            addLine(SectionLine("", 0.0f), false, false)
        }
    }

    /**
     * Wydrukuj poziomą linię za pomocą powtórzonego znaku.
     */
    protected fun printHorizontalLine(element: PrintElement): String {
        var content = ""

        val w = element.widthChar
        val x = element.xPosChar

        var width = w
        if (w == -1) {
            width = mPageWidthChar - x
        }

        var value = " "
        if (element.value != null) {
            val tmpValue =
                element.value
            if (tmpValue != null && tmpValue.length >= 1) value = tmpValue.substring(0, 1)
        }

        // Dopełnij odstęp od ostatniego elementu.
        var diff = 0

        if (mCurrentXPos < x) {
            diff = x - mCurrentXPos
        }

        if (diff > 0) {
            val fillCharacter = ' '
            val fill = CharArray(diff)
            Arrays.fill(fill, fillCharacter)
            content += String(fill)
        }

        // Wypisz wartość do wykreślenia elementu.
        val fill = CharArray(width)
        Arrays.fill(fill, value.toCharArray()[0])
        content += String(fill)

        mCurrentXPos += width + diff

        return content
    }

    /**
     * Drukuj numer strony.
     */
    protected fun printPageNumber(element: PrintElement): String {
        val value = element.value

        return (if (value == null) "" else "$value ") + mCurrentPageNumber
    }

    /**
     * Wyrównaj wartość elementu.
     */
    protected fun align(text: String, align: Int, valueLength: Int, widthChar: Int): String {
        var value = text
        val diff = if (valueLength >= widthChar) 0 else widthChar - valueLength

        if (diff > 0) {
            var fillCharacter: Char
            var fill: CharArray

            when (align) {
                4 -> {
                    fillCharacter = ' '
                    fill = CharArray(diff)
                    Arrays.fill(fill, fillCharacter)
                    value = String(fill) + value
                }

                2 -> {
                    var centeredDiffLeft = diff / 2

                    // Wiersz o nieparzystej wartości.
                    if (centeredDiffLeft > diff - centeredDiffLeft) {
                        centeredDiffLeft = diff - centeredDiffLeft
                    }

                    run {
                        fillCharacter = ' '
                        fill = CharArray(centeredDiffLeft)
                        Arrays.fill(fill, fillCharacter)
                        value = String(fill) + value
                    }

                    run {
                        fillCharacter = ' '
                        fill = CharArray(diff - centeredDiffLeft)
                        Arrays.fill(fill, fillCharacter)
                        value += String(fill)
                    }
                }

                else -> {
                    fillCharacter = ' '
                    fill = CharArray(diff)
                    Arrays.fill(fill, fillCharacter)
                    value += String(fill)
                }
            }
        }

        return value
    }

    /**
     * Oblicz szerokość pola w znakach: podana szerokość, procent szerokości strony
     * albo długość wartości; dla szerokości -1 reszta strony od pozycji X.
     * Przy podwójnej szerokości fontu szerokość strony jest dzielona przez 2.
     */
    protected fun calculateWidthChat(
        widthChar: Int,
        widthPercent: Int,
        valueLength: Int,
        xPosChar: Int
    ): Int {
        val zoomX =
            if (isFontOptionEnable(mFontOptions, 8)) 2 else 1

        val textLength: Int
        if (widthChar != -1) {
            textLength = if (widthChar != 0) {
                widthChar
            } else {
                if (widthPercent > 0) {
                    val pageWidth = mPageWidthChar / zoomX
                    (pageWidth * widthPercent) / 100
                } else {
                    valueLength
                }
            }
        } else {
            textLength =
                (mPageWidthChar - xPosChar) / zoomX
        }

        return textLength
    }

    protected override val newLine: String
        get() = "\r\n"

    override fun setFontDensity(fontDensity: Int): String {
        return super.setFontDensity(fontDensity)
    }

    override fun setFont10Cpi(): String {
        return ""
    }

    override fun setFont12Cpi(): String {
        return ""
    }

    override fun setFont17Cpi(): String {
        return ""
    }

    override fun setFont20Cpi(): String {
        return ""
    }

    override fun setBold(enable: Boolean): String {
        return ""
    }

    override fun setItalic(enable: Boolean): String {
        return ""
    }

    override fun setUnderline(enable: Boolean): String {
        return ""
    }

    override fun setDoubleWide(enable: Boolean): String {
        return ""
    }

    override fun setDoubleHeight(enable: Boolean): String {
        return ""
    }

    protected override val formFeed: String
        get() = ""

    companion object {
        /** Pusty ciąg znaków. */
        private const val EMPTY_STRING = ""

        /**
         * Koduje bitmapę w sekwencję ESC/POS ESC '*' 33 (24-dot double-density)
         * otoczoną ESC 'a' n (wyrównanie: 0=lewo, 1=środek) i zakończoną ESC '2'.
         * Obraz szerszy niż 832 px jest skalowany z zachowaniem proporcji.
         */
        private fun encodeBitmap24Dot(source: Bitmap?, alignCenter: Boolean): ByteArray {
            if (source == null) return byteArrayOf()
            val maxWidth = 832
            var bitmap: Bitmap = source
            if (bitmap.width > maxWidth) {
                val scale = maxWidth.toDouble() / bitmap.width
                val newHeight = Math.round(bitmap.height * scale).toInt().coerceAtLeast(1)
                bitmap = Bitmap.createScaledBitmap(bitmap, maxWidth, newHeight, true)
            }
            // Konwertuj do ARGB_8888, jeśli bitmapa ma inną konfigurację.
            if (bitmap.config != Bitmap.Config.ARGB_8888) {
                bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false)
            }
            val width = bitmap.width
            val height = bitmap.height

            val out = ByteArrayOutputStream()
            // ESC 'a' n — justification: 0=left, 1=center, 2=right
            out.write(0x1B)
            out.write(0x61)
            out.write(if (alignCenter) 1 else 0)
            out.write(0x1B)
            out.write(0x33)
            out.write(24)  // 24-dot line height

            var y = 0
            while (y < height) {
                out.write(0x1B); out.write(0x2A) // ESC *
                out.write(33)                    // m = 24-dot double-density
                out.write(width and 0xFF)
                out.write((width shr 8) and 0xFF)
                for (x in 0 until width) {
                    for (band in 0 until 3) {
                        var slice = 0
                        for (bit in 0 until 8) {
                            val py = y + band * 8 + bit
                            if (py >= height) break
                            val c = bitmap.getPixel(x, py)
                            val gray = ((c shr 16) and 0xFF) * 299 + ((c shr 8) and 0xFF) * 587 + ((c) and 0xFF) * 114
                            // Przezroczystość na białym papierze: przezroczysty piksel jest biały.
                            val v = 255 - (255 - gray / 1000) * ((c ushr 24) and 0xFF) / 255
                            if (v < 128) slice = slice or (1 shl (7 - bit))
                        }
                        out.write(slice)
                    }
                }
                out.write(0x1B); out.write(0x4A); out.write(24) // ESC J 24 - line feed
                y += 24
            }
            out.write(0x1B); out.write(0x32) // ESC '2' - domyślny odstęp wierszy
            // Wroc do justify-left po bitmapie, zeby kolejne teksty byly wyrownane domyslnie
            out.write(0x1B); out.write(0x61); out.write(0x00)
            return out.toByteArray()
        }
    }
}
