/*
 * Base for printouts built as an ordered list of PrintSection objects filled by a subclass in
 * create(documentId). The constructor loads the company, from the dictionary cache or else the
 * database, and the first user's name; both are read by later helpers. Helpers add text, numeric
 * and barcode fields to a PrintRow, wrap free text into fixed-width rows, turn the company's
 * '#'-separated header and footer text into rows, and filter document lines by the deposit product
 * type. Font options are kept as a bitmask and font density as a plain value, both for subclasses
 * to use.
 */
package pl.zallatia.android.wapromobile.printing.printbuilder;

import ZallaTia.Common.Exception.ExceptionHandler;

import android.graphics.Bitmap;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import pl.zallatia.android.wapromobile.cacheddictionary.CachedDictionaryManager;
import pl.zallatia.android.wapromobile.entity.EntityType;
import pl.zallatia.android.wapromobile.entity.dictionary.Company;
import pl.zallatia.android.wapromobile.entity.document.DocumentDetail;
import pl.zallatia.android.wapromobile.entity.product.ProductTypeType;
import pl.zallatia.android.wapromobile.entity.user.User;
import pl.zallatia.android.wapromobile.printing.printOptions.PrintOptionsBase;

public abstract class PrintBase
{
    private static final String EMPTY_STRING = "";
    private static final String SPACE_STRING = " ";
    private static final String CRLF_STRING = "\r\n";
    private static final String CR_STRING = "\r";
    private static final String LF_STRING = "\n";

    public static final int PAGE_WIDTH = -1;
    public static final int PAGE_HEIGHT = -2;

    /**
     * Static, so one buffer serves every instance; textToRows clears it at the start of each call.
     */
    private static final StringBuilder mStringBuilder = new StringBuilder();

    protected Company mCompany;
    protected Integer mDocumentId = null;


    /**
     * mWidthChar and mHeightChar stay 0 until set; mFontDensity starts at 2 in the constructor.
     */
    protected int mWidthChar, mHeightChar, mFontOptions, mFontDensity;
    protected int _printerModelType;
    protected int _printerThermalModelType;
    protected String mPrintTitle = null, mPrintSubject = null, mPrintUserName = null;
    /**
     * Sections are printed in the order they are added.
     */
    protected List<PrintSection> mSections = new ArrayList<>();

    public Integer getDocumentId()
    {
        return mDocumentId;
    }

    public PrintBase(PrintOptionsBase printOptions)
    {

        // The cached dictionary is tried first; the database is queried only when the cache yields
        // nothing.
        mCompany = (Company) CachedDictionaryManager.getInstance().getFirstDictionaryElement(EntityType.Company);
        if (mCompany == null)
        {
            try
            {
                mCompany = Company.findFirst();
            }
            catch (Exception e)
            {
                // If the lookup fails, mCompany stays null and the header and footer helpers
                // cannot be used.
                ExceptionHandler.handleException(e);
            }
        }

        mFontOptions = 0;
        mFontDensity = 2;

        try
        {
            // A failure here, including no user being found, leaves mPrintUserName null while
            // construction still succeeds.
            mPrintUserName = User.findFirst().getName();
        }
        catch (Exception ex)
        {
            ExceptionHandler.handleException(ex);
        }
    }

    /**
     * Subclasses fill mSections (and usually mDocumentId) for the given document; a thrown
     * exception reaches the caller.
     */
    public abstract void create(Integer documentId) throws Exception;

    public void setMetaData(String printTitle, String printSubject)
    {
        mPrintTitle = printTitle;
        mPrintSubject = printSubject;
    }

    public String getPrintTitle()
    {
        return mPrintTitle;
    }

    public String getPrintSubject()
    {
        return mPrintSubject;
    }

    public String getPrintUserName()
    {
        return mPrintUserName;
    }

    public int getWidthChar()
    {
        return mWidthChar;
    }

    public void setWidthChar(int widthChar)
    {
        mWidthChar = widthChar;
    }

