/*
 * Turns each CustomerContact element in the supplied entity data into a block of rows in one
 * DataTable, one numbered group per contact, covering name, phones, fax, e-mail, remarks and the
 * default flag. Phone and e-mail rows use the longer createRow form, which also carries a type
 * code, a click action (Call or SendEmail) and the value as context; the other rows use the short
 * form. The short getData overload passes null sort and filter arguments to the full overload,
 * which does not use them. Null is returned when entityData or its contact list is null, while a
 * null element inside the list throws.
 */
package pl.zallatia.android.wapromobile.repository.datarepository.customer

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

import android.content.res.Resources

import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.WaproDictionary
import pl.zallatia.android.wapromobile.control.AttributeListClickAction
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.entity.customer.CustomerContact
import pl.zallatia.android.wapromobile.repository.datarepository.BaseListDbDataRepository

class CustomerContactListRepository(repositoryIdentity: RepositoryIdentity?) :
    BaseListDbDataRepository() {
    /**
     * Instance-level group counter, incremented before each contact and never reset: two contacts
     * on the first call get groups 1 and 2, and the next call on the same instance starts at 3.
     */
    private var _groupId = 0

    init {
        setIdentity(repositoryIdentity)
    }

    private val res: Resources = Application.getInstance().getApplication().getResources()

    @Throws(Exception::class)
    override fun getData(
        clientInformation: ClientRequestInfo, entityData: EntityData?,
        dataSpecification: DataSpecification
    ): IData? {
        return getData(clientInformation, entityData, dataSpecification, null, null)
    }

    @Throws(Exception::class)
    override fun getData(
        clientInformation: ClientRequestInfo, entityData: EntityData?,
        dataSpecification: DataSpecification, orders: SortManager?, filterManager: FilterManager?
    ): IData? {
        // Columns are loaded before the entity lookup, so this table is built even on the paths
        // that end up returning null.
        val dataTable: DataTable = DataTable()
        dataTable.loadColumns(this.createColumns())

        val customerContactEntity: Entity = Entity(EntityType.CustomerContact.getValue())

        if (entityData != null) {
            val entityElementList: List<IEntityElement?>? =
                entityData.getEntityElementList(customerContactEntity)

            if (entityElementList != null) {
                for (entityElement: IEntityElement? in entityElementList) {
                    // A null list entry throws a LibraryException with a localized message and
                    // aborts the whole table; an element of another type fails at the cast
                    // instead.
                    val customerContact: CustomerContact =
                        entityElement as CustomerContact? ?: throw LibraryException(
                                res.getString(R.string.NoCustomerContactMsg)
                            )
                    var value: String
                    var phoneToCall: String?
                    var type: Int
                    var action: AttributeListClickAction

                    _groupId++

                    value = if (customerContact.isDefault() == true)
                        WaproDictionary.YesButtonText
                    else
                        WaproDictionary.NoButtonText

                    var columnName: String = res.getString(R.string.ColumnNameName)
                    var aContext: Any? = customerContact.getFirstName()
                    var groupName: String = res.getString(R.string.GroupNameDetails)

                    // Name values go straight into the cell, so a null first or last name is
                    // passed through as null.
                    createRow(dataTable, columnName, aContext, _groupId, groupName)

                    columnName = res.getString(R.string.ColumnLastNameName)
                    aContext = customerContact.getLastName()
                    groupName = res.getString(R.string.GroupNameDetails)

                    createRow(dataTable, columnName, aContext, _groupId, groupName)

                    columnName = res.getString(R.string.ColumnPhoneNoName)
                    phoneToCall = customerContact.getPhoneNo()
                    // Type 300 marks a phone value and -1 a missing one; an empty string still
                    // gets 300 but NoAction, because the action test also checks the length.
                    type = if (phoneToCall == null) -1 else 300
                    action =
                        if (phoneToCall == null || phoneToCall.length <= 0) AttributeListClickAction.NoAction else AttributeListClickAction.Call
                    // A null phone becomes "" as the click context, while the raw value, which may
                    // be null, is passed as the cell value.
                    aContext = if (phoneToCall == null) "" else phoneToCall
                    groupName = res.getString(R.string.GroupNameDetails)

                    // The long overload takes the type code, click action and context after the
                    // group name.
                    createRow(
                        dataTable,
                        columnName,
                        phoneToCall,
                        _groupId,
                        groupName,
                        type,
                        action,
                        aContext
                    )

                    columnName = res.getString(R.string.ColumnCellPhoneNoName)
                    phoneToCall = customerContact.getCellPhoneNo()
                    // The same mapping applies to the cell phone: null gives -1 with NoAction, ""
                    // gives 300 with NoAction, and any non-empty number gives 300 with Call.
                    type = if (customerContact.getCellPhoneNo() == null) -1 else 300
                    action =
                        if (phoneToCall == null || phoneToCall.length <= 0) AttributeListClickAction.NoAction else AttributeListClickAction.Call
                    aContext = if (phoneToCall == null) "" else phoneToCall
                    groupName = res.getString(R.string.GroupNameDetails)

                    createRow(
                        dataTable,
                        columnName,
                        phoneToCall,
                        _groupId,
                        groupName,
                        type,
                        action,
                        aContext
                    )

                    columnName = res.getString(R.string.ColumnFaxName)
                    aContext = customerContact.getFax()
                    groupName = res.getString(R.string.GroupNameDetails)

                    createRow(
                        dataTable, columnName, aContext, _groupId,
                        groupName
                    )

                    val email: String? = customerContact.getEmail()
                    // E-mail uses type 301 and SendEmail instead of the phone's 300 and Call, with
                    // the same null and empty-string rules.
                    type = if (email == null) -1 else 301
                    action =
                        if (email == null || email.length <= 0) AttributeListClickAction.NoAction else AttributeListClickAction.SendEmail
                    aContext = if (email == null) "" else email
                    groupName = res.getString(R.string.GroupNameDetails)

                    // The label for this row is the fixed companion constant, not a localized
                    // resource string.
                    createRow(
                        dataTable,
                        ColumnEmailName,
                        email,
                        _groupId,
                        groupName,
                        type,
                        action,
                        aContext
                    )

                    columnName = res.getString(R.string.ColumnRemarksName)
                    aContext = customerContact.getRemarks()
                    groupName = res.getString(R.string.GroupNameDetails)

                    createRow(
                        dataTable, columnName, aContext, _groupId,
                        groupName
                    )

                    // The Yes/No text worked out at the start of the loop is shown as the last row
                    // of each contact group.
                    columnName = res.getString(R.string.ColumnIsDefaultName)
                    aContext = value
                    groupName = res.getString(R.string.GroupNameDetails)

                    createRow(
                        dataTable, columnName, aContext, _groupId,
                        groupName
                    )
                }

                // Reached whenever the list is non-null; an empty list yields a Data that wraps a
                // table with columns but no rows.
                val result: Data = Data(dataTable)
                result.setSpecification(dataSpecification)
                return result
            }
        }

        // Reached when entityData is null or holds no contact list for the CustomerContact entity.
        return null
    }

    companion object {
        /**
         * Literal label for the e-mail row, used as the column name in place of a resource string.
         */
        private const val ColumnEmailName: String = "E-mail"
    }
}
