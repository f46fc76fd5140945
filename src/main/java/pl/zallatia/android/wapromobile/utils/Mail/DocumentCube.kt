package pl.zallatia.android.wapromobile.utils.Mail

import pl.zallatia.android.wapromobile.Configuration
import pl.zallatia.android.wapromobile.entity.sku.PriceForm

/**
 * Identifies a document to print or mail. filePath follows number until setMailFileNamePath
 * redirects it to the mail location.
 */
class DocumentCube(
         var documentId: Int?,
         var documentType: Int?,
        number: String?,
         var customerId: Int?,
         var priceForm: PriceForm?
) {
    /**
     * Setting number recomputes filePath to the write location and drops any mail path set
     * earlier.
     */
    var number: String? = null
        set(number) {
            field = number
            handleNumber()
        }
    var filePath: String? = null
    private var fileExtension: String? = null
    var mails: Array<String>? = null

    init {
        // Goes through the setter so that the file path is derived from the number
        this.number = number
    }

    /**
     * With extension ".pdf" this is filePath followed by ".pdf". With no extension it is filePath
     * alone.
     */
    val filePathWithExtension: String?
        get() = if (fileExtension == null) filePath else filePath + fileExtension

    val extension: String?
        get() = fileExtension

    constructor(documentId: Int?, documentType: Int?, number: String?, customerId: Int?) : this(documentId, documentType, number, customerId, null) {}

    constructor(documentId: Int?, documentType: Int?, number: String?) : this(documentId, documentType, number, null, null) {}

    private fun handleNumber() {
        // A null number becomes an empty file name.
        filePath = Configuration.getFullPathForFileToWrite(if (number == null) "" else number!!)
    }

    fun setMailFileNamePath(extension: String?) {
        filePath = Configuration.getFullPathForFileToSendMail(if (number == null) "" else number!!)
        this.fileExtension = extension
    }
}
