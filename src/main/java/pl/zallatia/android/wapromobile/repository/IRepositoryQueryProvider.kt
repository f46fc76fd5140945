/*
 * Declares a source that maps a numeric repository id to its query description, or to null.
 */
package pl.zallatia.android.wapromobile.repository

import pl.zallatia.android.wapromobile.repository.query.RepositoryQuery

interface IRepositoryQueryProvider {

    @Throws(Exception::class)
    fun initialize()

    @Throws(Exception::class)
    fun getQueryInfo(repositoryId: Int): RepositoryQuery?
}
