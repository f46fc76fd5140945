/*
 * Holds a prepared single query together with whether it is paged, whether preparation succeeded,
 * and an optional error message.
 */
package pl.zallatia.android.wapromobile.repository

import ZallaTia.Data.SqlClient.DbExecuteSingleQuery

class PreparedDbQueryParameters {
    private var _query: DbExecuteSingleQuery? = null
    private var _isPaged = false
    /**
     * Starts as false, so a new instance counts as invalid until setIsValid(true) is called.
     */
    private var _isValid = false
    private var _errorMessage: String? = null

    fun getQuery(): DbExecuteSingleQuery? = _query

    fun setQuery(query: DbExecuteSingleQuery?) {
        _query = query
    }

    fun isPaged(): Boolean = _isPaged

    fun setIsPaged(isPaged: Boolean) {
        _isPaged = isPaged
    }

    fun isValid(): Boolean = _isValid

    fun setIsValid(isValid: Boolean) {
        _isValid = isValid
    }

    fun getErrorMessage(): String? = _errorMessage

    fun setErrorMessage(errorMessage: String?) {
        _errorMessage = errorMessage
    }
}
