/*
 * Prints a list of selected documents on one background thread, either through a printer
 * connection or to files, and reports each stage to a Handler as messages that carry a "TEXT"
 * string. Callers set the handler, the document list, the connection and the viewer flag, then
 * call execute, which queues doInBackground on a one-thread executor. For each document a printout
 * comes from DocumentPrintFactory and goes to the printer; after a successful print some documents
 * get their print count updated. After a run without failure, onPostExecute either passes a stored
 * exception to ExceptionHandler or, when asked, opens the resulting PDF in an external viewer.
 */
package pl.zallatia.android.wapromobile.printing;

import ZallaTia.Common.Exception.ExceptionHandler;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import pl.zallatia.android.wapromobile.Application;
import pl.zallatia.android.wapromobile.Configuration;
import pl.zallatia.android.wapromobile.WaproMobileApplication;
import pl.zallatia.android.wapromobile.entity.document.Document;
import pl.zallatia.android.wapromobile.entity.document.DocumentType;
import pl.zallatia.android.wapromobile.printing.export.PDFFileExporter;
import pl.zallatia.android.wapromobile.printing.printOptions.PrintOptionsBase;
import pl.zallatia.android.wapromobile.printing.printbuilder.PrintBase;
import pl.zallatia.android.wapromobile.printing.printer.IPrinter;
import pl.zallatia.android.wapromobile.printing.printer.ThermalPrinter;
import pl.zallatia.android.wapromobile.utils.HandlerMessage;
import pl.zallatia.android.wapromobile.utils.Mail.DocumentCube;
import pl.zallatia.android.wapromobile.utils.connection.IConnection;

public class ExecPrintingTask {
    private PrinterConfiguration _printerConfig;
    private PrintOptionsBase _printoutOptions;
    /**
     * Set only through setListCheckedDocuments, which also sizes files; doInBackground iterates
     * it, so it must be set before execute.
     */
    private List<DocumentCube> _listCheckedDocuments = null;
    /**
     * Receives every progress, error and success message; sendMessage dereferences it, so
     * setHandler must be called before execute.
     */
    private Handler _handler;
    private boolean _startOtherPrintingApp = false;
    private IConnection _connection;
    /**
     * Holds an unexpected exception from the current run; onPostExecute checks it to choose
     * between error handling and opening the PDF.
     */
    private Exception _exceptionFromPrintProcess = null;
    /**
     * One slot per document, filled with the file path plus ".pdf" only when the viewer flag is
     * set; onPostExecute merges or opens these paths.
     */
    private String[] files;
    /**
     * A single worker thread, so repeated execute calls run one after another and share all the
     * fields above.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();

    private static final String msgStartPrint = "Rozpoczęcie drukowania...";
    private static final String msgSuccessPrint = "Drukowanie zakończone powodzeniem.";
    private static final String msgDefaultErrorPrint = "Drukowanie nie powiodło się.\n";
    private static final String msgErrorWriteToFilePrint = "Błąd zapisu do pliku.";
    private static final String msgErrorSendBytesPrint = "Problem z połączeniem.";
    private static final String msgErrorUpdateDataBase = "Problem z zapisem do bazy.";
    private static final String msgPrintBodyNotDefined = "Wydruk dla tej drukarki nie jest zdefiniowany.";
    /**
     * Filled with the 1-based index and the total, for example "Dokument 2 z 3".
     */
    private static final String MsgSendingProgress = "Dokument %s z %s";

    public ExecPrintingTask(PrintOptionsBase printoutOptions, PrinterConfiguration printerConfig) {
        _printoutOptions = printoutOptions;
        _printerConfig = printerConfig;
    }

    public void execute() {
        // Returns at once; the Future is discarded, so the caller learns the outcome only from
        // Handler messages.
        executorService.submit(this::doInBackground);
    }

