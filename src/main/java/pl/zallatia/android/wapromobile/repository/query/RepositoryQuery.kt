/*
 * Holds one stored query definition: its SQL text, owning repository and query ids, dynamic and
 * paged flags, and an ordered list of RepositoryQueryParameter entries. QueryParametersCreator
 * reads those entries through the iterator and binds them in the same order they were added.
 */
package pl.zallatia.android.wapromobile.repository.query

import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityElement
import ZallaTia.Common.Entity.EntityState
import pl.zallatia.android.wapromobile.entity.EntityType

class RepositoryQuery : EntityElement(EntityState.New, _entity)
{
    companion object
    {
        // Shared by every instance and passed to the EntityElement base, so every query reports
        // the RepositoryQuery entity type and starts in the New state.
        private val _entity = Entity(EntityType.RepositoryQuery.value)
    }
    
    private var _isDynamic: Boolean = false

    private var _isPaged: Boolean = false

    private var _query: String? = null

    private var _repositoryId: Int = 0

    private var _repositoryQueryId: Int = 0

    private val _parameters = ArrayList<RepositoryQueryParameter>()

    fun addAllRepositoryQueryParameter(queryParameterList: List<RepositoryQueryParameter>)
    {
        _parameters.addAll(queryParameterList)
    }

    fun addRepositoryQueryParameter(value: RepositoryQueryParameter)
    {
        this._parameters.add(value)
    }

    /**
     * Returns the backing list itself, so edits made by callers change the parameters this query
     * binds.
     */
    fun getParameters(): MutableList<RepositoryQueryParameter>
    {
        return _parameters
    }

    fun getQuery(): String?
    {
        return _query
    }

    fun setQuery(query: String?)
    {
        this._query = query
    }

    fun getRepositoryId(): Int
    {
        return _repositoryId
    }

    fun setRepositoryId(repositoryId: Int)
    {
        this._repositoryId = repositoryId
    }

    fun getRepositoryQueryId(): Int
    {
        return _repositoryQueryId
    }

    fun setRepositoryQueryId(repositoryQueryId: Int)
    {
        this._repositoryQueryId = repositoryQueryId
    }

    fun getRepositoryQueryParameterIterator(): Iterator<RepositoryQueryParameter>
    {
        return _parameters.iterator()
    }

    fun isDynamic(): Boolean
    {
        return _isDynamic
    }

    fun setIsDynamic(isDynamic: Boolean)
    {
        this._isDynamic = isDynamic
    }

    fun isPaged(): Boolean
    {
        return _isPaged
    }

    fun setIsPaged(isPaged: Boolean)
    {
        this._isPaged = isPaged
    }
}
