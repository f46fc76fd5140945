/*
 * Process-wide holder for the repository query provider and the query hook provider. Callers reach
 * the single instance through getInstance, and both getters return null until initialize has been
 * called.
 */
package pl.zallatia.android.wapromobile.repository.query

import kotlin.jvm.JvmStatic
import pl.zallatia.android.wapromobile.repository.IRepositoryQueryProvider
import pl.zallatia.android.wapromobile.utils.IQueryHookProvider

class RepositoryQueryInfo private constructor()
{
    companion object
    {
        @Volatile
        private var _instance: RepositoryQueryInfo? = null

        @JvmStatic
        fun getInstance(): RepositoryQueryInfo
        {
            // Double-checked locking: the Volatile field lets the unlocked check see a finished
            // instance, and the second check inside the lock stops two threads from each creating
            // one.
            if (_instance == null)
            {
                synchronized(RepositoryQueryInfo::class.java)
                {
                    if (_instance == null)
                    {
                        _instance = RepositoryQueryInfo()
                    }
                }
            }

            return _instance!!
        }
    }

    private var _queryHookProvider: IQueryHookProvider? = null

    private var _repositoryQueryProvider: IRepositoryQueryProvider? = null

    fun getQueryHookProvider(): IQueryHookProvider?
    {
        return _queryHookProvider
    }

    fun getRepositoryQueryProvider(): IRepositoryQueryProvider?
    {
        return _repositoryQueryProvider
    }

    /**
     * Calling it again replaces both providers.
     */
    fun initialize(repositoryQueryProvider: IRepositoryQueryProvider, queryHookProvider: IQueryHookProvider)
    {
        _repositoryQueryProvider = repositoryQueryProvider
        _queryHookProvider = queryHookProvider
    }
}