    private void doInBackground() {
        // Reset so an exception left by an earlier run on this instance does not reach
        // onPostExecute.
        _exceptionFromPrintProcess = null;
        sendMessage(HandlerMessage.Start, msgStartPrint);
        // Holds the result of the last printed document; a failed print breaks the loop, so this
        // ends true only when that last attempt failed.
        boolean operationFailed = false;
        String lastFileName = "";

        try {
            // The print-to-file flag picks the printer kind; a null printer becomes an exception
            // so the outer catch reports it.
            IPrinter printer = PrinterFactory.getPrinter(_printerConfig, _printoutOptions.isPrintToFile());
            if (printer == null) {
                throw new Exception("Brak drukarki dla procesu drukowania.");
            }
            // Runs before any document is printed so that a thermal printer's trailing empty line
            // count is already in the options.
            actualizePrintOptions(printer);
            if (!_printoutOptions.isPrintToFile()) {
                printer.setConnection(_connection);
            }
            int step = 0;
            for (DocumentCube doc : _listCheckedDocuments) {
                PrintBase documentPrint = DocumentPrintFactory.getDocumentPrint(doc.getDocumentId(), doc.getDocumentType(),
                _printoutOptions, printer.getPageSize());
                // A missing printout ends the whole run; this return skips the success message and
                // onPostExecute, so no viewer opens.
                if (documentPrint == null) {
                    sendMessage(HandlerMessage.Error, msgDefaultErrorPrint + msgPrintBodyNotDefined);
                    return;
                }
                // step is incremented before use, so with two documents the messages read
                // "Dokument 1 z 2" and then "Dokument 2 z 2", and step - 1 below indexes files
                // from 0.
                sendMessage(HandlerMessage.Progress,
                String.format(MsgSendingProgress, String.valueOf(++step), _listCheckedDocuments.size()));
                boolean result;
                try {
                    result = printer.print(documentPrint, _printoutOptions, doc.getFilePath());
                    operationFailed = !result;
                    lastFileName = doc.getFilePath();
                    if (_startOtherPrintingApp) {
                        // lastFileName gets the same suffix so the success message names the PDF
                        // file.
                        files[step - 1] = doc.getFilePath() + ".pdf";
                        lastFileName = lastFileName + ".pdf";
                    }
                }
                catch (FileNotFoundException exc) {
                    sendMessage(HandlerMessage.Error, msgDefaultErrorPrint + msgErrorWriteToFilePrint);
                    return;
                }
                if (result) {
                    AfterPrintSuccess(doc.getDocumentType(), doc.getDocumentId());
                }
                else {
                    sendMessage(HandlerMessage.Error, msgDefaultErrorPrint + msgErrorSendBytesPrint);
                    break;
                }
            }
            if (!operationFailed) {
                // Only the last document's file name is shown, after a blank line.
                sendMessage(HandlerMessage.Success, msgSuccessPrint + "\n\n" + lastFileName);
            }
        }
        catch (Exception exc) {
            sendMessage(HandlerMessage.Error, msgDefaultErrorPrint);
            _exceptionFromPrintProcess = exc;
        }
        // Reached after an unexpected exception or after a run in which the last print succeeded.
        if (_exceptionFromPrintProcess != null || !operationFailed) {
            onPostExecute();
        }
    }

    /*
    *   Aktualizuje opcje drukowania na podstawie ustawień drukarki
    */
    private void actualizePrintOptions(IPrinter printer) {
        if (printer instanceof ThermalPrinter) {
            _printoutOptions.setCountEndEmptyLine(((ThermalPrinter) printer).getmCountEndLine());
        }
    }

