/*
 * Renders a PrintBase print model into an in-memory A4 PDF with iText, as a TextFileExporter whose
 * control-code methods emit nothing and whose font choice lives in fields instead. export() opens
 * mDocument, passes each section to exportSection, which wraps the section's rows in a Paragraph
 * or a keep-together one-column table and fills it through exportRows; rows become paragraphs of
 * phrases, and PrintTable elements become nested PdfPTables filled by a recursive exportRows call.
 * Font state flows through setFontOptions, which picks one of 48 preloaded fonts by
 * mCurrentFontSize and raises mRowMaxFontSize, and the leading getter turns that into row spacing
 * and resets it for the next row. Once the document is closed, its bytes are reopened with
 * PdfStamper to draw a page-numbered footer on every page, and the stamped copy replaces
 * mOutputStream, which saveToFile writes out. A static helper concatenates existing PDF files page
 * by page.
 */
package pl.zallatia.android.wapromobile.printing.export

import ZallaTia.Common.ApplicationContext
import ZallaTia.Common.Exception.ExceptionHandler

import android.content.Context
import android.graphics.Bitmap
import android.os.SystemClock
import android.util.Log

import com.itextpdf.license.LicenseKey
import com.itextpdf.text.BadElementException
import com.itextpdf.text.BaseColor
import com.itextpdf.text.Chunk
import com.itextpdf.text.Document
import com.itextpdf.text.DocumentException
import com.itextpdf.text.Element
import com.itextpdf.text.Font
import com.itextpdf.text.FontFactory
import com.itextpdf.text.Image
import com.itextpdf.text.PageSize
import com.itextpdf.text.Paragraph
import com.itextpdf.text.Phrase
import com.itextpdf.text.Rectangle
import com.itextpdf.text.pdf.BaseFont
import com.itextpdf.text.pdf.PdfCopy
import com.itextpdf.text.pdf.PdfPCell
import com.itextpdf.text.pdf.PdfPTable
import com.itextpdf.text.pdf.PdfPageEventHelper
import com.itextpdf.text.pdf.PdfReader
import com.itextpdf.text.pdf.PdfStamper
import com.itextpdf.text.pdf.PdfWriter

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date

import pl.zallatia.android.wapromobile.Configuration
import pl.zallatia.android.wapromobile.printing.printbuilder.HorizontalLine
import pl.zallatia.android.wapromobile.printing.printbuilder.PrintBarcode
import pl.zallatia.android.wapromobile.printing.printbuilder.PrintBase
import pl.zallatia.android.wapromobile.printing.printbuilder.PrintElement
import pl.zallatia.android.wapromobile.printing.printbuilder.PrintQRCode
import pl.zallatia.android.wapromobile.printing.printbuilder.PrintRow
import pl.zallatia.android.wapromobile.printing.printbuilder.PrintSection
import pl.zallatia.android.wapromobile.printing.printbuilder.PrintTable
import pl.zallatia.android.wapromobile.repository.datarepository.dictionary.UserRepository
import pl.zallatia.android.wapromobile.utils.Conversion

/**
 * Klasa dokonująca eksportu dokumentu Drukowego na format PDF.
 */
class PDFFileExporter : TextFileExporter {

	/**
	 * Holds the colours, point sizes and page margins shared by every instance, plus
	 * mergePDFFiles, which needs no exporter instance.
	 */
	companion object{
		/**
		 * RGB backgrounds used only while mUseColors is true: the first for header and summary
		 * cells, the second for shaded data cells.
		 */
		private val mHeaderBackgroundColor = BaseColor(190, 205, 255)
		private val mCellBackgroundColor = BaseColor(235, 240, 255)

		/**
		 * Font sizes in points, one per character density; setFontOptions compares
		 * mCurrentFontSize against these exact values to choose a font family.
		 */
		private const val SIZE_10_CPI = 11.5f
		private const val SIZE_12_CPI = 9.6f
		private const val SIZE_17_CPI = 6.8f

		/**
		 * Double-wide variants are twice the base size: 23, 19.2 and 13.6 points.
		 */
		private const val SIZE_10_CPI_DOUBLE = SIZE_10_CPI*2f
		private const val SIZE_12_CPI_DOUBLE = SIZE_12_CPI*2f
		private const val SIZE_17_CPI_DOUBLE = SIZE_17_CPI*2f

		//zwiększenie wartości powoduje zwiększenie odstępów między wierszami
		private const val ROW_HEIGHT_FACTOR = 1.355f
		private const val EMPTY_STRING = ""

		private const val PRINTED_TEXT = "Wydrukowano z programu WAPRO Mobile"
		/**
		 * Margins in points; the 46-point bottom margin keeps body text clear of the footer band
		 * stamped later at y = 40.
		 */
		private const val PAGE_LEFT_MARGIN = 20f
		private const val PAGE_RIGHT_MARGIN = 20f
		private const val PAGE_TOP_MARGIN = 30f
		private const val PAGE_BOTTOM_MARGIN = 46f

		/**
		 * Concatenates the given PDF files, in array order, into destFileName by copying every
		 * page of each file through PdfCopy; null entries are skipped.
		 */
		@Throws(DocumentException::class, IOException::class)
		@JvmStatic
		fun mergePDFFiles(files: Array<String?>, destFileName: String) {
			// step 1: creation of a document-object
			val document = Document()
			// step 2: we create a writer that listens to the document
			val fileOut = FileOutputStream(destFileName)
			var reader: PdfReader? = null
			try {
				val writer = PdfCopy(document, fileOut)
				// step 3: we open the document
				document.open()
				// step 4: we add content
				var n: Int
				// Each file gets its own PdfReader, and only one reader is open at a time.
				for (f in files) {
					if (f == null)
						continue
					reader = PdfReader(f)
					n = reader.getNumberOfPages()
					// loop over the pages in that document
					for (page in 1..n) {
						writer.addPage(writer.getImportedPage(reader, page))
					}
					// Releases the imported data of this file before the next file is opened, so
					// memory stays bounded when many files are merged.
					writer.freeReader(reader)
					reader.close()
					// Cleared so the catch block does not close a reader that was already closed
					// here.
					reader = null
				}
				// step 5: we close the document
				document.close()
			} catch (e: Exception) {
				reader?.close()
				fileOut.close()
				File(destFileName).delete()
				throw e
			}
		}
	}

	/**
	 * Created once per instance together with mPdfWriter, so each exporter builds one PDF.
	 */
	private var mDocument: Document = Document(PageSize.A4, PAGE_LEFT_MARGIN, PAGE_RIGHT_MARGIN, PAGE_TOP_MARGIN, PAGE_BOTTOM_MARGIN)
	/**
	 * Receives the writer's bytes during export; export later swaps in a new stream holding the
	 * footer-stamped copy.
	 */
	private var mOutputStream: ByteArrayOutputStream = ByteArrayOutputStream()
	private var mPdfWriter: PdfWriter? = null
	/**
	 * Remember what the previous row or section ended with, so the spacer cells before tables and
	 * keep-together sections can shrink to 0.1 when a gap already exists.
	 */
	private var mLastWasTable:Boolean = false
	private var mLastWasEmptyRow:Boolean = false
	/**
	 * Largest font size used in the row being built; starts at the smallest size and is raised by
	 * setFont*Cpi and double-wide options.
	 */
	private var mRowMaxFontSize: Float = SIZE_17_CPI
	/**
	 * Largest font size of the previous row, used by leading for extra space after tall rows and
	 * by several spacer heights.
	 */
	private var mLastMaxFontSize: Float = SIZE_17_CPI
	/**
	 * Leading of the most recently finished row, as read from the leading getter.
	 */
	private var mLastLeading:Float = 0f
	/**
	 * When true, tables get shaded backgrounds and thin left borders; when false, header and
	 * summary blocks get black frame borders instead.
	 */
	private var mUseColors = true
    /**
     * The most recently created nested table; the no-colour border logic reads its column count.
     */
    private var mPDfTable: PdfPTable? = null
	/**
	 * Font applied to every Phrase built in exportRows; set by setFontOptions.
	 */
	private var mCurrentFont: Font?
	private var mCurrentFontSize: Float = SIZE_17_CPI

