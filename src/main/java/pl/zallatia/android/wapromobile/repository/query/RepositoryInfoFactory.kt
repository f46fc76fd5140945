/*
 * Maps a repository identity to the names of its primary key columns, using the RepositoryType
 * looked up from the identity's id.
 */
package pl.zallatia.android.wapromobile.repository.query

import ZallaTia.Common.Dictionary.ContextType
import ZallaTia.Common.Dictionary.Dictionary
import ZallaTia.Common.Exception.LibraryException
import ZallaTia.Common.Logger
import ZallaTia.Common.Repository.RepositoryIdentity
import pl.zallatia.android.wapromobile.repository.RepositoryType

class RepositoryInfoFactory
{
    @Throws(LibraryException::class)
    fun getPrimaryKeys(identity: RepositoryIdentity?): List<String>
    {
        val keys = ArrayList<String>()
        // A null identity is looked up as id 0. An id with no RepositoryType is logged and raises
        // a LibraryException with a translated message.
        val repositoryType = RepositoryType.getType(identity?.id ?: 0)
        if (repositoryType == null)
        {
            Logger.logMessage(Logger.LogType.Error, "Brakujący identyfikator repozytorium " + identity?.id)
            throw LibraryException(Dictionary.getInstance()
                    .translate("32415959-e11b-4461-b69b-c41733974393", "Brak definicji repozytorium", ContextType.Error))
        }

        // Each listed type yields exactly one key name, and the four document lists share
        // DocumentId. Any other known type returns an empty list rather than failing.
        when (repositoryType)
        {
            RepositoryType.OrderDocumentList,
            RepositoryType.TradeDocumentList,
            RepositoryType.WarehouseDocumentList,
            RepositoryType.OrderProducerList -> keys.add("DocumentId")
            RepositoryType.FinancialDocumentList -> keys.add("FinDocId")
            RepositoryType.CustomerList -> keys.add("CustomerId")
            RepositoryType.HistoryDocumentList -> keys.add("HistoryDocId")
            RepositoryType.WarehouseDocDetailList -> keys.add("WarehouseDocDetailId")
            RepositoryType.BillsList -> keys.add("BillId")
            RepositoryType.BarcodeList -> keys.add("BarcodeId")
            else ->
            {
            }
        }

        return keys
    }
}
