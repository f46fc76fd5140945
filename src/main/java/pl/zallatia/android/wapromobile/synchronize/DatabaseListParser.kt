/*
 * Turns an XML server reply into a list of synchronization servers, or into a Polish error
 * message. parse builds a DOM and reads the root "touch" element. An error attribute there becomes
 * a translated message; otherwise each "system" element becomes a server entry with its "synch"
 * hosts, and servers without hosts are dropped. Test users get a sandbox entry appended. Callers
 * read the results through the two getters after parse. The fields are not cleared when parse
 * starts, so a reused instance keeps earlier results.
 */
package pl.zallatia.android.wapromobile.synchronize

import ZallaTia.Common.Logger

import java.io.StringReader

import javax.xml.parsers.DocumentBuilder
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.parsers.ParserConfigurationException

import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node
import org.xml.sax.InputSource

class DatabaseListParser {

  /**
   * Set from the error attribute, from an empty server list, or on any parse failure.
   */
  private var _errorMessage: String? = null
  /**
   * Stays null when data is null, when the root is not "touch", or when an error attribute is
   * present, unless a sandbox entry is added.
   */
  private var _serverList: MutableList<SynchronizationServerInfo>? = null

  fun getErrorMessage(): String? {
    return _errorMessage
  }

  fun getServerList(): List<SynchronizationServerInfo>? {
    return _serverList
  }

  /**
   * Any exception, including a NumberFormatException from a non-numeric id, userLang or port,
   * first sets the ParseError message and is then rethrown.
   */
  @Throws(Exception::class)
  fun parse(data: String?, isTestUser: Boolean) {
    try {
      if (data != null) {
        val documentBuilderFactory: DocumentBuilderFactory = DocumentBuilderFactory.newInstance()
        try {
          // With this feature on, the parser rejects any document that contains a DOCTYPE
          // declaration.
          documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
        } catch (ex: ParserConfigurationException) {
          // Parser without DOCTYPE control; parse with its defaults
        }
        val documentBuilder: DocumentBuilder = documentBuilderFactory.newDocumentBuilder()
        val inputSource = InputSource()
        inputSource.setCharacterStream(StringReader(data))
        val document: Document = documentBuilder.parse(inputSource)
        // The first child of the document must be the "touch" element. If a comment or processing
        // instruction comes first, nothing is parsed.
        val touchNode: Node = document.getFirstChild()
        processTouchNode(touchNode)
      }
      addSandPit(isTestUser)
      // The message is set only when the list exists and is empty. For example, an error reply for
      // a test user leaves a list holding only the sandbox entry, so no empty-list message
      // follows.
      if (_serverList != null && _serverList!!.size == 0)
        _errorMessage = getErrorTranslation("EmptyServerList")
    } catch (ex: Exception) {
      _errorMessage = getErrorTranslation("ParseError")
      throw ex
    }
  }

  private fun processTouchNode(touchNode: Node) {
    // The element name is compared exactly, so case matters.
    if (touchNode.nodeName == TouchNode) {
      if (touchNode is Element) {
        val element = touchNode
        var errorValue: String? = null
        if (element.hasAttribute(ErrorAttribute))
          errorValue = element.getAttribute(ErrorAttribute)
        // A present error attribute always wins over any system elements. Unrecognized codes map
        // to the generic "other error" text.
        if (errorValue != null) {
          _errorMessage = getErrorTranslation(errorValue)
        } else {
          val list = ArrayList<SynchronizationServerInfo>()
          // getElementsByTagName returns matching descendants at any depth, in document order.
          val listOfNodes = element.getElementsByTagName(SystemNode)
          for (index in 0 until listOfNodes.getLength()) {
            val node = listOfNodes.item(index)
            val serverInfo = parseSystemNode(node)
            // Servers with no parsed hosts are left out of the list.
            if ((serverInfo?.getHostsList()?.size ?: 0) > 0)
              list.add(serverInfo!!)
          }
          _serverList = list
        }
      }
    }
  }

