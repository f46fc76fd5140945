/*
 * Prints a batch of selected documents on a fiscal printer inside an AsyncTask and reports each
 * step to an Android Handler. The caller sets the handler, document list and connection, then
 * starts the task; doInBackground ignores its parameters and always returns null, so all results
 * travel only as handler messages. Documents are printed in list order through one
 * FiscalDocumentPrint, invoices for the KPosnetThermal printer type are checked against model and
 * protocol first, each success raises the stored print count, and the task pauses between
 * documents.
 */
package pl.zallatia.android.wapromobile.printing.fiskalPrinter;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.FileNotFoundException;
import java.util.List;

import pl.zallatia.android.wapromobile.entity.document.Document;
import pl.zallatia.android.wapromobile.entity.document.DocumentType;
import pl.zallatia.android.wapromobile.printing.PrinterConfiguration;
import pl.zallatia.android.wapromobile.printing.PrinterModel;
import pl.zallatia.android.wapromobile.printing.PrinterProtocol;
import pl.zallatia.android.wapromobile.printing.PrinterType;
import pl.zallatia.android.wapromobile.printing.prints.FiscalDocumentPrint;
import pl.zallatia.android.wapromobile.utils.HandlerMessage;
import pl.zallatia.android.wapromobile.utils.Mail.DocumentCube;
import pl.zallatia.android.wapromobile.utils.connection.IConnection;

public class FiscalPrintingTask extends AsyncTask<Object, Object, Object>
{
    private static final String MSG_ONLY_POSNET = "Do wydruków faktur niezbędny jest protokół Posnet";
    private static final String MSG_ONLY_THERMAL = "Do wydruków faktur niezbędny jest protokół THERMAL";
    private static final String MsgSendingProgress = "Dokument %s z %s";
    private static final String msgStartPrint = "Rozpoczęcie drukowania...";
    private static final String msgErrorUpdateDataBase = "Problem z zapisem do bazy.";
    private static final String msgDefaultErrorPrint = "Drukowanie nie powiodło się.\n";
    private static final String msgSuccessPrint = "Drukowanie zakończone powodzeniem.";
    private PrinterConfiguration _printerConf;
    private PrinterProtocol _protocol;
    private List<DocumentCube> _listCheckedDocuments = null;
    private Handler _handler = null;
    /**
     * All three fields set by the setters must be in place before the task starts, since
     * doInBackground reads them without checks.
     */
    private IConnection _connection = null;


    public FiscalPrintingTask(PrinterConfiguration printerConfig)
    {
        _printerConf = printerConfig;
        _protocol = PrinterProtocol.getType(printerConfig.getPrinterProtocol());
    }

    @Override
    protected Object doInBackground(Object... params)
    {
        // This runs before the try block, so a missing handler makes the task fail before anything
        // is printed.
        this.sendMessage(HandlerMessage.Start, msgStartPrint);

        try
        {
            FiscalDocumentPrint fiscalPrint = new FiscalDocumentPrint(_connection, _protocol);
            int count = 1;
            // An empty list skips the loop and still ends with the Success message, as isError
            // stays false.
            int all = _listCheckedDocuments.size();
            boolean isError = false;
            for (DocumentCube espr : _listCheckedDocuments)
            {
                // count is advanced here, so countNumber is the 1-based position, e.g. "Dokument 3
                // z 4" for the third of four.
                int countNumber = count++;
                this.sendMessage(HandlerMessage.Progress, String.format(MsgSendingProgress, countNumber, all));

                try
                {
                    // Non-invoice documents, or any document on another printer type, are printed
                    // without the protocol checks.
                    if ((espr.getDocumentType() == DocumentType.Faktura.getValue()) && (_printerConf.getPrinterType() == PrinterType.KPosnetThermal.getValue()))
                    {
                        // protocol values: 1 and 2 are rejected for invoices on the respective printer models
                        if ((_printerConf.getPrinterModel() == PrinterModel.Online.getValue()) && (_protocol.getValue() == 1))
                        {
                            this.sendMessage(HandlerMessage.Error, MSG_ONLY_POSNET);
                            // Returning ends the batch: remaining documents are skipped and no
                            // Success message is sent.
                            return null;
                        }

                        if ((_printerConf.getPrinterModel() == PrinterModel.Default.getValue()) && (_protocol.getValue() == 2))
                        {
                            this.sendMessage(HandlerMessage.Error, MSG_ONLY_THERMAL);
                            return null;
                        }

                        isError = !fiscalPrint.print(espr.getDocumentId());
                    }
                    else
                    {
                        isError = !fiscalPrint.print(espr.getDocumentId());
                    }
                }
                catch (FileNotFoundException e)
                {
                    this.sendMessage(HandlerMessage.Error, msgDefaultErrorPrint);
                    // A missing file aborts the batch with only the generic failure text.
                    return null;
                }

                if (isError)
                {
                    // A null printer message is replaced by an empty string so the text never ends
                    // in "null".
                    String msg = fiscalPrint.getMessage() == null ? "" : fiscalPrint.getMessage();
                    this.sendMessage(HandlerMessage.Error, msgDefaultErrorPrint + msg);
                    // break leaves isError true, so the check after the loop sends no Success
                    // message.
                    break;
                }
                else
                {
                    AfterPrintSuccess(espr.getDocumentId());
                }

                // Because count was already incremented, the pause is skipped after the final
                // document: for 2 documents it sleeps once, when count is 2, and not at 3.
                if (count <= all)
                {
                    Thread.sleep(5000);
                }
            }

            if (!isError)
            {
                this.sendMessage(HandlerMessage.Success, msgSuccessPrint);
            }
        }
        catch (Exception ex)
        {
            // Catches failures not handled above, such as an interrupted pause or a null document
            // list.
            this.sendMessage(HandlerMessage.Error, msgDefaultErrorPrint + ex.getMessage());
            ex.printStackTrace();
        }

        return null;
    }
    /**
     * Looks up the document by id and increments its stored print count; a failure is reported as
     * an Error message, yet the batch goes on and may still end with Success.
     */
    private void AfterPrintSuccess(Integer documentId)
    {
        try
        {
            Document document = Document.find(documentId);
            if (document != null)
                document.UpdatePrintCount();
        }
        catch (Exception ex)
        {
            this.sendMessage(HandlerMessage.Error,msgDefaultErrorPrint + msgErrorUpdateDataBase);
            ex.printStackTrace();
        }
    }

    /**
     * Packs the text under key "TEXT" with what set to the HandlerMessage value, so the receiver
     * handles it on the handler's thread.
     */
    private void sendMessage(HandlerMessage message, String text)
    {
        Message msg = _handler.obtainMessage(message.getValue());
        Bundle b = new Bundle();
        b.putString("TEXT", text);
        msg.setData(b);
        _handler.sendMessage(msg);
    }

    public void setListCheckedDocuments(List<DocumentCube> listCheckedDocuments)
    {
        _listCheckedDocuments = listCheckedDocuments;
    }

    public void setHandler(Handler handler)
    {
        _handler = handler;
    }

    public void setConnection(IConnection connection)
    {
        _connection = connection;
    }
}
