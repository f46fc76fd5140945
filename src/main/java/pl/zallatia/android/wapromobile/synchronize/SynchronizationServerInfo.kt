package pl.zallatia.android.wapromobile.synchronize

class SynchronizationServerInfo {

    var id = 0
    var name: String? = null
    var version: String? = null
    @set:JvmName("setIsSuperUser")
    var isSuperUser = false
    var languageType: LanguageType? = null
    var hostsList: List<SynchronizationServerHost>? = null

    override fun toString(): String {
        // A missing name gives an empty string rather than "null".
        return if (name == null) "" else name as String
    }
}
