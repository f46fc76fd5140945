/*
 * Builds a read-only, one-group table of labelled values that describes a customer's sales
 * settings: payer, payment form, payment terms, discount, agreements, KSeF dates, yes/no flags,
 * enumerated options and loyalty figures. The three-argument getData passes nulls for sorting and
 * filtering to the five-argument version, which does all the work. That version takes the Customer
 * out of the supplied entity data and looks up the payer and the payment form through
 * Customer.find and the cached dictionary. It then adds one row per attribute through the
 * inherited createRow. Loyalty rows appear only when both the loyalty parameter check and the
 * access check pass, and the finished table is wrapped in a Data carrying the caller's
 * specification.
 */
package pl.zallatia.android.wapromobile.repository.datarepository.customer

import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityData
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
import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.WaproDictionary
import pl.zallatia.android.wapromobile.cacheddictionary.CachedDictionaryManager
import pl.zallatia.android.wapromobile.cacheddictionary.ParameterManager
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.entity.customer.Customer
import pl.zallatia.android.wapromobile.entity.dictionary.PaymentForm
import pl.zallatia.android.wapromobile.entity.parameter.ParameterType
import pl.zallatia.android.wapromobile.repository.accessDefinition.AccessCode
import pl.zallatia.android.wapromobile.repository.accessDefinition.AccessDefinitionRepository
import pl.zallatia.android.wapromobile.repository.accessDefinition.AccessRange
import pl.zallatia.android.wapromobile.repository.datarepository.BaseListDbDataRepository
import pl.zallatia.android.wapromobile.repository.loyalty.LoyaltyRedemptionRepository

