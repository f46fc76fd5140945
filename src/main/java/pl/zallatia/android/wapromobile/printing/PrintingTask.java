/*
 * Prints the selected documents as an AsyncTask: doInBackground sends each document to a printer
 * or to a file on a worker thread and posts progress, error and success messages to a Handler, and
 * onPostExecute then runs on the main thread. Callers set the handler, document list, connection
 * and viewer flag before execute. After each successful print the print count is updated for
 * receipts and invoices on a Posnet thermal printer and for a wider set of commercial and cash
 * documents on any printer. A stored exception goes to ExceptionHandler; otherwise a non-null
 * result with the viewer flag set opens the printed PDF.
 */
package pl.zallatia.android.wapromobile.printing;

import ZallaTia.Common.Exception.ExceptionHandler;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

import pl.zallatia.android.wapromobile.Application;
import pl.zallatia.android.wapromobile.Configuration;
import pl.zallatia.android.wapromobile.WaproMobileApplication;
import pl.zallatia.android.wapromobile.entity.document.Document;
import pl.zallatia.android.wapromobile.entity.document.DocumentType;
import pl.zallatia.android.wapromobile.entity.document.FinancialDocument;
import pl.zallatia.android.wapromobile.printing.export.PDFFileExporter;
import pl.zallatia.android.wapromobile.printing.printOptions.PrintOptionsBase;
import pl.zallatia.android.wapromobile.printing.printbuilder.PrintBase;
import pl.zallatia.android.wapromobile.printing.printer.IPrinter;
import pl.zallatia.android.wapromobile.printing.printer.ThermalPrinter;
import pl.zallatia.android.wapromobile.utils.HandlerMessage;
import pl.zallatia.android.wapromobile.utils.Mail.DocumentCube;
import pl.zallatia.android.wapromobile.utils.connection.IConnection;

public class PrintingTask extends AsyncTask<Object, Object, Object> {
    private PrinterConfiguration _printerConfig;
    private PrintOptionsBase _printoutOptions;
    /**
     * Iterated by doInBackground and must be set through setListCheckedDocuments, which also sizes
     * files.
     */
    private List<DocumentCube> _listCheckedDocuments = null;
    /**
     * Used by sendMessage for every message, so setHandler must be called before execute.
     */
    private Handler _handler;
    private boolean _startOtherPrintingApp = false;
    private IConnection _connection;
    /**
     * An AsyncTask instance runs only once, so this is never reset; it is set only by the outer
     * catch in doInBackground.
     */
    private Exception _exceptionFromPrintProcess = null;
    /**
     * One path per document, filled only when the viewer flag is set; index i - 1 matches the
     * 1-based counter.
     */
    private String[] files;

    private static final String msgStartPrint = "Rozpoczęcie drukowania...";
    private static final String msgSuccessPrint = "Drukowanie zakończone powodzeniem.";
    private static final String msgDefaultErrorPrint = "Drukowanie nie powiodło się.\n";
    private static final String msgErrorWriteToFilePrint = "Błąd zapisu do pliku.";
    private static final String msgErrorSendBytesPrint = "Problem z połączeniem.";
    private static final String msgErrorUpdateDataBase = "Problem z zapisem do bazy.";
    private static final String msgPrintBodyNotDefined = "Wydruk dla tej drukarki nie jest zdefiniowany.";
    private static final String MsgSendingProgress = "Dokument %s z %s";

    public PrintingTask(PrintOptionsBase printoutOptions, PrinterConfiguration printerConfig) {
        _printoutOptions = printoutOptions;
        _printerConfig = printerConfig;
    }