	/**
	 * Each of these 48 fields is filled once by prepareFonts in the constructor and never changed
	 * afterwards.
	 */
	private var mFontSize10Regular: Font? = null
	private var mFontSize10Bold: Font? = null
	private var mFontSize10Italic: Font? = null
	private var mFontSize10Underline: Font? = null
	private var mFontSize10BoldItalic: Font? = null
	private var mFontSize10BoldUnderline: Font? = null
	private var mFontSize10ItalicUnderline: Font? = null
	private var mFontSize10BoldItalicUnderline: Font? = null
	private var mFontSize10DoubleWideRegular: Font? = null
	private var mFontSize10DoubleWideBold: Font? = null
	private var mFontSize10DoubleWideItalic: Font? = null
	private var mFontSize10DoubleWideUnderline: Font? = null
	private var mFontSize10DoubleWideBoldItalic: Font? = null
	private var mFontSize10DoubleWideBoldUnderline: Font? = null
	private var mFontSize10DoubleWideItalicUnderline: Font? = null
	private var mFontSize10DoubleWideBoldItalicUnderline: Font? = null

	private var mFontSize12Regular: Font? = null
	private var mFontSize12Bold: Font? = null
	private var mFontSize12Italic: Font? = null
	private var mFontSize12Underline: Font? = null
	private var mFontSize12BoldItalic: Font? = null
	private var mFontSize12BoldUnderline: Font? = null
	private var mFontSize12ItalicUnderline: Font? = null
	private var mFontSize12BoldItalicUnderline: Font? = null
	private var mFontSize12DoubleWideRegular: Font? = null
	private var mFontSize12DoubleWideBold: Font? = null
	private var mFontSize12DoubleWideItalic: Font? = null
	private var mFontSize12DoubleWideUnderline: Font? = null
	private var mFontSize12DoubleWideBoldItalic: Font? = null
	private var mFontSize12DoubleWideBoldUnderline: Font? = null
	private var mFontSize12DoubleWideItalicUnderline: Font? = null
	private var mFontSize12DoubleWideBoldItalicUnderline: Font? = null


	private var mFontSize17Regular: Font? = null
	private var mFontSize17Bold: Font? = null
	private var mFontSize17Italic: Font? = null
	private var mFontSize17Underline: Font? = null
	private var mFontSize17BoldItalic: Font? = null
	private var mFontSize17BoldUnderline: Font? = null
	private var mFontSize17ItalicUnderline: Font? = null
	private var mFontSize17BoldItalicUnderline: Font? = null
	private var mFontSize17DoubleWideRegular: Font? = null
	private var mFontSize17DoubleWideBold: Font? = null
	private var mFontSize17DoubleWideItalic: Font? = null
	private var mFontSize17DoubleWideUnderline: Font? = null
	private var mFontSize17DoubleWideBoldItalic: Font? = null
	private var mFontSize17DoubleWideBoldUnderline: Font? = null
	private var mFontSize17DoubleWideItalicUnderline: Font? = null
	private var mFontSize17DoubleWideBoldItalicUnderline: Font? = null


	/**
	 * Read this after export, because export replaces the stream object; a reference taken earlier
	 * points at the unstamped PDF.
	 */
	val outputStream: ByteArrayOutputStream
		get() = mOutputStream

	/**
	 * Konstruktor eksportera PDF.
	 *
	 * @param print Obiekt drukowy.
	 * @param context Kontekst aplikacji.
	 */
	constructor(print: PrintBase?, context: Context?) : super(requireNotNull(print) { "print cannot be null" }, requireNotNull(context) { "context cannot be null" }) {
		//Przypisanie licencji do klasy
		try
		{
			// Picks and loads the iText licence file from the app assets for the current user; any
			// failure is printed and construction carries on.
			val useLegacyLicense: Int? = UserRepository(null).getITextLicence(ApplicationContext.getInstance().applicationInfo.userId)
			val fileName = if (useLegacyLicense != null && useLegacyLicense == 1) "licenses/old/itextkey.xml" else "licenses/old/itextkey.xml"
			val inputStream = mContext.assets.open(fileName)
			LicenseKey.loadLicenseFile(inputStream)
			inputStream.close()
		}
		catch (e: Exception)
		{
			e.printStackTrace()
		}
		// Page size in characters for the base class's text layout.
		mPageWidthChar = 96
		mPageHeightChar = 81
		mBreakPages   = true

		try {
			// Binds the writer to mDocument and mOutputStream; if this throws, mPdfWriter stays
			// null and export attaches no page event.
			mPdfWriter = PdfWriter.getInstance(mDocument, mOutputStream)
		}
		catch (e: DocumentException) {
			e.printStackTrace()
		}
		// Registers the aliases that prepareFonts looks up by name.
		FontFactory.register("assets/fonts/Roboto-Regular.ttf", "RobotoRegular")
		FontFactory.register("assets/fonts/Roboto-Bold.ttf", "RobotoBold")
		// Must run before mCurrentFont is set, since the font fields are null until then.
		prepareFonts()
		mCurrentFont = mFontSize17Regular
	}

	/**
	 * Parses date with a SimpleDateFormat in the default locale; a ParseException propagates to
	 * the caller.
	 */
	@Throws(ParseException::class)
	private fun parseDate(date: String, format: String): Date {
		val simpleDateFormat = SimpleDateFormat(format)
		return simpleDateFormat.parse(date)
	}

