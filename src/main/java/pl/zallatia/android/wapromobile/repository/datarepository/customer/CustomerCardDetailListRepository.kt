/*
 * Turns one customer record into a display table of label/value rows split into three groups:
 * basic data, remarks, and custom attributes. getData reads the Customer from the supplied entity
 * data. It resolves dictionary, related-customer and VAT-group names, and turns flags into
 * localized yes/no or role text. It then appends rows in a fixed order through the inherited
 * createRow. Attribute rows pass through canShowItem, which asks the access-definition repository
 * for read permission. The finished table is wrapped in Data with the caller's specification.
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
import pl.zallatia.android.wapromobile.cacheddictionary.CachedDictionaryManager
import pl.zallatia.android.wapromobile.control.AttributeListClickAction
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.entity.attributes.AttributeType
import pl.zallatia.android.wapromobile.entity.customer.Customer
import pl.zallatia.android.wapromobile.entity.customer.CustomerAttributes
import pl.zallatia.android.wapromobile.entity.dictionary.CustomerClassification
import pl.zallatia.android.wapromobile.entity.dictionary.CustomerGroup
import pl.zallatia.android.wapromobile.repository.accessDefinition.AccessCode
import pl.zallatia.android.wapromobile.repository.accessDefinition.AccessDefinitionRepository
import pl.zallatia.android.wapromobile.repository.accessDefinition.AccessRange
import pl.zallatia.android.wapromobile.repository.customer.CustomerVatGroupRepository
import pl.zallatia.android.wapromobile.repository.datarepository.BaseListDbDataRepository

/**
 * The caller's identity is stored on the base class as the instance is constructed.
 */
class CustomerCardDetailListRepository(repositoryIdentity: RepositoryIdentity) : BaseListDbDataRepository() {
    init {
        identity = repositoryIdentity
    }

    /**
     * Shorter overload: passes null for sorting and filtering and shares the full overload's
     * result.
     */
    override fun getData(clientInformation: ClientRequestInfo, entityData: EntityData?, dataSpecification: DataSpecification): IData {
        return getData(clientInformation, entityData, dataSpecification, null, null)
    }

