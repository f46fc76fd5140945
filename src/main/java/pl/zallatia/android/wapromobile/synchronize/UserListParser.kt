/*
 * Reads a server XML answer listing the user identities available for a login. parse expects a
 * root touch element: an error attribute on it becomes a Polish message and stops parsing,
 * otherwise its first child must be availableIdentities, whose identity elements become
 * UserIdentity objects. Results stay in two fields read afterwards through getServerList and
 * getErrorMessage; a null list means no identities element was processed.
 */
package pl.zallatia.android.wapromobile.synchronize

import java.io.StringReader
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.parsers.ParserConfigurationException
import org.w3c.dom.Element
import org.w3c.dom.Node
import org.xml.sax.InputSource

class UserListParser {

    private var _errorMessage: String? = null
    private var _userList: MutableList<UserIdentity>? = null

    /**
     * Gets error message that appeared during server answer's parse.
     * @return errormessage
     */
    fun getErrorMessage(): String? {
        return _errorMessage
    }

    /**
     * Gets the list of user identities received from the server.
     * @return user identities list
     */
    fun getServerList(): MutableList<UserIdentity>? {
        return _userList
    }

    /**
     * Parse server response to [MutableList].
     * @param data - Server answer in string
     */
    @Throws(Exception::class)
    fun parse(data: String?) {
        try {
            // Null data parses nothing and leaves both fields as they were.
            if (data != null) {
                val builderFactory = DocumentBuilderFactory.newInstance()
                try {
                    // DOCTYPE declarations are refused where the parser supports this feature;
                    // otherwise parsing continues without it.
                    builderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
                } catch (ignored: ParserConfigurationException) {
                    // parser nie obsługuje tej opcji
                }
                val documentBuilder = builderFactory.newDocumentBuilder()
                val inputSource = InputSource(StringReader(data))

                val document = documentBuilder.parse(inputSource)
                // firstChild is used as is, so a comment placed before the root element would be
                // taken instead and nothing parsed.
                val firstNode = document.firstChild

                processTouchNode(firstNode)
            }
            // An empty list gets its own message, but a null list (error reply or unexpected
            // structure) does not.
            if (_userList != null && _userList!!.size == 0) {
                _errorMessage = getErrorTranslation("EmptyUserList")
            }
        } catch (e: Exception) {
            // Any failure sets the generic parse message and still rethrows the original exception
            // to the caller.
            _errorMessage = ParseErrorText
            throw e
        }
    }

    private fun processTouchNode(touchNode: Node) {
        if (touchNode.nodeName != TouchNode || touchNode !is Element) {
            return
        }
        val errorMessage: String? = if (touchNode.hasAttribute(ErrorAttribute))
            touchNode.getAttribute(ErrorAttribute)
        else
            null
        if (errorMessage != null) {
            this._errorMessage = getErrorTranslation(errorMessage)
            return
        }

        val node = touchNode.firstChild
        // Only the very first child is checked, so whitespace text between touch and
        // availableIdentities ends processing with no list.
        val element: Element = if (node is Element) node else null ?: return
        process(element)
    }

    private fun process(node: Node) {
        if (node.nodeName != IdentitiesNode || node !is Element) {
            return
        }

        val identityList = mutableListOf<UserIdentity>()
        // getElementsByTagName matches identity elements at any depth below availableIdentities,
        // in document order.
        val identityNodeList = node.getElementsByTagName(IdentityNode)
        for (i in 0 until identityNodeList.length) {
            val identityNode = identityNodeList.item(i)
            val identity = parseUserIdentity(identityNode)
            if (identity != null) {
                identityList.add(identity)
            }
        }
        this._userList = identityList
    }

    private fun parseUserIdentity(node: Node?): UserIdentity? {
        if (node !is Element) {
            return null
        }

        val fullLogin = node.getAttribute(FullLoginAttribute)
        val firstName = node.getAttribute(FirstNameAttribute)
        val lastName = node.getAttribute(LastNameAttribute)

        var shortLogin = fullLogin
        val indexOfDomain = fullLogin.indexOf('@')
        if (indexOfDomain != -1) {
            shortLogin = fullLogin.substring(0, indexOfDomain)
        }

        return UserIdentity(shortLogin, firstName, lastName)
    }

    /**
     * Known server codes map to fixed Polish texts; any unknown code gives the generic other-error
     * text, so no code yields null.
     */
    private fun getErrorTranslation(errorMessage: String): String? {
        when (errorMessage) {
            "UserNotFound" -> return UserNotFoundErrorText
            "IncorrectPassword" -> return IncorrectPasswordErrorText
            "AccountLocked" -> return AccountLockedErrorText
            "AccountDisabled" -> return AccountDisabledErrorText
            "InternalError" -> return InternalErrorErrorText
            "ParseError" -> return ParseErrorText
            "EmptyUserList" -> return EmptyUserListErrorText
            else -> return OtherErrorText
        }
    }

    companion object {
        private const val TouchNode: String = "touch"
        private const val IdentitiesNode: String = "availableIdentities"
        private const val IdentityNode: String = "identity"

        private const val ErrorAttribute: String = "error"
        private const val FullLoginAttribute: String = "fullLogin"
        private const val FirstNameAttribute: String = "firstName"
        private const val LastNameAttribute: String = "lastName"

        private const val UserNotFoundErrorText: String = "Nie znaleziono użytkownika."
        private const val IncorrectPasswordErrorText: String = "Błędne hasło."
        private const val AccountLockedErrorText: String = "Konto zablokowane."
        private const val AccountDisabledErrorText: String = "Konto wyłączone."
        private const val InternalErrorErrorText: String = "Błąd wewnętrzny."
        private const val OtherErrorText: String = "Inny błąd."
        private const val ParseErrorText: String = "Błąd podczas przetwarzania danych."
        private const val EmptyUserListErrorText: String = "Pusta lista użytkowników."
    }
}