	/**
	 * Builds all 48 fonts from the RobotoRegular alias with Identity-H encoding and embedding on;
	 * bold, italic and underline come from the iText style bits, and each family is built at the
	 * base and doubled size.
	 */
	private fun prepareFonts(){
		//************** FAMILY SIZE CORE 10 CPI***************
		mFontSize10Regular = 								 FontFactory.getFont("RobotoRegular", BaseFont.IDENTITY_H, true, SIZE_10_CPI, Font.NORMAL)
		mFontSize10Bold = 									 FontFactory.getFont("RobotoRegular", BaseFont.IDENTITY_H, true, SIZE_10_CPI, Font.BOLD)
		mFontSize10Italic = 								 FontFactory.getFont("RobotoRegular", BaseFont.IDENTITY_H, true, SIZE_10_CPI, Font.ITALIC)
		mFontSize10Underline = 								 FontFactory.getFont("RobotoRegular", BaseFont.IDENTITY_H, true, SIZE_10_CPI, Font.UNDERLINE)
		mFontSize10BoldItalic = 							 FontFactory.getFont("RobotoRegular", BaseFont.IDENTITY_H, true, SIZE_10_CPI, Font.BOLDITALIC)
		mFontSize10BoldUnderline = 							 FontFactory.getFont("RobotoRegular", BaseFont.IDENTITY_H, true, SIZE_10_CPI, Font.BOLD or Font.UNDERLINE)
		mFontSize10ItalicUnderline = 						 FontFactory.getFont("RobotoRegular", BaseFont.IDENTITY_H, true, SIZE_10_CPI, Font.ITALIC or Font.UNDERLINE)
		mFontSize10BoldItalicUnderline = 					 FontFactory.getFont("RobotoRegular", BaseFont.IDENTITY_H, true, SIZE_10_CPI, Font.BOLD or Font.UNDERLINE or Font.ITALIC)
		//************** FAMILY SIZE DOUBLE 10 CPI***************
		mFontSize10DoubleWideRegular = 						 FontFactory.getFont("RobotoRegular", BaseFont.IDENTITY_H, true, SIZE_10_CPI_DOUBLE, Font.NORMAL)
		mFontSize10DoubleWideBold = 						 FontFactory.getFont("RobotoRegular", BaseFont.IDENTITY_H, true, SIZE_10_CPI_DOUBLE, Font.BOLD)
		mFontSize10DoubleWideItalic = 						 FontFactory.getFont("RobotoRegular", BaseFont.IDENTITY_H, true, SIZE_10_CPI_DOUBLE, Font.ITALIC)
		mFontSize10DoubleWideUnderline = 					 FontFactory.getFont("RobotoRegular", BaseFont.IDENTITY_H, true, SIZE_10_CPI_DOUBLE, Font.UNDERLINE)
		mFontSize10DoubleWideBoldItalic = 					 FontFactory.getFont("RobotoRegular", BaseFont.IDENTITY_H, true, SIZE_10_CPI_DOUBLE, Font.BOLDITALIC)
		mFontSize10DoubleWideBoldUnderline = 				 FontFactory.getFont("RobotoRegular", BaseFont.IDENTITY_H, true, SIZE_10_CPI_DOUBLE, Font.BOLD or Font.UNDERLINE)
		mFontSize10DoubleWideItalicUnderline = 				 FontFactory.getFont("RobotoRegular", BaseFont.IDENTITY_H, true, SIZE_10_CPI_DOUBLE, Font.ITALIC or Font.UNDERLINE)
		mFontSize10DoubleWideBoldItalicUnderline = 	 		 FontFactory.getFont("RobotoRegular", BaseFont.IDENTITY_H, true, SIZE_10_CPI_DOUBLE, Font.BOLD or Font.UNDERLINE or Font.ITALIC)
		//************** FAMILY SIZE CORE 12 CPI***************
		mFontSize12Regular = 								 FontFactory.getFont("RobotoRegular", BaseFont.IDENTITY_H, true, SIZE_12_CPI, Font.NORMAL)
		mFontSize12Bold = 									 FontFactory.getFont("RobotoRegular", BaseFont.IDENTITY_H, true, SIZE_12_CPI, Font.BOLD)
		mFontSize12Italic = 								 FontFactory.getFont("RobotoRegular", BaseFont.IDENTITY_H, true, SIZE_12_CPI, Font.ITALIC)
		mFontSize12Underline = 								 FontFactory.getFont("RobotoRegular", BaseFont.IDENTITY_H, true, SIZE_12_CPI, Font.UNDERLINE)
		mFontSize12BoldItalic = 							 FontFactory.getFont("RobotoRegular", BaseFont.IDENTITY_H, true, SIZE_12_CPI, Font.BOLDITALIC)
		mFontSize12BoldUnderline = 							 FontFactory.getFont("RobotoRegular", BaseFont.IDENTITY_H, true, SIZE_12_CPI, Font.BOLD or Font.UNDERLINE)
		mFontSize12ItalicUnderline = 						 FontFactory.getFont("RobotoRegular", BaseFont.IDENTITY_H, true, SIZE_12_CPI, Font.ITALIC or Font.UNDERLINE)
		mFontSize12BoldItalicUnderline = 					 FontFactory.getFont("RobotoRegular", BaseFont.IDENTITY_H, true, SIZE_12_CPI, Font.BOLD or Font.UNDERLINE or Font.ITALIC)
		//************** FAMILY SIZE DOUBLE 12 CPI***************
		mFontSize12DoubleWideRegular = 						 FontFactory.getFont("RobotoRegular", BaseFont.IDENTITY_H, true, SIZE_12_CPI_DOUBLE, Font.NORMAL)
		mFontSize12DoubleWideBold = 						 FontFactory.getFont("RobotoRegular", BaseFont.IDENTITY_H, true, SIZE_12_CPI_DOUBLE, Font.BOLD)
		mFontSize12DoubleWideItalic = 						 FontFactory.getFont("RobotoRegular", BaseFont.IDENTITY_H, true, SIZE_12_CPI_DOUBLE, Font.ITALIC)
		mFontSize12DoubleWideUnderline = 					 FontFactory.getFont("RobotoRegular", BaseFont.IDENTITY_H, true, SIZE_12_CPI_DOUBLE, Font.UNDERLINE)
		mFontSize12DoubleWideBoldItalic = 					 FontFactory.getFont("RobotoRegular", BaseFont.IDENTITY_H, true, SIZE_12_CPI_DOUBLE, Font.BOLDITALIC)
		mFontSize12DoubleWideBoldUnderline = 				 FontFactory.getFont("RobotoRegular", BaseFont.IDENTITY_H, true, SIZE_12_CPI_DOUBLE, Font.BOLD or Font.UNDERLINE)
		mFontSize12DoubleWideItalicUnderline = 				 FontFactory.getFont("RobotoRegular", BaseFont.IDENTITY_H, true, SIZE_12_CPI_DOUBLE, Font.ITALIC or Font.UNDERLINE)
		mFontSize12DoubleWideBoldItalicUnderline = 	 		 FontFactory.getFont("RobotoRegular", BaseFont.IDENTITY_H, true, SIZE_12_CPI_DOUBLE, Font.BOLD or Font.UNDERLINE or Font.ITALIC)
		//************** FAMILY SIZE CORE 17 CPI***************
		mFontSize17Regular = 								 FontFactory.getFont("RobotoRegular", BaseFont.IDENTITY_H, true, SIZE_17_CPI, Font.NORMAL)
		mFontSize17Bold = 									 FontFactory.getFont("RobotoRegular", BaseFont.IDENTITY_H, true, SIZE_17_CPI, Font.BOLD)
		mFontSize17Italic = 								 FontFactory.getFont("RobotoRegular", BaseFont.IDENTITY_H, true, SIZE_17_CPI, Font.ITALIC)
		mFontSize17Underline = 								 FontFactory.getFont("RobotoRegular", BaseFont.IDENTITY_H, true, SIZE_17_CPI, Font.UNDERLINE)
		mFontSize17BoldItalic = 							 FontFactory.getFont("RobotoRegular", BaseFont.IDENTITY_H, true, SIZE_17_CPI, Font.BOLDITALIC)
		mFontSize17BoldUnderline = 							 FontFactory.getFont("RobotoRegular", BaseFont.IDENTITY_H, true, SIZE_17_CPI, Font.BOLD or Font.UNDERLINE)
		mFontSize17ItalicUnderline = 						 FontFactory.getFont("RobotoRegular", BaseFont.IDENTITY_H, true, SIZE_17_CPI, Font.ITALIC or Font.UNDERLINE)
		mFontSize17BoldItalicUnderline = 					 FontFactory.getFont("RobotoRegular", BaseFont.IDENTITY_H, true, SIZE_17_CPI, Font.BOLD or Font.UNDERLINE or Font.ITALIC)
		//************** FAMILY SIZE DOUBLE 17 CPI***************
		mFontSize17DoubleWideRegular = 						 FontFactory.getFont("RobotoRegular", BaseFont.IDENTITY_H, true, SIZE_17_CPI_DOUBLE, Font.NORMAL)
		mFontSize17DoubleWideBold = 						 FontFactory.getFont("RobotoRegular", BaseFont.IDENTITY_H, true, SIZE_17_CPI_DOUBLE, Font.BOLD)
		mFontSize17DoubleWideItalic = 						 FontFactory.getFont("RobotoRegular", BaseFont.IDENTITY_H, true, SIZE_17_CPI_DOUBLE, Font.ITALIC)
		mFontSize17DoubleWideUnderline = 					 FontFactory.getFont("RobotoRegular", BaseFont.IDENTITY_H, true, SIZE_17_CPI_DOUBLE, Font.UNDERLINE)
		mFontSize17DoubleWideBoldItalic = 					 FontFactory.getFont("RobotoRegular", BaseFont.IDENTITY_H, true, SIZE_17_CPI_DOUBLE, Font.BOLDITALIC)
		mFontSize17DoubleWideBoldUnderline = 				 FontFactory.getFont("RobotoRegular", BaseFont.IDENTITY_H, true, SIZE_17_CPI_DOUBLE, Font.BOLD or Font.UNDERLINE)
		mFontSize17DoubleWideItalicUnderline = 				 FontFactory.getFont("RobotoRegular", BaseFont.IDENTITY_H, true, SIZE_17_CPI_DOUBLE, Font.ITALIC or Font.UNDERLINE)
		mFontSize17DoubleWideBoldItalicUnderline = 	 		 FontFactory.getFont("RobotoRegular", BaseFont.IDENTITY_H, true, SIZE_17_CPI_DOUBLE, Font.BOLD or Font.UNDERLINE or Font.ITALIC)
	}

	/**
	 * Flaga logiczna wskazująca czy stosować kolory.
	 *
	 * @param useColors
	 */
	fun setUseColors(useColors: Boolean){
		// Affects cells built by exportRows and createCell, so it must be set before export.
		mUseColors = useColors
	}

	/**
	 * Text lines are not collected for PDF output; the list is emptied on each read.
	 */
	override val lines: List<String> get() {
		mLines.clear()
		return mLines
	}

	@Throws(UnsupportedEncodingException::class)
	override fun getBytes(codePage: Int): List<ByteArray> {
		val result = ArrayList<ByteArray>()
		mLines.clear()
		for (line in mLines){
			result.add(Conversion.convertToCodePage(line, codePage))
		}
		return result
	}

