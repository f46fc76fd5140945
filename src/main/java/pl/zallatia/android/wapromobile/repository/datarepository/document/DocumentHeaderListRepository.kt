/*
 * Builds a label/value detail table for a single document header. getData takes the Document out
 * of the supplied EntityData and loads the columns from createColumns. It then calls createRow in
 * a fixed sequence, tagging each row as a worth row or a basic row. Which rows are added depends
 * on the DocumentType, on parameters read through ParameterManager and on the application variant.
 * Values come from the document itself and from lookups: cached dictionaries for warehouse and
 * payment form, and repositories for delivery address, delivery form, shipping company, contacts,
 * signatures and attributes. Every label is read from the Resources captured at construction, and
 * the finished DataTable is wrapped in a Data that carries the caller's DataSpecification.
 */
package pl.zallatia.android.wapromobile.repository.datarepository.document

import ZallaTia.Common.Dictionary.ContextType
import ZallaTia.Common.Dictionary.Dictionary
import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityData
import ZallaTia.Common.Entity.EntityIdentity
import ZallaTia.Common.Entity.EntityState
import ZallaTia.Common.Exception.LibraryException
import ZallaTia.Common.FilterManager
import ZallaTia.Common.Repository.ClientRequestInfo
import ZallaTia.Common.Repository.RepositoryIdentity
import ZallaTia.Common.SortManager
import ZallaTia.Common.ValueFormatter
import ZallaTia.Data.Data
import ZallaTia.Data.DataSpecification
import ZallaTia.Data.DataTable
import ZallaTia.Data.IData
import android.content.res.Resources
import java.math.BigDecimal
import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.ApplicationVariant
import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.Variant
import pl.zallatia.android.wapromobile.cacheddictionary.CachedDictionaryManager
import pl.zallatia.android.wapromobile.cacheddictionary.ParameterManager
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.entity.attributes.Attribute
import pl.zallatia.android.wapromobile.entity.customer.Customer
import pl.zallatia.android.wapromobile.entity.customer.CustomerContact
import pl.zallatia.android.wapromobile.entity.customer.DeliveryAddress
import pl.zallatia.android.wapromobile.entity.dictionary.PaymentForm
import pl.zallatia.android.wapromobile.entity.dictionary.Warehouse
import pl.zallatia.android.wapromobile.entity.document.AppCardIdentifier
import pl.zallatia.android.wapromobile.entity.document.DeliveryForm
import pl.zallatia.android.wapromobile.entity.document.Document
import pl.zallatia.android.wapromobile.entity.document.DocumentStatus
import pl.zallatia.android.wapromobile.entity.document.DocumentType
import pl.zallatia.android.wapromobile.entity.document.ShippingCompany
import pl.zallatia.android.wapromobile.entity.parameter.ParameterType
import pl.zallatia.android.wapromobile.repository.attributes.AttributeRepository
import pl.zallatia.android.wapromobile.repository.attributes.AttributeValueBinarySignatureRepository
import pl.zallatia.android.wapromobile.repository.attributes.AttributeValueRepository
import pl.zallatia.android.wapromobile.repository.customer.CustomerContactRepository
import pl.zallatia.android.wapromobile.repository.customer.DeliveryAddressRepository
import pl.zallatia.android.wapromobile.repository.datarepository.BaseListDbDataRepository
import pl.zallatia.android.wapromobile.repository.document.DeliveryFormRepository
import pl.zallatia.android.wapromobile.repository.document.ShippingCompanyRepository
import pl.zallatia.android.wapromobile.utils.manager.LanguageManager

class DocumentHeaderListRepository(repositoryIdentity: RepositoryIdentity) : BaseListDbDataRepository() {

    /**
     * Application resources, set once in init. Every row label and the "zlozony" signature value
     * are read from here.
     */
    private lateinit var res: Resources

    /**
     * updateLang runs before res is captured, so any language setting it applies is in place when
     * the labels are later read from these resources.
     */
    init {
        setIdentity(repositoryIdentity)
        LanguageManager().updateLang()
        res = Application.getInstance().application.resources
    }