    public int getHeightChar()
    {
        return mHeightChar;
    }

    public void setHeightChar(int heightChar)
    {
        mHeightChar = heightChar;
    }

    public int getFontOptions()
    {
        return mFontOptions;
    }

    public void setFontOptions(int fontOptions)
    {
        mFontOptions = fontOptions;
    }

    /**
     * Options combine as bits: with options 0b01, adding 0b10 gives 0b11.
     */
    public void addFontOption(int fontOption)
    {
        mFontOptions |= fontOption;
    }

    public void removeFontOption(int fontOption)
    {
        // Clears only the given bits: 0b11 with 0b01 removed leaves 0b10.
        mFontOptions &= ~fontOption;
    }

    public int getFontDensity()
    {
        return mFontDensity;
    }

    public void setFontDensity(int fontDensity)
    {
        mFontDensity = fontDensity;
    }

    public void addSection(PrintSection printSection)
    {
        mSections.add(printSection);
    }

    public List<PrintSection> getSections()
    {
        // Returns the live list, so changes made by the caller change this printout.
        return mSections;
    }

    /**
     * Appends wrapped rows to list, splitting on single spaces; maxRows 0 means no row limit, a
     * positive maxRows caps list.size() and pads it with empty rows, and a negative value adds
     * nothing. The cap counts rows already in list. Each row keeps a trailing space. Example: "aa
     * bb cc" with maxWidth 5 and maxRows 0 gives "aa bb " (after "bb", 3+2 <= 5) and "cc " (6+2 >
     * 5 starts a new row).
     */
    public void textToRows(List<String> list, String text, int maxWidth, int maxRows)
    {
        mStringBuilder.setLength(0);

        if (text == null)
        {
            // Null text becomes one row holding a single space, since splitting an empty string
            // gives one empty word.
            text = EMPTY_STRING;
        }

        // CRLF and LF become word breaks, while a lone CR is dropped, so "a\rb" joins into "ab".
        text = text.replace(CRLF_STRING, SPACE_STRING).replace(CR_STRING, EMPTY_STRING).replace(LF_STRING, SPACE_STRING);

        for (String s : text.split(SPACE_STRING))
        {
            // Compares against the buffer length, which includes the trailing space, so a row can
            // reach maxWidth plus one character.
            if (mStringBuilder.length() + s.length() <= maxWidth)
            {
                mStringBuilder.append(s).append(SPACE_STRING);
            }
            else
            {
                // A word longer than maxWidth arriving on an empty buffer starts its own row.
                // After the row limit is reached, words keep going into the buffer but are never
                // added.
                if (mStringBuilder.length() > 0 && (0 == maxRows || (maxRows > 0 && list.size() < maxRows)))
                {
                    list.add(mStringBuilder.toString());
                    mStringBuilder.setLength(0);
                }

                mStringBuilder.append(s).append(SPACE_STRING);
            }
        }

        // The last partial row is kept only while the row limit allows it.
        if (0 == maxRows || (maxRows > 0 && list.size() < maxRows))
        {
            list.add(mStringBuilder.toString());
        }

        // Padding happens only for a positive maxRows; for 0 or a negative value the loop
        // condition is never true.
        while (list.size() < maxRows)
        {
            list.add(EMPTY_STRING);
        }
    }

    protected void addTableColum(PrintRow printTableRow, String value, int widthChar, int alignText)
        throws Exception
    {
        addTableColum(printTableRow, value, widthChar, alignText, EMPTY_STRING);
    }

    protected void addTableColum(PrintRow printTableRow, String value, int widthChar, int alignText, String separator)
        throws Exception
    {
        addTableColum(printTableRow, value, widthChar, alignText, separator, PrintElement.TYPE_NORMAL);
    }

    protected void addTableColum(PrintRow printTableRow, String value, int widthChar, int alignText, String separator, int elementType)
        throws Exception
    {
        addTableColum(printTableRow, value, widthChar, alignText, separator, elementType, 0);
    }