	/**
	 * Runs the two passes: builds the body into mOutputStream, then stamps a footer with the total
	 * page count, which is known only after the document is closed.
	 */
	override fun export() {
		val startTime = SystemClock.elapsedRealtime()
		var msg = StringBuilder()

		// Starts every export from 17 CPI so the first row has a defined font size and page width.
		setFont17Cpi()
		// The page event advances mCurrentPageNumber at each page end, which exportRows reads
		// while filtering rows.
		val event = PdfPageEvent()
		if(mPdfWriter != null) mPdfWriter!!.pageEvent = event

		mDocument.open()

		addMetaData()

		// Sections are exported in order and each is added to the document as one element.
		for (section in mPrint.sections){
			exportSection(section, mBreakPages)
		}

		// Close the document
		mDocument.close()

		val endTime = SystemClock.elapsedRealtime();
		msg.append("EXPORT_TO_PDF (").append(endTime - startTime).append(" ms)")
		Log.i("EXPORT", msg.toString())

		try {
			val startAddingPage = SystemClock.elapsedRealtime()
			// Target of the stamping pass; mOutputStream cannot be read and written at the same
			// time.
			val temp = ByteArrayOutputStream()

			// Add footer table
			val reader = PdfReader(mOutputStream.toByteArray())
			val stamper = PdfStamper(reader, temp)
			// Page numbers run from 1 to the total, matching PdfStamper's 1-based page numbering.
			val iTotalPages = reader.numberOfPages
			for (iPage in 1..iTotalPages) {
				// Draws every row of the footer table with its top-left corner at x = 20 and y =
				// 40 from the page bottom; with a 13.8-point row the footer spans y 26.2 to 40,
				// inside the 46-point bottom margin.
				getHeaderTable(iPage, iTotalPages).writeSelectedRows(0, -1, PAGE_LEFT_MARGIN, PAGE_TOP_MARGIN + 10, stamper.getOverContent(iPage))
			}
			stamper.close()
			reader.close()
			// Swapped only after the stamper has closed, so a failure above leaves the unstamped
			// PDF in place.
			mOutputStream = temp
			val endAddingPage = SystemClock.elapsedRealtime();
			msg.setLength(0)
			msg.append("ADD_PAGE_FOOTER").append(" (").append(endAddingPage - startAddingPage).append(" ms)")
			Log.i("EXPORT", msg.toString())
		} catch (document: DocumentException) {
			document.printStackTrace()
		} catch (ioe: IOException) {
			ioe.printStackTrace()
		}

	}

	/**
	 * Builds the two-cell footer row for page x of y total pages: a fixed label on the left and
	 * the print title with page numbering on the right.
	 */
	private fun getHeaderTable(x: Int, y: Int): PdfPTable {
		val table = PdfPTable(2)
		try {
			// The table is locked to the A4 width less both margins, 595 − 20 − 20 = 555 points,
			// so the columns get 166.5 and 388.5 points.
			table.setWidths(floatArrayOf(30f, 70f))
			table.totalWidth = PageSize.A4.width - PAGE_LEFT_MARGIN - PAGE_RIGHT_MARGIN
			table.isLockedWidth = true

			var row = PdfPCell()
			// A fixed height keeps the footer to one row regardless of text length.
			row.fixedHeight = 13.8f
			row.border = Rectangle.TOP
			row.borderWidthTop = 0.1f
			row.borderColorTop = BaseColor.BLACK
			row.verticalAlignment = Element.ALIGN_MIDDLE
			row.horizontalAlignment = Element.ALIGN_LEFT
			// A leading of 1 keeps the text tight against the top rule of the cell.
			row.addElement(Paragraph(1f, PRINTED_TEXT, mFontSize17Regular))
			table.addCell(row)

			row = PdfPCell()
			row.fixedHeight = 13.8f
			row.border = Rectangle.TOP
			row.borderWidthTop = 0.1f
			row.borderColorTop = BaseColor.BLACK
			row.verticalAlignment = Element.ALIGN_MIDDLE
			row.horizontalAlignment = Element.ALIGN_RIGHT
			// The right-hand cell shows the print title followed by the page number out of the
			// total, for example page 2 of 5.
			row.addElement(Paragraph(1f, String.format("%s   Strona %d z %d", mPrint.printTitle, x, y), mFontSize17Regular).apply { alignment = Element.ALIGN_RIGHT })
			table.addCell(row)
		} catch (de: DocumentException) {
			de.printStackTrace()
		}

		return table
	}

	/**
	 * Zapisuje dane drukowe do pliku.
	 *
	 * @param fileName
	 * Ścieżka i nazwa pliku.
	 * @param encoding
	 * Strona kodowa.
	 * @throws IOException
	 */
	@Throws(IOException::class)
	override fun saveToFile(fileName: String, encoding: Int) {
		Configuration.getDictionaryForPrintToTextFile()

		// Writes the current PDF bytes to fileName with ".pdf" appended, so "report" becomes
		// "report.pdf"; encoding is not used, and export must have run first.
		val mFOut = FileOutputStream("$fileName.pdf")

		mFOut.use { it.write(mOutputStream.toByteArray()) }
	}

	/**
	 * Keywords are always empty and the creator is fixed; title, subject and author come from the
	 * print model.
	 */
	private fun addMetaData() {
		mDocument.addTitle(mPrint.printTitle)
		mDocument.addSubject(mPrint.printSubject)
		mDocument.addKeywords("")
		mDocument.addAuthor(mPrint.printUserName)
		mDocument.addCreator("WAPRO Mobile Android")
	}

	/**
	 * Eksportuje wiersze drukowe do elementu PDF.
	 *
	 * @param pdfSection Obiekt Tabelka lub ogólny kontener, do którego mają być wpisywane wiersze
	 * @param rows Lista wierszy do przetworzenia.
	 */

