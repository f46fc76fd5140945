/*
 * Rewrites a document's remarks through a remote language model and logs the old and new text. The
 * three-argument constructor gathers the settings: the parameters passed in or looked up by
 * document type, and the API key from the service dictionary entry with source id 1. It then
 * builds system and user prompts that are already escaped for JSON. call() posts both prompts,
 * writes the answer back onto the document and inserts an AIRemarks record. It doesn't throw; on
 * failure it leaves a Polish message in errorMsg for the caller to read after the call.
 */
package pl.zallatia.android.wapromobile.utils.manager

import ZallaTia.Replication.DBExecutor
import android.content.Context

import com.google.gson.Gson
import com.google.gson.JsonParser

import java.net.HttpURLConnection
import java.net.URL
import java.util.Scanner

import kotlin.text.Charsets

import pl.zallatia.android.wapromobile.entity.airemarks.AIFieldType
import pl.zallatia.android.wapromobile.entity.airemarks.AIRemarks
import pl.zallatia.android.wapromobile.entity.airemarks.AIRemarksParam
import pl.zallatia.android.wapromobile.entity.airemarks.AIServiceDictionary
import pl.zallatia.android.wapromobile.entity.document.Document
import pl.zallatia.android.wapromobile.repository.airemarks.AIRemarksParamRepository
import pl.zallatia.android.wapromobile.repository.airemarks.AIRemarksRepository
import pl.zallatia.android.wapromobile.repository.airemarks.AIServiceDictionaryRepository
import pl.zallatia.android.wapromobile.utils.preferences.AppConfigurationPref

class AIManager {
    private var _apiKey = ""
    val apiKey: String
        get() = _apiKey

    /**
     * Read from preferences on every access through the context given to the three-argument
     * constructor, so a changed URL is used on the next call().
     */
    private val _url: String get() = AppConfigurationPref(_ctx!!).getAiUrl()
    private var _errorMsg: String = ""
    val errorMsg: String
        get() = _errorMsg
    private var _addTask: String = ""
    private var _systemP: String = ""
    private var _userP: String = ""
    private var _translation: Boolean = false
    private var _document: Document? = null
    private var _ctx: Context? = null
    private var _param: AIRemarksParam? = null
    private var _lm: LanguageManager? = null
    private var _addField: Int = 0

    /**
     * Gives the Polish label of the extra field that is put into the system prompt; any other type
     * yields an empty label.
     */
    private fun getStringNameFromAIFieldType(type: AIFieldType): String {
        when (type) {
            AIFieldType.IssueDate -> return "Data"
            AIFieldType.CurrencySymbol -> return "Waluta"
            AIFieldType.Discount -> return "Rabat/Narzut %"
            AIFieldType.WorthNet -> return "Wartość Netto"
            AIFieldType.WorthGross -> return "Wartość Brutto"
            else -> return ""
        }
    }

    /**
     * Reads the matching value from the document; a null field becomes an empty string, and the
     * issue date is taken through toString().
     */
    private fun getStringDataFromAIFieldType(document: Document, type: AIFieldType): String {
        when (type) {
            AIFieldType.IssueDate -> return document.issueDate?.toString() ?: ""
            AIFieldType.CurrencySymbol -> return document.currencySymbol ?: ""
            AIFieldType.Discount -> return document.discountText ?: ""
            AIFieldType.WorthNet -> return document.worthNetText ?: ""
            AIFieldType.WorthGross -> return document.worthGrossText ?: ""
            else -> return ""
        }
    }

    constructor() {
    }

    constructor(doc: Document, aip: AIRemarksParam?, ctx: Context) {
        _ctx = ctx
        _document = doc
        _lm = LanguageManager()
        // Parameters passed in win; otherwise they are looked up by the document's type.
        _param = if (aip != null) aip else AIRemarksParamRepository(null).getAIRemarksParamByDocumentType(doc.type)
        // When no such entry exists, the key stays empty and call() sends "Bearer " with nothing
        // after it.
        val service: AIServiceDictionary? = AIServiceDictionaryRepository(null).getAIServiceDictionarySourceId(1)

        if (service != null)
            _apiKey = service.apiKey ?: ""
        // Without parameters both prompts stay empty, and call() still sends the request with
        // empty contents.
        if (_param != null) {
            _translation = _param!!.isTranslationActive()
            _addTask = _param!!.getAddTask() ?: ""
            // Escapowanie do osadzenia w treści JSON
            _addTask = _addTask.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t")
            // A null field id becomes 0, which means no extra field line is added to the prompt.
            _addField = if (_param!!.getAddField1() == null) 0 else _param!!.getAddField1()!!
            val addDataString: String = getStringNameFromAIFieldType(AIFieldType.getType(_addField))
            val addData: String = getStringDataFromAIFieldType(doc, AIFieldType.getType(_addField))
            // Example: with translation on and the task "shorten", the prompt begins "Process the
            // following remarks. Translate them into Polish. And follow the user instruction on
            // already translated text: 'shorten'. Only remarks body…".
            _systemP = "Process the following remarks. " + (if (_translation) "Translate them into Polish. And " else "")
            if (_addTask.length > 0)
                _systemP += "follow the user instruction"
            _systemP += if (_translation) " on already translated text: '" else ": '"
            if (_addTask.length > 0)
                _systemP += _addTask + "'. "
            _systemP += "Only remarks body in answer is needed. " +
                    "Do not repeat the instructions. " +
                    "Do not add headers. " +
                    "A single process: A combination of translation and other tasks in one sentence, without divisions or headings."
            // Example: with the WorthNet field and worthNetText "100,00", this appends "Consider
            // that Wartość Netto is 100,00 if needed in instruction. ".
            if (_addField > 0)
                _systemP += "Consider that " + addDataString + " is " + addData + " if needed in instruction. "
            _userP = "Remarks: " + (doc.remarks ?: "")
            // Escaped the same way as the task, because call() splices both prompts into
            // hand-built JSON text.
            _userP = _userP.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t")
        }
    }

