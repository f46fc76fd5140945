/*
 * Turns a repository identity and its request context into a ready DbExecuteSingleQuery. The
 * provider from RepositoryQueryInfo supplies the query text for the identity's id. In dynamic
 * queries, the #columns# and #joins# placeholders are filled from a query hook chosen by the
 * column layout definition id. The template is then paired with parameters built from the entity
 * data, and the result is wrapped in PreparedDbQueryParameters marked valid and paged as the query
 * info says.
 */
package pl.zallatia.android.wapromobile.repository

import ZallaTia.Common.Dictionary.ContextType
import ZallaTia.Common.Dictionary.Dictionary
import ZallaTia.Common.Entity.EntityData
import ZallaTia.Common.Exception.LibraryException
import ZallaTia.Common.FilterManager
import ZallaTia.Common.Repository.ClientRequestInfo
import ZallaTia.Common.Repository.RepositoryIdentity
import ZallaTia.Common.SortManager
import ZallaTia.Data.DataSpecification
import ZallaTia.Data.SqlClient.DbExecuteSingleQuery

import kotlin.jvm.JvmStatic

import pl.zallatia.android.wapromobile.repository.query.QueryParametersCreator
import pl.zallatia.android.wapromobile.repository.query.RepositoryQuery
import pl.zallatia.android.wapromobile.repository.query.RepositoryQueryInfo
import pl.zallatia.android.wapromobile.utils.IQueryHookProvider
import pl.zallatia.android.wapromobile.utils.QueryHook

class RepositoryDbQueryManager {

    companion object {

        @JvmStatic
        @Throws(Exception::class)
        fun prepareQueryParameters(
            identity: RepositoryIdentity?,
            clientRequestInfo: ClientRequestInfo,
            entityData: EntityData?,
            dataSpecification: DataSpecification,
            sortManager: SortManager?,
            filterManager: FilterManager?
        ): PreparedDbQueryParameters {
            // Three cases each end in a LibraryException with a translated message: a null
            // identity, a missing provider, and an unknown repository id. The last two share one
            // message key.
            if (identity == null) {
                throw LibraryException(
                    Dictionary.getInstance().translate(
                        "3c736391-0e49-41b5-961a-1c304716a318",
                        "Tożsamość repozytorium jest wymagana.",
                        ContextType.Error
                    )
                )
            }

            val repositoryQueryProvider = RepositoryQueryInfo.getInstance().getRepositoryQueryProvider()
                ?: throw LibraryException(
                    Dictionary.getInstance().translate(
                        "168b957c-80b7-4345-aefd-8030cfc2759b",
                        "Nie odnaleziono zapytania dla podanego repozytorium.",
                        ContextType.Error
                    )
                )

            val queryInfo: RepositoryQuery = repositoryQueryProvider.getQueryInfo(identity.id)
                ?: throw LibraryException(
                    Dictionary.getInstance().translate(
                        "168b957c-80b7-4345-aefd-8030cfc2759b",
                        "Nie odnaleziono zapytania dla podanego repozytorium.",
                        ContextType.Error
                    )
                )

            val query = DbExecuteSingleQuery()
            // Query info without text yields an empty template here instead of failing.
            var queryText = queryInfo.getQuery() ?: ""

            // Dynamic queries get their extra columns and joins from the column layout's query hook
            if (queryInfo.isDynamic()) {
                val componentColumnLayoutDefinitionId = clientRequestInfo.requestContext.componentColumnLayoutDefinitionId
                if (componentColumnLayoutDefinitionId != null) {
                    val queryHookProvider: IQueryHookProvider? = RepositoryQueryInfo.getInstance().getQueryHookProvider()
                    // When there is no hook provider, or no hook for the layout, an empty
                    // QueryHook is used. Both placeholders then become empty strings, the same as
                    // when no layout id is given. For example, a hook with columns ", x.Name" and
                    // no join clause turns "#columns#" into ", x.Name" and removes "#joins#".
                    val queryHook = queryHookProvider?.getQueryHook(componentColumnLayoutDefinitionId)
                        ?: QueryHook(null, null)
                    queryText = queryText
                        .replace("#columns#", queryHook.columns ?: "")
                        .replace("#joins#", queryHook.joinClause ?: "")
                } else {
                    queryText = queryText
                        .replace("#columns#", "")
                        .replace("#joins#", "")
                }
            }

            // Non-dynamic query text reaches the template unchanged. QueryParametersCreator
            // derives the parameter list from the query info and the entity data.
            query.setQueryTemplate(queryText)
            query.addParameterListWithValue(QueryParametersCreator.createParameterList(queryInfo, entityData))

            val parameters = PreparedDbQueryParameters()
            parameters.setQuery(query)
            // Validity is set only on this success path. Each failure above throws instead of
            // returning an invalid instance.
            parameters.setIsValid(true)
            parameters.setIsPaged(queryInfo.isPaged())
            return parameters
        }
    }
}