	protected fun exportRows(pdfSection: Element, rows: List<PrintRow>, isTable: Boolean, keepTogether: Boolean, printHeaderOnNewPage: Boolean, tableHeaderRows: Int, tableSummaryRows: Int) {

		// Writes rows into pdfSection, which is a Paragraph, a keep-together wrapper table, or,
		// when isTable is true, a PdfPTable whose cells the elements become. Outside tables each
		// row's elements are joined into one Paragraph; inside tables each element becomes one
		// cell. Nested PrintTable elements recurse with isTable true and the table's header and
		// summary row counts.
		var cell: PdfPCell
		var paragraph: Paragraph?
		var headerRowNum = 0
		// headerRowNum and summaryRowNum count header and summary rows already seen in this call,
		// so the no-colour borders know whether a row is the first, a middle or the last of its
		// block.
		var summaryRowNum = 0
		// Counts the non-extra rows processed so far; its parity drives the striping of
		// TYPE_CELL_CHECKED cells.
		var nonExtraRowsCount = 0
		for(row in rows){

			if (mCurrentPageNumber !=1 && ( row.isPrintOnlyOnFirstPage || mCurrentPageNumber <= 1)) {
				continue
			}

			// Each row starts from the left edge in the base class's column tracking.
			mCurrentXPos = 0
			// Header and empty rows also count when they are not extra, so with one header row the
			// first data row reaches 2 and is shaded.
			if (!row.isExtraRow) {
				nonExtraRowsCount++
			}

			val remaining = row.printElements
			paragraph = null
			// A row with no elements becomes a blank line: its own density and options set its
			// height, then the defaults are restored.
			if(remaining.size == 0){
				setFontDensity(row.fontDensity)
				setFontOptions(row.fontOptions)
				mLastWasEmptyRow = true
				if(!isTable){
					mLastWasTable = false
					paragraph = getPDfRow(paragraph)
					paragraph.add(Phrase(EMPTY_STRING, mFontSize17Regular))
				}
				else{
					// dodajemy pusty wiersz jesli przetwarzamy tabelke
					val table = (pdfSection as PdfPTable)
					cell = PdfPCell(Phrase(EMPTY_STRING, mFontSize17Regular))
					cell.colspan = table.numberOfColumns
					cell.border = Rectangle.NO_BORDER
					// The blank table row is 1.6 times the current font size, for example 6.8 ×
					// 1.6 = 10.88 points at 17 CPI.
					cell.fixedHeight = mCurrentFontSize*1.6f
					table.addCell(cell)
				}
				// Every element starts from density 2 and no options, so styles never leak from
				// one element or row to the next.
				setFontDensity(2)
				setFontOptions(0)
			}
			else{

				mLastWasEmptyRow = false
				var colSpan = 0
				var isHeaderProcessed = false
				var firstEmptyCell = true
				// Each element applies its own density and options before its font or text is
				// used.
				for(element in remaining){
					setFontDensity(element.fontDensity)
					var rowFontOptions = element.fontOptions
					// Clearing bit 4 removes underline inside tables, so options 5 become 1 and
					// the cell is bold only.
					if(isTable){ // w tabelce wyłączamy podkreślenie
						rowFontOptions = rowFontOptions and 4.inv()
					}
					setFontOptions(rowFontOptions)
					// Horizontal lines are rendered as text only outside tables; inside a table
					// they are dropped.
					if (element is HorizontalLine){
						if(!isTable){
							mLastWasTable = false
							val hrText = printHorizontalLine(element)
							val phrase = Phrase(hrText, mCurrentFont)
							paragraph = getPDfRow(paragraph)
							paragraph.add(phrase)
						}
						setFontDensity(2)
						setFontOptions(0)
						continue
					}
					else if (element is PrintTable) {
						val printTable = element

						// Creates the nested table from the element's column widths; it becomes
						// mPDfTable, which the border logic reads.
						mPDfTable = PdfPTable(printTable.columsWidths)
						mPDfTable!!.setHeaderRows(printTable.headerRows)
                        mPDfTable!!.isSkipFirstHeader = printTable.isSkipFirstHeader
						mPDfTable!!.widthPercentage = 100f
                        mPDfTable!!.keepTogether = printTable.isKeepTogether
						mPDfTable!!.defaultCell.border = Rectangle.NO_BORDER
						// Default cells get a fixed height of 1.6 times the 17 CPI size, 6.8 × 1.6
						// = 10.88 points.
						mPDfTable!!.defaultCell.fixedHeight = mFontSize17Regular!!.size * 1.6f

						// At section level a spacer row goes in first, and the header count grows
						// by one so the spacer is counted among the header rows and the real
						// headers stay within the repeated block.
						if (!isTable) {
							// dodajemy pusty definiujący przerwe miedzy sekcjami
							cell = PdfPCell(Phrase(""))
							cell.colspan = printTable.columnsCount
							cell.border = Rectangle.NO_BORDER
							cell.paddingTop = 0.1f
							// The spacer is half the previous row's size when text came just
							// before, for example 6.8 × 0.5 = 3.4 points, and 0.1 after a table or
							// blank row, which already leave a gap.
							cell.fixedHeight = if (!mLastWasTable && !mLastWasEmptyRow) mLastMaxFontSize * 0.5f else 0.1f
							mPDfTable!!.addCell(cell)

							mPDfTable!!.setHeaderRows(printTable.headerRows + 1)
						}

						mLastWasTable = true
						// The table is attached to the section before its rows are written; the
						// section reaches the document only after exportRows returns, so it is
						// complete by then.
						if(pdfSection is Paragraph)
							pdfSection.add(mPDfTable)
						else
							if(pdfSection is PdfPTable)
								pdfSection.addCell(mPDfTable)
						// wywolujemy exportRows dla tabelki, zeby wpisac wiersze do tej samej tabelki
						this.exportRows(mPDfTable!!, printTable.rows, true, keepTogether, printHeaderOnNewPage, printTable.headerRows, printTable.summaryRows)

						// A 0.1-point closing spacer ends the table at section level.
						if (!isTable) {
							// dodajemy pusty definiujący przerwe miedzy sekcjami
							cell = PdfPCell(Phrase(""))
							cell.colspan = printTable.columnsCount
							cell.border = Rectangle.NO_BORDER
							cell.paddingTop = 0.1f
							cell.fixedHeight = 0.1f
							mPDfTable!!.addCell(cell)
						}
						// Resets the header count and the first-cell flag so following rows of
						// this call are not treated as part of the nested table's header.
						headerRowNum = 0
						firstEmptyCell = true
						continue
					}
					else if (element is PrintQRCode) { // obsługa QR kodu
						// Converts the bitmap to PNG bytes; with no bitmap the byte array stays
						// empty and building the image fails, which is sent to ExceptionHandler
						// and the element is skipped.
						val bitmap = element.bitmap
						val imageFile = ByteArrayOutputStream()

						if(bitmap != null){
							bitmap.compress(Bitmap.CompressFormat.PNG, 100, imageFile)
						}

						val setBordersQR = element.isSetBorders
						try {
							val image = Image.getInstance(imageFile.toByteArray())
							// QR images are always drawn at 200 × 200 points.
							image.scaleAbsolute(200f, 200f)

							// colSpan counts the cells placed in this row; the summary border
							// logic compares it with the table's column count to find the last
							// cell.
							colSpan++
							cell = createMainCell(image, setBordersQR, element)
							// Image cells are only placed inside tables; outside a table the
							// element produces nothing.
							if(isTable){
								if (pdfSection is PdfPTable) {
									pdfSection.addCell(cell)
								}
							}
						} catch (e: BadElementException) {
							ExceptionHandler.handleException(e)
						} catch (e: IOException) {
							ExceptionHandler.handleException(e)
						}
					}
					else if (element is PrintBarcode) { // obsługa kodu kreskowego
						// Handled like the QR code but kept at the image's own size, in a
						// createCell cell aligned right.
						val bitmap = element.bitmap
						val imageFile = ByteArrayOutputStream()
						if(bitmap != null){
							bitmap.compress(Bitmap.CompressFormat.PNG, 100, imageFile)
						}
						try {
							val image = Image.getInstance(imageFile.toByteArray())
							colSpan++
							cell = createCell(image)
							cell.horizontalAlignment = Element.ALIGN_RIGHT
							if(isTable){
								if (pdfSection is PdfPTable) {
									pdfSection.addCell(cell)
								}
							}
						} catch (e: BadElementException) {
							ExceptionHandler.handleException(e)
						} catch (e: IOException) {
							ExceptionHandler.handleException(e)
						}

					} else {
						if(!isTable) {
							mLastWasTable = false
						}
						// A null value prints as an empty cell or phrase rather than failing.
						var columnText = element.value
						val pdfElementHAllign = element.alignText
						if(columnText == null) columnText = ""
						val phrase = Phrase(columnText, mCurrentFont)
                        if(isTable){
							// zwiekszamy ilosc komorek w wierszu
							colSpan++
							cell = PdfPCell(phrase)
							// Leading is 1.2 times the font size, with small paddings so rows stay
							// compact; the descender setting keeps letter tails inside the cell.
							cell.setLeading(0.0f, 1.2f)
							cell.paddingTop = 0.5f
							cell.paddingBottom = 1.5f
							cell.isUseDescender = true
							// Only spans above 1 are applied; 0 or 1 leave the default single
							// column.
							if(element.colSpan > 1) cell.colspan = element.colSpan
							cell.verticalAlignment = Element.ALIGN_TOP
							// alignText 2 centres, 4 right-aligns, and any other value
							// left-aligns.
							cell.horizontalAlignment = when(pdfElementHAllign){
								2 -> Element.ALIGN_CENTER
								4 -> Element.ALIGN_RIGHT
								else -> Element.ALIGN_LEFT
							}

							cell.isNoWrap = false
							// With colours every cell gets a thin left border; its colour is set
							// per type below, white or matching the background so it acts as a
							// separator or disappears.
							if(mUseColors){
								cell.border = Rectangle.LEFT
								cell.borderWidthLeft = 0.1f
							}

							//ustawiamy typ ramki dla komorki
							when(element.elementType){
								// Header and summary cells are shaded; a "|" separator shows as a
								// white line between them, otherwise the border blends into the
								// shading.
								PrintElement.TYPE_COLUMN_HEADER, PrintElement.TYPE_COLUMN_SUMMARY ->{
									if(mUseColors){
										// jesli tabelka ma miec kolory, kolorujemy tlo naglowka
										cell.backgroundColor = mHeaderBackgroundColor
										if(element.hasSeparator() && element.separator.equals("|")){
											cell.borderColorLeft = BaseColor.WHITE
										}
										else{
											cell.borderColorLeft = mHeaderBackgroundColor
										}
									}
									else {
										// bez kolorow rysujemy ramki zaleznie od polozenia komorki w naglowku lub podsumowaniu
										val isHeader = element.elementType == PrintElement.TYPE_COLUMN_HEADER
										// Only the first header or summary cell of a row advances
										// the counter, so a row counts once however many cells it
										// has.
										if (isHeader && firstEmptyCell && !isHeaderProcessed) {
											headerRowNum++
											isHeaderProcessed = true
										}
										if (!isHeader && firstEmptyCell && !isHeaderProcessed) {
											summaryRowNum++
											isHeaderProcessed = true
										}
										// No-colour frames: the first cell of a block row gets the
										// left edge, the first row the top edge and the last row
										// the bottom edge. In a 3-column, 2-row header, row 1
										// cells get top+left+right, top+right, top+right, and row
										// 2 cells get bottom+left+right, bottom+right,
										// bottom+right.
										if((isHeader && headerRowNum == 1) || (!isHeader && summaryRowNum == 1)) {
											//pierwszy wiersz
											if((isHeader && headerRowNum == tableHeaderRows) || (!isHeader && summaryRowNum == tableSummaryRows)){
												//jedyny wiersz
												if(!firstEmptyCell){
													// Summary cells get a right edge only on the cell
													// that fills the last column, while every header
													// cell gets one, giving column separators in headers
													// only.
													if(!isHeader && colSpan != mPDfTable!!.numberOfColumns){
														cell.border = Rectangle.TOP or Rectangle.BOTTOM
													}
													else{
														cell.border = Rectangle.TOP or Rectangle.BOTTOM or Rectangle.RIGHT
														cell.borderWidthRight = 0.1f
														cell.borderColorRight = BaseColor.BLACK
													}
													cell.borderWidthTop = 0.1f
													cell.borderWidthBottom = 0.1f
													cell.borderColorTop = BaseColor.BLACK
													cell.borderColorBottom = BaseColor.BLACK
												}
												else{
													if(!isHeader && mPDfTable!!.numberOfColumns != 1){
														cell.border = Rectangle.TOP or Rectangle.BOTTOM or Rectangle.LEFT
													}
													else{
														cell.border = Rectangle.BOX
														cell.borderWidthRight = 0.1f
														cell.borderColorRight = BaseColor.BLACK
													}
													cell.borderWidthLeft = 0.1f
													cell.borderWidthTop = 0.1f
													cell.borderWidthBottom = 0.1f
													cell.borderColorLeft = BaseColor.BLACK
													cell.borderColorTop = BaseColor.BLACK
													cell.borderColorBottom = BaseColor.BLACK
													firstEmptyCell = false
												}
											}
											else if(!firstEmptyCell){
												if(!isHeader && colSpan != mPDfTable!!.numberOfColumns){
													cell.border = Rectangle.TOP
												}
												else{
													cell.border = Rectangle.TOP or Rectangle.RIGHT
													cell.borderWidthRight = 0.1f
													cell.borderColorRight = BaseColor.BLACK
												}
												cell.borderWidthTop = 0.1f
												cell.borderColorLeft = BaseColor.BLACK
												cell.borderColorTop = BaseColor.BLACK
											}
											else{
												if(!isHeader && mPDfTable!!.numberOfColumns != 1){
													cell.border = Rectangle.TOP or Rectangle.LEFT
												}
												else{
													cell.border = Rectangle.TOP or Rectangle.LEFT or Rectangle.RIGHT
													cell.borderWidthRight = 0.1f
													cell.borderColorRight = BaseColor.BLACK
												}
												cell.borderWidthLeft = 0.1f
												cell.borderWidthTop = 0.1f
												cell.borderColorLeft = BaseColor.BLACK
												cell.borderColorTop = BaseColor.BLACK
												firstEmptyCell = false
											}
										}
										else if((!isHeader || headerRowNum >= tableHeaderRows) && (isHeader || summaryRowNum >= tableSummaryRows)) {
											//ostatni wiersz
											if(firstEmptyCell){
												if(!isHeader && mPDfTable!!.numberOfColumns != 1){
													cell.border = Rectangle.BOTTOM or Rectangle.LEFT
												}
												else{
													cell.border = Rectangle.BOTTOM or Rectangle.LEFT or Rectangle.RIGHT
													cell.borderWidthRight = 0.1f
													cell.borderColorRight = BaseColor.BLACK
												}
												cell.borderWidthLeft = 0.1f
												cell.borderWidthBottom = 0.1f
												cell.borderColorLeft = BaseColor.BLACK
												cell.borderColorBottom = BaseColor.BLACK
												firstEmptyCell = false
											}
											else{
												if(!isHeader && colSpan != mPDfTable!!.numberOfColumns){
													cell.border = Rectangle.BOTTOM
												}
												else{
													cell.border = Rectangle.BOTTOM or Rectangle.RIGHT
													cell.borderWidthRight = 0.1f
													cell.borderColorRight = BaseColor.BLACK
												}
												cell.borderWidthBottom = 0.1f
												cell.borderColorBottom = BaseColor.BLACK
											}
										}
										else if(!firstEmptyCell){
											//srodkowy wiersz
											if(isHeader || colSpan == mPDfTable!!.numberOfColumns){
												// Middle rows draw only the right edges, plus both
												// sides on the first cell below.
												cell.border = Rectangle.RIGHT
												cell.borderWidthRight = 0.1f
												cell.borderColorRight = BaseColor.BLACK
											}
										}
										else{
											// In a multi-column summary, the first cell of a
											// middle row gets no frame set here.
											if(isHeader || mPDfTable!!.numberOfColumns == 1){
												cell.border = Rectangle.LEFT or Rectangle.RIGHT
												cell.borderWidthRight = 0.1f
												cell.borderWidthLeft = 0.1f
												cell.borderColorRight = BaseColor.BLACK
												cell.borderColorLeft = BaseColor.BLACK
											}
											firstEmptyCell = false
										}
									}
								}
								// Data cells end a header block, so the next header or summary
								// cell is treated as a first cell again.
								PrintElement.TYPE_CELL, PrintElement.TYPE_CELL_COLOR, PrintElement.TYPE_CELL_CHECKED -> {
									if(mUseColors){
										// TYPE_CELL_COLOR is always shaded. TYPE_CELL_CHECKED is shaded on even
										// non-extra rows, giving alternating stripes. TYPE_CELL is
										// never shaded.
										if((nonExtraRowsCount % 2 == 0 && element.elementType == PrintElement.TYPE_CELL_CHECKED) || element.elementType == PrintElement.TYPE_CELL_COLOR){
											cell.backgroundColor = mCellBackgroundColor
											cell.borderColorLeft = mCellBackgroundColor
										}
										else{
											cell.borderColorLeft = BaseColor.WHITE
										}
									}
									else{
										// Without colours, TYPE_CELL_CHECKED rows draw a thin rule above
										// every non-extra row except the first.
										if(element.elementType == PrintElement.TYPE_CELL_CHECKED && !row.isExtraRow && nonExtraRowsCount> 1){

											cell.border = Rectangle.TOP
											cell.borderWidthTop = 0.1f
											cell.borderColorTop = BaseColor.BLACK
										}
										else{
											cell.border = Rectangle.NO_BORDER
										}
									}
									firstEmptyCell = true
								}
								else -> cell.border = Rectangle.NO_BORDER
							}
							(pdfSection as PdfPTable).addCell(cell)
						}
						else{
							paragraph = getPDfRow(paragraph)
							paragraph.add(phrase)
						}
						setFontDensity(2)
						setFontOptions(0)
					}
				}
			}
			// The leading getter is read once per row because it also advances the row-size state.
			mLastLeading = leading
			if(paragraph != null){
				if(!isTable) {
					// A fixed leading with no multiplier makes the row height depend only on the
					// largest font in the row.
					paragraph.setLeading(mLastLeading, 0f)
					paragraph.add(Chunk.NEWLINE)
					if(pdfSection is Paragraph)
						pdfSection.add(paragraph)
					else
						if(pdfSection is PdfPTable){
							// Inside a keep-together wrapper the row paragraph becomes a
							// borderless cell of fixed height.
							val paragraphCell = PdfPCell(paragraph)
							paragraphCell.border = Rectangle.NO_BORDER
							paragraphCell.verticalAlignment = Element.ALIGN_MIDDLE
							paragraphCell.border = Rectangle.NO_BORDER
							paragraphCell.paddingTop = 0.1f
							// The height uses this row's largest size, already moved into
							// mLastMaxFontSize by leading, for example 6.8 × 1.7 = 11.56 points.
							paragraphCell.fixedHeight = mLastMaxFontSize * 1.7f
							paragraphCell.isNoWrap = false
							pdfSection.addCell(paragraphCell)
						}
				}
				// Accumulates the height of the rows in this section; exportSection resets it to 0
				// at the start of each section.
				mCurrentSectionHeight += paragraph.totalLeading
			}
		}

    }
	/**
	 * Wraps the image in a one-column inner table so its alignment and paddings apply inside the
	 * outer cell that carries the optional box border.
	 */
	private fun createMainCell(image:Image, setBorders:Boolean, element: PrintElement): PdfPCell{
		val qrTable = PdfPTable(1)
		qrTable.widthPercentage = 100f
		val cellImage = PdfPCell(image, false)
		cellImage.border = Rectangle.NO_BORDER
		// Negative paddings pull the image down by 20 points, and left by 25 when the element is
		// online, to offset empty space around the image.
		cellImage.paddingBottom = -20f
        cellImage.paddingLeft = if (element.isOnline) -25f else 0f
		cellImage.horizontalAlignment = element.horizontalAlignment
		cellImage.verticalAlignment = Element.ALIGN_BOTTOM
		qrTable.addCell(cellImage)
		val cell = PdfPCell(qrTable)
		if(!setBorders)
			cell.border = Rectangle.NO_BORDER
		else
			cell.border = Rectangle.BOX
		return cell
	}

