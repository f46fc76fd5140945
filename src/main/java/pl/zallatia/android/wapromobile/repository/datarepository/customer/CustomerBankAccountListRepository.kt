/*
 * Converts the CustomerBankAccount elements in the given EntityData into DataTable rows. Each
 * account produces four rows: bank name, account number, description and a Yes/No default flag.
 * All four are passed to createRow with one group id and the fixed group name. The short getData
 * overload forwards to the full one with null sort and filter. The table is wrapped in Data with
 * the caller's DataSpecification.
 */
package pl.zallatia.android.wapromobile.repository.datarepository.customer

import ZallaTia.Common.Dictionary.ContextType
import ZallaTia.Common.Dictionary.Dictionary
import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityData
import ZallaTia.Common.Entity.IEntityElement
import ZallaTia.Common.Exception.LibraryException
import ZallaTia.Common.FilterManager
import ZallaTia.Common.Repository.ClientRequestInfo
import ZallaTia.Common.Repository.RepositoryIdentity
import ZallaTia.Common.SortManager
import ZallaTia.Data.Data
import ZallaTia.Data.DataSpecification
import ZallaTia.Data.DataTable
import ZallaTia.Data.IData
import pl.zallatia.android.wapromobile.WaproDictionary
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.entity.customer.CustomerBankAccount
import pl.zallatia.android.wapromobile.repository.datarepository.BaseListDbDataRepository

class CustomerBankAccountListRepository(repositoryIdentity : RepositoryIdentity) : BaseListDbDataRepository() {
    /**
     * Counter stored on the instance and incremented before each account, so the first account
     * gets group 1 and the second gets 2. It is not reset between getData calls, so numbering
     * continues from the previous call.
     */
    private var _groupId = 0
    private var GroupName = "Szczegóły"

    init {
        setIdentity(repositoryIdentity)
    }

    override fun getData(clientInformation: ClientRequestInfo, entityData: EntityData?, dataSpecification: DataSpecification): IData {
        return getData(clientInformation, entityData, dataSpecification, null, null)
    }

    override fun getData(clientInformation: ClientRequestInfo, entityData: EntityData?, dataSpecification: DataSpecification, orders: SortManager?, filterManager: FilterManager?): IData {
        val dataTable = DataTable()
        dataTable.loadColumns(createColumns())

        val entity = Entity(EntityType.CustomerBankAccount.value)
        // A null entityData gives an empty list, so the result holds only the columns and no rows.
        val entityElements = entityData?.getEntityElementList(entity) ?: listOf<IEntityElement>()

        for(entityElement in entityElements) {
            // A null element throws LibraryException with the translated message, while an element
            // of another type fails at the cast itself.
            val customerBankAccount = entityElement as CustomerBankAccount?
                ?: throw LibraryException(Dictionary.getInstance().translate("c3bd0b33-3909-4d4c-bea6-862934925aff", "Nie odnaleziono encji CustomerBankAccount w żądanych danych", ContextType.Error ))

            _groupId++

            val groupName = GroupName
            // Only an explicit true counts as default; false or null both give the No text.
            val defaultBankAccount = if(customerBankAccount.isDefault == true) WaproDictionary.YesButtonText else WaproDictionary.NoButtonText

            // All four rows of one account share its group id, e.g. the third account's rows all
            // get group 3.
            createRow(dataTable, ColumnBankNameName, customerBankAccount.bankName, _groupId, groupName );
            createRow(dataTable, ColumnAccountNumberName, customerBankAccount.accountNumber, _groupId, groupName );
            createRow(dataTable, ColumnDescriptionName, customerBankAccount.description, _groupId, groupName);
            createRow(dataTable, ColumnIsDefaultName, defaultBankAccount, _groupId, groupName);
        }

        val data = Data(dataTable)
        data.setSpecification(dataSpecification)

        return data
    }

    companion object {
        private val ColumnBankNameName = "Bank"
        private val ColumnAccountNumberName = "Nr rachunku"
        private val ColumnDescriptionName = "Opis"
        private val ColumnIsDefaultName = "Domyślne"
    }
}