    /**
     * Called directly from doInBackground, so it runs on the executor thread, not the Android main
     * thread.
     */
    private void onPostExecute() {
        if (_exceptionFromPrintProcess != null) {
            ExceptionHandler.handleException(_exceptionFromPrintProcess);
        }
        else{
            if (_startOtherPrintingApp) {
                try{
                    WaproMobileApplication waproApplicaion = Application.getInstance().getApplication();
                    String fileName = Configuration.getFullPathForFileToWrite("temp_printout.pdf");
                    // With several documents the PDFs are merged into temp_printout.pdf; with one,
                    // its own file is used, e.g. files {"a.pdf"} gives fileName "a.pdf".
                    if (files.length > 1) {
                        PDFFileExporter.mergePDFFiles(files, fileName);
                    } else {
                        fileName = files[0];
                    }
                    Log.d("PRINTING", "fileName=\"" + fileName + "\"");
                    File file = new File(fileName);
                    // The authority is the package name plus ".provider", and the read-permission
                    // flag lets the viewer open the content URI.
                    Uri uri = FileProvider.getUriForFile(_printerConfig.getContext(), _printerConfig.getContext()
                        .getApplicationContext().getPackageName() + ".provider", file);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(uri, "application/pdf");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // NEW_TASK is needed because the activity is started from the application
                    // object rather than from an activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    PackageManager packageManager = waproApplicaion.getPackageManager();
                    // The viewer starts only if some activity handles PDFs; otherwise nothing is
                    // shown and no error is raised.
                    if (packageManager.queryIntentActivities(intent, 0).size() > 0) {
                        waproApplicaion.startActivity(intent);
                    }
                }
                catch (Exception ex) {
                    // Merge, URI and start failures go to ExceptionHandler; the Handler gets no
                    // message.
                    ExceptionHandler.handleException(ex);
                }
            }
        }
    }

    /**
     * Only receipts and invoices printed on a Posnet thermal printer change the print count here;
     * other types and printers leave the document as it is.
     */
    private void AfterPrintSuccess(Integer documentType, Integer documentId) {
        try{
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
                        // An invoice also needs the fiscal option for invoices in the printer
                        // configuration.
                        if (document != null && _printerConfig.getFiscalOptionsForFV()) {
                            document.UpdatePrintCount();
                        }
                    }
                    break;
                }
            }
        }
        catch (Exception exc) {
            // A database error is reported but neither stops the loop nor sets operationFailed, so
            // a success message can still follow it.
            sendMessage(HandlerMessage.Error, msgDefaultErrorPrint + msgErrorUpdateDataBase );
        }
    }

    /*
    *   Wysłanie komunikatu do obiektu Handler
    */
    private void sendMessage(HandlerMessage type, String text)
    {
        // The message's what is the HandlerMessage value, and the text travels in the bundle under
        // the key "TEXT".
        Message msg = _handler.obtainMessage(type.getValue());
        Bundle b = new Bundle();
        b.putString("TEXT", text);
        msg.setData(b);
        _handler.sendMessage(msg);
    }

    /*
    *   Ustaw listę dokumentów do wydruku
    */
    public void setListCheckedDocuments(List<DocumentCube> docs) {
        _listCheckedDocuments = docs;
        // files is sized here, so changing the list without this setter would put the step - 1
        // indexes out of step with it.
        files = new String[docs.size()];
    }

    /*
    *   Chcemy uruchomić zewnętrzny program do przeglądania PDF po wykonaniu drukowania do pliku PDF
    */
    public void setStartOtherPrintingApp(boolean startOtherPrintingApp) {
        // When true, file paths are recorded and the merged or single PDF is opened after a
        // successful run.
        _startOtherPrintingApp = startOtherPrintingApp;
    }

    /*
    *   Handler do wysyłania komunikatów dotyczących wizualizacji procesu drukowania
    */
    public void setHandler(Handler handler) {
        _handler = handler;
    }

    /*
    *   Obiekt połączenia z drukarką
    */
    public void setConnection(IConnection connection) {
        // Passed to the printer only when not printing to file.
        _connection = connection;
    }

    public void shutdown() {
        // Runs already queued still finish; a later execute is rejected by the executor.
        executorService.shutdown();
    }
}