    public fun call() {
        // The model, temperature and token limits are fixed here; no serializer touches the
        // prompts, so they must arrive pre-escaped.
        val requestBody = "{\"model\": \"gpt-4\"," + "\"messages\": [{\"role\": \"system\",\"content\": \"" + _systemP + "\"},{\"role\": \"user\",\"content\": \"" + _userP + "\"}]," + "\"temperature\": 0.7,\"max_tokens\": 2048,\"top_p\": 1}"
        // Declared outside the try so that the catch block can put the HTTP status into the error
        // message.
        var responseCode: Int = 0
        try {
            val url = URL(_url)
            val connection = url.openConnection() as HttpURLConnection

            connection.requestMethod = "POST"

            // Ustaw nagłówki
            connection.setRequestProperty("Content-Type", "application/json; utf-8")
            connection.setRequestProperty("Authorization", "Bearer " + _apiKey)

            // Włącz wysyłanie danych
            connection.doOutput = true

            // Wysłanie treści zapytania
            val buffer = requestBody.toByteArray(Charsets.UTF_8)
            val os = connection.outputStream
            // use() closes the stream once the body is written, which completes the upload before
            // the status is read.
            os.use { it.write(buffer, 0, buffer.size) }

            // Sprawdź kod odpowiedzi
            responseCode = connection.responseCode
            println("Response code: $responseCode")

            try {
                // Odczytaj treść odpowiedzi
                val inputStream = connection.inputStream
                val scanner = Scanner(inputStream, "utf-8")
                // With the "\A" delimiter, next() returns the whole stream as one token. On a
                // non-2xx status, reading inputStream throws, which leads to the catch block after
                // the finally has disconnected.
                val responseBody = scanner.use { it.useDelimiter("\\A").next() }
                val gson = Gson()
                val response = gson.fromJson(responseBody, OpenAIResponse::class.java)
                // Only the first choice is used; an empty choices array throws and is reported as
                // a processing error.
                var content: String = response.choices[0].message.content
                // Parsed a second time as a tree to read usage.total_tokens, which OpenAIResponse
                // does not model.
                val jsonObject = JsonParser.parseString(responseBody).asJsonObject
                val usageObject = jsonObject.getAsJsonObject("usage")
                val tokensocount: Int = usageObject.get("total_tokens").asInt
                // Captured before the document is overwritten, so that the log record holds both
                // versions.
                var oldRemarks: String = _document?.remarks ?: ""
                // Example: a 1500-character answer is cut to its first 1000 characters before it
                // is stored.
                content = if (content.length > 1000) content.substring(0, 1000) else content
                _document?.setRemarksWithNoProperty(content)
                val airemarksRepository = AIRemarksRepository(null)
                airemarksRepository.deleteRubbishEntity()
                // The delete is queued on the write thread: it must be done before the insert below, which it would remove.
                DBExecutor.getDatabaseWriteExecutor().submit {}.get()
                val newAiId = airemarksRepository.newId
                // The record holds the old and new text, the active language, a 1/0 translation
                // flag and the token count; the new id is passed twice.
                airemarksRepository.insertEntity(AIRemarks(newAiId, oldRemarks, content, -1, _lm?.activeLang, if (_translation) 1 else 0, 24,  tokensocount),newAiId)
            } finally {
                // Zamknij połączenie
                connection.disconnect()
            }

        } catch (e: Exception) {
            e.printStackTrace()
            // Stays 0 if the request failed before any response. After a 200, a failure in parsing
            // or saving is reported without the response code.
            if (responseCode != 200) {
                _errorMsg = "Wystąpił błąd " + responseCode.toString() + " podczas operacji LLM, uwagi nie zostały zmienione."
                // A 402 status gets an extra "no funds" note.
                if (responseCode == 402)
                    _errorMsg += " Brak środków."
            } else {
                _errorMsg = "Wystąpił błąd podczas przetwarzania odpowiedzi LLM."
            }
        }

    }

    /**
     * Gson fills only these fields and skips the rest of the response; a missing key keeps its
     * default.
     */
    private class OpenAIResponse {
        var choices: Array<Choice> = arrayOf()
        class Choice {
            var message: Message = Message()
        }
        class Message {
            var content: String = ""
        }
    }
}