    /**
     * The shorter overloads fill in an empty separator, TYPE_NORMAL and x position 0.
     */
    protected void addTableColum(PrintRow printTableRow, String value, int widthChar, int alignText, String separator, int elementType,  int xPosition)
        throws Exception
    {
        TextField.Builder builder = new TextField.Builder(printTableRow);
        builder.value(value).widthChar(widthChar).xPosChar(xPosition).alignText(alignText).elementType(elementType).separator(separator);
        printTableRow.add(builder.build());
    }

    public void addTableColumnBarcode(PrintRow printTableRow, Bitmap barcode)
            throws Exception
    {
        PrintBarcode.Builder builder = new PrintBarcode.Builder(printTableRow);
        builder.bitmap(barcode);
        printTableRow.add(builder.build());
    }

    public void addTableColumnBarcodeCompart(PrintRow printTableRow, String barcode)
            throws Exception
    {
        PrintBarcodeCompart.Builder builder = new PrintBarcodeCompart.Builder(printTableRow);
        builder.barcodeText(barcode);
        printTableRow.add(builder.build());
    }

    /**
     * scale is handed to the numeric field builder along with the value; the int overload below
     * passes no scale.
     */
    protected void addTableColum(PrintRow printTableRow, BigDecimal value, int scale, int widthChar, int alignText, String separator)
        throws Exception
    {
        addTableColum(printTableRow, value, scale, widthChar, alignText, separator, PrintElement.TYPE_NORMAL);
    }

    protected void addTableColum(PrintRow printTableRow, BigDecimal value, int scale, int widthChar, int alignText, String separator, int elementType)
        throws Exception
    {
        NumericField.Builder builder =  new NumericField.Builder(printTableRow);
        builder.scale(scale).value(value).widthChar(widthChar).alignText(alignText).elementType(elementType).separator(separator);
        printTableRow.add(builder.build());
    }

    protected void addTableColum(PrintRow printTableRow, int value, int widthChar, int alignText, String separator)
        throws Exception
    {
      addTableColum(printTableRow, value, widthChar, alignText, separator, PrintElement.TYPE_NORMAL);
    }

    protected void addTableColum(PrintRow printTableRow, int value, int widthChar, int alignText, String separator, int elementType)
            throws Exception
    {
        NumericField.Builder builder = new NumericField.Builder(printTableRow);
        builder.value(value).widthChar(widthChar).alignText(alignText).elementType(elementType).separator(separator);
        printTableRow.add(builder.build());
    }

    /**
     * separator is a regular expression, as with String.split. The result always has exactly
     * column entries: "a;b;c" split on ";" gives ["a","b"] for column 2 and ["a","b","c",null] for
     * column 4. column must be at least 1, because the first part is always stored.
     */
    protected String[] splitRows(String value, String separator, int column)
    {
        String[] result = new String[column];
        int iter = 0;
        for (String res : value.split(separator))
        {
            result[iter] = res;
            iter++;
            if (iter == column)
                break;
        }
        return result;
    }

    /**
     * Null gives an empty string; otherwise up to number characters from index i, e.g. ("abcdef",
     * 2, 3) gives "cde" and ("abc", 1, 10) gives "bc". i must lie between 0 and the string length.
     */
    protected String substring(String value, int i, int number)
    {
        String result = "";
        if (value != null)
            result = value.substring(i, Math.min(value.length(), i + number));
        return result;
    }

    protected void createCompanyPageHeader(PrintSection printSectionHeader)
    throws Exception
    {
        // Uses CPI12 density without bold.
        createCompanyPageHeader(printSectionHeader, PrintElement.CPI12, false);
    }

