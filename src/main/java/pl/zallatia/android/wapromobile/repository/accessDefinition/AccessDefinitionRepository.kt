/*
 * Decides whether the current user holds an access right by reading Allow from
 * dbo_AccessDefinition for a right code, a right level and an operation range. The public
 * CheckAccessDefinition overloads take either an AccessCode or a DocumentType, which is first
 * mapped to its code. Both delegate to the private CheckAccess, which queries level 0 and then
 * possibly level 1. On denial they can append a fixed message to a buffer the caller supplies. The
 * connector is resolved once in init and used for every check.
 */
package pl.zallatia.android.wapromobile.repository.accessDefinition

import ZallaTia.Common.Entity.EntityElement
import ZallaTia.Common.Entity.EntityIdentity
import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Common.Repository.RepositoryIdentity
import ZallaTia.Data.DbType
import ZallaTia.Data.SqlClient.DataBaseManager
import ZallaTia.Data.SqlClient.DbExecuteSingleQuery
import ZallaTia.Data.SqlClient.DbParameterSingleValue
import ZallaTia.Data.SqlClient.IDbConnector
import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.Configuration
import pl.zallatia.android.wapromobile.WaproMobileApplication
import pl.zallatia.android.wapromobile.entity.document.DocumentType
import pl.zallatia.android.wapromobile.repository.datarepository.BaseDbEntityRepository

class AccessDefinitionRepository(identity: RepositoryIdentity?) : BaseDbEntityRepository<EntityElement>(identity) {
    /**
     * Assigned in init from the connector for Configuration.databaseName. Every query in this
     * repository runs on it.
     */
    private var _connector: IDbConnector
    override fun find(entityIdentity: EntityIdentity): EntityElement? {
        return null
    }

    override fun modify(item: EntityElement): EntityElement? {
        return null
    }

    /**
     * Worked results: level 0 Allow 0 gives false without a level 1 query. Level 0 Allow 1 with
     * level 1 Allow 0 gives false. Level 0 Allow 1 with no level 1 row gives true, and no row at
     * either level gives false. Exceptions go to ExceptionHandler, and the method returns the
     * access found so far.
     */
    private fun CheckAccess(aAccessCode: AccessCode, aAccessRange: AccessRange): Boolean {
        var _access = false
        val parameterList: MutableList<DbParameterSingleValue?> = ArrayList()
        parameterList.add(createParameter("@AppRightId", DbType.Integer, aAccessCode.value))
        parameterList.add(createParameter("@RightLevel", DbType.Integer, 0))
        parameterList.add(createParameter("@Range", DbType.Integer, aAccessRange.value))
        val query = DbExecuteSingleQuery()
        query.queryTemplate = SelectQuery
        query.addParameterListWithValue(parameterList)
        try {
            // The transaction calls below run only when the replication-blocked flag's value is
            // exactly false.
            val canRunTransaction = WaproMobileApplication.isReplicationBlocked().value == false
            // The scalar is cast to Int?. Any other result type throws here, before _access is
            // set, so the catch leaves access false.
            var result = _connector.executeScalar(query) as Int?
            // The next right level is checked when level 0 has no entry or allows access
            val checkNextLevel: Boolean
            if (result != null) {
                _access = if (result == 0) false else true
                checkNextLevel = _access
            } else {
                _access = false
                checkNextLevel = true
            }
            if (checkNextLevel) {
                // The list was already handed to the level 0 query, so it is cleared and refilled
                // with RightLevel 1 for a new query object.
                parameterList.clear()
                if (canRunTransaction) _connector.beginTransaction("AccessDefinitionRepository/CheckAccess")
                parameterList.add(createParameter("@AppRightId", DbType.Integer, aAccessCode.value))
                parameterList.add(createParameter("@RightLevel", DbType.Integer, 1))
                parameterList.add(createParameter("@Range", DbType.Integer, aAccessRange.value))
                if (canRunTransaction) _connector.commitTransaction()
                val nextLevelQuery = DbExecuteSingleQuery()
                nextLevelQuery.queryTemplate = SelectQuery
                nextLevelQuery.addParameterListWithValue(parameterList)
                result = _connector.executeScalar(nextLevelQuery) as Int?
                if (result != null) {
                    // A level 1 row overrides level 0. A missing level 1 row falls through and
                    // returns the level 0 outcome.
                    return !(result == 0)
                }
            }
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }
        return _access
    }

    /**
     * A null aShowMsg counts as KAccessMsgShow. The message is appended only when access is
     * denied, showing is requested and a buffer is given.
     */
    fun CheckAccessDefinition(aAccessCode: AccessCode, aAccessRange: AccessRange, aShowMsg: AccessMsg?, message: StringBuffer?): Boolean {
        var aShowMsg = aShowMsg
        if (aShowMsg == null) {
            aShowMsg = AccessMsg.KAccessMsgShow
        }
        val _access = CheckAccess(aAccessCode, aAccessRange)
        if (!_access && aShowMsg == AccessMsg.KAccessMsgShow && message != null) message.append(_Message)
        return _access
    }

    /**
     * Document types missing from the mapping below are denied without a database query. When
     * showing is requested, they also get the message.
     */
    fun CheckAccessDefinition(aDocumentType: DocumentType, aAccessRange: AccessRange, aShowMsg: AccessMsg?, message: StringBuffer?): Boolean {
        var aShowMsg = aShowMsg
        aShowMsg = aShowMsg ?: AccessMsg.KAccessMsgShow
        val aAccessCode: AccessCode?
        aAccessCode = when (aDocumentType) {
            DocumentType.Faktura -> AccessCode.KAccFaktury
            DocumentType.Paragon -> AccessCode.KAccParagony
            DocumentType.ZamowienieOdb -> AccessCode.KAccZamOdb
            DocumentType.ZamowienieDost -> AccessCode.KAccZamDost
            DocumentType.Wz -> AccessCode.KAccMagWZ
            DocumentType.Su -> AccessCode.KAccMagSU
            DocumentType.Mw -> AccessCode.KAccMagMW
            DocumentType.RW -> AccessCode.KAccMagRW
            DocumentType.PW -> AccessCode.KAccMagPW
            DocumentType.PZ -> AccessCode.KAccMagPZ
            DocumentType.REM -> AccessCode.KAccMagREM
            DocumentType.RO -> AccessCode.KAccMagRO
            DocumentType.Kp -> AccessCode.KAccFinKP
            DocumentType.Kw -> AccessCode.KAccFinKW
            DocumentType.Offer -> AccessCode.KAccOffer
            else -> null
        }
        val _access = if (aAccessCode != null) CheckAccess(aAccessCode, aAccessRange) else false
        if (!_access && aShowMsg == AccessMsg.KAccessMsgShow && message != null) message.append(_Message)
        return _access
    }

    companion object {
        /**
         * Polish denial text appended to the caller's buffer.
         */
        private var _Message = "Nie masz przyznanych uprawnień do wykonania tej operacji"
        /**
         * Returns the Allow value for one right, level and range. CheckAccess treats 0 as denied
         * and any other integer as allowed.
         */
        private const val SelectQuery = "SELECT Allow FROM dbo_AccessDefinition WHERE AppRightId=@AppRightId AND RightLevel=@RightLevel AND Range=@Range"
    }

    /**
     * Runs once during construction, so _connector is set before any method can use it.
     */
    init {
        _connector = DataBaseManager.getInstance(Application.Companion.getInstance().getApplication().applicationContext).getDbManager(Configuration.databaseName).getDbConnector(Configuration.databaseName)
    }
}