    @Override
    protected Object doInBackground(Object... params) {
        sendMessage(HandlerMessage.Start, msgStartPrint);
        // Holds the last print's result; because a failed print breaks the loop, true means the
        // run stopped on a send failure.
        boolean errorPrintProcess = false;
        String lastFileName = "";

        try {
            IPrinter printer = PrinterFactory.getPrinter(_printerConfig, _printoutOptions.isPrintToFile());
            // A null printer becomes an exception so the outer catch reports it and stores it.
            if (printer == null) {
                throw new Exception("Brak drukarki dla procesu drukowania.");
            }
            // Must precede printing so a thermal printer's trailing empty line count applies to
            // every document.
            actualizePrintOptions(printer);
            // A file printer needs no connection.
            if (!_printoutOptions.isPrintToFile()) {
                printer.setConnection(_connection);
            }
            int i = 0;
            for (DocumentCube doc : _listCheckedDocuments) {
                PrintBase documentPrint = DocumentPrintFactory.getDocumentPrint(doc.getDocumentId(), doc.getDocumentType(),
                        _printoutOptions, printer.getPageSize());
                // One missing printout aborts all remaining documents; onPostExecute still runs,
                // with a null result and no viewer.
                if (documentPrint == null) {
                    sendMessage(HandlerMessage.Error, msgDefaultErrorPrint + msgPrintBodyNotDefined);
                    return null;
                }
                // With three documents the messages read "Dokument 1 z 3" to "Dokument 3 z 3"; the
                // pre-increment makes i 1-based.
                sendMessage(HandlerMessage.Progress,
                        String.format(MsgSendingProgress, String.valueOf(++i), _listCheckedDocuments.size()));
                boolean result;
                try {
                    result = printer.print(documentPrint, _printoutOptions, doc.getFilePath());
                    errorPrintProcess = !result;
                    lastFileName = doc.getFilePath();
                    // lastFileName gets the suffix too, so the success message names the PDF.
                    if (_startOtherPrintingApp) {
                        files[i-1] = doc.getFilePath() + ".pdf";
                        lastFileName = lastFileName + ".pdf";
                    }
                }
                catch (FileNotFoundException exc) {
                    // A file-write error stops the run and skips the success message.
                    sendMessage(HandlerMessage.Error, msgDefaultErrorPrint + msgErrorWriteToFilePrint);
                    return null;
                }
                if (result) {
                    AfterPrintSuccess(doc.getDocumentType(), doc.getDocumentId());
                }
                else {
                    // A connection problem stops the loop, leaving errorPrintProcess true so no
                    // success message is sent.
                    sendMessage(HandlerMessage.Error, msgDefaultErrorPrint + msgErrorSendBytesPrint);
                    break;
                }
            }
            if (!errorPrintProcess) {
                // Only the last document's file name is shown, after a blank line.
                sendMessage(HandlerMessage.Success, msgSuccessPrint + "\n\n" + lastFileName);
            }
        }
        catch (Exception exc) {
            // Covers a missing printer and any other unexpected exception; the generic error text
            // has no detail.
            sendMessage(HandlerMessage.Error, msgDefaultErrorPrint);
            _exceptionFromPrintProcess = exc;
        }
        // A null return tells onPostExecute that printing stopped early. A stored exception is
        // handled first.
        return errorPrintProcess ? null : Boolean.TRUE;
    }