    /**
     * Delegates with null sorting and filtering. The five-argument overload never reads orders or
     * filterManager, so both entry points give the same table.
     */
    override fun getData(clientInformation: ClientRequestInfo,
                         entityData: EntityData?,
                         dataSpecification: DataSpecification): IData {
        return getData(clientInformation, entityData, dataSpecification, null, null)
    }

    override fun getData(clientInformation: ClientRequestInfo,
                         entityData: EntityData?,
                         dataSpecification: DataSpecification,
                         orders: SortManager?,
                         filterManager: FilterManager?): IData {
        val e = Entity(EntityType.Document.value)
        // A null entityData, or a null from getFirstElement, ends the call with a LibraryException
        // carrying the translated message. No partial table is returned.
        val entity = entityData?.getFirstElement(e) as Document? ?: throw LibraryException(Dictionary.getInstance().translate("c3bd0b33-3909-4d4c-bea6-862934925aff", res.getString(R.string.NoDocFiundEnc), ContextType.Error))

        val type = DocumentType.getType(entity.getType() ?: 0)
        val dataTable = DataTable()
        dataTable.loadColumns(createColumns())

        //variables
        val zero: BigDecimal = BigDecimal.ZERO

        // Null amounts fall back to zero so the formatters always get a number. For example, a
        // null worthNet is formatted as 0 with the "C" format.
        val worthNet = entity.getWorthNet() ?: zero
        val worthGross = entity.getWorthGross() ?: zero
        val discount = entity.getDiscount() ?: zero
        val currentPayAmount = entity.getCurrentPayAmount() ?: zero
        var currencyWorthNet: BigDecimal? = null
        var currencyWorthGross: BigDecimal? = null

        //formatters
        val worthNetFormatted = ValueFormatter.formatDoubleValue(worthNet.toDouble(), "C")
        val worthGrossFormatted = ValueFormatter.formatDoubleValue(worthGross.toDouble(), "C")
        // The discount uses the same "C" format as the amounts, with a percent sign appended after
        // formatting.
        val discountFormatted = ValueFormatter.formatDoubleValue(discount.toDouble(), "C") + "%"
        val currentPayAmountFormatted = ValueFormatter.formatDoubleValue(currentPayAmount.toDouble(), "C")
        val currencyWorthNetFormatted: String?
        val currencyWorthGrossFormatted: String?

        // prices are hidden on orders when the parameter is set to 4
        var hidePricesForOrderOdb = 0
        // If reading the parameter throws, the stack trace is printed and hidePricesForOrderOdb
        // stays 0, so prices are still shown.
        try
        {
            val showPriceViewValue = ParameterManager.getInteger(ParameterType.ShowPriceViewOnDocumentDetail)
            // Prices are hidden only when the parameter value is exactly 4 and the document is one
            // of the two order types. A null value or any other number leaves prices visible.
            if (showPriceViewValue != null
                    && showPriceViewValue == 4
                    && (type == DocumentType.ZamowienieOdb || type == DocumentType.ZamowienieDost))
                hidePricesForOrderOdb = 1
        } catch (e1: Exception)
        {
            e1.printStackTrace()
        }

        // The whole worth group is skipped for REM documents and for orders with hidden prices. A
        // positive discount takes the addition label; zero or a negative discount takes the
        // discount label.
        if (type != DocumentType.REM && hidePricesForOrderOdb != 1) {
            val discountBaseName = res.getString(if (discount > BigDecimal.ZERO) R.string.DHColumnAdditionName else R.string.DHColumnDiscountName)

            createRow(dataTable, res.getString(R.string.DHColumnWorthNetName), worthNetFormatted, WorthGroupId, res.getString(R.string.DHWorthGroupName))
            createRow(dataTable, res.getString(R.string.DHColumnWorthGrossName), worthGrossFormatted, WorthGroupId, res.getString(R.string.DHWorthGroupName))

            // Both branches add the same currency rows. Faktura and Paragon label currentPayAmount
            // as the current payment, while the two order types show the same value as an advance.
            // Every other type gets only net, gross and the discount row.
            when (type) {
                DocumentType.Faktura, DocumentType.Paragon -> {
                    // Currency rows appear only when a symbol is present and is not "PLN". A null
                    // symbol or "PLN" skips all four rows.
                    if (entity.getCurrencySymbol() != null && entity.getCurrencySymbol() != "PLN")
                    {
                        // Null currency amounts fall back to zero, as the base amounts do.
                        currencyWorthNet = entity.getCurrencyWorthNet() ?: zero
                        currencyWorthGross = entity.getCurrencyWorthGross() ?: zero
                        currencyWorthNetFormatted = ValueFormatter.formatDoubleValue(currencyWorthNet.toDouble(), "C")
                        currencyWorthGrossFormatted = ValueFormatter.formatDoubleValue(currencyWorthGross.toDouble(), "C")
                        createRow(dataTable, res.getString(R.string.DHColumnCurrencySymbolName), entity.getCurrencySymbol(), WorthGroupId, res.getString(R.string.DHWorthGroupName))
                        createRow(dataTable, res.getString(R.string.DHColumnCurrencyWorthNetName), currencyWorthNetFormatted, WorthGroupId, res.getString(R.string.DHWorthGroupName))
                        createRow(dataTable, res.getString(R.string.DHColumnCurrencyWorthGrossName), currencyWorthGrossFormatted, WorthGroupId, res.getString(R.string.DHWorthGroupName))
                        // The exchange rate is passed to createRow exactly as getCurrencyConverter
                        // returns it, with no formatting.
                        createRow(dataTable, res.getString(R.string.currRatetx), entity.getCurrencyConverter(), WorthGroupId, res.getString(R.string.DHWorthGroupName))
                    }
                    createRow(dataTable, res.getString(R.string.DHColumnCurrentPayAmountName), currentPayAmountFormatted, WorthGroupId, res.getString(R.string.DHWorthGroupName))
                }
                DocumentType.ZamowienieOdb, DocumentType.ZamowienieDost -> {
                    if (entity.getCurrencySymbol() != null && entity.getCurrencySymbol() != "PLN")
                    {
                        currencyWorthNet = entity.getCurrencyWorthNet() ?: zero
                        currencyWorthGross = entity.getCurrencyWorthGross() ?: zero
                        currencyWorthNetFormatted = ValueFormatter.formatDoubleValue(currencyWorthNet.toDouble(), "C")
                        currencyWorthGrossFormatted = ValueFormatter.formatDoubleValue(currencyWorthGross.toDouble(), "C")
                        createRow(dataTable, res.getString(R.string.DHColumnCurrencySymbolName), entity.getCurrencySymbol(), WorthGroupId, res.getString(R.string.DHWorthGroupName))
                        createRow(dataTable, res.getString(R.string.DHColumnCurrencyWorthNetName), currencyWorthNetFormatted, WorthGroupId, res.getString(R.string.DHWorthGroupName))
                        createRow(dataTable, res.getString(R.string.DHColumnCurrencyWorthGrossName), currencyWorthGrossFormatted, WorthGroupId, res.getString(R.string.DHWorthGroupName))
                        createRow(dataTable, res.getString(R.string.currRatetx), entity.getCurrencyConverter(), WorthGroupId, res.getString(R.string.DHWorthGroupName))
                    }
                    createRow(dataTable, res.getString(R.string.DHColumnAdvanceName), currentPayAmountFormatted, WorthGroupId, res.getString(R.string.DHWorthGroupName))
                }
                else -> {
                }
            }

            // The discount row closes the worth group. It is written for every type that reaches
            // this block.
            createRow(dataTable, discountBaseName, discountFormatted, WorthGroupId, res.getString(R.string.DHWorthGroupName))
        }

        // The number row is skipped only when the number is null. An empty string is still
        // written.
        if (entity.getNumber() != null)
            createRow(dataTable, res.getString(R.string.DHColumnDocumentNumberName), entity.getNumber(), BasicGroupId, res.getString(R.string.DHBasicGroupName))

        if (type != DocumentType.REM)
        {
            val customerId = entity.getCustomerId()
            // Customer.find is called only when there is a customer id. A missing customer gives a
            // null name and an empty code.
            val customer = if (customerId != null) Customer.find(customerId) else null
            val customerName = customer?.name
            val customerCode = customer?.systemId ?: ""

            // Any one condition shows the name: the visibility parameter is 1 (its default), the
            // document is New, or the variant is not MobileStorekeeper. So the code replaces the
            // name only for a saved document in the storekeeper variant when visibility is not 1.
            if (ParameterManager.getInteger(ParameterType.CustomerVisibility, 1) == 1 || entity.getState() == EntityState.New || Variant.getVariant() != ApplicationVariant.MobileStorekeeper)
                createRow(dataTable, res.getString(R.string.DHColumnCustomerName), customerName, BasicGroupId, res.getString(R.string.DHBasicGroupName))
            else
                createRow(dataTable, res.getString(R.string.CustomerCode), customerCode, BasicGroupId, res.getString(R.string.DHBasicGroupName))
        }

        when (type) {
            DocumentType.Wz, DocumentType.Su, DocumentType.REM, DocumentType.ZamowienieOdb, DocumentType.ZamowienieDost -> {
                // A null warehouse id is looked up as -1. A lookup that finds nothing still writes
                // the row, with an empty name.
                val warehouse = CachedDictionaryManager.getInstance().getDictionaryElement(EntityType.Warehouse, entity.getWarehouseId() ?: -1) as Warehouse?
                createRow(dataTable, res.getString(R.string.DHColumnWarehouseNameName), warehouse?.getName() ?: "", BasicGroupId, res.getString(R.string.DHBasicGroupName))
            }
            else -> {
            }
        }

        // Delivery address and delivery form rows are considered for every type not excluded here.
        // Faktura, Paragon, Wz, Su and ZamowienieOdb, for example, pass.
        if (type != DocumentType.Kp && type != DocumentType.Kw && type != DocumentType.Offer && type != DocumentType.REM && type != DocumentType.MP && type != DocumentType.Mw && type != DocumentType.PZ && type != DocumentType.PW && type != DocumentType.ZamowienieDost)
        {
            // The address row is added only when find returns an address. A null result skips it
            // silently.
            val deliveryAddress = DeliveryAddressRepository(null).find(EntityIdentity("DeliveryAddressId", entity.getDeliveryAddressId())) as DeliveryAddress?
            if (deliveryAddress != null) {
                // The address is joined as country, city and street, with the locum number
                // appended after a space when present. Country "PL", city "Gdańsk", street "Długa"
                // and locum "5" give "PL, Gdańsk, Długa 5".
                val address = if (deliveryAddress.getLocumNumber() != null) deliveryAddress.getCountryCode() + ", " + deliveryAddress.getCity() + ", " + deliveryAddress.getStreet() + " " + deliveryAddress.getLocumNumber()
                    else deliveryAddress.getCountryCode() + ", " + deliveryAddress.getCity() + ", " + deliveryAddress.getStreet()

                createRow(dataTable, res.getString(R.string.DHColumnDeliveryAddressName), address, BasicGroupId, res.getString(R.string.DHBasicGroupName))
            }

            // As with the address, the delivery form row is written only when the lookup returns a
            // form.
            val deliveryForm = DeliveryFormRepository(null).find(EntityIdentity("DeliveryFormId", entity.getDeliveryFormId())) as DeliveryForm?
            if (deliveryForm != null)
                createRow(dataTable, res.getString(R.string.DeliveryFormText), deliveryForm.getName(), BasicGroupId, res.getString(R.string.DHBasicGroupName))
        }

        if (type == DocumentType.ZamowienieOdb || type == DocumentType.ZamowienieDost || type == DocumentType.Offer)
        {
            val deliveryNumber = entity.getDeliveryNumber()
            // When no shipping company is found, the name starts as an empty string rather than
            // null.
            val shippingCompany = ShippingCompanyRepository(null).find(EntityIdentity("ShippingCompanyId", entity.getShippingCompanyId())) as ShippingCompany?
            var shippingCompanyName = if (shippingCompany != null) shippingCompany.getName() else ""
            // The row is skipped only when both the delivery number and the company name are null.
            // This can happen only when a company is found but has a null name.
            if (deliveryNumber != null || shippingCompanyName != null) {
                // Name "Courier" with number "123" gives "Courier, 123". With the number null or
                // empty, only the name is used. With an empty name, the delivery number is used,
                // even when it is null or empty.
                shippingCompanyName = if (shippingCompanyName != null && shippingCompanyName != "" && deliveryNumber != null && deliveryNumber != "")
                    "$shippingCompanyName, $deliveryNumber"
                else if (shippingCompanyName != null && shippingCompanyName != "")
                    shippingCompanyName
                else
                    deliveryNumber

                createRow(dataTable, res.getString(R.string.DHColumnDeliveryNumberAndShippingCompanyName), shippingCompanyName, BasicGroupId, res.getString(R.string.DHBasicGroupName))
            }

            // The tracking URL gets its own row. A "{NUMER}" placeholder is replaced by the
            // delivery number when one exists; otherwise the URL is shown with the placeholder
            // left in.
            if (shippingCompany != null && shippingCompany.getUrlTracking() != null) {
                var url = shippingCompany.getUrlTracking()

                if (url!!.contains("{NUMER}") && deliveryNumber != null) url = url.replace("{NUMER}", deliveryNumber)
                createRow(dataTable, res.getString(R.string.DHColumnUrlName), url, BasicGroupId, res.getString(R.string.DHBasicGroupName))
            }
        }

        // A missing status and KDocumentNotExists (a document not saved yet) both show as KNew, the
        // status it is saved with. The status row is written only when getStatusName gives a
        // non-empty name.
        val status = if (entity.getStatus() != null) { if (entity.getStatus() != DocumentStatus.KDocumentNotExists.value) entity.getStatus()!! else DocumentStatus.KNew.value } else DocumentStatus.KNew.value
        // A null or empty status name means no status row is written.
        val statusName = DocumentStatus.getStatusName(status)
        if (statusName != null && statusName != "")
            createRow(dataTable, res.getString(R.string.DHColumnStatusName), statusName, BasicGroupId, res.getString(R.string.DHBasicGroupName))

        // Wz and Su use their own issue-date labels. All other types use the generic label.
        var issueDateTxt = res.getString(R.string.DHColumnIssueDateName)
        when (type) {
            DocumentType.Wz -> issueDateTxt = res.getString(R.string.IssueDateLabelWZ)
            DocumentType.Su -> issueDateTxt = res.getString(R.string.IssueDateLabelSU)
            else -> {
            }
        }

        // The issue date row is written for every document type, formatted with "DSD".
        createRow(dataTable, issueDateTxt, ValueFormatter.formatDateValue(entity.getIssueDate(), "DSD"), BasicGroupId, res.getString(R.string.DHBasicGroupName))

        // Only these three types get issue place, payment form, payment date and contact rows.
        // Each row is written even when its value is empty.
        if (type == DocumentType.Faktura || type == DocumentType.Paragon || type == DocumentType.ZamowienieOdb) {
            createRow(dataTable, res.getString(R.string.DHColumnIssuePlaceName), entity.getIssuePlace() ?: "", BasicGroupId, res.getString(R.string.DHBasicGroupName))

            // A null payment form id is looked up as -1. When no form is found, the row shows an
            // empty name.
            val paymentForm = CachedDictionaryManager.getInstance().getDictionaryElement(EntityType.PaymentForm, entity.getPaymentFormId() ?: -1) as PaymentForm?
            createRow(dataTable, res.getString(R.string.DHColumnPaymentFormName), paymentForm?.getName() ?: "", BasicGroupId, res.getString(R.string.DHBasicGroupName))

            createRow(dataTable, res.getString(R.string.DHColumnPaymentDateName), ValueFormatter.formatDateValue(entity.getPaymentDate(), "DSD"), BasicGroupId, res.getString(R.string.DHBasicGroupName))

            val contact = CustomerContact.find(entity.getContactId() ?: -1)
            // The contact is shown as last name, a space, then first name. No contact found gives
            // an empty value.
            val contactStr = if (contact != null) contact.getLastName() + " " + contact.getFirstName() else ""
            createRow(dataTable, res.getString(R.string.DHColumnContactName), contactStr, BasicGroupId, res.getString(R.string.DHBasicGroupName))
        }

        // The source document number has a different label for orders than for Wz and Su. Only
        // orders get a completion date row, and only when the formatted date is non-empty.
        when (type) {
            DocumentType.ZamowienieDost, DocumentType.ZamowienieOdb -> {
                if (entity.getSourceDocNumber() != null && entity.getSourceDocNumber() != "")
                    createRow(dataTable, res.getString(R.string.DHColumnSourceDocNumberName), entity.getSourceDocNumber(), BasicGroupId, res.getString(R.string.DHBasicGroupName))

                val completionDateStr = ValueFormatter.formatDateValue(entity.getCompletionDate(), "DSD")
                if (completionDateStr != null && completionDateStr != "")
                    createRow(dataTable, res.getString(R.string.DHColumnCompletionDateName), completionDateStr, BasicGroupId, res.getString(R.string.DHBasicGroupName))
            }
            DocumentType.Wz, DocumentType.Su -> {
                if (entity.getSourceDocNumber() != null && entity.getSourceDocNumber() != "")
                    createRow(dataTable, res.getString(R.string.DHColumnTradeDocumentName), entity.getSourceDocNumber(), BasicGroupId, res.getString(R.string.DHBasicGroupName))
            }
            else -> {
            }
        }

        // The OR remarks row is skipped when it equals the ordinary remarks, so the same text is
        // not shown twice.
        if (entity.getOrRemarks() != null && entity.getOrRemarks() != "" && entity.getOrRemarks() != entity.getRemarks())
            createRow(dataTable, res.getString(R.string.orRemarksName), entity.getOrRemarks(), BasicGroupId, res.getString(R.string.DHBasicGroupName))

        if (entity.getRemarks() != null && entity.getRemarks() != "")
            createRow(dataTable, res.getString(R.string.DHColumnRemarksName), entity.getRemarks(), BasicGroupId, res.getString(R.string.DHBasicGroupName))

        if (entity.getTechRemarks() != null && entity.getTechRemarks() != "")
            createRow(dataTable, res.getString(R.string.techRemarks), entity.getTechRemarks(), BasicGroupId, res.getString(R.string.DHBasicGroupName))

        // A null type compares as 0 here. ZamowienieOdb can get a contact person row here in
        // addition to the contact row added above.
        val documentType = entity.getType() ?: 0
        if (entity.getContactId() != null && (documentType == DocumentType.ZamowienieDost.value || documentType == DocumentType.ZamowienieOdb.value)) {
            val contactName = CustomerContactRepository(null).getName(entity.getContactId()!!)
            createRow(dataTable, res.getString(R.string.ContactPerson2), contactName, BasicGroupId, res.getString(R.string.DHBasicGroupName))
        }

        // Offers show the same contact lookup under the order-person label instead.
        if (entity.getContactId() != null && documentType == DocumentType.Offer.value) {
            val contactName = CustomerContactRepository(null).getName(entity.getContactId()!!)
            createRow(dataTable, res.getString(R.string.OrderPerson), contactName, BasicGroupId, res.getString(R.string.DHBasicGroupName))
        }

        // The thumbnail query takes true for the customer signature and false for the user
        // signature. A null document id is queried as -1.
        val signatureRepository = AttributeValueBinarySignatureRepository(null)
        // Because && binds tighter than ||, the row appears when a stored thumbnail exists and the
        // attached file is absent or not Deleted. It also appears when an attached file exists and
        // is not Deleted, even with no stored thumbnail.
        if (signatureRepository.getThumbnail(entity.getDocumentId()  ?: -1, true) != null
            && (entity.getSignatureCustomerFile() == null || entity.getSignatureCustomerFile()!!.getState() != EntityState.Deleted)
            || (entity.getSignatureCustomerFile() != null && entity.getSignatureCustomerFile()!!.getState() != EntityState.Deleted))
            createRow(dataTable, res.getString(R.string.signText1), res.getString(R.string.zlozony), BasicGroupId, res.getString(R.string.DHBasicGroupName))

        // The user signature uses the same rule as the customer signature, with the false
        // thumbnail flag and the user signature file.
        if (signatureRepository.getThumbnail(entity.getDocumentId() ?: -1, false) != null
            && (entity.getSignatureUserFile() == null || entity.getSignatureUserFile()!!.getState() != EntityState.Deleted)
            || (entity.getSignatureUserFile() != null && entity.getSignatureUserFile()!!.getState() != EntityState.Deleted))
            createRow(dataTable, res.getString(R.string.signText2), res.getString(R.string.zlozony), BasicGroupId, res.getString(R.string.DHBasicGroupName))

        val attributeRepository = AttributeRepository(null)
        // Attribute definitions are read for the card type that getCardByDocType maps from the
        // numeric document type, passed as the string form of the card value.
        var attrList: List<Attribute>? = attributeRepository.getAttributeListForCardType(getCardByDocType(entity.getType() ?: 0).value.toString())

        //if dictionary is empty read from document
        val attrValues = entity.getDocAttributeValueList()

        // When the definitions for the card type are an empty list but the document carries
        // attribute values, the document's own attribute list is used instead. A null list is left
        // as is.
        if (attrList != null && attrList.isEmpty() && attrValues != null && !attrValues.isEmpty()) {
            attrList = entity.getAddAttrs()
        }

        // get attr values if empty
        val attributeValues = attrValues ?: AttributeValueRepository(null).getAttributeValueList(getCardByDocType(entity.getType() ?: 0), entity.getDocumentId() ?: -1)
        // Each attribute is compared with each value, and a row is added per matching id with a
        // non-empty value. Rows follow the attribute order, and two values with the same id give
        // two rows.
        if (attrList != null && !attrList.isEmpty() && attributeValues != null && !attributeValues.isEmpty()) {
            for (attr in attrList) {
                for (value in attributeValues) {
                    if (attr!!.getAttributeId() == value.getAttributeId() && value.value != null && value.value != "")
                        createRow(dataTable, attr.getName() ?: "", value.value, BasicGroupId, res.getString(R.string.DHBasicGroupName))
                }
            }
        }

        // The table is wrapped together with the caller's specification, and that Data is the
        // result of getData.
        val dataT = Data(dataTable)
        dataT.setSpecification(dataSpecification)
        return dataT
    }

    /**
     * Maps raw numeric type codes to card identifiers. For example, 3 gives DocOrder and 21 gives
     * DocFinanse; any code not listed, including the 0 used for a null type, gives None.
     */
    private fun getCardByDocType(docType: Int): AppCardIdentifier {
        return when (docType) {
            3, 4, 7 -> AppCardIdentifier.DocOrder
            11, 12, 18 -> AppCardIdentifier.DocWarehouse
            21, 22 -> AppCardIdentifier.DocFinanse
            1, 2 -> AppCardIdentifier.DocTrade
            else -> AppCardIdentifier.None
        }
    }

    companion object {
        /**
         * Group ids passed to createRow along with the group's display name. Worth rows use 1 and
         * every other row uses 2.
         */
        private const val WorthGroupId = 1
        private const val BasicGroupId = 2
    }
}