	/**
	 * Zwraca defaultowe ustawienia komorki
	 *
	 * @param image
	 * @return
	 */
	private fun createCell(image: Image): PdfPCell {
		// Image cell with the same leading and paddings as text cells; with colours on it also
		// gets the thin left border.
		val cell = PdfPCell(image)
		cell.setLeading(0.0f, 1.2f)
		cell.paddingTop = 1.5f
		cell.paddingLeft = 1f
		cell.paddingRight = 1f
		cell.paddingBottom = 1.5f
		cell.isUseDescender = true
		cell.verticalAlignment = Element.ALIGN_TOP
		if(mUseColors){
			cell.border = Rectangle.LEFT
			cell.borderWidthLeft = 0.1f
		}
		return cell
	}

	/**
	 * Zwraca obiekt Paragraf - jesli przekazany jest null - tworzy nowy, jesli przekazany jest obiekt - zwraca go
	 *
	 * @param pdfRow
	 * @return
	 */
	private fun getPDfRow(pdfRow: Paragraph?): Paragraph {
		// Lets every element of a row append to one paragraph, created lazily with leading 0 until
		// the row's leading is set.
		return pdfRow ?: Paragraph(0.0f)
	}

	/**
	 * Funkcja do eksportu sekcji.
	 *
	 * @param section
	 * Sekcja.
	 * @param breakPages
	 * Flaga logiczna nakazująca łamać sekcje na strony.
	 */
	override fun exportSection(section: PrintSection, breakPages: Boolean) {
		// Sections with rows are added to the document as one element; an empty section adds
		// nothing.
		val rows = section.rows
		mCurrentSectionHeight = 0f
		val keepTogether = section.isKeepTogether
		val printHeaderOnNewPage = section.isPrintHeaderOnNewPage
		if(rows.size>0){
			val pdfSection: Element
			if(keepTogether) {
				// A keep-together section is placed in a one-column table that iText keeps on one
				// page when it fits.
				val table = PdfPTable(floatArrayOf(100.toFloat()))
				table.widthPercentage = 100f
				table.keepTogether = true
				table.defaultCell.isNoWrap = false

				// dodajemy pusty definiujący przerwe miedzy sekcjami
				val cell = PdfPCell(Phrase(""))
				cell.border = Rectangle.NO_BORDER
				cell.paddingTop = 0.1f
				// Opening gap of half the previous row size, 0.1 when the previous section ended
				// in a table.
				cell.fixedHeight = if (!mLastWasTable) mLastMaxFontSize * 0.5f else 0.1f
				table.addCell(cell)
				pdfSection = table
			}
			else{
				pdfSection = Paragraph(0.0f)
			}
			// Top-level call: isTable is false and there are no header or summary rows to count.
			exportRows(pdfSection, rows, false , keepTogether, printHeaderOnNewPage, 0, 0)

			try {

				mDocument.add(pdfSection)
				// Once true, mLastWasTable stays true after a keep-together section; it is cleared
				// by text rows in exportRows.
				if(!mLastWasTable){
					mLastWasTable = keepTogether
				}
			} catch (e: DocumentException) {
				e.printStackTrace()
			}
        }
    }