    /*
    *   Aktualizuje opcje drukowania na podstawie ustawień drukarki
    */
    private void actualizePrintOptions(IPrinter printer) {
        // Other printer types leave the options unchanged.
        if (printer instanceof ThermalPrinter)
        {
            _printoutOptions.setCountEndEmptyLine(((ThermalPrinter) printer).getmCountEndLine());
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (_exceptionFromPrintProcess != null) {
            ExceptionHandler.handleException(_exceptionFromPrintProcess);
        }
        else {
            // Requires both the viewer flag and a run that did not stop early.
            if (_startOtherPrintingApp && result != null) {
                try{
                    WaproMobileApplication waproApplicaion = Application.getInstance().getApplication();
                    String fileName = Configuration.getFullPathForFileToWrite("temp_printout.pdf");
                    // Several PDFs are merged into temp_printout.pdf; a single one is opened from
                    // its own path, e.g. files {"a.pdf", "b.pdf"} opens the merged file.
                    if (files.length > 1) {
                        PDFFileExporter.mergePDFFiles(files, fileName);
                    } else {
                        fileName = files[0];
                    }
                    Log.d("PRINTING", "fileName=\"" + fileName + "\"");
                    File file = new File(fileName);
                    // The authority is the package name plus ".provider"; the read flag lets the
                    // viewer open the content URI.
                    Uri uri = FileProvider.getUriForFile(_printerConfig.getContext(), _printerConfig.getContext()
                            .getApplicationContext().getPackageName() + ".provider", file);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(uri, "application/pdf");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // NEW_TASK is required because the start goes through the application object,
                    // not an activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    PackageManager packageManager = waproApplicaion.getPackageManager();
                    // Nothing is started, and no error is shown, if no installed app handles PDFs.
                    if (packageManager.queryIntentActivities(intent, 0).size() > 0) {
                        waproApplicaion.startActivity(intent);
                    }
                }
                catch (Exception ex) {
                    // Merge, URI and start failures go to ExceptionHandler without a Handler
                    // message.
                    ExceptionHandler.handleException(ex);
                }
            }
        }
        super.onPostExecute(result);
    }

    /**
     * Called only after a successful print, from the worker thread, so any database update runs
     * off the main thread.
     */
    private void AfterPrintSuccess(Integer documentType, Integer documentId) {
        try {
            switch (DocumentType.getType(documentType)) {
                case Paragon: {
                    if (_printoutOptions.getPrinterType() == PrinterType.KPosnetThermal) {
                        Document document = Document.find(documentId);
                        if (document != null) {
                            document.UpdatePrintCount();
                        }
                    }
                    break;
                }
                case Faktura: {
                    if (_printoutOptions.getPrinterType() == PrinterType.KPosnetThermal) {
                        Document document = Document.find(documentId);
                        // Invoices also need the fiscal option for invoices in the printer
                        // configuration.
                        if (document != null && _printerConfig.getFiscalOptionsForFV()) {
                            document.UpdatePrintCount();
                        }
                    }
                    break;
                }
                case Wz:
                case Mw:
                case RO:
                case Su:
                case ZamowienieOdb:
                case ZamowienieDost:
                // These document types are counted after any successful print, whatever the
                // printer type.
                case Offer: {
                    Document document = Document.find(documentId);
                    if (document != null) {
                        document.UpdatePrintCount();
                    }
                    break;
                }
                case Kw:
                case Kp: {
                    // Cash documents are looked up as financial documents rather than as Document.
                    FinancialDocument document = FinancialDocument.find(documentId);
                    if (document != null) {
                        document.UpdatePrintCount();
                    }
                    break;
                }
            }
        }
        catch (Exception exc) {
            // A database error is reported but does not stop the loop, so a success message may
            // follow it.
            sendMessage(HandlerMessage.Error, msgDefaultErrorPrint + msgErrorUpdateDataBase );
            exc.printStackTrace();
        }
    }

    private void sendMessage(HandlerMessage type, String text)
    {
        // The message's what is the HandlerMessage value; the text is stored in the bundle under
        // the key "TEXT" for the receiving Handler.
        Message msg = _handler.obtainMessage(type.getValue());
        Bundle b = new Bundle();
        b.putString("TEXT", text);
        msg.setData(b);
        _handler.sendMessage(msg);
    }

    public void setListCheckedDocuments(List<DocumentCube> list) {
        _listCheckedDocuments = list;
        // files is sized to the list here, so the i - 1 indexes stay in range only if the list is
        // not changed afterwards.
        files = new String[list.size()];
    }

    public void setStartOtherPrintingApp(boolean value) {
        // When true, PDF paths are recorded and the result is opened after a successful run.
        _startOtherPrintingApp = value;
    }

    public void setHandler(Handler handler) {
        _handler = handler;
    }

    public void setConnection(IConnection connection) {
        // Passed to the printer only when not printing to file.
        _connection = connection;
    }
}