    protected void createCompanyPageHeader(PrintSection printSectionHeader, int fontDensity, boolean bold)
            throws Exception
    {
        // Relies on mCompany having been loaded in the constructor.
        String fullPrintHeader = mCompany.getPrintHeader();

        if (fullPrintHeader != null && !fullPrintHeader.isEmpty())
        {
            // Each non-empty part between '#' marks becomes its own row, so "A##B" yields two
            // rows; all of them print only on the first page.
            for (String header : fullPrintHeader.split("#"))
            {
                if (header != null && !header.isEmpty())
                {
                    PrintRow printLine = new PrintRow(printSectionHeader);
                    printLine.setPrintOnlyOnFirstPage(true);
                    printSectionHeader.addRow(printLine);
                    printLine.setFontDensity(fontDensity);
                    if (bold)
                    {
                        // bold font option
                        printLine.addFontOption(PrintElement.DOUBLE_WIDE);
                    }
                    TextField.Builder builder = new TextField.Builder(printLine);
                    builder.value(header);
                    printLine.add(builder.build());
                }
            }
            // The blank separator row is added only when a header exists, and it is also limited
            // to the first page.
            PrintRow printLine = new EmptyRow(printSectionHeader);
            printLine.setPrintOnlyOnFirstPage(true);
            printSectionHeader.addRow(printLine);
        }
    }

    protected void createCompanyPrintFooter(PrintSection printSectionFooter)
    throws Exception
    {
        createCompanyPrintFooter(printSectionFooter, PrintElement.CPI12, false);
    }

    protected void createCompanyPrintFooter(PrintSection printSectionFooter, int fontDensity, boolean isStrong)
            throws Exception
    {
        String fullPrintFooter = mCompany.getPrintFooter();

        if (fullPrintFooter != null && !fullPrintFooter.isEmpty())
        {
            String[] tmpFooterArray = fullPrintFooter.split("#");
            // A blank row is placed above the footer text; unlike the header, footer rows are not
            // limited to the first page.
            PrintRow printLine = new EmptyRow(printSectionFooter);
            printSectionFooter.addRow(printLine);
            for (String footer : tmpFooterArray)
            {
                if (footer != null && !footer.isEmpty())
                {
                    printLine = new PrintRow(printSectionFooter);
                    printSectionFooter.addRow(printLine);
                    printLine.setFontDensity(fontDensity);
                    if (isStrong)
                    {
                        // bold font option
                        printLine.addFontOption(PrintElement.DOUBLE_WIDE);
                    }
                    TextField.Builder builder = new TextField.Builder(printLine);
                    builder.value(footer);
                    printLine.add(builder.build());
                }
            }
        }
    }

    public void addTwoEmptyLineToEnd(PrintSection section)
    {
        section.createEmptyRow();
        section.createEmptyRow();
    }

    public void addEmptyLineToEnd(PrintSection section)
    {
        section.createEmptyRow();
    }

    protected void excludeDeposit(List<DocumentDetail> listOfDocumentDetails)
    {
        // Changes the caller's list in place, removing every deposit line.
        listOfDocumentDetails.removeIf(documentDetail -> documentDetail.getProductType().intValue() == ProductTypeType.Deposit.getValue());
    }

    protected void getOnlyDeposit(List<DocumentDetail> listOfDocumentDetails)
    {
        // Changes the caller's list in place, keeping only deposit lines.
        listOfDocumentDetails.removeIf(documentDetail -> documentDetail.getProductType().intValue() != ProductTypeType.Deposit.getValue());
    }

    /**
     * Works on a copy, so the caller's list is left untouched; returns true when at least one line
     * is a deposit, because removing deposits then shrinks the copy.
     */
    protected boolean hasDeposit(List<DocumentDetail> listOfDocumentDetails)
    {
        List<DocumentDetail> listOfDocumentDetailsWithoutDeposit = new ArrayList<>(listOfDocumentDetails);
        listOfDocumentDetailsWithoutDeposit.removeIf(documentDetail -> documentDetail.getProductType().intValue() == ProductTypeType.Deposit.getValue());
        return listOfDocumentDetailsWithoutDeposit.size() != listOfDocumentDetails.size();
    }
}