	/**
	 * @return
	 * the leading to use in this line
	 */
	private val leading: Float
		get() {
			// Returns 1.355 times the row's largest size, plus 0.355 times the previous row's size
			// when that was larger. After a 23-point double-wide row, a 6.8-point row gets 1.355 ×
			// 6.8 + 23 × 0.355 = 9.214 + 8.165 = 17.379.
			var delta = 0f
			if(mLastMaxFontSize > mRowMaxFontSize){
				delta += mLastMaxFontSize * 0.35500002f
			}
			val result = ROW_HEIGHT_FACTOR * mRowMaxFontSize + delta
			// Reading the getter moves this row's size into mLastMaxFontSize and resets the row
			// size to 6.8, so each read starts a new row.
			mLastMaxFontSize = mRowMaxFontSize
			mRowMaxFontSize = SIZE_17_CPI
			return result
		}

	/**
	 * Ustawia 10 znaków na cal.
	 *
	 * @return
	 */

	override fun setFont10Cpi(): String{
		// Sets the page width in characters and the size family, and raises the row's size if
		// needed; the empty string means no control code is inserted into text.
		mPageWidthChar = 80
		mCurrentFontSize = SIZE_10_CPI
		if(mRowMaxFontSize < SIZE_10_CPI){
			mRowMaxFontSize = SIZE_10_CPI
		}
		return ""
	}

	override fun setFont12Cpi(): String {
		mPageWidthChar = 96
		mCurrentFontSize = SIZE_12_CPI
		if(mRowMaxFontSize < SIZE_12_CPI){
			mRowMaxFontSize = SIZE_12_CPI
		}
		return ""
	}

	override fun setFont17Cpi(): String {
		mPageWidthChar = 136
		mCurrentFontSize = SIZE_17_CPI
		if(mRowMaxFontSize < SIZE_17_CPI){
			mRowMaxFontSize = SIZE_17_CPI
		}
		return ""
	}

	/**
	 * These setters change nothing; bold, italic, underline and double width are applied through
	 * setFontOptions.
	 */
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

	/**
	 * Ustawia czcionkę podwójnej szerokości.
	 *
	 * @param enable
	 * Flaga ustawiająca lub wyłącząjąca.
	 * @return
	 */
	override fun setDoubleWide(enable: Boolean): String {
		// Delegates to setDoubleHeight, which also returns an empty string.
		return setDoubleHeight(enable)
	}

	override fun setDoubleHeight(enable: Boolean): String {
		return ""
	}

	/**
	 * No line-feed or form-feed text is produced; rows end with Chunk.NEWLINE and pages break
	 * inside iText.
	 */
	override val newLine: String
		get() = ""

	override val formFeed: String
		get() = ""