class CustomerCardSaleListRepository(repositoryIdentity: RepositoryIdentity?) :
    BaseListDbDataRepository() {
    /**
     * Resolved once in init from the application instance; every row label, the Yes/No texts and
     * the option arrays come from it.
     */
    private val res: Resources

    /**
     * Every row created below uses this id together with the R.string._groupName label, so the
     * whole card forms a single group; the value is not reassigned in this class.
     */
    private var _groupId = 1

    init {
        // The caller's repository identity is handed to the base repository before anything else
        // in this instance runs.
        setIdentity(repositoryIdentity)

        res = Application.getInstance().application.resources
    }

    /**
     * Reads the loyalty parameter with a default of true, and any exception also yields true, so
     * when the parameter cannot be read the loyalty section depends on the access check alone.
     */
    private fun isLoyaltyProgramEnabled(): Boolean {
        try{
            return ParameterManager.getBoolean(
                ParameterType.LoyaltyProgramEnabled, true)
        }catch (ex: Exception){
            return true
        }
    }

    /**
     * Checks read access (KOdczyt) to the loyalty program; any exception counts as no access, so a
     * failing check hides the loyalty rows instead of failing the whole card.
     */
    private fun isLoyaltyProgramReadAllowed(): Boolean {
        try {
            return AccessDefinitionRepository(null).CheckAccessDefinition(
                AccessCode.KLoyaltyProgram,
                AccessRange.KOdczyt, null, null
            )
        } catch (ex: Exception) {
            return false
        }
    }

    @Throws(Exception::class)
    override fun getData(
        clientInformation: ClientRequestInfo, entityData: EntityData?,
        dataSpecification: DataSpecification
    ): IData {
        // Sorting and filtering are passed as null; callers without a SortManager or FilterManager
        // land here.
        return getData(clientInformation, entityData, dataSpecification, null, null)
    }

    @Throws(Exception::class)
    override fun getData(
        clientInformation: ClientRequestInfo, entityData: EntityData?,
        dataSpecification: DataSpecification, orders: SortManager?, filterManager: FilterManager?
    ): IData {
        val dataTable = DataTable()
        // Columns must be loaded before any createRow call adds rows to this table.
        dataTable.loadColumns(createColumns())

        val customerEntity: Entity = Entity(EntityType.Customer.value)
        // Fails with a localized LibraryException when entityData is null or holds no Customer
        // element, so every later step can rely on a non-null customerData.
        val customerData = (entityData?.getFirstElement(customerEntity)) as Customer?
            ?: throw LibraryException(res.getString(R.string.customerNoData))

        // With a payer set, the payer's name is shown (empty if the payer is not found)
        var payerNameValue = customerData.payerId.let { payerId ->
            if (payerId != null) Customer.find(payerId)?.name else customerData.name
        }

        // Stays null when the customer has no default payment form id or the cached dictionary
        // returns no element; the row below is still added with that null value.
        var paymentFormName = customerData?.defPaymentFormId?.let {
            CachedDictionaryManager.getInstance()
                .getDictionaryElement(EntityType.PaymentForm, it) as PaymentForm?
        }?.name

        // Null and false both lead to the No text; only an explicit true shows Yes.
        var halfPaySplitNamesText = WaproDictionary.YesButtonText
        if (customerData.isPersDataAgreement != true) {
            halfPaySplitNamesText = WaproDictionary.NoButtonText
        }

        // Rows keep the order in which they are created. The first six rows are added
        // unconditionally, while the later ones depend on their values being present.
        createRow(
            dataTable,
            res.getString(R.string.ColumnPayerName),
            payerNameValue,
            _groupId,
            res.getString(R.string._groupName)
        )

        createRow(
            dataTable,
            res.getString(R.string.ColumnPaymentFormName),
            paymentFormName,
            _groupId,
            res.getString(R.string._groupName)
        )
        createRow(
            dataTable,
            res.getString(R.string.ColumnTermReceivablesName),
            customerData.getTermReceivables(),
            _groupId,
            res.getString(R.string._groupName)
        )
        createRow(
            dataTable,
            res.getString(R.string.ColumnTermLiabilitiesName),
            customerData.getTermLiabilities(),
            _groupId,
            res.getString(R.string._groupName)
        )
        // A missing discount is shown as 0 in the "C" format instead of leaving the row out.
        createRow(
            dataTable,
            res.getString(R.string.ColumnDefDiscountName),
            ValueFormatter.formatDoubleValue(customerData.defDiscount?.toDouble() ?: 0.0, "C"),
            _groupId,
            res.getString(R.string._groupName)
        )
        createRow(
            dataTable,
            res.getString(R.string.ColumnCustomerDataAgreementName),
            halfPaySplitNamesText,
            _groupId,
            res.getString(R.string._groupName)
        )

        // Each KSeF date row is added only when the date is set, and it is formatted with the "DS"
        // pattern.
        if (customerData.getDateSendKSeF() != null) {
            createRow(
                dataTable,
                res.getString(R.string.DateSendKSeFLabel),
                ValueFormatter.formatDateValue(customerData.getDateSendKSeF(), "DS"),
                _groupId,
                res.getString(R.string._groupName)
            )
        }
        if (customerData.getDateReceiveKSeF() != null) {
            createRow(
                dataTable,
                res.getString(R.string.DateReceiveKSeFLabel),
                ValueFormatter.formatDateValue(customerData.getDateReceiveKSeF(), "DS"),
                _groupId,
                res.getString(R.string._groupName)
            )
        }

        // These nullable flags follow a three-way rule: null omits the row, true shows Yes and
        // false shows No; the same rule repeats for each flag down to ImporterGPSR.
        if (customerData.getStopSendingNotifications() != null) {
            createRow(
                dataTable,
                res.getString(R.string.StopSendingNotifications),
                if (customerData.getStopSendingNotifications() == true) res.getString(R.string.Yes) else res.getString(
                    R.string.No
                ),
                _groupId,
                res.getString(R.string._groupName)
            )
        }

        if (customerData.getCollectivePayments() != null) {
            createRow(
                dataTable,
                res.getString(R.string.CollectivePayments),
                if (customerData.getCollectivePayments() == true) res.getString(R.string.Yes)
                else res.getString(R.string.No),
                _groupId,
                res.getString(R.string._groupName)
            )
        }

        if (customerData.getInternal() != null) {
            createRow(
                dataTable,
                res.getString(R.string.Internal),
                if (customerData.getInternal() == true) res.getString(R.string.Yes) else res.getString(
                    R.string.No
                ),
                _groupId,
                res.getString(R.string._groupName)
            )
        }

        if (customerData.getCostCustomer() != null) {
            createRow(
                dataTable,
                res.getString(R.string.CostCustomer),
                if (customerData.getCostCustomer() == true) res.getString(R.string.Yes) else res.getString(
                    R.string.No
                ),
                _groupId,
                res.getString(R.string._groupName)
            )
        }

        if (customerData.getSugarTaxPayer() != null) {
            createRow(
                dataTable,
                res.getString(R.string.SugarTaxPayer),
                if (customerData.getSugarTaxPayer() == true) res.getString(R.string.Yes) else res.getString(
                    R.string.No
                ),
                _groupId,
                res.getString(R.string._groupName)
            )
        }

        if (customerData.getProducerGPSR() != null) {
            createRow(
                dataTable,
                res.getString(R.string.ProducerGPSR),
                if (customerData.getProducerGPSR() == true) res.getString(R.string.Yes) else res.getString(
                    R.string.No
                ),
                _groupId,
                res.getString(R.string._groupName)
            )
        }

        if (customerData.getImporterGPSR() != null) {
            createRow(
                dataTable,
                res.getString(R.string.ImporterGPSR),
                if (customerData.getImporterGPSR() == true) res.getString(R.string.Yes) else res.getString(
                    R.string.No
                ),
                _groupId,
                res.getString(R.string._groupName)
            )
        }

        if (customerData.splitPayment != null) {
            // The stored number is an index into the SplitPaymentOptions array. For example, with
            // a three-entry array the values 0 to 2 pick a label, while 3 or -1 add no row at all.
            val splitPaymentOptions = res.getStringArray(R.array.SplitPaymentOptions)
            // The fallback to 0 cannot take effect here because the surrounding check has already
            // ruled out null.
            val splitPaymentValue = customerData.splitPayment ?: 0
            if (splitPaymentValue >= 0 && splitPaymentValue < splitPaymentOptions.size) {
                createRow(
                    dataTable,
                    res.getString(R.string.SplitPaymentLabel),
                    splitPaymentOptions[splitPaymentValue],
                    _groupId,
                    res.getString(R.string._groupName)
                )
            }
        }

        if (customerData.getExciseData() != null) {
            // Same index rule as the split payment row: an excise value outside the
            // ExciseDataOptions bounds leaves the row out.
            val exciseDataOptions = res.getStringArray(R.array.ExciseDataOptions)
            val exciseValue = customerData.getExciseData() ?: 0
            if (exciseValue >= 0 && exciseValue < exciseDataOptions.size) {
                createRow(
                    dataTable,
                    res.getString(R.string.ExciseDataLabel),
                    exciseDataOptions[exciseValue],
                    _groupId,
                    res.getString(R.string._groupName)
                )
            }
        }

        if (customerData.getEmailKsef() != null) {
            // Same index rule again, against EmailKsefOptions.
            val emailKsefOptions = res.getStringArray(R.array.EmailKsefOptions)
            val emailKsefValue = customerData.getEmailKsef() ?: 0
            if (emailKsefValue >= 0 && emailKsefValue < emailKsefOptions.size) {
                createRow(
                    dataTable,
                    res.getString(R.string.EmailKsefLabel),
                    emailKsefOptions[emailKsefValue],
                    _groupId,
                    res.getString(R.string._groupName)
                )
            }
        }

        // Program lojalnościowy
        if (isLoyaltyProgramEnabled() && isLoyaltyProgramReadAllowed()) {
            // The points row is shown only when the customer has a point balance, even though
            // pending redemptions are looked up separately.
            if (customerData.getLoyalPoints() != null) {
                // Pobierz zablokowane punkty
                var redeemedPoints = LoyaltyRedemptionRepository().getPendingRedeemedPoints(customerData.customerId)
                // Pending redemptions are appended in brackets instead of being subtracted. For
                // example, 120 points with 20.50 pending shows "120 (-20.5)", and 20.00 pending
                // shows "120 (-20)" because stripTrailingZeros followed by toPlainString drops the
                // zeros without switching to exponent notation. A zero pending value shows the
                // bare balance.
                val points = if (redeemedPoints > BigDecimal.ZERO) {
                    "${customerData.getLoyalPoints()} (-${redeemedPoints.stripTrailingZeros().toPlainString()})"
                } else {
                    "${customerData.getLoyalPoints()}"
                }
                
                createRow(
                    dataTable,
                    res.getString(R.string.ColumnLoyalPointsName),
                    points,
                    _groupId,
                    res.getString(R.string._groupName)
                )
            }
            if (customerData.getLoyalAmount() != null) {
                // Loyalty amounts use the "C" format for BigDecimal values, as the discount row
                // does.
                createRow(
                    dataTable,
                    res.getString(R.string.ColumnLoyalAmountName),
                    ValueFormatter.formatBigDecimalValue(customerData.getLoyalAmount(), "C"),
                    _groupId,
                    res.getString(R.string._groupName)
                )
            }
            // Follows the same null, Yes and No rule as the flags above.
            if (customerData.getLoyalPrg() != null) {
                createRow(
                    dataTable,
                    res.getString(R.string.ColumnLoyalPrgName),
                    if (customerData.getLoyalPrg() == true) res.getString(R.string.Yes) else res.getString(
                        R.string.No
                    ),
                    _groupId,
                    res.getString(R.string._groupName)
                )
            }
            if (customerData.getLoyalPrgAmount() != null) {
                createRow(
                    dataTable,
                    res.getString(R.string.ColumnLoyalPrgAmountName),
                    ValueFormatter.formatBigDecimalValue(customerData.getLoyalPrgAmount(), "C"),
                    _groupId,
                    res.getString(R.string._groupName)
                )
            }
        }

        // The caller's DataSpecification is attached to the result so consumers receive the same
        // specification they requested.
        val resultData = Data(dataTable)
        resultData.specification = dataSpecification

        return resultData
    }
}
