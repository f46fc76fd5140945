package pl.zallatia.android.wapromobile.repository

import ZallaTia.Common.FieldType
import ZallaTia.Common.Repository.RepositoryIdentity
import ZallaTia.Data.DbType
import ZallaTia.Data.SqlClient.DbParameterSingleValue
import pl.zallatia.android.wapromobile.repository.query.QueryFactory
import pl.zallatia.android.wapromobile.repository.query.RepositoryQuery
import pl.zallatia.android.wapromobile.repository.query.RepositoryQueryInfo
import pl.zallatia.android.wapromobile.repository.query.RepositoryQueryParameter
import pl.zallatia.android.wapromobile.utils.IQueryHookProvider
import pl.zallatia.android.wapromobile.utils.QueryHook

/**
 * Serves the queries of QueryFactory as RepositoryQuery definitions. Each query is built anew on
 * request without entity data; its bound values become the required parameters' defaults.
 */
class RepositoryQueryProvider : IRepositoryQueryProvider, IQueryHookProvider {
    companion object {
        @JvmStatic
        fun register() {
            val provider = RepositoryQueryProvider()
            provider.initialize()
            RepositoryQueryInfo.getInstance().initialize(provider, provider)
        }
    }

    // Nothing is cached: the query classes read the current settings when built.
    override fun initialize() {
    }

    override fun getQueryInfo(repositoryId: Int): RepositoryQuery? {
        val query = QueryFactory.getQuery(RepositoryIdentity(repositoryId), null) ?: return null
        val queryInfo = RepositoryQuery()
        queryInfo.setRepositoryId(repositoryId)
        queryInfo.setQuery(query.queryTemplate)
        for (dbParameter in query.parameterList) {
            val parameter = RepositoryQueryParameter()
            parameter.setMapping(dbParameter.name)
            parameter.setFieldType(toFieldType(dbParameter.type))
            parameter.setIsRequired(true)
            parameter.setDefaultValue((dbParameter as? DbParameterSingleValue)?.value)
            queryInfo.addRepositoryQueryParameter(parameter)
        }
        return queryInfo
    }

    // No column layout definitions are kept on the device.
    override fun getQueryHook(componentColumnLayoutDefinitionId: Int): QueryHook? = null

    private fun toFieldType(type: DbType?): FieldType = when (type) {
        DbType.Integer -> FieldType.Int
        DbType.Real -> FieldType.Decimal
        DbType.Text -> FieldType.String
        DbType.Blob -> FieldType.Image
        DbType.DateTime -> FieldType.Datetime
        DbType.Boolean -> FieldType.Bool
        else -> FieldType.None
    }
}
