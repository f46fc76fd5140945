/*
 * Checks the conditions that must hold before documents are mailed, and stores the reason for the
 * most recent failure so callers can read it with getMessage. checkMailConfiguration asks
 * MailSenderManager whether all mail settings are filled in. checkBeforeStart checks only the
 * document types of the rows passed to setDataItem.
 */
package pl.zallatia.android.wapromobile.utils.Mail

import ZallaTia.Data.DataRow
import pl.zallatia.android.wapromobile.entity.document.DocumentType

open class MailValidate {
    /**
     * Must be set before checkBeforeStart; a null value makes the check throw.
     */
    private var _dataItems: List<DataRow>? = null
    private var _message: String? = null
    private val MsgMailConfigure =
        "Proszę skonfigurować serwer pocztowy w panelu konfiguracyjnym (zakładka E-mail)."
    private val MsgDocType = "Dokument %s nie może być wysłany mailem."
    private val DocTypeKSu = "Sprzedaż usług"
    private val DocTypeParagon = "Paragon"
    private val DocTypeKw = "Kasa wyda"

    protected val _mailManager = MailSenderManager()

    fun checkMailConfiguration(): Boolean {
        // isConfigurated reads the preferences again on every call.
        return if (!_mailManager.isConfigurated()) {
            setMessage(MsgMailConfigure)
            false
        }
        else {
            true
        }
    }

    @Throws(Exception::class)
    private fun checkDocType(): Boolean {
        var allValid = true
        var wrongDocType: String?

        for (row in _dataItems!!) {
            // Reads the document type from the row's "Type" column.
            val type = row.getValueAsInt("Type")

            if (type == DocumentType.Faktura.value
                || type == DocumentType.Paragon.value
                || type == DocumentType.ZamowienieDost.value
                || type == DocumentType.ZamowienieOdb.value
                || type == DocumentType.Offer.value
                || type == DocumentType.Wz.value
                || type == DocumentType.Mw.value
                || type == DocumentType.Kp.value) {
                // An allowed type leaves allValid unchanged.
                continue
            }

            allValid = false
            // Only Su and Kw get a readable name; any other rejected type fills the placeholder
            // with an empty string.
            wrongDocType = ""

            if (type == DocumentType.Su.value)
                wrongDocType = "'$DocTypeKSu'"
            else if (type == DocumentType.Kw.value)
                wrongDocType = "'$DocTypeKw'"

            // The loop does not stop here, so each invalid row overwrites the message and the last
            // one is kept.
            setMessage(String.format(MsgDocType, wrongDocType))
        }

        return allValid
    }

    @Throws(Exception::class)
    fun checkBeforeStart(): Boolean {
        return checkDocType()
    }

    fun getMessage(): String? {
        return _message
    }

    protected fun setMessage(message: String) {
        _message = message
    }

    fun setDataItem(dataItems: List<DataRow>) {
        _dataItems = dataItems
    }
}
