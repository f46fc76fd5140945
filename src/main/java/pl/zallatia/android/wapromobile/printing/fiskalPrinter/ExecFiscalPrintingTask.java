/*
 * Prints a batch of selected documents on a fiscal printer on a worker thread and reports each
 * step to an Android Handler. The caller sets the handler, document list and connection, then
 * calls execute, which queues doInBackground on a single-thread executor. doInBackground prints
 * the documents one by one through a single FiscalDocumentPrint, applies the invoice checks for
 * the KPosnetThermal printer type, raises the stored print count after each success and pauses
 * between documents. Each outcome reaches the handler as a Message whose what is a HandlerMessage
 * value and whose Bundle carries the text under "TEXT".
 */
package pl.zallatia.android.wapromobile.printing.fiskalPrinter;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.FileNotFoundException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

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

public class ExecFiscalPrintingTask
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
    private IConnection _connection = null;
    /**
     * One worker thread, so batches queued by repeated execute calls run one after another.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();

    public ExecFiscalPrintingTask(PrinterConfiguration printerConfig)
    {
        _printerConf = printerConfig;
        _protocol = PrinterProtocol.getType(printerConfig.getPrinterProtocol());
    }

    /**
     * Returns at once; the batch runs later on the executor thread, so every setter must be called
     * before this.
     */
    public void execute() {
        executorService.submit(this::doInBackground);
    }

    private void doInBackground()
    {
        // This call sits outside the try block, so the handler must already be set or the task
        // fails before any printing.
        this.sendMessage(HandlerMessage.Start, msgStartPrint);

        try
        {
            FiscalDocumentPrint fiscalPrint = new FiscalDocumentPrint(_connection, _protocol);
            boolean isError = false;
            int count = 1;
            // With an empty list the loop is skipped and the Success message is still sent,
            // because isError stays false.
            int all = _listCheckedDocuments.size();

            for (DocumentCube espr : _listCheckedDocuments)
            {
                // countNumber is the 1-based position shown to the user, while count already
                // points at the next document; the second of 5 reports "Dokument 2 z 5".
                int countNumber = count++;
                this.sendMessage(HandlerMessage.Progress, String.format(MsgSendingProgress, countNumber, all));

                try
                {
                    // Only invoices sent to the KPosnetThermal printer type go through the model
                    // and protocol checks; every other document prints directly.
                    if ((espr.getDocumentType() == DocumentType.Faktura.getValue()) && (_printerConf.getPrinterType() == PrinterType.KPosnetThermal.getValue()))
                    {
                        // protocol values: 1 and 2 are rejected for invoices on the respective printer models
                        if ((_printerConf.getPrinterModel() == PrinterModel.Online.getValue()) && (_protocol.getValue() == 1))
                        {
                            // Returning ends the whole batch: later documents are not printed and
                            // no Success message follows.
                            this.sendMessage(HandlerMessage.Error, MSG_ONLY_POSNET);
                            return;
                        }

                        if ((_printerConf.getPrinterModel() == PrinterModel.Default.getValue()) && (_protocol.getValue() == 2))
                        {
                            this.sendMessage(HandlerMessage.Error, MSG_ONLY_THERMAL);
                            return;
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
                    // A missing file stops the batch at once with only the generic failure text.
                    this.sendMessage(HandlerMessage.Error, msgDefaultErrorPrint);
                    return;
                }

                if (isError)
                {
                    // A null printer message becomes an empty string so that "null" never shows in
                    // the error text.
                    String msg = fiscalPrint.getMessage() == null ? "" : fiscalPrint.getMessage();
                    this.sendMessage(HandlerMessage.Error, msgDefaultErrorPrint + msg);
                    // break rather than return, so the check after the loop sees isError and
                    // withholds the Success message.
                    break;
                }
                // A database failure inside this call is reported, but the batch continues.
                AfterPrintSuccess(espr.getDocumentId());

                // count has already been advanced, so no pause follows the last document: with 3
                // documents it sleeps when count is 2 and 3, but not at 4.
                if (count <= all)
                {
                    Thread.sleep(5000);
                }
            }

            if (!isError)
            {
                this.sendMessage(HandlerMessage.Success, msgSuccessPrint);

            }
            return;
        }
        catch (Exception ex)
        {
            // Covers anything else thrown in the loop, including an interrupt during the pause or
            // a null document list.
            this.sendMessage(HandlerMessage.Error, msgDefaultErrorPrint + ex.getMessage());
            ex.printStackTrace();
            return;
        }
    }

    /**
     * Raises the stored print count of the document; a document that can no longer be found is
     * skipped without a message.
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

    /**
     * Stops new batches from being accepted; a batch already queued still runs to its end.
     */
    public void shutdown()
    {
        executorService.shutdown();
    }
}
