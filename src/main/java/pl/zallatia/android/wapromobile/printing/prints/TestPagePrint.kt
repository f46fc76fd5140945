/*
 * Builds a printer test page that shows how each font density and print option comes out on paper.
 * The create override sets metadata and a default density, then fills one body section. Each call
 * to createTestPrint adds a block of rows for one density: a label, column rulers, one line of
 * Polish letters in three styles and positions, and the same again in double-wide print. The
 * blocks run from dense to sparse and back, and a last grid puts every double-wide density next to
 * every normal density. Every row is built the same way: create it on the section, set its density
 * and options, then add built text fields to it.
 */
package pl.zallatia.android.wapromobile.printing.prints

import pl.zallatia.android.wapromobile.printing.printOptions.PrintOptionsBase
import pl.zallatia.android.wapromobile.printing.printbuilder.PrintBase
import pl.zallatia.android.wapromobile.printing.printbuilder.PrintElement
import pl.zallatia.android.wapromobile.printing.printbuilder.PrintRow
import pl.zallatia.android.wapromobile.printing.printbuilder.PrintSection
import pl.zallatia.android.wapromobile.printing.printbuilder.TextField

/**
 * Entry point is create, which PrintBase subclasses override; all rows go into one body section,
 * so their order is the order of the calls below.
 */
class TestPagePrint(printOptions: PrintOptionsBase) : PrintBase(printOptions) {

    override fun create(documentId: Int?) {
        setMetaData(FileName, FileName)
        // Page-wide default; each row below sets its own fontDensity, so this only covers output
        // that has no row-level density.
        setFontDensity(PrintElement.CPI12)
        createPrintBody()
    }

    /**
     * The blocks are symmetric: 17, 12, 10, 12 and 17 cpi, so each density is printed both after a
     * denser and after a sparser block.
     */
    private fun createPrintBody() {
        // Only this one section is registered; every later row is created on it.
        val section = PrintSection(this, PrintSection.PRINT_BODY)
        addSection(section)

        // Density 2 goes with 136 columns, density 1 with 96 and density 0 with 80, matching the
        // ruler lengths defined in the companion object.
        createTestPrint(
            section,
            2,
            FONT_17_CPI,
            FONT_17_CPI_WIDE,
            136,
            TEST_LINE_17_CPI_1,
            TEST_LINE_17_CPI_2,
            TEST_LINE_17_CPI_3,
            TEST_LINE_17_CPI_WIDE_1,
            TEST_LINE_17_CPI_WIDE_2
        )

        createTestPrint(
            section,
            1,
            FONT_12_CPI,
            FONT_12_CPI_WIDE,
            96,
            TEST_LINE_12_CPI_1,
            TEST_LINE_12_CPI_2,
            null,
            TEST_LINE_12_CPI_WIDE_1,
            TEST_LINE_12_CPI_WIDE_2
        )

        createTestPrint(
            section,
            0,
            FONT_10_CPI,
            FONT_10_CPI_WIDE,
            80,
            TEST_LINE_10_CPI_1,
            TEST_LINE_10_CPI_2,
            null,
            TEST_LINE_10_CPI_WIDE_1,
            TEST_LINE_10_CPI_WIDE_2
        )

        createTestPrint(
            section,
            1,
            FONT_12_CPI,
            FONT_12_CPI_WIDE,
            96,
            TEST_LINE_12_CPI_1,
            TEST_LINE_12_CPI_2,
            null,
            TEST_LINE_12_CPI_WIDE_1,
            TEST_LINE_12_CPI_WIDE_2
        )

        createTestPrint(
            section,
            2,
            FONT_17_CPI,
            FONT_17_CPI_WIDE,
            136,
            TEST_LINE_17_CPI_1,
            TEST_LINE_17_CPI_2,
            TEST_LINE_17_CPI_3,
            TEST_LINE_17_CPI_WIDE_1,
            TEST_LINE_17_CPI_WIDE_2
        )

        // Appended last, after the five single-density blocks.
        createWideTestPrint(section)
    }

