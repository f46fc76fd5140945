/*
 * Reacts to the chosen synchronization server by loading UI translations for its language. On a
 * first replication by a super user, it also enables user choice and fetches the user list.
 */
package pl.zallatia.android.wapromobile.synchronize

/**
 * Listener wybrania informacji dotyczących ustawień synchronizacji.
 */
internal class SynchronizeViewServerSetListener(private val view: SynchronizeView) :
    OnSynchronizationServerSet {
    override fun serverSet(info: SynchronizationServerInfo) {
        val isFirstReplication: Boolean = view._firstReplication
        val isSuperUser: Boolean = info.isSuperUser
        // Server info without a language type ends handling here, with no translations loaded and
        // no user list fetched.
        val languageType =
            info.languageType ?: return

        view.loadUITranslations(languageType)


        if (isFirstReplication && isSuperUser) {
            view._chooseUserMenu?.setEnabled(true)
            view.fetchUserList()
        }
    }
}
