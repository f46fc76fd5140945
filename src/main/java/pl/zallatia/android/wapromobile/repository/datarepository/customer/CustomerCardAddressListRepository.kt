/*
 * Builds a DataTable of address and contact rows for the first Customer element in the given
 * EntityData. The rows are city, postal code, street, locum number, region name, phone, e-mail and
 * homepage, in that order, all under the single contact group id. Labels come from Android string
 * resources, except the e-mail and www labels, which are fixed strings. The e-mail and homepage
 * rows use the longer createRow overload, which adds a type, a click action and an attribute
 * string. The table is wrapped in Data with the caller's DataSpecification.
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
import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.control.AttributeListClickAction
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.entity.customer.Customer
import pl.zallatia.android.wapromobile.entity.dictionary.CountryRegion
import pl.zallatia.android.wapromobile.repository.datarepository.BaseListDbDataRepository

class CustomerCardAddressListRepository internal constructor(repositoryIdentity: RepositoryIdentity) : BaseListDbDataRepository() {
    /**
     * Fixed group id shared by every row this repository produces.
     */
    private val _contactGroupId = 1

    private val ColumnEmailName = "e-mail"
    private val ColumnHomePageName = "www"

    init {
        setIdentity(repositoryIdentity)
    }

    override fun getData(clientInformation: ClientRequestInfo, entityData: EntityData?, dataSpecification: DataSpecification): IData {
        return getData(clientInformation, entityData, dataSpecification, null, null)
    }

    override fun getData(clientInformation: ClientRequestInfo, entityData: EntityData?, dataSpecification: DataSpecification, orders: SortManager?, filterManager: FilterManager?): IData {

        val entity = Entity(EntityType.Customer.value)

        val res = Application.instance.application.resources
        // A null entityData and a missing Customer both end in LibraryException with the
        // customerNoData message, before any table is created.
        var customer = entityData?.getFirstElement(entity) as Customer?
        if(customer == null)
            throw LibraryException(res.getString(R.string.customerNoData))

        val dataTable = DataTable()
        dataTable.loadColumns(createColumns())

        // The region lookup runs only when regionId is set; with no id, or no region found, the
        // region row gets a null value.
        val countryRegion = if(customer.regionId != null) CountryRegion.find(customer.regionId!!) else null
        val regionName = countryRegion?.name

        val cityName = res.getString(R.string.ColumnCityName)
        val cityValue = customer.city
        val cityGroupId =  _contactGroupId
        // The group name resource is read again for every row; each read gives the same text, so
        // all rows land in one named group.
        val cityGroupName = res.getString(R.string._contactGroupName)

        createRow(dataTable, cityName, cityValue, cityGroupId, cityGroupName)


        val postalCodeName = res.getString(R.string.ColumnPostalCodeName)
        val postalCodeValue = customer.postalCode
        val postalCodeGroupId =  _contactGroupId
        val postalCodeGroupName = res.getString(R.string._contactGroupName)

        createRow(dataTable, postalCodeName, postalCodeValue, postalCodeGroupId, postalCodeGroupName)

        val streetName = res.getString(R.string.ColumnStreetName)
        val streetValue = customer.street
        val streetGroupId =  _contactGroupId
        val streetGroupName = res.getString(R.string._contactGroupName)

        createRow(dataTable, streetName, streetValue, streetGroupId, streetGroupName)

        val locumNumberName = res.getString(R.string.ColumnLocumNumberName)
        val locumNumberValue = customer.locumNumber
        val locumNumberGroupId =  _contactGroupId
        val locumNumberGroupName = res.getString(R.string._contactGroupName)

        createRow(dataTable, locumNumberName, locumNumberValue, locumNumberGroupId, locumNumberGroupName)

        val regionName1 = res.getString(R.string.ColumnCountryRegionName)
        val regionValue = regionName
        val regionGroupId =  _contactGroupId
        val regionGroupName = res.getString(R.string._contactGroupName)

        createRow(dataTable, regionName1, regionValue, regionGroupId, regionGroupName)

        val phoneNumberName = res.getString(R.string.ColumnPhoneNoName)
        val phoneNumberValue = customer.phoneNumber
        val phoneNumberGroupId =  _contactGroupId
        val phoneNumberGroupName = res.getString(R.string._contactGroupName)

        createRow(dataTable, phoneNumberName, phoneNumberValue, phoneNumberGroupId, phoneNumberGroupName)

        val emailName = ColumnEmailName
        val emailValue = customer.email
        val emailGroupId =  _contactGroupId
        val emailGroupName = res.getString(R.string._contactGroupName)
        // With an address present the row gets type 301, SendEmail and the address as attribute;
        // without one it gets -1, NoAction and an empty attribute.
        val emailType = if(customer.email == null) -1 else 301
        val emailAttributeListClickAction = if(customer.email == null) AttributeListClickAction.NoAction else AttributeListClickAction.SendEmail
        val emailAttributeListAttribute = customer.email ?: ""

        createRow(dataTable, emailName, emailValue, emailGroupId, emailGroupName, emailType, emailAttributeListClickAction, emailAttributeListAttribute)

        val homepageName = ColumnHomePageName
        val homepageValue = customer.homepage
        val homepageGroupId =  _contactGroupId
        val homepageGroupName = res.getString(R.string._contactGroupName)
        // The homepage row uses type -1 whether or not a homepage is set.
        val homepageType = -1
        val homepageAttributeListClickAction = if(customer.homepage == null) AttributeListClickAction.NoAction else AttributeListClickAction.ShowUrl
        val homepageAttributeListAttribute = if(customer.homepage != null){
            val homepageValue = customer.homepage

            (if (homepageValue!!.indexOf("https://") > -1) "https://" else "http://")  + homepageValue.replace("http://", "").replace("https://", "")
        } else ""

        createRow(dataTable, homepageName, homepageValue, homepageGroupId, homepageGroupName, homepageType, homepageAttributeListClickAction, homepageAttributeListAttribute)

        val data = Data(dataTable)
        data.setSpecification(dataSpecification)

        return data
    }
}
