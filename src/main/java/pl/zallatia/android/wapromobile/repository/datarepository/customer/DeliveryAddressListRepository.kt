/*
 * Turns the delivery addresses carried in a request's entity data into a flat attribute table for
 * display. The full getData overload gets the delivery-address elements from the entity data. For
 * each address it appends label/value rows that share one group number from the counter _groupId,
 * so the rows of one address belong together. Address fields always produce a row, optional fields
 * only when they hold text, and the phone and email rows also carry a click action.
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
import pl.zallatia.android.wapromobile.WaproDictionary
import pl.zallatia.android.wapromobile.control.AttributeListClickAction
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.entity.customer.DeliveryAddress
import pl.zallatia.android.wapromobile.repository.datarepository.BaseListDbDataRepository

class DeliveryAddressListRepository : BaseListDbDataRepository {
    private val res: Resources
    /**
     * Incremented before each address, so the first address gets group 1. It is a field and is
     * never reset, so a later call on the same instance continues numbering: two addresses, then a
     * second call with one address, give groups 1, 2 and then 3.
     */
    private var _groupId: Int = 0

    constructor(repositoryIdentity: RepositoryIdentity) : super() {
        identity = repositoryIdentity
        res = Application.instance.application.resources
    }

    /**
     * Delegates to the full overload with no sort or filter manager.
     */
    @Throws(Exception::class)
    override fun getData(clientInformation: ClientRequestInfo, entityData: EntityData?, dataSpecification: DataSpecification): IData? {
        return getData(clientInformation, entityData, dataSpecification, null, null)
    }

    @Throws(Exception::class)
    override fun getData(clientInformation: ClientRequestInfo, entityData: EntityData?, dataSpecification: DataSpecification, orders: SortManager?, filterManager: FilterManager?): IData? {
        // Columns are loaded before any row is added, because every createRow call below fills
        // this same table.
        val dt = DataTable()
        dt.loadColumns(createColumns())
        var data: Data

        // Pobranie kontekstowej listy adresów dostaw.
        val entity = Entity(EntityType.DeliveryAddress.value)
        // A null entity data or a null element list ends the call with null, not an empty table.
        val deliveryAddresses = entityData?.getEntityElementList(entity) ?: return null
        for (entityElement in deliveryAddresses) {
            // A null list entry aborts the whole call with a LibraryException carrying the
            // localized message, so no table is returned for the earlier addresses either.
            val element = entityElement as DeliveryAddress? ?: throw LibraryException(res.getString(R.string.NoDeliveryAdress))
            _groupId += 1
            // isDefault is compared with true, so both false and null show the No text.
            val `val` = element.isDefault
            var defaultText = WaproDictionary.NoButtonText
            if (`val` == true) {
                defaultText = WaproDictionary.YesButtonText
            }
            this.createRow(dt, res.getString(R.string.CountryCode), element.countryCode, _groupId, res.getString(R.string.GroupName))
            this.createRow(dt, res.getString(R.string.PostalCode), element.postalCode, _groupId, res.getString(R.string.GroupName))
            this.createRow(dt, res.getString(R.string.City), element.city, _groupId, res.getString(R.string.GroupName))
            this.createRow(dt, res.getString(R.string.Street), element.street, _groupId, res.getString(R.string.GroupName))

            val locumNumber = element.locumNumber
            if (locumNumber != null && locumNumber != "") {
                this.createRow(dt, res.getString(R.string.LocalNumber), locumNumber, _groupId, res.getString(R.string.GroupName))
            }

            val firmName = element.firmName
            if (firmName != null && firmName != "") {
                this.createRow(dt, res.getString(R.string.FirmNameSp), firmName, _groupId, res.getString(R.string.GroupName))
            }

            val firstName = element.firstName
            if (firstName != null && firstName != "") {
                this.createRow(dt, res.getString(R.string.Name), firstName, _groupId, res.getString(R.string.GroupName))
            }

            val lastName = element.lastName
            if (lastName != null && lastName != "") {
                this.createRow(dt, res.getString(R.string.Surname), lastName, _groupId, res.getString(R.string.GroupName))
            }

            val phoneNo = element.phoneNo
            if (phoneNo != null && phoneNo != "") {
                // Inside the non-empty guard phoneNo is never null, so this is always 300 and the
                // action below is always Call; the number is also passed as the action's value.
                val firstRowSettings = if (phoneNo == null) -1 else 300
                val action = if (phoneNo?.length?: 0 > 0) AttributeListClickAction.Call else AttributeListClickAction.NoAction
                this.createRow(dt, res.getString(R.string.Phone), phoneNo, _groupId, res.getString(R.string.GroupName), firstRowSettings, action, phoneNo ?: "")
            }

            val email = element.email
            if (email != null && email != "") {
                val action = if (email.length > 0) AttributeListClickAction.SendEmail else AttributeListClickAction.NoAction
                // The email row uses a fixed label and setting 301, paired with the send-email
                // action on the address itself.
                this.createRow(dt, "Email: ", email, _groupId, res.getString(R.string.GroupName), 301, action, email)
            }
            val remarks = element.remarks
            if (remarks != null && remarks != "") {
                this.createRow(dt, res.getString(R.string.Remarks), remarks, _groupId, res.getString(R.string.GroupName))
            }
            // The Yes/No default flag is always the last row of each address group.
            this.createRow(dt, res.getString(R.string.Default), defaultText, _groupId, res.getString(R.string.GroupName))
        }
        data = Data(dt)
        data.specification = dataSpecification
        return data
    }
}