    override fun getData(clientInformation: ClientRequestInfo, entityData: EntityData?,
                         dataSpecification: DataSpecification, orders: SortManager?, filterManager: FilterManager?): IData {
        val customerEntity = Entity(EntityType.Customer.value)
        val customerAttributesEntity = Entity(EntityType.CustomerAttributes.value)

        // A Customer element is mandatory: if entityData is null or holds none, a LibraryException
        // with the localized no-data message is thrown before any table is built.
        val customer = entityData?.getFirstElement(customerEntity) as Customer?
                ?: throw LibraryException(Application.instance.application.resources.getString(R.string.customerNoData))

        val dataTable = DataTable()
        // Columns are loaded before any createRow call, so every row is added against an existing
        // column layout.
        dataTable.loadColumns(createColumns())

        val resources = Application.instance.application.resources

        // The classification is looked up only for a non-null id; an id with no dictionary entry
        // also gives a null name.
        val customerClassificationName = customer.classificationId?.let {
            (CachedDictionaryManager.getInstance().getDictionaryElement(EntityType.CustomerClassification, it) as CustomerClassification?)?.name
        }

        // Unlike the classification, a null group id is still looked up, as id 0.
        val customerGroupName = (CachedDictionaryManager.getInstance().getDictionaryElement(EntityType.CustomerGroup,
                customer.groupId ?: 0) as CustomerGroup?)?.name
        // A null flag counts as false. Both flags set gives "<recipient>, <supplier>"; only
        // supplier gives the supplier text with no leading comma; neither gives an empty string.
        var recipient = if (customer.isRecipient == true) resources.getString(R.string.RecipientValue) else ""
        recipient += (if (customer.isSupplier == true) (if (recipient.isNotEmpty()) ", " else "") + resources.getString(R.string.SupplierValue) else "")

        // Only taxPayer equal to 1 selects NIP; any other value selects PESEL.
        val taxPayer : String = if (customer.taxPayer == 1) TaxPayerNipValue else TaxPayerPeselValue
        val showWarning: String = if (customer.isShowWarning == true) resources.getString(R.string.TAK) else resources.getString(R.string.NIE)
        val promotionValue: String = if (customer.isInPromotion) resources.getString(R.string.TAK) else resources.getString(R.string.NIE)

        createRow(dataTable, resources.getString(R.string.ColumnFullNameName), customer.fullName, _basicGroupId,
                resources.getString(R.string._basicGroupName))
        createRow(dataTable, resources.getString(R.string.ColumnClassificationNameName), customerClassificationName, _basicGroupId,
                resources.getString(R.string._basicGroupName))
        createRow(dataTable, resources.getString(R.string.ColumnPriceGroupName), customerGroupName, _basicGroupId,
                resources.getString(R.string._basicGroupName))
        // These three labels come from the fixed constants below, not from localized resources.
        createRow(dataTable, ColumnNipName, customer.nip, _basicGroupId, resources.getString(R.string._basicGroupName))
        createRow(dataTable, ColumnPeselName, customer.pesel, _basicGroupId, resources.getString(R.string._basicGroupName))
        createRow(dataTable, ColumnRegonName, customer.regon, _basicGroupId, resources.getString(R.string._basicGroupName))
        // The country-code row is skipped when the code is null, whereas the other basic rows are
        // written even with a null value.
        customer.countryCode?.let {
                createRow(dataTable, resources.getString(R.string.ColumnCountryCodeName), customer.countryCode, _basicGroupId,
                resources.getString(R.string._basicGroupName)) }
        createRow(dataTable, resources.getString(R.string.ColumnRecipientSupplierName),
                recipient, _basicGroupId, resources.getString(R.string._basicGroupName))
        createRow(dataTable, resources.getString(R.string.ColumnTaxPayerName), taxPayer, _basicGroupId,
                resources.getString(R.string._basicGroupName))
        createRow(dataTable, resources.getString(R.string.ColumnSystemName), customer.systemId, _basicGroupId,
                resources.getString(R.string._basicGroupName))
        createRow(dataTable, resources.getString(R.string.ColumnInPromotion), promotionValue, _basicGroupId,
                resources.getString(R.string._basicGroupName))

        // The row is added whenever the id is set, even if Customer.find returns nothing and the
        // shown name is null.
        customer.idCustomerJst?.let {
            val customerJst= Customer.find(it)
            createRow(dataTable, resources.getString(R.string.ColumnCustomerJstName), customerJst?.name, _basicGroupId,
                    resources.getString(R.string._basicGroupName))
        }

        if (customer.isVatGroup == true) {
            createRow(dataTable, resources.getString(R.string.IsVatGroupLabel), resources.getString(R.string.TAK), _basicGroupId,
                    resources.getString(R.string._basicGroupName))
        }

        // The KSeF id row needs both idCustomerJst and kSeFId to be non-null.
        customer.idCustomerJst?.let {
            customer.kSeFId?.let {
                createRow(dataTable, resources.getString(R.string.ColumnKSeFIdName), customer.kSeFId, _basicGroupId,
                        resources.getString(R.string._basicGroupName))
            }
        }

        // Only the first VAT-group entry is used, and a representative row appears only if its
        // customerGroupId resolves to an existing Customer.
        customer.customerId?.let {
            val vatGroupRepository = CustomerVatGroupRepository(null)
            val customers = vatGroupRepository.getCustomerVatGroupList(it)
            if(customers.isNotEmpty()){
                customers[0].customerGroupId?.let {repId ->
                    val repCustomer = Customer.find(repId)
                    repCustomer?.let {repCustomer ->
                        createRow(dataTable, resources.getString(R.string.CustomerVatGroupRepLabel), repCustomer.name,
                                _basicGroupId, resources.getString(R.string._basicGroupName))
                    }
                }
            }
        }

        createRow(dataTable, resources.getString(R.string.ColumnDistinguishFeatName),
                customer.distinguishFeat, _remarksGroupId, resources.getString(R.string._remarksGroupName))
        createRow(dataTable, resources.getString(R.string.ColumnRemarksName), customer.remarks,
                _remarksGroupId, resources.getString(R.string._remarksGroupName))
        createRow(dataTable, resources.getString(R.string.ColumnShowWarningName),
                showWarning, _remarksGroupId, resources.getString(R.string._remarksGroupName))
        createRow(dataTable, resources.getString(R.string.ColumnWarningName),
                customer.warning, _remarksGroupId, resources.getString(R.string._remarksGroupName))

        // Attributes passed in entityData take precedence; the stored attributes are loaded by
        // customerId only when none were passed.
        var customerAttributes: CustomerAttributes? = entityData?.getFirstElement(customerAttributesEntity)
                as CustomerAttributes?
        if (customerAttributes == null && customer.customerId != null) {
            customerAttributes = CustomerAttributes.find(customer.customerId!!)
        }

        if (customerAttributes != null) {
            // Every attribute index is checked on its own, so hidden sequences leave no gap rows.
            for (index in 0 until customerAttributes.size) {
                if (canShowItem(customerAttributes.getSequence(index))) {
                    var fieldName: String? = customerAttributes.getName(index)
                    if (fieldName == null) {
                        // An unnamed attribute is labelled with the localized field text followed
                        // by its sequence. For example, sequence 3 gives that text with "3"
                        // appended.
                        fieldName = resources.getString(R.string.field) + customerAttributes.getSequence(index)
                    }

                    val attrValue = customerAttributes.getValue(index)

                    // Only a non-empty Hyperlink value gets the ShowUrlWithoutCheck click action,
                    // with the value itself as the action argument. Other attributes, and empty
                    // links, become plain rows.
                    if(attrValue != null && attrValue.isNotEmpty() && (customerAttributes.getAttributeType(index) == AttributeType.Hyperlink)) {
                        createRow(dataTable, fieldName, attrValue, _attributesGroupId,
                                resources.getString(R.string._attributesGroupName),-1,AttributeListClickAction.ShowUrlWithoutCheck,
                                attrValue)
                    }else{
                        createRow(dataTable, fieldName, attrValue,
                                _attributesGroupId, resources.getString(R.string._attributesGroupName))
                    }
                }
            }
        }

        // The caller's specification is attached to the result unchanged.
        val data = Data(dataTable)
        data.specification = dataSpecification
        return data
    }

    // Attribute fields 1..10 are guarded by access codes 101..110.
    private fun canShowItem(sequence: Int): Boolean {
        // Sequences outside 1..10 are always hidden. Inside, the access code is sequence + 100, so
        // sequence 4 checks code 104 for KOdczyt. A new AccessDefinitionRepository is created on
        // every call.
        if (sequence in 1..10) {
            val accessCode = AccessCode.getType(sequence + 100)
            return AccessDefinitionRepository(null).CheckAccessDefinition(accessCode,
                    AccessRange.KOdczyt, null, null)
        } else {
            return false
        }
    }

    companion object {
        private const val ColumnNipName = "NIP"
        private const val ColumnPeselName = "PESEL"
        private const val ColumnRegonName = "REGON"
        private const val TaxPayerNipValue = "NIP"
        private const val TaxPayerPeselValue = "PESEL"

        /**
         * Group ids are passed to createRow with each group's localized name, placing each row in
         * its section.
         */
        private const val _basicGroupId = 1
        private const val _remarksGroupId = 2
        private const val _attributesGroupId = 3
    }
}
