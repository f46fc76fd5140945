/*
 * Holds one synchronization server's id, name, version, language type, super-user flag and list of
 * hosts as mutable fields. The fields are readable and writable directly from Java through
 * @JvmField, and also through the explicit setters.
 */
package pl.zallatia.android.wapromobile.synchronize

class SynchronizationServerInfo {

    @JvmField var id = 0
    @JvmField var name: String? = null
    @JvmField var version: String? = null
    var isSuperUser = false
    @JvmField var languageType: LanguageType? = null
    @JvmField var hostsList: List<SynchronizationServerHost?>? = null

    fun setId(id: Int) { this.id = id }
    fun setName(name: String?) { this.name = name }
    fun setVersion(version: String?) { this.version = version }
    fun setIsSuperUser(isSuperUser: Boolean) { this.isSuperUser = isSuperUser }
    fun setLanguageType(languageType: LanguageType?) { this.languageType = languageType }
    fun getHostsList(): List<SynchronizationServerHost?>? = hostsList
    fun setHostsList(hostsList: List<SynchronizationServerHost?>?) { this.hostsList = hostsList }

    override fun toString(): String {
        // Returns an empty string when no name is set, so callers never get the text null.
        return if (name == null) "" else name as String
    }
}
