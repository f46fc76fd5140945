/*
 * Keeps the list of available synchronization servers and the one currently selected. The
 * selection is restored from UserPreferences when the object is constructed, and is written back
 * only when save is called. Only the first host of a server is stored, so a save and reload keeps
 * just that host.
 */
package pl.zallatia.android.wapromobile.synchronize

import pl.zallatia.android.wapromobile.utils.UserPreferences

class SynchronizationServerManager : ISynchronizationServerManager {
    private var selectedServer: SynchronizationServerInfo? = null
    override fun getSelectedServer() = selectedServer
    override fun setSelectedServer(server: SynchronizationServerInfo?) { selectedServer = server }

    private fun savePreferences() {
        // Does nothing when no server is selected.
        selectedServer?.let { selectedServer ->
            UserPreferences.getInstance().saveSynchronizationServer( selectedServer.languageType?.value,
                selectedServer.name,
                selectedServer.hostsList?.get(0)?.host,
                selectedServer.hostsList?.get(0)?.port,
                selectedServer.isSuperUser)
        }
    }

    override fun clear() {
        // Leaves the in-memory selection and server list unchanged.
        UserPreferences.getInstance().clear()
    }

    override fun save() {
        savePreferences()
    }

    override fun getServer(position: Int): SynchronizationServerInfo? {
        // Returns null only for an empty list; with items present, an out-of-range position throws
        // IndexOutOfBoundsException.
        return if (_servers.isNotEmpty())
            _servers[position]
        else
            null
    }

    /**
     * The iterator is mutable, so callers can remove entries from the internal list through it.
     */
    override fun iterator(): MutableIterator<SynchronizationServerInfo> {
        return _servers.iterator()
    }

    override fun count(): Int {
        return _servers.size
    }

    override fun setServers(servers: List<SynchronizationServerInfo>?) {
        _servers.clear()
        if (servers != null) _servers.addAll(servers)
        // The old selection is dropped even if it is in the new list, so callers must select again
        // after each update.
        this.selectedServer = null
    }

    /**
     * Kotlin runs initializers in declaration order, so this runs before _servers is created;
     * loadPreferences must not touch _servers.
     */
    init {
        loadPreferences()
    }

    private fun loadPreferences()
    {
        with(UserPreferences.getInstance()) {
            val name = synchronizationServerName
            val languageType = synchronizationServerLang
            val port = synchronizationServerPort
            val host = synchronizationServerHost
            val isSuperUser = synchronizationServerSuperUser

            // A selection is always built here, even if nothing was saved, so getSelectedServer is
            // non-null until it is changed.
            selectedServer = SynchronizationServerInfo().apply {
                this.name = name
                this.languageType = LanguageType.getType(languageType)
                this.isSuperUser = isSuperUser

                // Builds a one-element list holding the stored host and port.
                hostsList = ArrayList<SynchronizationServerHost>().let { hostsList ->
                    SynchronizationServerHost().apply {
                        this.host = host
                        this.port = port
                    }.also {
                        hostsList += it
                    }
                    hostsList
                }
            }
        }
    }

    private val _servers = ArrayList<SynchronizationServerInfo>()
}