  private fun parseSystemNode(node: Node): SynchronizationServerInfo? {
    if (node !is Element)
      return null
    val serverInfo = SynchronizationServerInfo()
    val element = node
    if (element.hasAttribute("warning")) {
      val warningMessage = element.getAttribute("warning")
      Logger.logMessage(Logger.LogType.Debug, warningMessage)
    }
    val idValue = element.getAttribute("id")
    val nameValue = element.getAttribute("name")
    val languageIdValue = element.getAttribute("userLang")
    val versionValue = element.getAttribute("version")
    val superuserValue = element.getAttribute("isSuperuser")
    // Only the exact value "1" makes a super user. DOM returns an empty string for a missing
    // attribute, which counts as false.
    serverInfo.setIsSuperUser(superuserValue.length > 0 && superuserValue.compareTo("1") == 0)
    serverInfo.setName(nameValue)
    // The id is required: a missing or non-numeric value throws, and parse reports it as
    // ParseError.
    serverInfo.setId(idValue.toInt())
    var languageType = DefaultLanguage
    // An empty value, "?", or an id that LanguageType does not recognize keeps the default
    // English.
    if (languageIdValue.length > 0 && languageIdValue != "?") {
      val languageId = languageIdValue.toInt()
      val type = LanguageType.getType(languageId)
      if (type != null)
        languageType = type
    }
    serverInfo.setLanguageType(languageType)
    serverInfo.setVersion(versionValue)
    val host = ArrayList<SynchronizationServerHost>()
    val listOfNodes = element.getElementsByTagName(HostNode)
    for (i in 0 until listOfNodes.getLength()) {
      val hostNode = listOfNodes.item(i)
      val synchronizationHost = parseHostNode(hostNode)
      if (synchronizationHost != null)
        host.add(synchronizationHost)
    }
    serverInfo.setHostsList(host)
    return serverInfo
  }

  private fun parseHostNode(node: Node): SynchronizationServerHost? {
    if (node !is Element)
      return null
    val hostContainer = SynchronizationServerHost()
    val element = node
    val host = element.getAttribute("host")
    val ip = element.getAttribute("ip")
    val port = element.getAttribute("port")
    hostContainer.setHost(host)
    hostContainer.setIp(ip)
    // Port must be an integer. A missing or non-numeric port throws and fails the whole parse.
    hostContainer.setPort(port.toInt())
    return hostContainer
  }

  /**
   * The sandbox entry has id -1, one fixed host and port 50010. It is appended after the parsed
   * servers, so it is always last.
   */
  private fun addSandPit(isTestUser: Boolean) {
    if (isTestUser) {
      val serverInfo = SynchronizationServerInfo()
      serverInfo.setId(-1)
      serverInfo.setName("SandPit")
      serverInfo.setIsSuperUser(false)
      serverInfo.setLanguageType(DefaultLanguage)
      val host = SynchronizationServerHost()
      host.setHost("sync.sandbox.example")
      host.setPort(50010)
      val listOfHost = mutableListOf(host)
      serverInfo.setHostsList(listOfHost)
      if (_serverList == null)
        _serverList = ArrayList<SynchronizationServerInfo>()
      _serverList!!.add(serverInfo)
    }

  }

  private fun getErrorTranslation(errorMessage: String): String {
    // Maps server error codes, plus the parser's own ParseError and EmptyServerList, to Polish
    // messages. Any other code gets the generic text.
    return when (errorMessage) {
      "ParseError" -> "Błąd podczas przetwarzania danych."
      "UserNotFound" -> "Nie znaleziono użytkownika."
      "IllegalSerialNumber" -> "Błędny numer seryjny."
      "AccountDisabled" -> "Konto wyłączone."
      "IncorrectPassword" -> "Błędne hasło."
      "AccountLocked" -> "Konto zablokowane."
      "EmptyServerList" -> "Pusta lista baz danych."
      "InternalError" -> "Błąd wewnętrzny."
      else -> "Inny błąd."
    }
  }

  companion object {

    /**
     * Used when userLang is missing, "?" or unrecognized, and for the sandbox entry.
     */
    private val DefaultLanguage = LanguageType.English

    private val ErrorAttribute = "error"
    private val SuperUserAttribute = "isSuperuser"
    private val TouchNode = "touch"
    private val SystemNode = "system"
    private val HostNode = "synch"

    private val ParseErrorText = "Błąd podczas przetwarzania danych."
    private val UserNotFoundErrorText = "Nie znaleziono użytkownika."
    private val IllegalSerialNumberText = "Błędny numer seryjny."
    private val AccountDisabledErrorText = "Konto wyłączone."
    private val IncorrectPasswordErrorText = "Błędne hasło."
    private val AccountLockedErrorText = "Konto zablokowane."
    private val EmptyServerListErrorText = "Pusta lista baz danych."
    private val InternalErrorErrorText = "Błąd wewnętrzny."
    private val OtherErrorText = "Inny błąd."
  }


}
