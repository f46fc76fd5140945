package pl.zallatia.android.wapromobile.utils.Mail

import java.io.File
import java.io.UnsupportedEncodingException
import java.util.Date
import java.util.Properties
import javax.mail.Authenticator
import javax.mail.Message
import javax.mail.MessagingException
import javax.mail.PasswordAuthentication
import javax.mail.Session
import javax.mail.Transport
import javax.mail.internet.InternetAddress
import javax.mail.internet.MimeBodyPart
import javax.mail.internet.MimeMessage
import javax.mail.internet.MimeMultipart

/**
 * Sends one e-mail with file attachments through the SMTP server of the mail settings. Port 465
 * means SSL from the start; on other ports STARTTLS is used when the server offers it.
 */
class MailSender {
    private var to: Array<String> = arrayOf()
    private var user = ""
    private var pass = ""
    private var host = ""
    private var port = ""
    private var from = ""
    private var personal = ""
    private var subject = ""
    private var body = ""
    private val attachments = ArrayList<String>()

    /** Forgets the recipients, texts and attachments of the previous e-mail. */
    fun clear() {
        to = arrayOf()
        subject = ""
        body = ""
        attachments.clear()
    }

    fun setTo(to: Array<String>) { this.to = to }
    fun setUser(user: String) { this.user = user }
    fun setPass(pass: String) { this.pass = pass }
    fun setHost(host: String) { this.host = host }
    fun setPort(port: String) { this.port = port }
    fun setFrom(from: String) { this.from = from }
    fun setPersonal(personal: String) { this.personal = personal }
    fun setSubject(subject: String) { this.subject = subject }
    fun setBody(body: String) { this.body = body }

    /** An empty path (a document without a file) adds nothing. */
    fun addAttachment(path: String) {
        if (path.isNotEmpty()) attachments.add(path)
    }

    /** False without a server or a recipient; a refused or failed sending throws. */
    @Throws(MessagingException::class, UnsupportedEncodingException::class)
    fun send(): Boolean {
        val recipients = to.filter { it.isNotBlank() }
        if (host.isEmpty() || recipients.isEmpty()) return false

        val props = Properties()
        props["mail.smtp.host"] = host
        props["mail.smtp.port"] = port
        props["mail.smtp.auth"] = user.isNotEmpty().toString()
        props["mail.smtp.starttls.enable"] = "true"
        props["mail.smtp.ssl.enable"] = (port == "465").toString()
        props["mail.smtp.connectiontimeout"] = "30000"
        props["mail.smtp.timeout"] = "60000"
        val session = Session.getInstance(props, object : Authenticator() {
            override fun getPasswordAuthentication() = PasswordAuthentication(user, pass)
        })

        val message = MimeMessage(session)
        message.setFrom(InternetAddress(from, personal, "UTF-8"))
        message.setRecipients(Message.RecipientType.TO, recipients.map { InternetAddress(it.trim()) }.toTypedArray())
        message.setSubject(subject, "UTF-8")
        message.sentDate = Date()
        val content = MimeMultipart()
        content.addBodyPart(MimeBodyPart().apply { setText(body, "UTF-8") })
        for (path in attachments) {
            content.addBodyPart(MimeBodyPart().apply { attachFile(File(path)) })
        }
        message.setContent(content)
        Transport.send(message)
        return true
    }
}
