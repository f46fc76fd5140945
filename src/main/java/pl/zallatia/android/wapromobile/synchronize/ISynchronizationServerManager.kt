/*
 * Holds the synchronization server list and the selected server. Callers change the selection and
 * then call save, as the config dialog does.
 */
package pl.zallatia.android.wapromobile.synchronize

interface ISynchronizationServerManager {
    fun count(): Int
    
    /**
     * Null when no server is selected, for example after clearConfig.
     */
    fun getSelectedServer(): SynchronizationServerInfo?

    fun setSelectedServer(server: SynchronizationServerInfo?)
    
    fun getServer(position: Int): SynchronizationServerInfo?
    
    fun setServers(servers: List<SynchronizationServerInfo>?)    
    
    fun save()
    
    fun iterator(): Iterator<SynchronizationServerInfo>
    
    fun clear()
}