    private fun createTestPrint(
        section: PrintSection,
        fontDensity: Int,
        fontName: String,
        fontNameWide: String,
        lineWidth: Int,
        testLine1: String?,
        testLine2: String?,
        testLine3: String?,
        testLineWide1: String?,
        testLineWide2: String?
    ) {
        // Integer halves: 136 gives 68, 96 gives 48, 80 gives 40; double-wide rows hold half as
        // many characters, so this is the wide line length.
        val lineWidthHalf = lineWidth / 2
        val lineWidthQuarter = lineWidthHalf / 2

        //region Line 1
        section.createRow().let { row ->
            row.fontDensity = fontDensity
            // The field gets the row as its builder argument and is then added to that same row;
            // every field below follows this order.
            TextField.Builder(row)
                .value(fontName)
                .addFontOption(PrintElement.UNDERLINE)
                .let {
                    row.add(it.build())
                }
        }
        //endregion

        //region Line 2
        if (testLine1 != null) {
            section.createRow().let { row ->
                row.fontDensity = fontDensity
                TextField.Builder(row)
                    .value(testLine1)
                    .addFontOption(PrintElement.UNDERLINE)
                    .let {
                        row.add(it.build())
                    }
            }
        }
        //endregion

        //region Line 3
        if (testLine2 != null) {
            section.createRow().let { row ->
                row.fontDensity = fontDensity
                TextField.Builder(row)
                    .value(testLine2)
                    .addFontOption(PrintElement.UNDERLINE)
                    .let {
                        row.add(it.build())
                    }
            }
        }
        //endregion

        //region Line 4
        if (testLine3 != null) {
            section.createRow().let { row ->
                row.fontDensity = fontDensity
                TextField.Builder(row)
                    .value(testLine3)
                    .addFontOption(PrintElement.UNDERLINE)
                    .let {
                        row.add(it.build())
                    }
            }
        }
        //endregion

        //region Line 5
        section.createRow().let { row ->
            row.fontDensity = fontDensity
            // The left field sets no xPosChar and uses the builder's default position.
            TextField.Builder(row)
                .value("$POLISH_LOWERCASE  $POLISH_UPPERCASE")
                .alignText(PrintElement.ALIGN_LEFT)
                .addFontOption(PrintElement.UNDERLINE)
                .let {
                    row.add(
                        it.build()
                    )
                }

            // Start column is lineWidthHalf - 10; at 136 columns that is 68 - 10 = 58, at 80
            // columns it is 40 - 10 = 30.
            TextField.Builder(row)
                .value("$POLISH_LOWERCASE  $POLISH_UPPERCASE")
                .alignText(PrintElement.ALIGN_CENTER)
                .addFontOption(PrintElement.UNDERLINE)
                .addFontOption(PrintElement.ITALIC)
                .xPosChar(lineWidthHalf - 10)
                .let {
                    row.add(
                        it.build()
                    )
                }

            // Start column is lineWidth - 20; at 96 columns that is 76, so the bold copy sits near
            // the right edge of the line.
            TextField.Builder(row)
                .value("$POLISH_LOWERCASE  $POLISH_UPPERCASE")
                .alignText(PrintElement.ALIGN_RIGHT)
                .addFontOption(PrintElement.UNDERLINE)
                .addFontOption(PrintElement.BOLD)
                .xPosChar(lineWidth - 20)
                .let {
                    row.add(
                        it.build()
                    )
                }
        }
        //endregion

        //region Line 6, wide font
        section.createRow().let { row ->
            row.fontDensity = fontDensity
            // Set on the row, not on the field, so every field added to this row prints
            // double-wide.
            row.addFontOption(PrintElement.DOUBLE_WIDE)
            TextField.Builder(row)
                .value(fontNameWide)
                .addFontOption(PrintElement.UNDERLINE)
                .let {
                    row.add(it.build())
                }
        }
        //endregion

        //region Line 7, wide font
        if (testLineWide1 != null) {
            section.createRow().let { row ->
                row.fontDensity = fontDensity
                row.addFontOption(PrintElement.DOUBLE_WIDE)
                TextField.Builder(row)
                    .value(testLineWide1)
                    .addFontOption(PrintElement.UNDERLINE)
                    .let {
                        row.add(it.build())
                    }
            }
        }
        //endregion

        //region Line 8, wide font
        if (testLineWide2 != null) {
            section.createRow().let { row ->
                row.fontDensity = fontDensity
                row.addFontOption(PrintElement.DOUBLE_WIDE)
                TextField.Builder(row)
                    .value(testLineWide2)
                    .addFontOption(PrintElement.UNDERLINE)
                    .let {
                        row.add(it.build())
                    }
            }
        }
        //endregion

        //region Line 9, wide font
        section.createRow().let { row ->
            row.fontDensity = fontDensity
            row.addFontOption(PrintElement.DOUBLE_WIDE)

            TextField.Builder(row)
                .value("$POLISH_LOWERCASE  $POLISH_UPPERCASE")
                .alignText(PrintElement.ALIGN_LEFT)
                .addFontOption(PrintElement.UNDERLINE)
                .let {
                    row.add(
                        it.build()
                    )
                }

            // Only the 17 cpi block passes this: 68 >= 60, while 48 and 40 do not, so narrower
            // wide lines keep just the left and right copies.
            if (lineWidthHalf >= 60) {
                TextField.Builder(row)
                    .value("$POLISH_LOWERCASE  $POLISH_UPPERCASE")
                    .alignText(PrintElement.ALIGN_CENTER)
                    .addFontOption(PrintElement.UNDERLINE)
                    .addFontOption(PrintElement.ITALIC)
                    .xPosChar(lineWidthQuarter - 10)
                    .let {
                        row.add(
                            it.build()
                        )
                    }
            }

            // Placed against the wide line length: at 136 columns it starts at 68 - 20 = 48, at 80
            // columns at 40 - 20 = 20.
            TextField.Builder(row)
                .value("$POLISH_LOWERCASE  $POLISH_UPPERCASE")
                .alignText(PrintElement.ALIGN_RIGHT)
                .addFontOption(PrintElement.UNDERLINE)
                .addFontOption(PrintElement.BOLD)
                .xPosChar(lineWidthHalf - 20)
                .let {
                    row.add(
                        it.build()
                    )
                }
        }
        //endregion
    }


