/*
 * Builds a grouped attribute table that describes a customer's VAT (VIES) and GUS verification
 * state, taken from the first Customer element in the supplied entity data. The short getData
 * overload passes null sort and filter arguments to the full overload, which does not use them.
 * Rows are appended with the inherited createRow into a DataTable whose layout comes from
 * createColumns, and the table is then wrapped in Data with the caller's specification. The VIES
 * status and check-date rows are added every time, and the VAT number row is added only when both
 * country code and NIP are non-empty. The whole GUS group depends on an integration parameter.
 */
package pl.zallatia.android.wapromobile.repository.datarepository.customer

import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityData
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
import pl.zallatia.android.wapromobile.cacheddictionary.ParameterManager
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.entity.customer.Customer
import pl.zallatia.android.wapromobile.entity.parameter.ParameterType
import pl.zallatia.android.wapromobile.repository.datarepository.BaseListDbDataRepository

class CustomerCardVerificationsListRepository(repositoryIdentity: RepositoryIdentity?) :
    BaseListDbDataRepository() {
    /**
     * Group ids passed to createRow so that rows fall into two groups: 1 for the VAT/VIES rows and
     * 2 for the GUS rows.
     */
    private val _vatGroupId = 1
    private val _gusGroupId = 2

    init {
        setIdentity(repositoryIdentity)
    }

    /**
     * Labels are read from the application-wide Resources, so they are localized with whatever
     * resources the app currently has.
     */
    private val res: Resources = Application.getInstance().getApplication().getResources()

    @Throws(Exception::class)
    override fun getData(
        clientInformation: ClientRequestInfo,
        entityData: EntityData?,
        dataSpecification: DataSpecification
    ): IData {
        return getData(clientInformation, entityData, dataSpecification, null, null)
    }

    @Throws(Exception::class)
    override fun getData(
        clientInformation: ClientRequestInfo,
        entityData: EntityData?,
        dataSpecification: DataSpecification,
        orders: SortManager?,
        filterManager: FilterManager?
    ): IData {
        val customerEntity: Entity = Entity(EntityType.Customer.getValue())
        var customer: Customer? = null
        var columnName = ""
        var value: String? = ""
        var groupId = 0
        var groupName = ""

        // Only the first Customer element is used, and any others are ignored; a null entityData
        // also leaves customer null and reaches the exception below.
        customer = entityData?.getFirstElement(customerEntity) as Customer?

        if (customer == null) {
            // With no customer there is nothing to describe, so the call fails with a localized
            // message instead of returning an empty table.
            throw LibraryException(res.getString(R.string.customerNoData))
        }
        val dataTable: DataTable = DataTable()

        // Columns must be loaded before any createRow call, because rows are added into this
        // layout.
        dataTable.loadColumns(this.createColumns())

        /* vat group */

        if (customer.getViesStatus() == 1) {
            value = res.getString(R.string.Active)
        } else {
            value = res.getString(R.string.NoActive)
        }

        columnName = res.getString(R.string._columnStatusVIESName)
        groupId = _vatGroupId
        groupName = res.getString(R.string._vatGroupName)

        createRow(dataTable, columnName, value, groupId, groupName)

        // Both the country code and the NIP must be non-null and non-empty, otherwise the VAT
        // number row is left out; the shown value is the country code, a space, then the getNipl
        // result.
        if ((customer.getCountryCode() != null && customer.getCountryCode() != "") && (customer.getNip() != null && customer.getNip() != "")
        ) {

            columnName = res.getString(R.string._columnNumberVATName)
            value = customer.getCountryCode() + " " + customer.getNipl()
            groupId = _vatGroupId
            groupName = res.getString(R.string._vatGroupName)

            createRow(dataTable, columnName, value, groupId, groupName)
        }

        // A missing or empty check date is replaced by the ViesNoData label, so this row is
        // present in every result.
        if (customer.getViesCheckDate() != null && customer.getViesCheckDate() != "") {
            value = customer.getViesCheckDate() ?: ""
        } else {
            value = res.getString(R.string.ViesNoData)
        }

        columnName = res.getString(R.string._columnAskDateName)
        groupId = _vatGroupId
        groupName = res.getString(R.string._vatGroupName)

        createRow(dataTable, columnName, value, groupId, groupName)

        /* gus group */

        if (ParameterManager.getInteger(ParameterType.RegonCustomerIntegration, 1) == 1
        ) {
            // Both labels start as NoData, so an unknown status code or an unrecognized action
            // code still produces a row with that text.
            var gusStatusValue = res.getString(R.string.NoData)
            var gusActionValue = res.getString(R.string.NoData)

            // Status 1 maps to Active and 2 to recordDeleted; any other value keeps NoData.
            if (customer.getGusStatus() == 1) {
                gusStatusValue = res.getString(R.string.Active)
            }

            if (customer.getGusStatus() == 2) {
                gusStatusValue = res.getString(R.string.recordDeleted)
            }

            columnName = res.getString(R.string._gusStatus)
            value = gusStatusValue
            groupId = _gusGroupId
            groupName = res.getString(R.string._gusGroupName)

            createRow(dataTable, columnName, value, groupId, groupName)

            // With GUS status 0 only the status row appears; any non-zero status adds the action
            // row, and each of the three date rows appears only if its date is non-empty.
            if (customer.getGusStatus() != 0) {

                // Action "U" maps to the Ustawiono label and "A" to declinedByUser; null or any
                // other code keeps NoData.
                if (customer.getGusAction() != null && customer.getGusAction() == "U") {
                    gusActionValue = res.getString(R.string.Ustawiono)
                } else if (customer.getGusAction() != null && customer.getGusAction() == "A") {
                    gusActionValue = res.getString(R.string.declinedByUser)
                }

                columnName = res.getString(R.string._gusAction)
                value = gusActionValue
                groupId = _gusGroupId
                groupName = res.getString(R.string._gusGroupName)

                createRow(dataTable, columnName, value, groupId, groupName)

                if (customer.getGusCheckDate() != null && customer.getGusCheckDate() != "") {
                    columnName = res.getString(R.string._gusInfoUpdated)
                    value = customer.getGusCheckDate()
                    groupId = _gusGroupId
                    groupName = res.getString(R.string._gusGroupName)

                    createRow(dataTable, columnName, value, groupId, groupName)
                }

                if (customer.getGusDateBegin() != null && customer.getGusDateBegin() != "") {
                    columnName = res.getString(R.string._gusDateBegin)
                    value = customer.getGusDateBegin()
                    groupId = _gusGroupId
                    groupName = res.getString(R.string._gusGroupName)

                    createRow(dataTable, columnName, value, groupId, groupName)
                }

                if (customer.getGusDateEnd() != null && customer.getGusDateEnd() != "") {
                    columnName = res.getString(R.string._gusDateEnd)
                    value = customer.getGusDateEnd()
                    groupId = _gusGroupId
                    groupName = res.getString(R.string._gusGroupName)

                    createRow(dataTable, columnName, value, groupId, groupName)
                }

            }

        }

        // The caller's specification is attached to the wrapped table unchanged.
        val result: Data = Data(dataTable)
        result.setSpecification(dataSpecification)

        return result
    }
}