	/**
	 * Ustawienie stylu tekstu.
	 *
	 * @param fontOptions Style tekstu.
	 */
	override fun setFontOptions(fontOptions: Int): String {
		// Builds an iText style value: option 1 adds BOLD (1), 2 adds ITALIC (2), 4 adds UNDERLINE
		// (4). When isFontOptionEnable reports options 1 and 4, the value is 5, which matches
		// UNDERLINE + BOLD and selects the bold-underline font of the current family.
		var fontOptionsFlag = 0
		if(isFontOptionEnable(fontOptions, 1)) fontOptionsFlag += Font.BOLD
		if(isFontOptionEnable(fontOptions, 2)) fontOptionsFlag += Font.ITALIC
		if(isFontOptionEnable(fontOptions, 4)) fontOptionsFlag += Font.UNDERLINE
		// 8 - czcionka podwójnej szerokości
		if(   isFontOptionEnable(fontOptions, 8)
				|| isFontOptionEnable(fontOptions, 16)){
			// Options 8 and 16 both select double width and add 8 only once, so the value stays
			// within 0–15, and each of those 16 values has a branch below.
			fontOptionsFlag += 8
		}

		// The family is chosen by exact comparison with the size constants; any other size falls
		// through to the 17 CPI fonts.
		if(mCurrentFontSize == SIZE_10_CPI){
			when(fontOptionsFlag) {
				Font.NORMAL  -> mCurrentFont = mFontSize10Regular
				Font.BOLD  -> mCurrentFont = mFontSize10Bold
				Font.ITALIC  -> mCurrentFont = mFontSize10Italic
				Font.BOLDITALIC  -> mCurrentFont = mFontSize10BoldItalic
				Font.UNDERLINE  -> mCurrentFont = mFontSize10Underline
				Font.UNDERLINE + Font.BOLD  -> mCurrentFont = mFontSize10BoldUnderline
				Font.UNDERLINE + Font.ITALIC  -> mCurrentFont = mFontSize10ItalicUnderline
				Font.UNDERLINE + Font.BOLDITALIC  -> mCurrentFont = mFontSize10BoldItalicUnderline
				//******* DOUBLE *************
				Font.NORMAL + 8  -> {
					// Double-wide fonts also raise the row's largest size to the doubled value, so
					// the leading getter makes room for them.
					mCurrentFont = mFontSize10DoubleWideRegular
					if(mRowMaxFontSize < SIZE_10_CPI_DOUBLE){
						mRowMaxFontSize = SIZE_10_CPI_DOUBLE
					}
				}
				Font.BOLD + 8  -> {
					mCurrentFont = mFontSize10DoubleWideBold
					if(mRowMaxFontSize < SIZE_10_CPI_DOUBLE){
						mRowMaxFontSize = SIZE_10_CPI_DOUBLE
					}
				}
				Font.ITALIC + 8  -> {
					mCurrentFont = mFontSize10DoubleWideItalic
					if(mRowMaxFontSize < SIZE_10_CPI_DOUBLE){
						mRowMaxFontSize = SIZE_10_CPI_DOUBLE
					}
				}
				Font.BOLDITALIC + 8  -> {
					mCurrentFont = mFontSize10DoubleWideBoldItalic
					if(mRowMaxFontSize < SIZE_10_CPI_DOUBLE){
						mRowMaxFontSize = SIZE_10_CPI_DOUBLE
					}
				}
				Font.UNDERLINE + 8  -> {
					mCurrentFont = mFontSize10DoubleWideUnderline
					if(mRowMaxFontSize < SIZE_10_CPI_DOUBLE){
						mRowMaxFontSize = SIZE_10_CPI_DOUBLE
					}
				}
				Font.UNDERLINE + Font.BOLD + 8 -> {
					mCurrentFont = mFontSize10DoubleWideBoldUnderline
					if(mRowMaxFontSize < SIZE_10_CPI_DOUBLE){
						mRowMaxFontSize = SIZE_10_CPI_DOUBLE
					}
				}
				Font.UNDERLINE + Font.ITALIC + 8 -> {
					mCurrentFont = mFontSize10DoubleWideItalicUnderline
					if(mRowMaxFontSize < SIZE_10_CPI_DOUBLE){
						mRowMaxFontSize = SIZE_10_CPI_DOUBLE
					}
				}
				Font.UNDERLINE + Font.BOLDITALIC + 8 -> {
					mCurrentFont = mFontSize10DoubleWideBoldItalicUnderline
					if(mRowMaxFontSize < SIZE_10_CPI_DOUBLE){
						mRowMaxFontSize = SIZE_10_CPI_DOUBLE
					}
				}
				else -> {
				}
			}
		}
		else{
			// Same mapping as above for the 12 CPI family.
			if(mCurrentFontSize == SIZE_12_CPI){
				when(fontOptionsFlag) {
				Font.NORMAL  -> mCurrentFont = mFontSize12Regular
				Font.BOLD  -> mCurrentFont = mFontSize12Bold
				Font.ITALIC  -> mCurrentFont = mFontSize12Italic
				Font.BOLDITALIC  -> mCurrentFont = mFontSize12BoldItalic
				Font.UNDERLINE  -> mCurrentFont = mFontSize12Underline
				Font.UNDERLINE + Font.BOLD  -> mCurrentFont = mFontSize12BoldUnderline
				Font.UNDERLINE + Font.ITALIC  -> mCurrentFont = mFontSize12ItalicUnderline
				Font.UNDERLINE + Font.BOLDITALIC  -> mCurrentFont = mFontSize12BoldItalicUnderline
				//******* DOUBLE *************
				Font.NORMAL + 8  -> {
					mCurrentFont = mFontSize12DoubleWideRegular
					if(mRowMaxFontSize < SIZE_12_CPI_DOUBLE){
						mRowMaxFontSize = SIZE_12_CPI_DOUBLE
					}
				}
				Font.BOLD + 8  -> {
					mCurrentFont = mFontSize12DoubleWideBold
					if(mRowMaxFontSize < SIZE_12_CPI_DOUBLE){
						mRowMaxFontSize = SIZE_12_CPI_DOUBLE
					}
				}
				Font.ITALIC + 8  -> {
					mCurrentFont = mFontSize12DoubleWideItalic
					if(mRowMaxFontSize < SIZE_12_CPI_DOUBLE){
						mRowMaxFontSize = SIZE_12_CPI_DOUBLE
					}
				}
				Font.BOLDITALIC + 8  -> {
					mCurrentFont = mFontSize12DoubleWideBoldItalic
					if(mRowMaxFontSize < SIZE_12_CPI_DOUBLE){
						mRowMaxFontSize = SIZE_12_CPI_DOUBLE
					}
				}
				Font.UNDERLINE + 8  -> {
					mCurrentFont = mFontSize12DoubleWideUnderline
					if(mRowMaxFontSize < SIZE_12_CPI_DOUBLE){
						mRowMaxFontSize = SIZE_12_CPI_DOUBLE
					}
				}
				Font.UNDERLINE + Font.BOLD + 8 -> {
					mCurrentFont = mFontSize12DoubleWideBoldUnderline
					if(mRowMaxFontSize < SIZE_12_CPI_DOUBLE){
						mRowMaxFontSize = SIZE_12_CPI_DOUBLE
					}
				}
				Font.UNDERLINE + Font.ITALIC + 8 -> {
					mCurrentFont = mFontSize12DoubleWideItalicUnderline
					if(mRowMaxFontSize < SIZE_12_CPI_DOUBLE){
						mRowMaxFontSize = SIZE_12_CPI_DOUBLE
					}
				}
				Font.UNDERLINE + Font.BOLDITALIC + 8 -> {
					mCurrentFont = mFontSize12DoubleWideBoldItalicUnderline
					if(mRowMaxFontSize < SIZE_12_CPI_DOUBLE){
						mRowMaxFontSize = SIZE_12_CPI_DOUBLE
					}
				}
				else -> {
				}
			}}else{
			// Same mapping for the 17 CPI family, the fallback for any other size.
			when(fontOptionsFlag) {

				Font.NORMAL  -> mCurrentFont = mFontSize17Regular
				Font.BOLD  -> mCurrentFont = mFontSize17Bold
				Font.ITALIC  -> mCurrentFont = mFontSize17Italic
				Font.BOLDITALIC  -> mCurrentFont = mFontSize17BoldItalic
				Font.UNDERLINE  -> mCurrentFont = mFontSize17Underline
				Font.UNDERLINE + Font.BOLD  -> mCurrentFont = mFontSize17BoldUnderline
				Font.UNDERLINE + Font.ITALIC  -> mCurrentFont = mFontSize17ItalicUnderline
				Font.UNDERLINE + Font.BOLDITALIC  -> mCurrentFont = mFontSize17BoldItalicUnderline
				//******* DOUBLE *************
				Font.NORMAL + 8  -> {
					mCurrentFont = mFontSize17DoubleWideRegular
					if(mRowMaxFontSize < SIZE_17_CPI_DOUBLE){
						mRowMaxFontSize = SIZE_17_CPI_DOUBLE
					}
				}
				Font.BOLD + 8  -> {
					mCurrentFont = mFontSize17DoubleWideBold
					if(mRowMaxFontSize < SIZE_17_CPI_DOUBLE){
						mRowMaxFontSize = SIZE_17_CPI_DOUBLE
					}
				}
				Font.ITALIC + 8  -> {
					mCurrentFont = mFontSize17DoubleWideItalic
					if(mRowMaxFontSize < SIZE_17_CPI_DOUBLE){
						mRowMaxFontSize = SIZE_17_CPI_DOUBLE
					}
				}
				Font.BOLDITALIC + 8  -> {
					mCurrentFont = mFontSize17DoubleWideBoldItalic
					if(mRowMaxFontSize < SIZE_17_CPI_DOUBLE){
						mRowMaxFontSize = SIZE_17_CPI_DOUBLE
					}
				}
				Font.UNDERLINE + 8  -> {
					mCurrentFont = mFontSize17DoubleWideUnderline
					if(mRowMaxFontSize < SIZE_17_CPI_DOUBLE){
						mRowMaxFontSize = SIZE_17_CPI_DOUBLE
					}
				}
				Font.UNDERLINE + Font.BOLD + 8 -> {
					mCurrentFont = mFontSize17DoubleWideBoldUnderline
					if(mRowMaxFontSize < SIZE_17_CPI_DOUBLE){
						mRowMaxFontSize = SIZE_17_CPI_DOUBLE
					}
				}
				Font.UNDERLINE + Font.ITALIC + 8 -> {
					mCurrentFont = mFontSize17DoubleWideItalicUnderline
					if(mRowMaxFontSize < SIZE_17_CPI_DOUBLE){
						mRowMaxFontSize = SIZE_17_CPI_DOUBLE
					}
				}
				Font.UNDERLINE + Font.BOLDITALIC + 8 -> {
					mCurrentFont = mFontSize17DoubleWideBoldItalicUnderline
					if(mRowMaxFontSize < SIZE_17_CPI_DOUBLE){
						mRowMaxFontSize = SIZE_17_CPI_DOUBLE
					}
				}
				else -> {
				}
			}}
		}
		// Stores the raw options, not the computed style value, for the base class.
		mFontOptions = fontOptions
		return ""
	}

	/**
	 * Counts pages while the document is written, so exportRows sees the current page number.
	 */
	inner class PdfPageEvent : PdfPageEventHelper() {

		override fun onEndPage(writer: PdfWriter, document: Document) {
			mCurrentPageNumber++
		}
	}

}