    /**
     * The three arrays line up by index: index 0 is density 2 with the 17 cpi labels, index 1 is
     * density 1, index 2 is density 0.
     */
    private fun createWideTestPrint(section: PrintSection) {
        val fontDensities = intArrayOf(
            2,
            1,
            0
        )

        val fontNames = arrayOf(
            FONT_17_CPI_WIDE,
            FONT_12_CPI_WIDE,
            FONT_10_CPI_WIDE
        )

        val fontNames2 = arrayOf(
            FONT_17_CPI,
            FONT_12_CPI,
            FONT_10_CPI
        )

        // Nine pairs of rows, eighteen rows in all: each double-wide density i is followed by each
        // normal density j, so every wide-to-normal switch is printed once.
        for (i in 0..2) {
            for (j in 0..2) {
                // Double-wide row at density i, labelled with the wide font name at the same
                // index.
                section.createRow().let { row ->
                    row.fontDensity = fontDensities[i]
                    row.addFontOption(PrintElement.DOUBLE_WIDE)
                    TextField.Builder(row)
                        .value("${fontNames[i]} $POLISH_LOWERCASE $POLISH_UPPERCASE")
                        .addFontOption(PrintElement.UNDERLINE)
                        .widthChar(-1)
                        .let {
                            row.add(it.build()
                            )
                        }
                }

                // Normal-width row at density j, with no DOUBLE_WIDE option, so the printer must
                // drop the wide mode set on the row just above.
                section.createRow().let { row ->
                    row.fontDensity = fontDensities[j]
                    TextField.Builder(row)
                        .value("${fontNames2[j]} $POLISH_LOWERCASE $POLISH_UPPERCASE")
                        .addFontOption(PrintElement.UNDERLINE)
                        .widthChar(-1)
                        .let {
                            row.add(it.build()
                        )
                    }
                }
            }
        }
    }


    companion object {

        /**
         * Polish diacritic letters in lowercase and uppercase, printed in every block so the page
         * shows whether these characters come out correctly at each density and style.
         */
        private const val POLISH_LOWERCASE = "ąćęłńóśźż"
        private const val POLISH_UPPERCASE = "ĄĆĘŁŃÓŚŹŻ"

        private const val FONT_17_CPI = "Czcionka 17 cpi"
        private const val FONT_17_CPI_WIDE = "Czcionka 17 cpi szeroka"

        private const val TEST_LINE_17_CPI_1 =
            "                                                                                                   1         1         1         1      "

        private const val TEST_LINE_17_CPI_2 =
            "         1         2         3         4         5         6         7         8         9         0         1         2         3      "

        /**
         * The digits 1 to 0 repeated thirteen times plus 123456, which gives 130 + 6 = 136
         * characters, one per column at density 2.
         */
        private const val TEST_LINE_17_CPI_3 =
            "1234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456"

        /**
         * The wide rulers are 68 characters, half of 136, since double-wide output fits half as
         * many characters.
         */
        private const val TEST_LINE_17_CPI_WIDE_1 = "         1         2         3         4         5         6        "

        private const val TEST_LINE_17_CPI_WIDE_2 = "12345678901234567890123456789012345678901234567890123456789012345678"

        private const val FONT_12_CPI = "Czcionka 12 cpi"
        private const val FONT_12_CPI_WIDE = "Czcionka 12 cpi szeroka"

        /**
         * The 12 cpi ruler is 96 characters long and its wide pair is 48; the 10 cpi ruler is 80
         * characters and its wide pair is 40.
         */
        private const val TEST_LINE_12_CPI_1 =
            "         1         2         3         4         5         6         7         8         9      "

        private const val TEST_LINE_12_CPI_2 =
            "123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456"

        private const val TEST_LINE_12_CPI_WIDE_1 = "         1         2         3         4        "

        private const val TEST_LINE_12_CPI_WIDE_2 = "123456789012345678901234567890123456789012345678"

        private const val FONT_10_CPI = "Czcionka 10 cpi"
        private const val FONT_10_CPI_WIDE = "Czcionka 10 cpi szeroka"

        private const val TEST_LINE_10_CPI_1 = "         1         2         3         4         5         6         7         8"

        private const val TEST_LINE_10_CPI_2 = "12345678901234567890123456789012345678901234567890123456789012345678901234567890"

        private const val TEST_LINE_10_CPI_WIDE_1 = "         1         2         3         4"

        private const val TEST_LINE_10_CPI_WIDE_2 = "1234567890123456789012345678901234567890"

        /**
         * Passed to setMetaData as both of its arguments.
         */
        private const val FileName = "Wydruk testowy"

    }
}
