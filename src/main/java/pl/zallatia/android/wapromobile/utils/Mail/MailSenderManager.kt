/*
 * Builds and sends one mail per call through a MailSender, using server settings that EmailPref
 * stores under the "mail_*" keys. readConfiguration loads those settings into the six fields, and
 * both isConfigurated and SendMail call it, so they always use the current preferences. SendMail
 * clears the sender, applies the settings and recipients, then sets the subject and attachments
 * and returns the result of send(). The companion's deleteMailTemp removes the temporary directory
 * used for mail files.
 */
package pl.zallatia.android.wapromobile.utils.Mail

import android.content.Context
import kotlin.jvm.JvmStatic
import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.Configuration
import pl.zallatia.android.wapromobile.utils.FileManager
import pl.zallatia.android.wapromobile.utils.preferences.EmailPref

class MailSenderManager {
    companion object {
        private const val TEXT_BODY = "Dokument w załączniku."

        @JvmStatic
        fun deleteMailTemp() {
            FileManager.deleteDictionary(Configuration.getDictionaryForSendMailTextFile())
        }
    }

    private var server: String = ""
    private var port: String = ""
    private var login: String = ""
    private var haslo: String = ""
    private var nadawca: String = ""
    private var emailNadawcy: String = ""

    private val _mailSender: MailSender = MailSender()

    fun isConfigurated(): Boolean {
        readConfiguration()
        // All six settings must be non-empty; the port is only checked as text and is not parsed.
        return server != "" && port != "" && login != "" && haslo != "" && nadawca != "" && emailNadawcy != ""
    }

    private fun readConfiguration() {
        val pref = EmailPref(Application.getInstance().application as Context)
        server = pref.getValue("mail_server", "") ?: ""
        port = pref.getValue("mail_port", "") ?: ""
        login = pref.getValue("mail_login", "") ?: ""
        // The password is stored encrypted and decrypted here; a null result falls back to "".
        haslo = pref.decryptValue(pref.getValue("mail_haslo", "")) ?: ""
        nadawca = pref.getValue("mail_from", "") ?: ""
        emailNadawcy = pref.getValue("mail_emailFrom", "") ?: ""
    }

    @Throws(Exception::class)
    fun SendMail(emailTo: Array<String>, subject: String, attachments: List<String>?) : Boolean {
        // Called before any setter, so whatever it resets is set again below for this message.
        _mailSender.clear()

        setConfiguration(emailTo)

        _mailSender.setSubject(subject)

        if (attachments != null) {
            for (attachment in attachments) {
                _mailSender.addAttachment(attachment)
            }
        }

        // The Boolean from send() is passed on unchanged; a failure may also be thrown as an
        // exception instead.
        return _mailSender.send()
    }

    private fun setConfiguration(emailTo: Array<String>) {
        // Reads the preferences again on every send, so settings changed between sends take effect
        // without a new instance.
        readConfiguration()

        _mailSender.setTo(emailTo)
        _mailSender.setUser(login)
        _mailSender.setPass(haslo)
        _mailSender.setHost(server)
        _mailSender.setPort(port)

        _mailSender.setFrom(emailNadawcy)
        _mailSender.setPersonal(nadawca)
        // The body is always the fixed text; the subject and the attachments are the only parts
        // that differ per document.
        _mailSender.setBody(TEXT_BODY)
    }
}
