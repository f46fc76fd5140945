/*
 * Renders documents to in-memory PDF and returns only the last one's stream. For each entry it
 * gets a PrintBase from DocumentPrintFactory, wraps it in a new PDFFileExporter with the options'
 * colour flag, and exports it. A null print object throws at the !! cast. Each pass overwrites
 * both the result and the shared exporter field.
 */
package pl.zallatia.android.wapromobile.printing.googleCloudPrint

import android.content.Context
import pl.zallatia.android.wapromobile.printing.DocumentPrintFactory
import pl.zallatia.android.wapromobile.printing.PrinterType
import pl.zallatia.android.wapromobile.printing.export.PDFFileExporter
import pl.zallatia.android.wapromobile.printing.printOptions.PrintOptionsBase
import pl.zallatia.android.wapromobile.printing.printbuilder.PrintBase
import pl.zallatia.android.wapromobile.utils.Mail.DocumentCube
import java.io.ByteArrayOutputStream

class StreamPdfGenerator {


   companion object{
       private var mPDFExporter: PDFFileExporter? = null

       // zwraca strumień PDF ostatniego dokumentu z listy
       @JvmStatic
       @Throws(Exception::class)
       fun getStream(context: Context, printoutOptions: PrintOptionsBase, docList: List<DocumentCube>): ByteArrayOutputStream?{
           var output: ByteArrayOutputStream? = null
          for(doc in docList){
               // This changes the caller's options object, which keeps KPdfFilePrintout after the
               // call returns.
               printoutOptions.setPrinterType(PrinterType.KPdfFilePrintout)

               val documentPrint: PrintBase =  DocumentPrintFactory.getDocumentPrint(doc.documentId, doc.documentType, printoutOptions)!!

               mPDFExporter = PDFFileExporter(documentPrint, context)
               mPDFExporter!!.setUseColors(printoutOptions.isUseColors)
               mPDFExporter!!.export()

               output = mPDFExporter!!.outputStream

           }

         // An empty list never enters the loop, so null is returned.
         return output
       }
   }
}
