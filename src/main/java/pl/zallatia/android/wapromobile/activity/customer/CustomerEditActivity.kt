/*
 * Edits a customer in a wizard whose controls bind directly to one Customer and its
 * CustomerAttributes. onCreate loads the record from container data or saved state, or prepares a
 * new one, then adds the base, address, optional trade and end steps. Next on the last real step
 * opens a summary window whose result, like save, runs validateCustomer; that either stops at a
 * dialog or calls saveCustomer to persist and finish with the id. A VIES request and a GUS SOAP
 * chain fill the model; proceed advances the chain through _methodName until "Done" posts
 * _gusCallback to the UI thread. applyGusSslFix first installs a process-wide HTTPS trust manager.
 */
package pl.zallatia.android.wapromobile.activity.customer

import ZallaTia.Common.ControlLayoutInfo
import ZallaTia.Common.ElementDescription
import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityData
import ZallaTia.Common.Entity.EntityIdentity
import ZallaTia.Common.Entity.EntityState
import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Common.SortDirection
import ZallaTia.Common.SortSpecification
import ZallaTia.Controls.Buttons.ButtonStyle
import ZallaTia.Controls.CheckBox
import ZallaTia.Controls.ComboBox.ComboBox
import ZallaTia.Controls.DatePicker.DatePickerView
import ZallaTia.Controls.Dialog.MessageDialog
import ZallaTia.Controls.Dialog.OnClickListener
import ZallaTia.Controls.Events.OnSelectedChanged
import ZallaTia.Controls.KeyboardType
import ZallaTia.Controls.Label
import ZallaTia.Controls.Panel
import ZallaTia.Controls.TextBox.TextBox
import ZallaTia.Controls.Wizard.OnEndClicked
import ZallaTia.Controls.Wizard.OnSaveClicked
import ZallaTia.Controls.Wizard.OnSwitchClicked
import ZallaTia.Controls.Wizard.Step
import ZallaTia.Controls.Wizard.StepType
import ZallaTia.Controls.Wizard.Wizard
import ZallaTia.Replication.DBExecutor

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.text.Spanned
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.Toast

import androidx.core.content.ContextCompat

import java.io.ByteArrayInputStream
import java.io.InputStream
import java.math.BigDecimal
import java.nio.charset.StandardCharsets
import java.security.KeyStore
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Scanner
import java.util.regex.Pattern

import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

import org.ksoap2.HeaderProperty
import org.ksoap2.SoapEnvelope
import org.ksoap2.serialization.SoapObject
import org.ksoap2.serialization.SoapSerializationEnvelope
import org.ksoap2.transport.HttpTransportSE
import org.kxml2.kdom.Element
import org.kxml2.kdom.Node

import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.WaproDictionary
import pl.zallatia.android.wapromobile.WaproMobileApplication
import pl.zallatia.android.wapromobile.activity.BaseEditActivity
import pl.zallatia.android.wapromobile.activity.FakeStepType
import pl.zallatia.android.wapromobile.activity.WindowType
import pl.zallatia.android.wapromobile.activity.filter.BusinessFilter
import pl.zallatia.android.wapromobile.activity.filter.BusinessFilterFactory
import pl.zallatia.android.wapromobile.cacheddictionary.ParameterManager
import pl.zallatia.android.wapromobile.control.WizardHelper
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.entity.attributes.AttributeTextChangedListener
import pl.zallatia.android.wapromobile.entity.attributes.AttributeType
import pl.zallatia.android.wapromobile.entity.attributes.AttributeValue
import pl.zallatia.android.wapromobile.entity.customer.Customer
import pl.zallatia.android.wapromobile.entity.customer.CustomerAttributes
import pl.zallatia.android.wapromobile.entity.customer.CustomerContact
import pl.zallatia.android.wapromobile.entity.customer.CustomerStatus
import pl.zallatia.android.wapromobile.entity.dictionary.CountryRegion
import pl.zallatia.android.wapromobile.entity.dictionary.CustomerClassification
import pl.zallatia.android.wapromobile.entity.dictionary.CustomerGroup
import pl.zallatia.android.wapromobile.entity.document.DocumentStatus
import pl.zallatia.android.wapromobile.entity.parameter.ParameterType
import pl.zallatia.android.wapromobile.repository.RepositoryType
import pl.zallatia.android.wapromobile.repository.accessDefinition.AccessCode
import pl.zallatia.android.wapromobile.repository.accessDefinition.AccessDefinitionRepository
import pl.zallatia.android.wapromobile.repository.accessDefinition.AccessRange
import pl.zallatia.android.wapromobile.repository.attributes.AttributeDetailRepository
import pl.zallatia.android.wapromobile.repository.customer.CustomerContactRepository
import pl.zallatia.android.wapromobile.repository.customer.CustomerRepository
import pl.zallatia.android.wapromobile.repository.customer.CustomerVatGroupRepository
import pl.zallatia.android.wapromobile.repository.customer.DeliveryAddressRepository
import pl.zallatia.android.wapromobile.repository.datarepository.dictionary.CountryRegionRepository
import pl.zallatia.android.wapromobile.repository.datarepository.dictionary.CustomerClassificationRepository
import pl.zallatia.android.wapromobile.repository.datarepository.dictionary.CustomerGroupRepository
import pl.zallatia.android.wapromobile.utils.DatabaseQueryHelper

/**
 * Every WizardHelper control binds to _customer or an attribute element by property name, so edits
 * on any step write straight into the model; the GUS and VIES helpers write into the same object
 * and into the text boxes kept in fields below.
 */
class CustomerEditActivity : BaseEditActivity() {
    /**
     * Holds the most recently started worker thread; the VIES check and every GUS request assign
     * it, so it refers only to the latest one.
     */
    private var _thread: Thread? = null
    /**
     * Set to this inside createBaseInformationStep and used as the context for every Toast in the
     * class.
     */
    private var _context: Context? = null
    private var _wizard: Wizard? = null
    private var _customer: Customer? = null
    /**
     * Template from CustomerAttributes.prepareNew; for an existing customer the stored values from
     * _customerAttributesData are copied into it by attributeId. The controls bind to this list
     * and saveCustomer persists it.
     */
    private var _customerAttributes: CustomerAttributes? = null
    /**
     * Stored attribute values of an existing customer, read only in onCreate as the source of the
     * merge into _customerAttributes.
     */
    private var _customerAttributesData: CustomerAttributes? = null
    private var _stepBaseInformation: Step? = null
    private var _stepAddress: Step? = null
    private var _stepTrade: Step? = null
    private var _stepEnd: Step? = null
    /**
     * One MessageDialog reused by every validation dialog; each show rebuilds its content with
     * createDialog before showDialog.
     */
    private var _dialogCustomerInvalid: MessageDialog? = null
    private var _comboBoxVatGroup: ComboBox? = null
    private var _textBoxShortName: TextBox? = null
    private var _textBoxName: TextBox? = null
    private var _checkBoxIsRecipient: CheckBox? = null
    private var _checkBoxIsSupplier: CheckBox? = null
    private var _checkBoxViesCheck: CheckBox? = null
    private var _checkBoxDownloadGUSData: CheckBox? = null
    private var _ctx: Context? = null
    private var _regonTextBox: TextBox? = null
    private var _cityTextBox: TextBox? = null
    private var _postalCodeTextBox: TextBox? = null
    private var _streetTextBox: TextBox? = null
    private var _locumNumberTextBox: TextBox? = null
    /**
     * NIP handed over through the application for a quick create; onCreate copies it and
     * validateCustomer consumes and empties it, so the generated-name path runs once.
     */
    private var NewCustomerSetNIP: String = ""
    /**
     * Filled in saveCustomer on the write executor and returned to the caller by finish(true) as
     * the "NewCustomerId" extra.
     */
    private var NewCustomerId: Int = 0
    /**
     * Wizard step index at which next opens the summary instead of a further step; stays 2 when
     * the trade step is added and is set to 1 when it is left out.
     */
    private var LastWizardStep: Int = 2
    private var _regionComboBox: ComboBox? = null
    /**
     * Decides whether the trade step is built, by asking AccessDefinitionRepository for modify
     * rights on KKontrahenciDaneHandlowe.
     */
    private fun canShowPage(): Boolean {
        val ad = AccessDefinitionRepository(null)
        return ad.CheckAccessDefinition(AccessCode.KKontrahenciDaneHandlowe, AccessRange.KModyfikacja,null,null)
    }

    /**
     * The model must exist before the steps are built, because every control reads and binds to
     * _customer or the attribute elements at creation time.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Runs before any GUS request, so the HTTPS default socket factory already trusts the
        // bundled certificates when checkByNIP is used.
        applyGusSslFix()

        val windowTitle: String = resources.getString(R.string.WizardTitleCustomer)
        setWindowTitle(windowTitle)

        // The wizard must exist before the steps are added below; the step builders only return
        // Step objects and addControl attaches them.
        initializeWizard()

        try {
            val waproApp: WaproMobileApplication = application as WaproMobileApplication
            var customerId : Int? = null

            // Container data for this window wins over saved state: a caller opening the editor
            // for a given customer stores an EntityData there with the id under "CustomerId".
            val customerData: EntityData? = waproApp.getContainerData(WindowType.CustomerEdit.value) as EntityData?

            if (customerData != null) {
                customerId = customerData.getValue(Entity(EntityType.Customer.value), "CustomerId") as Int?
            } else {
                // When the activity is recreated without container data, the id written by
                // onSaveInstanceState is used; no id at all means a new customer.
                if (savedInstanceState != null) {
                    if (savedInstanceState.containsKey(KEY_CUSTOMER_ID)) {
                        customerId = savedInstanceState.getInt(KEY_CUSTOMER_ID)
                    }
                }
            }

            // Existing customer: _isNew is cleared, which later suppresses default values and
            // preselection in the attribute controls and switches the trade step to its edit
            // layout.
            if (customerId != null) {
                _isNew = false
                _customer = Customer.find(customerId)

                _customerAttributesData = CustomerAttributes.find(customerId)
                _customerAttributes = CustomerAttributes.prepareNew()

            // Each stored attribute replaces the first template entry with the same attributeId;
            // stored attributes with no match in the template are dropped. If the list is not a
            // MutableList the safe cast yields null and nothing is replaced, and with no stored
            // values the template keeps its defaults.
            val attributesEmpty = _customerAttributesData?.attrValueList?.isEmpty() ?: true
            if (!attributesEmpty) {
                val count: Int = _customerAttributesData?.size ?: 0

                for (i in 0..<count) {
                    val attrFromData: AttributeValue? = _customerAttributesData?.getAttributeValueObj(i)

                    if (attrFromData != null) {
                        val targetList = _customerAttributes?.attrValueList

                        targetList?.let { list ->
                            for (j in list.indices) {
                                if (list[j]?.attributeId == attrFromData.attributeId) {
                                    (list as? MutableList<AttributeValue>)?.set(j, attrFromData)
                                    break
                                }
                            }
                        }
                    }
                }
            }
            } else {
                // New customer: a blank Customer and a fresh attribute template, with prepareNew
                // setting the initial values.
                _customer = Customer()
                _customerAttributes = CustomerAttributes.prepareNew()
                _customer?.prepareNew()
                // A non-empty NIP here means the customer is created at once: the application
                // field is emptied so it is used once, and validateCustomer fills a generated name
                // and the NIP, then saves if its checks pass. This runs before the steps below are
                // built.
                NewCustomerSetNIP = (application as WaproMobileApplication).NewCustomerNip
                if ((NewCustomerSetNIP.isNotEmpty())) {
                    (application as WaproMobileApplication).NewCustomerNip=""
                    validateCustomer()
                }
            }

            // Layout orders 1 to 4 put the steps in sequence; the end step keeps order 4 even when
            // the trade step is left out.
            _stepBaseInformation = createBaseInformationStep()
            _wizard?.addControl(
                _stepBaseInformation,
                ControlLayoutInfo(1, null)
            )

            _stepAddress = createAddressStep()
            _wizard?.addControl(_stepAddress, ControlLayoutInfo(2, null))

            // Without modify rights on trade data the step is not created, so _stepTrade stays
            // null and showFakeStepSummary skips its validation.
            if (canShowPage()) {
                _stepTrade = createTradeStep()
                _wizard?.addControl(_stepTrade, ControlLayoutInfo(3, null))
            } else {
                LastWizardStep = 1
            }
            _stepEnd = createEndStep()
            _stepEnd?.setStepType(StepType.End)
            _wizard?.addControl(_stepEnd, ControlLayoutInfo(4, null))
            // This listener intercepts next on the last real step and opens the summary window
            // instead.
            _wizard?.setOnSwitchToNextClicked(_switchToNextClicked)
            _wizard?.afterInitialize()
            _wizard?.requestFocus()
        } catch (er: Exception) {
            // Any failure while building is passed to ExceptionHandler; the activity stays open
            // with whatever steps were already added.
            ExceptionHandler.handleException(er)
        }
    }

    /**
     * Wraps the wizard in a full-size vertical LinearLayout set as the content view. Save and end
     * listeners are attached here; the next listener is attached later in onCreate, after
     * LastWizardStep is known.
     */
    private fun initializeWizard() {
        val customerLayout: LinearLayout = LinearLayout(this)
        customerLayout.setOrientation(LinearLayout.VERTICAL)
        customerLayout.setLayoutParams(
            ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )

        _wizard = Wizard(this)
        _wizard!!.setMenuCancelIcon(ContextCompat.getDrawable(this, R.drawable.ico_cancel))
        _wizard?.setOnSaveClicked(_saveClicked)
        _wizard?.setOnEndClicked(_endClicked)

        customerLayout.addView(_wizard)
        this.setContentView(customerLayout)

    }

    /**
     * Validates the trade step when it exists, then hands the customer and attributes to the
     * CustomerCard window through application container data and starts it for result with request
     * code CUSTOMER_SUMMARY. onActivityResult continues from there.
     */
    private fun showFakeStepSummary() {

        if (_stepTrade!=null && !_stepTrade!!.validate()) {
            _wizard?.validationError()
            return
        }
        _wizard?.setupSteps()
        val ed: EntityData = EntityData()
        val eFake: Entity = Entity(EntityType.Customer.value)
        val waproApp: WaproMobileApplication =application as WaproMobileApplication
        ed.addEntityElement(eFake, _customer)
        ed.addEntityElement(
            Entity(EntityType.CustomerAttributes.value),
            _customerAttributes
        )
        // Flags read by the card window: not a review, four steps with index 3 current, and
        // StateNew below.
        ed.setValue(eFake, "IsReview", false)
        ed.setValue(eFake, "Title", resources.getString(R.string.StepEndTitle))
        ed.setValue(eFake, "StepsCount", 4)
        ed.setValue(eFake, "CurrentStepIndex", 3)
        // StateNew is the same condition that makes validateCustomer refuse to save: a new
        // customer, no contact stored under id -1, and CustomerContactNeeded equal to 1.
        ed.setValue(eFake, "StateNew", (_customer?.state == EntityState.New && !hasCustomerContact(-1) && (ParameterManager.getInteger(ParameterType.CustomerContactNeeded,0) == 1)))
        waproApp.addContainerData(WindowType.CustomerCard.value, ed)
        waproApp.startActivityForResult(
            this@CustomerEditActivity,
            WindowType.CustomerCard,
            FakeStepType.CUSTOMER_SUMMARY.value
        )
    }

    /**
     * Checks a VAT number with the VIES checkVat SOAP operation and writes the outcome into the
     * customer. Nothing is reported to the user on success; without a connected active network a
     * Toast is shown and no request is made.
     */
    private fun createSoapRequestWithWSDLForVies(vatNumber: String?, countryCode: String?) {
        val cm: ConnectivityManager =
            this.getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager

        if (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo()!!.isConnected()) {
            // Dane SOAP
            val NAMESPACE: String = "urn:ec.europa.eu:taxud:vies:services:checkVat:types"
            val METHOD_NAME: String = "checkVat"
            val SOAP_ACTION: String = ""
            // The service address comes from the app configuration preferences.
            val URL: String = pl.zallatia.android.wapromobile.utils.preferences.AppConfigurationPref(this).getViesUrl()
            val country: String? = countryCode
            val number: String? = vatNumber

            // The call runs on a new thread because network access is not allowed on the main
            // thread; the results are written into _customer from that thread.
            _thread = Thread(Runnable {
                val request: SoapObject = SoapObject(NAMESPACE, METHOD_NAME)

                request.addProperty("countryCode", country)

                request.addProperty("vatNumber", number)

                val envelope: SoapSerializationEnvelope =
                    SoapSerializationEnvelope(SoapEnvelope.VER11)

                envelope.bodyOut = request
                envelope.encodingStyle = "http://www.w3.org/2003/05/soap-encoding"
                envelope.dotNet = true
                envelope.setOutputSoapObject(request)

                val transporte: HttpTransportSE = HttpTransportSE(URL)

                // Errors from the call are discarded; the response is then read from whatever
                // bodyIn holds, and a null bodyIn leaves the customer unchanged.
                try {
                    transporte.call(SOAP_ACTION, envelope)
                } catch (e: Exception) {
                }

                var str: SoapObject? = envelope.bodyIn as SoapObject?

                if (envelope.bodyIn != null) {
                    str = envelope.bodyIn as SoapObject

                    // A "valid" value of "true" sets VIES status 1, anything else 0; both branches
                    // record the request date.
                    if (str.getPropertyAsString("valid") == "true") {
                        try {
                            _customer?.setViesStatus(1)
                            // The request date is cut at the first "+": replacing "+" by "end" and
                            // splitting on "end" keeps only the leading part, so a value such as
                            // D+02:00 becomes D.
                            _customer?.viesCheckDate = (
                                str.getPropertyAsString("requestDate")
                                    .replace("+", "end").split("end")[0]
                            )
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    } else {
                        try {
                            _customer?.setViesStatus(0)
                            _customer?.viesCheckDate = (
                                str.getPropertyAsString("requestDate")
                                    .replace("+", "end").split("end")[0]
                            )
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }

            })

            _thread!!.start()
        } else {
            Toast.makeText(_context, this.getResources().getString(R.string.noConnection), 1).show()
        }
    }

    /**
     * Builds the first step, whose controls write into _customer as the user edits. After the
     * fixed fields it adds one control per visible customer attribute, chosen by attribute type,
     * dictionary and list values.
     */
    private fun createBaseInformationStep(): Step {
        val step: Step = WizardHelper.createStep(this, resources.getString(R.string.StepBaseInformationTitleCustomer), resources.getString(R.string.StepBaseInformationTitleCustomer))

        try {
            val displayPage = WizardHelper.createPagePanel(this)

            // With RegonCustomerIntegration equal to 1 (also the default) the NIP box is added
            // here, before the GUS checkbox, and that checkbox is visible. Otherwise the checkbox
            // is hidden and the NIP box is added further down, still at order 1.
            val displayRegonTextBox = ParameterManager.getInteger(ParameterType.RegonCustomerIntegration, 1) == 1

            step.isFocusable = false
            step.isFocusableInTouchMode = true

            // Hidden panel that initGusCombo fills with a unit chooser when a GUS search returns
            // several units.
            baseGUSChoosePanel = WizardHelper.createGroupPanel(this)
            displayPage.addControl(baseGUSChoosePanel, ControlLayoutInfo(1, null))
            baseGUSChoosePanel?.setVisible(false)

            baseInfoPanel = WizardHelper.createGroupPanel(this)

            if (displayRegonTextBox) {
                val regonTextBox: TextBox? = WizardHelper.addTextBoxControl(this, baseInfoPanel!!, 1, _customer, "Nip", "NIP", false, true, true)
                regonTextBox!!.setKeyboardType(KeyboardType.Numeric)
            }

            _checkBoxDownloadGUSData = WizardHelper.addAdditionalCheckBoxControl(this, baseInfoPanel!!, 2, resources.getString(R.string.getGusData))
            // Checking starts a GUS lookup; it needs a non-empty nip and a nipl of exactly 10
            // characters, otherwise a Toast explains and the box is unchecked. Unchecking clears
            // the GUS-filled fields through clearGUSMultidata. Exceptions from either path are
            // rethrown as RuntimeException.
            _checkBoxDownloadGUSData?.setOnCheckedChangeListener({ a: CompoundButton, isChecked: Boolean ->
                if (isChecked) {
                    if (_customer?.nip == null || _customer?.nip == "") {
                        Toast.makeText(_context, resources.getString(R.string.BrakNIP), 1).show()
                        _checkBoxDownloadGUSData?.setChecked(false)
                        return@setOnCheckedChangeListener
                    }

                    if (_customer?.nipl?.length != 10) {
                        Toast.makeText(_context, resources.getString(R.string.WrongNipLength), 1).show()
                        _checkBoxDownloadGUSData?.setChecked(false)
                        return@setOnCheckedChangeListener
                    }

                    try {
                        // checkByNIP returns at once; the fields are filled later on the UI thread
                        // by _gusCallback when the request chain reaches "Done".
                        checkByNIP(_customer?.nipl)
                    } catch (e: Exception) {
                        throw RuntimeException(e)
                    }
                } else {
                    try {
                        clearGUSMultidata()
                    } catch (e: Exception) {
                        throw RuntimeException(e)
                    }
                }
            })

            _checkBoxDownloadGUSData?.setVisible(displayRegonTextBox)

            _textBoxShortName = WizardHelper.addTextBoxControl(this, baseInfoPanel!!, 3, _customer, "Name", resources.getString(R.string.NameLabel), true, true, true)
            // When the short name loses focus on a customer whose status equals CustomerNew and
            // whose fullName is still empty, the short name is copied into fullName, so the full
            // name defaults to what was typed first.
            _textBoxShortName?.onFocusChangeListener = View.OnFocusChangeListener { texto: View?, getFocus: Boolean ->
                if (!getFocus) {
                    if (_customer != null && _customer!!.status!=null) {
                        val _statusNew = CustomerStatus.CustomerNew.getValue()
                        val _statusCurrent: Int = _customer!!.status!!

                        if (_statusCurrent == _statusNew && (_customer!!.fullName == null || _customer!!.fullName!!.length == 0)) {
                            try {
                                if (((_customer!!.name != null) && (_customer != null))) {
                                    _customer!!.fullName=_customer!!.name
                                }
                            } catch (ex: Exception) {
                                ExceptionHandler.handleException(ex)
                            }
                        }
                    }
                }
            }

            _textBoxName = WizardHelper.addTextBoxControl(this, baseInfoPanel!!, 5, _customer, "FullName", resources.getString(R.string.FullNameLabel), true, true, true)

            // A new customer without a classification gets the first one flagged isDefault == 1;
            // if none is flagged the id is set to null, and lookup errors are ignored, leaving the
            // classification unset.
            if (_isNew) {
                if (_customer?.classificationId == null) {
                    try {
                        val classificationList = CustomerClassificationRepository(null).getEntityList()

                        var classification: CustomerClassification? = classificationList
                            ?.filterIsInstance<CustomerClassification>()
                            ?.find { cc -> cc.isDefault == 1 }

                        _customer?.setClassificationId(classification?.classificationId)
                    } catch (ignored: Exception) {
                    }
                }
            }

            WizardHelper.addRepositoryComboBoxControl(this, baseInfoPanel!!, 6, _customer, "ClassificationId", RepositoryType.CustomerClassificationList, resources.getString(
                R.string.ClassificationLabel
            ), "Name", "ClassificationId", true, null, true)

            // Adds the NIP box when the GUS integration parameter is off, so exactly one NIP box
            // exists in either case.
            if (!displayRegonTextBox) {
                val nipTextBox: TextBox? = WizardHelper.addTextBoxControl(this, baseInfoPanel!!, 1, _customer, "Nip", "NIP", false, true, true)
                nipTextBox!!.setKeyboardType(KeyboardType.Numeric)
            }

            val peselTextBox: TextBox? = WizardHelper.addTextBoxControl(this, baseInfoPanel!!, 7, _customer, "Pesel", "PESEL", false, true, true)
            peselTextBox!!.setKeyboardType(KeyboardType.Numeric)

            _regonTextBox = WizardHelper.addTextBoxControl(this, baseInfoPanel!!, 8, _customer, "Regon", "REGON", false, true, true)
            _regonTextBox?.setKeyboardType(KeyboardType.Numeric)

            // Display texts and values are matched by position: value n selects entry n, so 0 is
            // the first entry. Both arrays must keep the same length and order.
            val countryCodeList = arrayOf("PL - Polska", "AT - Austria", "BE - Belgia", "BG - Bulgaria", "BR - Bulgaria_BR", "HR - Chorwacja", "CY - Cypr", "CZ - Czechy", "DK - Dania", "EE - Estonia", "FI - Finlandia", "FR - Francja", "GR - Grecja", "EL - Grecja_EL", "ES - Hiszpania", "NL - Holandia", "IE - Irlandia", "JAP - Japonia", "LT - Litwa", "LU - Luksemburg", "LV - Łotwa", "MT - Malta", "DE - Niemcy", "PT - Portugalia", "RO - Rumunia", "SK - Slowacja", "SI - Slowienia", "SE - Szwecja", "EU - Unia Europejska", "USA", "HU - Węgry", "GB - Wielka Brytania", "IT - Włochy")

            val countryCodeValueList = arrayOf(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32)
            val dispMember = resources.getString(R.string.CCode)
            countryCodeComboBox = WizardHelper.addComboBoxControl(this, baseInfoPanel!!, 9, _customer, "CountryCode", dispMember, countryCodeList, countryCodeValueList, false, true, true)
            // A customer whose status equals DocumentStatus.KNew, or one without a country code,
            // gets index 0 preselected.
            val isDocNew = (_customer != null && _customer!!.getStatus() == DocumentStatus.KNew.value)
            val isCCodeOk = !(_customer == null || _customer!!.getCountryCode() == null || _customer!!.getCountryCode() == "")
            if (isDocNew || !isCCodeOk) {
                countryCodeComboBox?.setSelectedObject(0)
            }

            countryCodeComboBox?.clear()
            // Toasts in the listeners below and in the GUS code use this context.
            _context = this

            _checkBoxIsRecipient = WizardHelper.addCheckBoxControl(this, baseInfoPanel!!, 10, _customer, "isRecipient", resources.getString(R.string.RecipientLabel))

            _checkBoxIsSupplier = WizardHelper.addCheckBoxControl(this, baseInfoPanel!!, 11, _customer, "isSupplier", resources.getString(R.string.SupplierLabel))

            _checkBoxViesCheck = WizardHelper.addAdditionalCheckBoxControl(this, baseInfoPanel!!, 12, resources.getString(R.string.UECustomer))
            // Checking starts a VIES query with nipl and the country code and keeps the box
            // enabled; a missing NIP or country code shows a Toast and unchecks the box.
            // Unchecking does not reset a VIES status already stored.
            _checkBoxViesCheck?.setOnCheckedChangeListener { a: CompoundButton, isChecked: Boolean ->
                if (isChecked) {
                    if (_customer != null && _customer!!.nip != null && _customer!!.nip != "") {
                        if (_customer!!.countryCode != null &&
                            _customer!!.countryCode != ""
                        ) {
                            // Presence is checked on nip, while the value sent is nipl.
                            createSoapRequestWithWSDLForVies(_customer!!.nipl, _customer!!.countryCode)
                            _checkBoxViesCheck?.setHardEnabled(true)
                            return@setOnCheckedChangeListener
                        } else {
                            if (_customer!!.countryCode == "") {
                                Toast.makeText(
                                    _context,
                                    this.getResources().getString(R.string.NoCountryCode),
                                    1
                                ).show()
                            } else {
                                Toast.makeText(
                                    _context,
                                    this.getResources().getString(R.string.NoCountryCode),
                                    1
                                ).show()
                            }
                        }
                    } else {
                        Toast.makeText(
                            _context,
                            this.getResources().getString(R.string.BrakNIP),
                            1
                        ).show()
                    }
                    _checkBoxViesCheck?.setChecked(false)
                }
            }

            // Same defaulting as for the classification, using the customer group flagged
            // isDefault == 1.
            if (_isNew) {
                if (_customer?.groupId == null) {
                    try {
                        val groupList = CustomerGroupRepository(null).getEntityList()

                        var group = groupList
                            ?.filterIsInstance<CustomerGroup>()
                            ?.find { cg -> cg.isDefault == 1 }

                        _customer?.setGroupId(group?.groupId)
                    } catch (ignored: Exception) {}
                }
            }

            WizardHelper.addRepositoryComboBoxControl(this, baseInfoPanel!!, 13, _customer, "GroupId", RepositoryType.CustomerGroupList, resources.getString(R.string.GroupLabel), "Name", "GroupId", true, null, true)

            WizardHelper.addCheckBoxControl(this, baseInfoPanel!!, 14, _customer, "IsVatGroup", resources.getString(R.string.IsVatGroupLabel))

            // TaxPayer is stored as 0 for PESEL and 1 for NIP.
            val payerList = arrayOf("PESEL", "NIP")

            val payerValueList = arrayOf(0, 1)

            WizardHelper.addComboBoxControl(
                this,
                baseInfoPanel!!,
                15,
                _customer,
                "TaxPayer",
                resources.getString(R.string.TaxPayerLabel),
                payerList,
                payerValueList,
                true
            )

            val waproApp: WaproMobileApplication =
                this.getApplication() as WaproMobileApplication
            // RequestRecipient and RequestSupplier are one-shot requests from the opener: each is
            // reset at once and, when set, forces its flag on and locks its checkbox.
            if (waproApp.RequestRecipient) {
                (this.getApplication() as WaproMobileApplication).RequestRecipient = false
                _checkBoxIsRecipient?.setChecked(true)
                _checkBoxIsRecipient?.setEnabled(false)
                _customer?.setisRecipient(true)
            }

            if ((this.getApplication() as WaproMobileApplication).RequestSupplier) {
                (this.getApplication() as WaproMobileApplication).RequestSupplier = false
                _checkBoxIsSupplier?.setChecked(true)
                _checkBoxIsSupplier?.setEnabled(false)
                _customer?.setisSupplier(true)
            }

            val _comboBoxRouteKind: ComboBox? = WizardHelper.addRepositoryComboBoxControl(this, baseInfoPanel!!, 16, _customer, "RouteKindId", RepositoryType.RouteKindList, resources.getString(R.string.RouteKindLabel), "RouteName", "RouteKindId", true, null, true)
            // The clear option is switched off for the route kind combo.
            _comboBoxRouteKind!!.setEnableClear(false)

            displayPage.addControl(baseInfoPanel, ControlLayoutInfo(2, null))

            val remarksGroupLabel: Label = WizardHelper.createGroupLabel(this, resources.getString(R.string.LabelRemarksTitle))
            displayPage.addControl(remarksGroupLabel, ControlLayoutInfo(3, null))

            val remarksPanelGroup: Panel = WizardHelper.createGroupPanel(this)
            WizardHelper.addTextBoxControl(this, remarksPanelGroup, 1, _customer, "DistinguishFeat", resources.getString(R.string.DistinguishFeatureLabel), false, true, true)

            WizardHelper.addMultiLineTextBoxControl(this, remarksPanelGroup, 2, _customer, "Remarks", resources.getString(R.string.RemarksLabel), 3, false)

            WizardHelper.addCheckBoxControl(this, remarksPanelGroup, 3, _customer, "isShowWarning", resources.getString(R.string.ShowWarningLabel))


            WizardHelper.addMultiLineTextBoxControl(this, remarksPanelGroup, 4, _customer, "Warning", resources.getString(R.string.WarningLabel), 3, false)

            val mltbx = WizardHelper.addMultiLineTextBoxControl(this, remarksPanelGroup, 5, _customer, "Add", "", 1, false)
            mltbx.visibility = View.GONE

            displayPage.addControl(remarksPanelGroup, ControlLayoutInfo(4, null))

            val jstGroup: Label = WizardHelper.createGroupLabel(this, resources.getString(R.string.JST))
            displayPage.addControl(jstGroup, ControlLayoutInfo(4, null))

            val jstPanel: Panel = WizardHelper.createGroupPanel(this)
            displayPage.addControl(jstPanel, ControlLayoutInfo(4, null))


            // Lists customers by name and stores the chosen CustomerId in IdCustomerJst.
            val cbxIdCustomerJst = WizardHelper.addRepositoryComboBoxControl(this, jstPanel, 1, _customer, "IdCustomerJst", RepositoryType.CustomerList, resources.getString(R.string.LabelJSTTitle), "Name", "CustomerId", false, null, true)


            val kSeFId: TextBox? = WizardHelper.addTextBoxControl(this, jstPanel, 2, _customer, "KSeFId", resources.getString(R.string.KSeFIdLabel), false, true, true, resources.getString(R.string.KSeFIdGuideText))

            // The KSeF id box, and the view kept in its tag, are shown only while a JST is set.
            val showKSeFId = _customer?.idCustomerJst != null
            kSeFId!!.setVisible(showKSeFId)
            (kSeFId.tag as? View)?.visibility = if (showKSeFId) View.VISIBLE else View.GONE
            if (showKSeFId) {
                // For an existing value the locked prefix ends after the first '-': "123-X" has
                // '-' at index 3, so 4 characters are locked; a value without '-' locks nothing.
                applyKSeFFilter(kSeFId, (_customer?.kSeFId ?: "").indexOf('-').let { if (it >= 0) it + 1 else 0 })
            }

            // A JST change rewrites the KSeF id. Choosing the customer itself is refused with a
            // Toast; a JST with a NIP gives the prefix "NIP-", locked by applyKSeFFilter; a JST
            // without a NIP clears the id and filters; clearing the JST hides the box.
            cbxIdCustomerJst.addOnSelectedChanged {
                val selected = cbxIdCustomerJst.getSelectedValue() as Int?
                if (selected != null && selected == _customer?.customerId) {
                    Toast.makeText(_context, resources.getString(R.string.JSTSameCustomerError), Toast.LENGTH_LONG).show()
                    _customer?.idCustomerJst = null
                    cbxIdCustomerJst.setSelectedValue(null)
                    return@addOnSelectedChanged
                }
                if (selected != null) {
                    val jstCust: Customer? = Customer.find(selected)
                    val nip = jstCust?.nip

                    if (!nip.isNullOrEmpty()) {
                        val prefix = "$nip-"
                        _customer?.kSeFId = prefix
                        try {
                            kSeFId.setTextValue(prefix)
                        } catch (ignored: Exception) {
                        }
                        // The prefix including '-' becomes read-only, so only the part after it
                        // can be typed.
                        applyKSeFFilter(kSeFId, prefix.length)
                    } else {
                        _customer?.kSeFId = null
                        try {
                            kSeFId.setTextValue("")
                        } catch (ignored: Exception) {
                        }
                        kSeFId.filters = emptyArray()
                    }
                    kSeFId.setVisible(true)
                    (kSeFId.tag as? View)?.visibility = View.VISIBLE
                } else {
                    _customer?.kSeFId = null
                    try {
                        kSeFId.setTextValue("")
                    } catch (ignored: Exception) {
                    }
                    kSeFId.filters = emptyArray()
                    kSeFId.setVisible(false)
                    (kSeFId.tag as? View)?.visibility = View.GONE
                }
            }


            // nrPol is the number of attributes in the template; with none, no attribute section
            // is built.
            val nrPol: Int = _customerAttributes?.size ?: 0
            val customerAttributes = _customerAttributes

            if ((customerAttributes != null) && nrPol > 0) {
                var attGr: Panel? = null

                // Links the attribute list to the customer before the loop binds controls to its
                // elements.
                _customer?.setCustomerAttrs(_customerAttributes)

                for (i in 0..<nrPol) {
                    // A missing name falls back to "Pole" plus the sequence, e.g. sequence 4 gives
                    // "Pole4".
                    val label: String = _customerAttributes!!.getName(i) ?: ("Pole" + _customerAttributes!!.getSequence(i))
                    var type: AttributeType? = _customerAttributes!!.getAttributeType(i)
                    val element = _customerAttributes!!.getEntityElement(i)
                    // control order within the panel starts at 1
                    val attrId = i + 1
                    val editable: Boolean = _customerAttributes!!.getIsEditable(i)
                    val sequence:Int = _customerAttributes!!.getSequence(i)
                    // Only sequences 1 to 10 can pass canShowItem, so an attribute with any other
                    // sequence is never shown.
                    val AttEd = this.canShowItem(sequence)


                        if (AttEd) {
                            // The group label and panel are created lazily on the first visible
                            // attribute, so a customer whose attributes are all hidden shows no
                            // empty section.
                            if (attGr == null) {
                                val attGrLabel: Label = WizardHelper.createGroupLabel(this, resources.getString(R.string.AddField))

                                displayPage.addControl(attGrLabel, ControlLayoutInfo(5, null))

                                attGr = WizardHelper.createGroupPanel(this)
                                displayPage.addControl(attGr, ControlLayoutInfo(6, null))
                            }

                            var dictId: Int = 0

                            val attributes = _customerAttributes
                            if (attributes != null) {
                                // Any attribute with a positive dictionary id is shown as a
                                // Choice, whatever its stored type.
                                val getdict = attributes.getDictId(i)
                                if (getdict != null && getdict.toInt() > 0) {
                                    type = AttributeType.Choice
                                }
                            }

                            var datePicker: DatePickerView? = null

                            // The picker is created only for Date attributes and handed to the
                            // text box's click listener further down; it is not added to a panel
                            // here.
                            if (type == AttributeType.Date) {
                                val picker = DatePickerView(this@CustomerEditActivity)
                                val params: ViewGroup.LayoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                                picker.setLayoutParams(params)
                                picker.setDialogMode(true)
                                picker.setLabelText(label)
                                picker.setShouldZeroTime(true)
                                datePicker = picker
                            }

                            var display: TextBox? = null

                            when (type) {
                                AttributeType.YesNo -> {}

                                // Choice: entries come from the attribute details of the
                                // dictionary; names are shown and detail ids stored, with a
                                // missing id stored as 0.
                                AttributeType.Choice -> {
                                    val customerAttributeTypeRepository = AttributeDetailRepository(null)

                                    val eiDictId = EntityIdentity("DictId", _customerAttributes?.getDictId(i))

                                    val listAttributeTypes = customerAttributeTypeRepository.getAttributeDetailList(eiDictId)

                                    if (!listAttributeTypes.isEmpty()) {
                                        var attributeTypeNames = ArrayList<String>()

                                        var attributeTypeValues = ArrayList<Int>()

                                        val listAttributeTypeSize: Int = listAttributeTypes.size

                                        var itemId: Int

                                        var counter = 0
                                        while (counter < listAttributeTypeSize) {
                                            val attributeType = listAttributeTypes[counter]

                                            val displayName = attributeType!!.name

                                            attributeTypeNames.add((displayName?: ""))

                                            itemId = (attributeType.getAttributeDetailId() ?: 0)

                                            attributeTypeValues.add(itemId)

                                            // The default is matched by detail name against
                                            // getDefValue; with several matches the last one wins,
                                            // and with none index 0 is used.
                                            if (attributeType.getName() == _customerAttributes?.getDefValue(i)) {
                                                dictId = counter
                                            }
                                            counter += 1
                                        }

                                        var displayNames: Array<String> = attributeTypeNames.toTypedArray()

                                        var types: Array<Int> = attributeTypeValues.toTypedArray()


                                        val _ifRequired: Boolean? = _customerAttributes?.getIsRequired(i)

                                        val customerAttributeTypeComboBox: ComboBox = WizardHelper.addComboBoxControl(this, attGr, attrId, element, "Value", label, displayNames, types, _ifRequired?:false, true, true)

                                        // Preselection happens only for a new customer.
                                        if (this._isNew && !attributeTypeValues.isEmpty()) {
                                            customerAttributeTypeComboBox.setSelectedValue((attributeTypeValues[dictId]))
                                        }

                                        val sv = customerAttributeTypeComboBox.getSelectedValueString()

                                        // The editable flag is applied only when a value is
                                        // selected; a combo with no selection keeps the enabled
                                        // state it was created with.
                                        if (sv != null && !sv.isEmpty()) {
                                            customerAttributeTypeComboBox.setEnabled(editable)
                                        }
                                    }
                                }

                                // Attributes with a list of allowed values become a combo; the
                                // others get a text box that the block after the when refines per
                                // type.
                                AttributeType.Text, AttributeType.Hyperlink, AttributeType.Real, AttributeType.Integer, AttributeType.Date -> {
                                    val listValues = _customerAttributes?.getListValues(i)

                                    if (listValues != null && !listValues.isEmpty()) {
                                        var attributes: ArrayList<String> = ArrayList<String> ()
                                        var types: ArrayList<Int> = ArrayList<Int> ()
                                        var value = 0
                                        var defaultValue = 0

                                        // Values are split on '|' and numbered from 0 by position:
                                        // "A|B|C" stores 0, 1 and 2, and a default of "B"
                                        // preselects 1.
                                        val splitValues = listValues.split("\\|".toRegex())

                                        for (s in splitValues) {
                                            attributes.add(s)
                                            types.add(value)
                                            if (s == _customerAttributes?.getDefValue(i)) {
                                                defaultValue = value
                                            }
                                            value++
                                        }

                                        var displayNames: Array<String> =
                                            attributes.toTypedArray()

                                        var typeValues: Array<Int> = types.toTypedArray()


                                        val _ifRequired: Boolean? = _customerAttributes?.getIsRequired(i)

                                        val customerAttributeTypeComboBox: ComboBox =
                                            WizardHelper.addComboBoxControl(
                                                this,
                                                attGr,
                                                attrId,
                                                element,
                                                "Value",
                                                label,
                                                displayNames,
                                                typeValues,
                                                _ifRequired ?: false,
                                                true,
                                                true
                                            )

                                        if (_isNew && !types.isEmpty()) {
                                            customerAttributeTypeComboBox.setSelectedValue((types[defaultValue]))
                                        }

                                        val sv = customerAttributeTypeComboBox.getSelectedValueString()

                                        if (sv != null && !sv.isEmpty()) {
                                            customerAttributeTypeComboBox.setEnabled(editable)
                                        }

                                    } else {
                                        val _ifRequired: Boolean? =
                                            _customerAttributes?.getIsRequired(i)

                                        val txt: TextBox = WizardHelper.addTextBoxControl(
                                            this,
                                            attGr,
                                            attrId,
                                            element,
                                            "Value",
                                            label,
                                            _ifRequired ?: false,
                                            true,
                                            true
                                        )

                                        // The attribute type is kept in the text box tag.
                                        txt.setTag(type)

                                        if (_isNew) {
                                            // For a new customer the box starts with the attribute
                                            // default.
                                            txt.setText(_customerAttributes?.getDefValue(i))
                                        }

                                        val textValue = txt.getTextValue()

                                        if (textValue != null && textValue.isNotEmpty()) {
                                            txt.setEnabled(editable)
                                        }

                                        // Only this branch sets display, so the per-type handling
                                        // below applies to text boxes and never to the combos.
                                        display = txt
                                    }
                                }

                                else -> {}
                            }
                            if (display != null) {
                                // Overrides the conditional call above: every attribute text box
                                // ends up enabled exactly when the attribute is editable.
                                display.setEnabled(editable)
                                // Integer: numeric keyboard, plus, when the mask has more than one
                                // character, a length limit taken from the first run of digits in
                                // the mask, e.g. "N(6)" gives 6; a mask with no digits gives 8.
                                if (type == AttributeType.Integer) {
                                    display.setInputType(InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED)
                                    val mask = _customerAttributes?.getMask(i)

                                    if (mask != null && mask.length > 1) {
                                        val matcher = Pattern.compile("\\d+").matcher(mask)
                                        val maxLen: Int = if (matcher.find()) matcher.group().toInt() else 8

                                        display.setFilters(arrayOf<InputFilter>(object : InputFilter {
                                            override fun filter(
                                                source: CharSequence,
                                                fst: Int,
                                                lst: Int,
                                                dt: Spanned,
                                                fdt: Int,
                                                ldt: Int
                                            ): CharSequence? {
                                                // The filter rebuilds the text as it would be after
                                                // the edit, then returns "" to drop the change or
                                                // null to accept it. Refused are any non-digit
                                                // including '-', a leading zero followed by more
                                                // characters, and text longer than maxLen; with
                                                // maxLen 3 a fourth digit is dropped and "05" is
                                                // refused.
                                                val sInput: String =
                                                    dt.subSequence(0, fdt).toString() + source.toString() + dt.subSequence(ldt, dt.length).toString()
                                                if (!"\\d*".toRegex().matches(sInput)) {
                                                    return ""
                                                }
                                                if (sInput.startsWith("0") && sInput.length > 1) {
                                                    return ""
                                                }
                                                if (sInput.length > maxLen) {
                                                    return ""
                                                }
                                                return null
                                            }
                                        }))
                                    }
                                } else if (type == AttributeType.Text) {
                                    val mask: String? = _customerAttributes?.getMask(i)
                                    if (mask != null && mask.length > 1 && mask.contains("[0-9]".toRegex())) {
                                        // every digit in the mask is joined into one length, so
                                        // "X(12)" gives 12 and "1a2" also gives 12; a mask without
                                        // digits sets no length.
                                        val maxLen = mask.replace("[^0-9]".toRegex(), "")
                                            .toInt()
                                        display.filters =
                                            arrayOf<InputFilter>(
                                                InputFilter.LengthFilter(
                                                    maxLen
                                                )
                                            )
                                    }
                                } else if (type == AttributeType.Real) {
                                    display.setInputType(InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED or InputType.TYPE_NUMBER_FLAG_DECIMAL)
                                    val mask = _customerAttributes?.getMask(i)

                                    // Real: "(\d+)\D+(\d+)" takes the integer and decimal lengths
                                    // from the mask, e.g. "10,3" gives 10 and 3; a mask not of
                                    // that form gives 14 and 2.
                                    if (mask != null && mask.length > 1) {
                                        val maxInt: Int
                                        val maxDec: Int
                                        val pattern =
                                            Pattern.compile("(\\d+)\\D+(\\d+)")
                                        val matcher = pattern.matcher(mask)
                                        if (matcher.find() && matcher.group(1) != null && matcher.group(
                                                2
                                            ) != null
                                        ) {
                                            maxInt = matcher.group(1)!!.toInt()
                                            maxDec = matcher.group(2)!!.toInt()
                                        } else {
                                            maxInt = 14
                                            maxDec = 2
                                        }

                                        display.setFilters(arrayOf<InputFilter>(object : InputFilter {
                                            override fun filter(
                                                source: CharSequence,
                                                fst: Int,
                                                lst: Int,
                                                dt: Spanned,
                                                fdt: Int,
                                                ldt: Int
                                            ): CharSequence? {
                                                val sInput: String =
                                                    (dt.subSequence(
                                                        0,
                                                        fdt
                                                    ).toString() + source.toString() + dt.subSequence(
                                                        ldt,
                                                        dt.length
                                                    )
                                                        .toString())
                                                // An emptied box is always accepted.
                                                if (sInput.length == 0) return null

                                                // Only digits with at most one '.' followed by
                                                // optional digits are allowed; a comma is refused.
                                                if (!Pattern.compile("\\d*(\\.\\d*)?")
                                                        .matcher(sInput).matches()
                                                ) {
                                                    return ""
                                                }

                                                // With limits 14 and 2, "12.345" is refused at the
                                                // third decimal, while "12." splits into "12" and ""
                                                // and is accepted.
                                                val afterComma =
                                                    sInput.split("\\.".toRegex())
                                                if (afterComma[0].length > maxInt) {
                                                    return ""
                                                }
                                                if (afterComma.size > 1 && afterComma[1].length > maxDec) {
                                                    return ""
                                                }
                                                return null
                                            }
                                        }))
                                    }
                                } else if (type == AttributeType.Date) {
                                    // Date: the box cannot take focus, so no keyboard opens; the
                                    // click listener gets both the box and the dialog-mode picker.
                                    display.isFocusable = false
                                    display.isFocusableInTouchMode = false
                                    display.setRequired(_customerAttributes?.getIsRequired(i) ?: false)
                                    if (datePicker != null) {
                                        display.setOnClickListener(
                                            AttributeTextChangedListener(
                                                display,
                                                datePicker
                                            )
                                        )
                                    }

                                    // a default that is missing or not an integer leaves the box
                                    // empty; defaults are set only for a new customer.
                                    try {
                                        if (_isNew) {
                                            // The default is parsed as an integer day count and
                                            // turned into yyyy-MM-dd text by formatDate.
                                            display.setText(formatDate(Integer.parseInt(_customerAttributes?.getDefValue(i))))
                                        }
                                    } catch (pe: Exception) {
                                    }
                                }
                            }
                        }

                }
            }

            // The page is attached only if no exception occurred before this point.
            step.addControl(displayPage, ControlLayoutInfo(1, null))

            return step
        } catch (als: Exception) {
            // On failure the error is reported and the step is returned, without the page that was
            // being built.
            ExceptionHandler.handleException(als)
        }

        return step
    }

    /**
     * Maps attribute sequences 1 to 10 to access codes 101 to 110 and checks modify rights, e.g.
     * sequence 3 checks AccessCode.getType(103). Other sequences return false without a lookup.
     */
    private fun canShowItem(seq: Int) : Boolean {
        if ( (seq>0) && (seq<11) ) {
            val acceslocal = AccessCode.getType(seq + 100)
            val ad = AccessDefinitionRepository(null)
            return ad.CheckAccessDefinition(acceslocal, AccessRange.KModyfikacja,null,null)
        }
        return false
    }

    /**
     * Turns the integer day count used by attribute defaults into a Date. Calendar.getInstance
     * starts from the current moment and only year, month and day are replaced, so the result
     * carries the current time of day, which formatDate drops.
     */
    fun convertFromCustomDays(customDays: Int): Date {
        val delphiOleBase = Calendar.getInstance()
        // Calendar months count from 0, so the month index here is one less than the month number.
        delphiOleBase[2025, 4] = 13

        // the result moves on from the base date by customDays - 81951 days: 81951 gives the
        // base date itself, 81952 one day later.
        val offset: Int = customDays - 81951
        delphiOleBase.add(Calendar.DAY_OF_YEAR, offset)

        return delphiOleBase.getTime()
    }

    /**
     * Formats with the default locale and time zone of the device.
     */
    fun formatDate(customDays: Int): String {
        return SimpleDateFormat("yyyy-MM-dd").format(convertFromCustomDays(customDays))
    }

    /**
     * The boxes for city, postal code, street, locum number and region are kept in fields because
     * loadGUSData and clearGUSData write into them.
     */
    private fun createAddressStep(): Step {
        val step: Step = WizardHelper.createStep(this, resources.getString(R.string.StepAddressTitle), resources.getString(R.string.StepAddressTitle))

        try {
            val addressPanelGroup: Panel = WizardHelper.createGroupPanel(this)
            _cityTextBox = WizardHelper.addTextBoxControl(this, addressPanelGroup, 1, _customer, "City", resources.getString(R.string.CityLabel), false, true, true)

            _postalCodeTextBox = WizardHelper.addTextBoxControl(this, addressPanelGroup, 2, _customer, "PostalCode", resources.getString(R.string.PostalCodeLabel), false, true, true)
            _postalCodeTextBox?.setKeyboardType(KeyboardType.Numeric)

            _streetTextBox = WizardHelper.addTextBoxControl(this, addressPanelGroup, 3, _customer, "Street", resources.getString(R.string.StreetLabel), false, true, true)

            _locumNumberTextBox = WizardHelper.addTextBoxControl(this, addressPanelGroup, 4, _customer, "LocumNumber", resources.getString(R.string.LocumNumberLabel), false, true, false)

            _regionComboBox = WizardHelper.addRepositoryComboBoxControl(this, addressPanelGroup, 5, _customer, "RegionId", RepositoryType.CountryRegion, resources.getString(R.string.RegionLabel), "Name", "RegionId", true, null, true)

            val phoneNumberTextBox: TextBox? = WizardHelper.addTextBoxControl(this, addressPanelGroup, 6, _customer, "PhoneNumber", resources.getString(R.string.ColumnPhoneNoName), false, true, false)
            phoneNumberTextBox!!.setKeyboardType(KeyboardType.Phone)

            // EmailLabel and HomePageLabel are fixed texts from the companion object, not
            // resources.
            val emailTextBox: TextBox? = WizardHelper.addTextBoxControl(this, addressPanelGroup, 7, _customer, "Email", EmailLabel, false, true, false)
            emailTextBox!!.setKeyboardType(KeyboardType.Email)

            val homepageTextBox: TextBox? = WizardHelper.addTextBoxControl(this, addressPanelGroup, 8, _customer, "Homepage", HomePageLabel, false, true, false)
            homepageTextBox!!.setKeyboardType(KeyboardType.Url)

            step.addControl(addressPanelGroup, ControlLayoutInfo(1, null))
            return step
        } catch (ex: Exception) {
            ExceptionHandler.handleException(ex)
        }

        return step
    }

    private fun createTradeStep(): Step {
        val step: Step = WizardHelper.createStep(this, resources.getString(R.string.StepTradeTitle), resources.getString(R.string.StepTradeTitle))

        try {
            val tradePage = WizardHelper.createPagePanel(this)

            val tradeInformationGroupPanel: Panel = WizardHelper.createGroupPanel(this)

            // filters and displayMembers are kept in the same order (classification, customer
            // type, group) and passed together to the payer combo.
            val filters = ArrayList<BusinessFilter>()

            val displayMembers = ArrayList<String>()

            filters.add(BusinessFilterFactory.createComboFilter(this, RepositoryType.CustomerClassificationList, resources.getString(R.string.FilterCustomerClassificationLabel), "Name", "ClassificationId"))

            displayMembers.add("ClassificationId")
            filters.add(
                BusinessFilterFactory.createCustomerTypeFilter(
                    this,
                    resources.getString(R.string.FilterCustomerTypeLabel),
                    "Name",
                    "CustomerTypeId"
                )
            )

            displayMembers.add("CustomerTypeId")
            filters.add(BusinessFilterFactory.createComboFilter(this, RepositoryType.CustomerGroupList, resources.getString(R.string.FilterCustomerGroupLabel), "Name", "GroupId"))

            displayMembers.add("GroupId")
            val orderBy = ArrayList<SortSpecification>()

            // Payer candidates are sorted by Name ascending; PayerId stores the chosen customer's
            // CustomerId.
            orderBy.add(SortSpecification(ElementDescription("Name"), SortDirection.Ascending))

            WizardHelper.addRepositoryMultiRowComboBoxControl(this, tradeInformationGroupPanel, 1, _customer, "PayerId", RepositoryType.CustomerList, resources.getString(R.string.PayerLabel), "Name", "CustomerId", EntityType.Customer, false, filters, displayMembers, null, orderBy, true)

            // With AuditOfPayments on, the default payment form is read-only for a customer whose
            // status equals CustomerAccepted; otherwise it is editable.
            val canEditDefPaymentForm: Boolean = if (ParameterManager.getBoolean(ParameterType.AuditOfPayments)) _customer?.status != CustomerStatus.CustomerAccepted.value else true

            WizardHelper.addRepositoryComboBoxControl(
                this,
                tradeInformationGroupPanel,
                2,
                _customer,
                "DefPaymentFormId",
                RepositoryType.PaymentFormListActive,
                resources.getString(R.string.PaymentFormLabel),
                "Name",
                "PaymentFormId",
                true,
                null,
                canEditDefPaymentForm
            )

            // Both terms refuse values below zero.
            WizardHelper.addNumericTextBoxControl(this, tradeInformationGroupPanel, 3, _customer, "TermReceivables", resources.getString(R.string.TermReceivablesLabel), false).setMinValue(BigDecimal.ZERO)

            WizardHelper.addNumericTextBoxControl(this, tradeInformationGroupPanel, 4, _customer, "TermLiabilities", resources.getString(R.string.TermLiabilitiesLabel), false).setMinValue(BigDecimal.ZERO)

            WizardHelper.addNumericTextBoxControl(this, tradeInformationGroupPanel, 5, _customer, "DefDiscount", resources.getString(R.string.DefDiscountLabel), true, 2, false, true)

            WizardHelper.addCheckBoxControl(this, tradeInformationGroupPanel, 6, _customer, "isPersDataAgreement", resources.getString(R.string.PersDataAgreementLabel))

            WizardHelper.addCheckBoxControl(this, tradeInformationGroupPanel, 7, _customer, "CollectivePayments", resources.getString(R.string.CollectivePayments))

            WizardHelper.addCheckBoxControl(this, tradeInformationGroupPanel, 8, _customer, "Internal", resources.getString(R.string.Internal))

            WizardHelper.addCheckBoxControl(this, tradeInformationGroupPanel, 9, _customer, "CostCustomer", resources.getString(R.string.CostCustomer))

            WizardHelper.addCheckBoxControl(this, tradeInformationGroupPanel, 10, _customer, "SugarTaxPayer", resources.getString(R.string.SugarTaxPayer))


            // The loyalty flag is shown when the program is enabled and read access exists, and is
            // editable only with modify access.
            if (isLoyaltyProgramEnabled() && isLoyaltyProgramReadAllowed()) {
                val lpCBM = WizardHelper.addCheckBoxControl(this, tradeInformationGroupPanel, 11, _customer, "LoyalPrg", resources.getString(R.string.txtLoyalPrg))
                lpCBM.setEnabled(isLoyaltyProgramWriteAllowed())
            }

            tradePage.addControl(tradeInformationGroupPanel, ControlLayoutInfo(2, null))

            val splitAndExciseDataGroupPanel: Panel = WizardHelper.createGroupPanel(this)
            // Display texts come from a string array and the values 0 to 2 are matched to them by
            // position, so the array must line up with those three values.
            val splitPaymentOptListArray = this.resources.getStringArray(R.array.SplitPaymentOptions)
            val splitPaymentOptValArray = arrayOf(0, 1, 2)
            val splitPaymentOptions: ComboBox? = WizardHelper.addComboBoxControl(this, splitAndExciseDataGroupPanel, 1, _customer, "SplitPayment", resources.getString(R.string.SplitPaymentLabel), splitPaymentOptListArray, splitPaymentOptValArray, false)
            splitPaymentOptions!!.setEnableClear(false)

            val exciseDataOptListArray = this.resources.getStringArray(R.array.ExciseDataOptions)
            val exciseDataOptValArray = arrayOf(0, 1, 2)
            val exciseDataOptions: ComboBox? = WizardHelper.addComboBoxControl(this, splitAndExciseDataGroupPanel, 2, _customer, "ExciseData", resources.getString(R.string.ExciseDataLabel), exciseDataOptListArray, exciseDataOptValArray, false)
            exciseDataOptions!!.setEnableClear(false)

            tradePage.addControl(splitAndExciseDataGroupPanel, ControlLayoutInfo(3, null))

            val lblblockage: Label = WizardHelper.createGroupLabel(this, resources.getString(R.string.LabelBlockadeTitle))
            tradePage.addControl(lblblockage, ControlLayoutInfo(3, null))
            val blockageGroupPanel: Panel = WizardHelper.createGroupPanel(this)
            val warehouseLock: CheckBox? = WizardHelper.addCheckBoxControl(this, blockageGroupPanel, 1, _customer, "isWarehouseLock", resources.getString(R.string.IsWarehouseLockLabel))
            // The warehouse lock is display-only here.
            warehouseLock!!.setEnabled(false)

            WizardHelper.addNumericTextBoxControl(this, blockageGroupPanel, 2, _customer, "TradeCredit", resources.getString(R.string.TradeCreditLabel), true, 2, false, true)

            WizardHelper.addNumericTextBoxControl(this, blockageGroupPanel, 3, _customer, "DaysDelay", resources.getString(R.string.DaysDelayLabel), false)

            // Six lock modes, stored as 0 to 5 by position in this array.
            val saleLockValArray = arrayOf(resources.getString(R.string.DontBlockText), resources.getString(R.string.BlockAlwaysText), resources.getString(R.string.BlockOverdueText), resources.getString(R.string.BlockOverdueLimitText), resources.getString(R.string.BlockAllOverLimitText), resources.getString(R.string.BlockAllOverLimitOrOverdueText))
            val blockageOptionsValArray = arrayOf(0, 1, 2, 3, 4, 5)
            val blockageOptions: ComboBox? = WizardHelper.addComboBoxControl(this, blockageGroupPanel, 4, _customer, "SaleLock", resources.getString(R.string.SaleLockLabel), saleLockValArray, blockageOptionsValArray, false)
            blockageOptions!!.setEnableClear(false)
            tradePage.addControl(blockageGroupPanel, ControlLayoutInfo(4, null))

            // The KSeF receive and send dates start enabled for recipients and suppliers
            // respectively.
            val isRecipient: Boolean = _customer?.isRecipient == true
            val isSupplier: Boolean = _customer?.isSupplier == true

            val ksefGroupPanel = WizardHelper.createGroupPanel(this)

            val dateReceiveKSeFTextBox = WizardHelper.addDatePickerViewControl(this, ksefGroupPanel, 1, _customer, "DateReceiveKSeF", resources.getString(R.string.DateReceiveKSeFLabel), false, isRecipient)

            val dateSendKSeFTextBox = WizardHelper.addDatePickerViewControl(this, ksefGroupPanel, 2, _customer, "DateSendKSeF", resources.getString(R.string.DateSendKSeFLabel), false, isSupplier)

            // Existing customer: toggling recipient or supplier enables the matching date at once,
            // and notification settings are offered. A new customer instead gets both dates set to
            // now and disabled, under a padded group label.
            if (!_isNew) {
                _checkBoxIsRecipient?.setOnCheckedChangeListener({ a: CompoundButton, isRecipient: Boolean -> dateReceiveKSeFTextBox.setEnabled(isRecipient) })

                _checkBoxIsSupplier?.setOnCheckedChangeListener({ a: CompoundButton, isSupplier: Boolean -> dateSendKSeFTextBox.setEnabled(isSupplier) })

                WizardHelper.addCheckBoxControl(this, ksefGroupPanel, 3, _customer, "StopSendingNotifications", resources.getString(R.string.StopSendingNotifications))

                val emailKsefValues = this.resources.getStringArray(R.array.EmailKsefOptions)
                // EmailKsef values 0 to 6 follow the positions in EmailKsefOptions.
                val emailKsefValueValues = arrayOf(0, 1, 2, 3, 4, 5, 6)
                val emailKsef: ComboBox? = WizardHelper.addComboBoxControl(this, ksefGroupPanel, 4, _customer, "EmailKsef", resources.getString(R.string.EmailKsefLabel), emailKsefValues, emailKsefValueValues, false)
                emailKsef!!.setEnableClear(false)

                tradePage.addControl(ksefGroupPanel, ControlLayoutInfo(5, null))
            } else {
                val ksefDatesGroupLabel = WizardHelper.createGroupLabel(this, getString(R.string.CustomerKsefDates))
                // 16 times the density converts 16 dp to pixels, e.g. 32 px at density 2.
                ksefDatesGroupLabel.setPadding((16 * resources.displayMetrics.density).toInt(), 0, 0, (16 * resources.displayMetrics.density).toInt())
                dateReceiveKSeFTextBox.setDate(Date())
                dateSendKSeFTextBox.setDate(Date())
                dateReceiveKSeFTextBox.setEnabled(false)
                dateSendKSeFTextBox.setEnabled(false)
                tradePage.addControl(ksefDatesGroupLabel, ControlLayoutInfo(5, null))
                tradePage.addControl(ksefGroupPanel, ControlLayoutInfo(6, null))
            }

            val lblGPSR: Label = WizardHelper.createGroupLabel(this, "GPSR")
            tradePage.addControl(lblGPSR, ControlLayoutInfo(4, null))

            val gpsrGroupPanel: Panel = WizardHelper.createGroupPanel(this)

            WizardHelper.addCheckBoxControl(
                this, gpsrGroupPanel,
                1, _customer, "ProducerGPSR",
                resources.getString(R.string.ProducerGPSR)
            )

            WizardHelper.addCheckBoxControl(
                this, gpsrGroupPanel,
                2, _customer, "ImporterGPSR",
                resources.getString(R.string.ImporterGPSR)
            )
            tradePage.addControl(gpsrGroupPanel, ControlLayoutInfo(5, null))

            step.addControl(tradePage, ControlLayoutInfo(1, null))

            return step
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }
        return step
    }

    /**
     * The end step shows an image and the customer's full name.
     */
    private fun createEndStep(): Step {
        var step = WizardHelper.createStep(this, resources.getString(R.string.StepEndTitle), resources.getString(R.string.StepEndTitle))
        try {
            val endPanel: Panel = WizardHelper.createGroupPanel(this)
            WizardHelper.addImageView(this, endPanel, 1, R.drawable.ico_customer_card_end)
            WizardHelper.addLabelControl(this, endPanel, 2, _customer, "FullName")
            step.addControl(endPanel, ControlLayoutInfo(2, null))

        } catch (er: Exception) {
            ExceptionHandler.handleException(er)
        }
        return step
    }

    /**
     * Returning false keeps the wizard on its current step; on the last real step the summary
     * window is opened instead of moving on.
     */
    private val _switchToNextClicked: OnSwitchClicked = object : OnSwitchClicked {
        override fun clicked(): Boolean {
            if (_wizard?.getCurrentStepIndex() == LastWizardStep) {
                showFakeStepSummary()
                return false
            }
            return true
        }
    }

    /**
     * Save in the wizard runs the same checks as confirming the summary.
     */
    private val _saveClicked: OnSaveClicked = object : OnSaveClicked {
        override fun saveClicked() {
            validateCustomer()
        }
    }

    /**
     * Closing the wizard finishes the activity without a result, then runs deleteZeroDAs and
     * deleteZeroCCs on the repositories.
     */
    private val _endClicked: OnEndClicked = object : OnEndClicked {
        override fun endClicked(result: Boolean) {
            cancelWizard(false)
            DeliveryAddressRepository(null).deleteZeroDAs()
            CustomerContactRepository(null).deleteZeroCCs()
        }
    }

    /**
     * Checks run in order and stop at the first blocking one: demo limit, required contact, then
     * the name and NIP checks, which end in a dialog or in saveCustomer. Dialog listeners resume
     * the save later.
     */
    protected fun validateCustomer() {
        // A KSeF id that is only the locked "NIP-" prefix is treated as empty and stored as null.
        if (_customer?.kSeFId != null && _customer?.kSeFId!!.endsWith("-")) _customer?.kSeFId=null
        val waproApp: WaproMobileApplication = this.getApplication() as WaproMobileApplication
        if (waproApp.isDemoVersion) {
            val customerRepository: CustomerRepository = CustomerRepository(null)
            val numCusts: Int = customerRepository.countCustomers()
            // In the demo version, 100 or more stored customers block any save, existing customers
            // included; the message ends with the count and a full stop.
            if (numCusts >= 100) {
                val sb: StringBuilder = StringBuilder()
                sb.append(getResources().getString(R.string.msgLimitedDemo1))
                sb.append(numCusts)
                sb.append('.')
                showWarningDialog(sb.toString())
                return
            }
        }

        // A new customer without a contact stored under id -1 cannot be saved while
        // CustomerContactNeeded is 1.
        val ctn =_customer?.state == EntityState.New && !hasCustomerContact(
            -1
        ) && ParameterManager.getInteger(ParameterType.CustomerContactNeeded,0) == 1

        if (ctn) {
            showWarningDialog(
                getResources().getString(
                    R.string.CustomerContactNeeded
                )
            )
            return
        }

        // Quick-create path from onCreate: the name is the Cust1 text plus the highest CustomerId
        // plus 1, e.g. 41 gives 42 and an empty table 1; classification and group take the lowest
        // ids. A database error skips the rest of the try. The NIP then goes into nip and nipl,
        // and the source is emptied.
        if (NewCustomerSetNIP.isNotEmpty() && _customer?.state == EntityState.New) {
            try {
            if (_customer != null) {
                _customer!!.name=
                    resources.getString(R.string.Cust1) +
                            ((DatabaseQueryHelper.ExecuteScalar("SELECT Max(CustomerId) FROM dbo_Customer") as Int? ?: 0) + 1)
            }
                _customer?.classificationId=DatabaseQueryHelper.ExecuteScalar("select Min(ClassificationId) from dbo_CustomerClassification") as Int?
                _customer?.groupId = DatabaseQueryHelper.ExecuteScalar("select Min(GroupId) from dbo_CustomerGroup") as Int?
                _customer?.fullName=_customer?.name
            } catch (ignored: Exception) {
            }
            _customer?.nip=NewCustomerSetNIP
            _customer?.nipl=NewCustomerSetNIP
            NewCustomerSetNIP = ""
        }

        // validationFailed ends true when saving may go on: for a new customer when
        // isUniqueTextValue returns -1 for the name, and always for an existing one. The later
        // steps run only while it is true.
        var validationFailed: Boolean = false

        if (_customer?.state == EntityState.New) {
            //nazwa kontrahenta
            var result: Int = if (_customer == null) -1 else _customer!!.isUniqueTextValue("Name", _customer!!.name, " ")
            validationFailed=result == -1

            if (!validationFailed) {
                // Any other result is taken as the id of a customer with the same name; the dialog
                // offers to open it and nothing is saved here.
                showInvalidCustomerAskDialog(result)
            }
        } else {
            validationFailed=true
        }


        var nip = _customer?.nipl
        // NIP uniqueness on nipl is checked only for new customers; a match shows a yes/no dialog
        // whose yes re-checks NIP validity before saving.
        if (validationFailed && _customer?.state == EntityState.New && nip != null && !nip.trim().isEmpty()) {
            val result: Int = _customer?.isUniqueTextValue("NIPL", nip, "-") ?: -1
            validationFailed = result == -1

            if (!validationFailed) {
                val message: String = String.format(getResources().getString(R.string.NipExistsMessage), nip)
                showInvalidCustomerDialog(message, this._acceptNipExistsListener)
            }
        }

        // A missing nip asks for confirmation before saving; otherwise isNipValid either allows
        // the save or shows its own dialog.
        if (validationFailed && (_customer?.nip == null || _customer?.nip?.trim()!!.isEmpty())) {
            val message = getResources().getString(R.string.missingNipKSeFWarning)
            showInvalidCustomerDialog(message, _acceptMissingNipListener)
        } else if (validationFailed && isNipValid()) {
            saveCustomer()
        }
    }

    /**
     * Sets RESULT_OK with the new id only on success; the activity finishes either way.
     * saveCustomer calls it from the write executor.
     */
    fun finish(success: Boolean) {
        if (success) {
            val intent: Intent = Intent()
            intent.putExtra("NewCustomerId", NewCustomerId)
            this.setResult(RESULT_OK, intent)
        }
        finish()
    }

    /**
     * Dialog for a duplicate name: its action button opens the existing customer through
     * InvalidCustomerAskDialogListener, and the cancel button returns to editing.
     */
    private fun showInvalidCustomerAskDialog(custId: Int) {
        if (_dialogCustomerInvalid == null) {
            _dialogCustomerInvalid = MessageDialog()
        }

        _dialogCustomerInvalid?.createDialog(
            this,
            WaproDictionary.WarningDialogTitle,
            resources.getString(R.string.CustomerExistsMessage2),
            R.drawable.toast_warning_ico
        )

        _dialogCustomerInvalid?.setActionButtonText(
            resources.getString(
                R.string.przejdz
            )
        )
        _dialogCustomerInvalid?.setCancelButtonText(getString(R.string.BackText))

        _dialogCustomerInvalid?.setActionButtonListener(
            InvalidCustomerAskDialogListener(
                custId,
                this
            )
        )
        _dialogCustomerInvalid?.showDialog()
    }

    private fun showInvalidCustomerDialog(
        message: String?,
        acceptanceListener: OnClickListener?
    ) {
        // Without a listener the dialog is informational, with one blue close button; with a
        // listener it becomes a yes/no question whose yes runs the listener.
        if (acceptanceListener == null) {
            if (_dialogCustomerInvalid == null) {
                _dialogCustomerInvalid = MessageDialog()
            }
            _dialogCustomerInvalid?.createDialog(
                this,
                WaproDictionary.WarningDialogTitle,
                message
            )

            _dialogCustomerInvalid?.setCancelButtonText(
                WaproDictionary.CloseText
            )
            _dialogCustomerInvalid?.setCancelButtonStyle(
                ButtonStyle.Blue
            )

            if (_dialogCustomerInvalid != null) {
                _dialogCustomerInvalid!!.showDialog()
            }
        } else {
            if (_dialogCustomerInvalid == null) {
                _dialogCustomerInvalid = MessageDialog()
            }
            _dialogCustomerInvalid?.createDialog(
                this,
                WaproDictionary.WarningDialogTitle,
                message
            )

            _dialogCustomerInvalid?.setCancelButtonText(
                resources.getString(R.string.NIE)
            )
            _dialogCustomerInvalid?.setActionButtonText(
                WaproDictionary.YesButtonText
            )

            _dialogCustomerInvalid?.setActionButtonListener(acceptanceListener)
            _dialogCustomerInvalid?.showDialog()
        }
    }

    /**
     * Returns true when the customer reports a valid NIP; otherwise shows a dialog that lets the
     * user save anyway and returns false, which ends validateCustomer without saving. A null
     * customer counts as invalid.
     */
    private fun isNipValid(): Boolean {
        if (_customer?.isNipValid == true) {
            return true
        }
        val message: String = String.format(
            getResources().getString(R.string.WrongNipMessage),
            _customer?.nipl
        )
        showInvalidCustomerDialog(message, this._acceptWrongNipListener)
        return false
    }

    /**
     * A missing parameter counts as enabled, and so does an error reading it.
     */
    private fun isLoyaltyProgramEnabled(): Boolean {
        try {
            return ParameterManager.getBoolean(
                ParameterType.LoyaltyProgramEnabled,
                true
            )
        } catch (ex: Exception) {
            return true
        }
    }

    /**
     * Any error during the access check denies read access.
     */
    private fun isLoyaltyProgramReadAllowed(): Boolean {
        var accessAllowed = false

        try {
            accessAllowed = AccessDefinitionRepository(null).CheckAccessDefinition(
                AccessCode.KLoyaltyProgram,
                AccessRange.KOdczyt,null,null

            )
            return accessAllowed
        } catch (ex: Exception) {
            return false
        }
    }

    /**
     * Any error during the access check denies modify access.
     */
    private fun isLoyaltyProgramWriteAllowed(): Boolean {
        try {
            return AccessDefinitionRepository(null).CheckAccessDefinition(
                AccessCode.KLoyaltyProgram,
                AccessRange.KModyfikacja,null,null
            )
        } catch (ex: Exception) {
            return false
        }
    }

    /**
     * Yes on "NIP exists" still requires a valid NIP, or a yes in the wrong-NIP dialog, before
     * saving.
     */
    private val _acceptNipExistsListener: OnClickListener = object : OnClickListener {
        override fun onClick(view: View): Boolean {
            try {
                _dialogCustomerInvalid?.closeDialog()
                if (isNipValid()) {
                    saveCustomer()
                }
            } catch (er: Exception) {
                ExceptionHandler.handleException(er)
            }

            return true
        }
    }

    /**
     * Yes on "wrong NIP" saves the customer as it is.
     */
    private val _acceptWrongNipListener: OnClickListener = object : OnClickListener {
        override fun onClick(view: View): Boolean {
            try {
                _dialogCustomerInvalid?.closeDialog()
                saveCustomer()
            } catch (er: Exception) {
                ExceptionHandler.handleException(er)
            }

            return true
        }
    }

    /**
     * Yes on "missing NIP" saves without the NIP validity check.
     */
    private val _acceptMissingNipListener: OnClickListener = object : OnClickListener {
        override fun onClick(view: View): Boolean {
            try {
                _dialogCustomerInvalid?.closeDialog()
                saveCustomer()
            } catch (er: Exception) {
                ExceptionHandler.handleException(er)
            }

            return true
        }
    }

    /**
     * Writes the customer on the calling thread, then on the database write executor links new
     * rows and attributes to its id and finishes. isNew is read before persist, so the branch
     * reflects the state when saving began.
     */
    private fun saveCustomer() {
        var vatGroup: Int? = null

        val isNew: Boolean = _customer?.state == EntityState.New

        // the selected VAT group is taken only while the combo exists and the customer is not
        // flagged IsVatGroup; otherwise null is saved. Without the combo the VAT group is left as it is.
        if (_comboBoxVatGroup != null && _customer?.isVatGroup != true) {
            vatGroup = _comboBoxVatGroup?.getSelectedValue()
        }

        _customer?.persist()

        DBExecutor.getDatabaseWriteExecutor().execute(Runnable {
            try {
                if (isNew) {
                    // NewCustomerId must be set here, before finish(true) puts it into the result
                    // intent.
                    NewCustomerId = _customer?.customerId ?: 0
                    // Delivery addresses and contacts added during the wizard are attached to the
                    // new id.
                    DeliveryAddressRepository(null).pinNewDAsToCustomer(NewCustomerId)
                    CustomerContactRepository(null).pinNewCCsToCustomer(
                        NewCustomerId
                    )
                    val waproApp: WaproMobileApplication =
                        this@CustomerEditActivity.getApplication() as WaproMobileApplication

                    val customerData: EntityData = EntityData()

                    val customer: Entity = Entity(EntityType.Customer.value)

                    customerData.setValue(customer, "CustomerName", _customer?.name)

                    customerData.setValue(customer, "CustomerId", _customer?.customerId)

                    // The customers list window receives the new name and id through container
                    // data.
                    waproApp.addContainerData(WindowType.CustomersList.value, customerData)
                }

                val customerVatGroupRepo: CustomerVatGroupRepository = CustomerVatGroupRepository(null)
                if (_comboBoxVatGroup != null) customerVatGroupRepo.saveForCustomer(_customer?.customerId?:0, vatGroup)
                if (_customerAttributes != null) {
                    // Attributes are tied to the customer id before persist; the id falls back to
                    // 0 when the customer has none.
                    _customerAttributes!!.setSourceId(_customer?.customerId ?: 0)
                }
                _customerAttributes?.persist()

                // Runs only after the attributes are persisted, so the caller receives the id of a
                // complete record.
                finish(true)
            } catch (er: Exception) {
                er.printStackTrace()
                // Errors are printed and reported on the UI thread; the activity stays open.
                runOnUiThread { ExceptionHandler.handleException(er) }
            }
        })
    }

    /**
     * Only an existing customer's id is saved, so a recreated new-customer editor starts blank.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (!_isNew) _customer?.customerId?.let { outState.putInt(KEY_CUSTOMER_ID, it) }
    }

    /**
     * True when at least one contact is stored for custId; this class always passes -1.
     */
    private fun hasCustomerContact(custId: Int?): Boolean {
        var cc: List<CustomerContact?>? = CustomerContactRepository(null).getCustomerContactsForCustomer(custId)
        return !((cc == null) || cc.isEmpty())
    }

    /**
     * Result of the summary window: with the "cancelWizard" extra set the editor closes, otherwise
     * saving continues through validateCustomer. Other request codes and results other than
     * RESULT_OK are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        try {
            if ((requestCode == FakeStepType.CUSTOMER_SUMMARY.value) && (resultCode == RESULT_OK)) {
                if (data?.getBooleanExtra("cancelWizard", false) == true) {
                    cancelWizard(false)
                } else {
                    validateCustomer()
                }
            }
        } catch (er: Exception) {
            ExceptionHandler.handleException(er)
        }
    }

    /**
     * Clears the wizard and finishes the activity without setting a result.
     */
    private fun cancelWizard(result: Boolean) {
        _wizard?.clear()
        finish()
    }

    /**
     * Set by checkByNIP; run once on the UI thread when the GUS chain reaches "Done", then
     * cleared.
     */
    private var _gusCallback: Runnable? = null

    /**
     * XML namespaces used in the GUS messages: service, WS-Addressing and data contract.
     */
    private val NS: String = "http://CIS/BIR/PUBL/2014/07"
    private val WSA: String = "http://www.w3.org/2005/08/addressing"
    private val DAT: String = "http://CIS/BIR/PUBL/2014/07/DataContract"
    private val NSG: String = "http://CIS/BIR/2014/07"

    /**
     * Read from preferences on each access; used both as the transport address and as the To
     * header.
     */
    private val EndpointURL: String get() = pl.zallatia.android.wapromobile.utils.preferences.AppConfigurationPref(this).getGusUrl()
    /**
     * Sent as pKluczUzytkownika in the "Zaloguj" request.
     */
    private val ProductionClientKey: String = "YOUR_GUS_API_KEY"

    /**
     * Raw XML strings returned by DaneSzukajPodmioty and DanePobierzPelnyRaport.
     */
    private var _gusResponseSzukajPodmiotu: String? = null
    private var _gusResponsePełnyRaport: String? = null

    /**
     * Current step of the GUS chain: "Zaloguj", "DaneSzukajPodmioty", one "DanePobierzPelnyRaport"
     * per unit, "Wyloguj", then "Done". prepareSoap builds the body for it and proceed advances
     * it.
     */
    private var _methodName: String = ""
    private var _envelope: SoapSerializationEnvelope? = null
    private val ActionURL: String = "http://CIS/BIR/PUBL/2014/07/IUslugaBIRzewnPubl/"

    /**
     * bodyIn of the latest response, read by proceed and the section helpers.
     */
    private var _actualResponse: SoapObject? = null

    private var _nip: String? = null
    /**
     * Session id returned by Zaloguj and sent as the "sid" HTTP header on each later request; null
     * after Wyloguj.
     */
    private var _sid: String? = ""
    /**
     * Fields parsed from GUS XML by loadValues and copied into the form by loadGUSData.
     */
    private var _regon: String = ""
    private var _statusNip: String = ""
    private var _nazwa: String = ""
    private var _wojewodztwo: String = ""
    private var _powiat: String = ""
    private var _gmina: String = ""
    private var _miejscowosc: String = ""
    private var _kodPocztowy: String = ""
    private var _ulica: String = ""

    private var _nrNieruchomosci: String = ""

    private var _nrLokalu: String = ""
    private var _typ: String = ""
    private var _silosID: String = ""
    private var _dataZakonczeniaDzialalnosci: String = ""
    private var _dataRozpoczeciaDzialanosci: String = ""
    private var _miejscowoscPoczty: String = ""

    /**
     * The search result split into one chunk per unit plus the text after the last "</dane>"; that
     * extra element is why size - 1 serves as the unit count.
     */
    private var _gusMultidata: Array<String>? = null

    private var _gusMultisection: Boolean = false
    /**
     * Index, from 0, of the next unit whose full report is requested.
     */
    private var _gusMiltidataIndex: Int = 0

    /**
     * Cleared in onCreate for an existing customer.
     */
    private var _isNew: Boolean = true

    private var GUSSectionComboBox: ComboBox? = null
    private var baseGUSChoosePanel: Panel? = null
    private var baseInfoPanel: Panel? = null
    private var displayNameListGUSSection: Array<String?>? = null
    private var valueListGUSSection: Array<Int?>? = null
    private var countryCodeComboBox: ComboBox? = null

    /**
     * Whether the last response checked by GUSerror held an error; read by proceed after the
     * search and by _gusCallback.
     */
    private var _gusErr: Boolean = false

    /**
     * Builds the body for the current _methodName and sends it; setupEnvelope must run first.
     */
    private fun start() {
        prepareSoap()
        doTask()
    }

    /**
     * Safe to call from worker threads since every Toast is posted to the UI thread. Two known
     * connection messages are replaced by resource texts; any other text is shown as it is.
     */
    override fun showToast(toast: String?) {
        if (toast == null) return
        if (toast.contains("Unable to resolve host")) {
            runOnUiThread(Runnable {
                Toast.makeText(
                    _context,
                    resources.getString(R.string.GUSTryLater), 1
                ).show()
            })
        } else if (toast.contains("Connection closed by peer")) {
            runOnUiThread(Runnable {
                Toast.makeText(
                    _context,
                    resources.getString(R.string.noConnection), 1
                ).show()
            })
        } else {
            runOnUiThread(Runnable { Toast.makeText(_context, toast, 1).show() })
        }
    }

    /**
     * Sends one request on a new thread and hands the parsed response to proceed, which sends the
     * next request or finishes. An exception shows its message as a Toast and ends the chain
     * without running _gusCallback, so the form is not filled.
     */
    private fun doTask() {
        _thread = Thread(Runnable {
            val headerList: java.util.ArrayList<HeaderProperty?> = java.util.ArrayList<HeaderProperty?>()
            // Before Zaloguj has returned, _sid is still its initial empty string.
            headerList.add(HeaderProperty("sid", _sid))

            // Uses the 60-second ConnectionTimeout; the response is cut to the SOAP envelope
            // before ksoap2 parses it.
            val transporte: HttpTransportSE = object : HttpTransportSE(EndpointURL, ConnectionTimeout) {
                // only the SOAP envelope part of the response is parsed
                override fun getUnZippedInputStream(inputStream: InputStream): InputStream {
                    return cropResponse(super.getUnZippedInputStream(inputStream))
                }
            }

            try {
                transporte.call("", _envelope, headerList)

                _actualResponse = _envelope?.bodyIn as SoapObject?

                proceed()
            } catch (e: Exception) {
                e.printStackTrace()
                showToast(e.message)
            }
        })

        _thread!!.start()
    }

    /**
     * Installed whenever a JST with a NIP is chosen; it replaces any other filter on the box.
     */
    private fun applyKSeFFilter(textBox: TextBox, prefixLen: Int) {
        // the first prefixLen characters (NIP of the JST unit and '-') cannot be edited
        textBox.filters = arrayOf<InputFilter>(object : InputFilter {
            override fun filter(
                source: CharSequence,
                start: Int,
                end: Int,
                dest: Spanned,
                dstart: Int,
                dend: Int
            ): CharSequence? {
                // Replacing the whole content always passes, so setTextValue can still reset the
                // box.
                if (dstart == 0 && dend == dest.length) {
                    return null
                }
                // An edit starting inside the prefix returns the replaced slice, leaving the text
                // as it was: with prefixLen 11, typing at position 5 is undone and typing at 11 is
                // kept.
                if (dstart < prefixLen) {
                    return dest.subSequence(dstart, dend)
                }
                return null
            }
        })
    }

    /**
     * Builds the WS-Addressing headers: To carries the endpoint and Action is ActionURL plus the
     * method name, so it must run after _methodName is set.
     */
    private fun prepareHeader() { // UtworzElement
        val _headerTo: Element =
            Element().createElement(WSA, "To")
        _headerTo.addChild(Node.TEXT, EndpointURL)
        val _headerAction: Element = Element()
            .createElement(WSA, "Action")
        _headerAction.addChild(Node.TEXT, ActionURL + _methodName)

        if (_envelope != null) {
            _envelope!!.headerOut = arrayOf<Element>(_headerTo, _headerAction)
        }
    }

    /**
     * Builds the body for _methodName and puts it into the envelope; for "Done" or any other name
     * the body has no parameters.
     */
    private fun prepareSoap() {
        prepareHeader()

        // The report name defaults to the first entry; SilosID 1 to 4 selects entry SilosID - 1,
        // so "2" picks the second name, and Typ "P" selects BIR11OsPrawna instead. An out-of-range
        // silo is reported and the default kept.
        var reportName: String = "BIR11OsFizycznaDzialalnoscCeidg"
        var typeOfResponseList = arrayOf<String?>(
            reportName,
            "BIR11OsFizycznaDzialalnoscRolnicza",
            "BIR11OsFizycznaDzialalnoscPozostala",
            "BIR11OsFizycznaDzialalnoscSkreslonaDo20141108"
        )

        var pn: String

        val xmls: SoapObject = SoapObject(NS, _methodName)

        when (_methodName) {
            "Zaloguj" -> {
                pn = "pKluczUzytkownika"

                xmls.addProperty(NS, pn, ProductionClientKey)
            }

            "DanePobierzPelnyRaport" -> {
                // With several units, the Regon, Typ and SilosID of the current chunk replace the
                // values from the search.
                if (_gusMultisection) {
                    _regon =
                        findValue("Regon", _gusMultidata!![_gusMiltidataIndex])
                    _typ = findValue("Typ", _gusMultidata!![_gusMiltidataIndex])
                    _silosID =
                        findValue("SilosID", _gusMultidata!![_gusMiltidataIndex])
                }

                pn = "pRegon"
                xmls.addProperty(NS, pn, _regon)

                if (_typ != "P") {
                    if (_silosID != "") {
                        val index = _silosID.toInt() - 1
                        try {
                            reportName = typeOfResponseList[index]!!
                        } catch (se: Exception) {
                            ExceptionHandler.handleException(se)
                        }
                    }
                } else {
                    reportName = "BIR11OsPrawna"
                }

                pn = "pNazwaRaportu"
                xmls.addProperty(NS, pn, reportName)
            }

            "DaneSzukajPodmioty" -> {
                pn = "pParametryWyszukiwania"

                val pParametryWyszukiwania: SoapObject = SoapObject(NS, pn)

                pn = "Nip"

                // The NIP goes into the search parameters under the data-contract namespace.
                pParametryWyszukiwania.addProperty(DAT, pn, _nip)

                xmls.addSoapObject(pParametryWyszukiwania)
            }

            "Wyloguj" -> {
                pn = "pIdentyfikatorSesji"

                xmls.addProperty(NS, pn, _sid)
            }
        }

        // After Wyloguj _envelope is null and no body is set.
        if (_envelope != null) {
            _envelope!!.setOutputSoapObject(xmls)
        }
    }

    /**
     * Advances the chain from the response just received, then calls finishProceed to send the
     * next request or finish.
     */
    private fun proceed() {
        when (_methodName) {
            "Zaloguj" -> {
                // Without a ZalogujResult the name stays "Zaloguj" and the same request is sent
                // again.
                if (_actualResponse?.getPropertyAsString("ZalogujResult") != null) {
                    _sid = _actualResponse?.getPropertyAsString("ZalogujResult")
                    _methodName = "DaneSzukajPodmioty"
                }
            }

            "DanePobierzPelnyRaport" -> {
                _gusResponsePełnyRaport = _actualResponse?.getPropertyAsString(
                    "DanePobierzPelnyRaportResult"
                )

                if (!GUSerror(
                        _actualResponse?.getPropertyAsString("DanePobierzPelnyRaportResult") ?: ""
                    )
                ) {
                    // The start date tag has the "fiz_" prefix for any Typ other than "P" and
                    // "praw_" for "P".
                    var typeOfDataToFind: String = ""
                    if (_typ != "P") {
                        typeOfDataToFind = "fiz_"
                    } else {
                        typeOfDataToFind = "praw_"
                    }
                    typeOfDataToFind += "dataRozpoczeciaDzialalnosci"

                    _dataRozpoczeciaDzialanosci =
                        findValue(typeOfDataToFind, _gusResponsePełnyRaport ?: "")

                    // With several units the start date is appended to the chunk as a
                    // dataRozpoczeciaDzialalnosci element, so loadValues finds it when that unit
                    // is selected later.
                    if (_gusMultisection) {
                        _gusMultidata!![_gusMiltidataIndex] =
                            (_gusMultidata!![_gusMiltidataIndex] + "<" +
                                    "dataRozpoczeciaDzialalnosci" + ">" + _dataRozpoczeciaDzialanosci + "</" +
                                    "dataRozpoczeciaDzialalnosci" + ">")

                        _gusMiltidataIndex++
                    }

                    // Moves to Wyloguj after a single report, or once the index reaches size - 1:
                    // with two units the array has 3 elements, reports for 0 and 1 are fetched and
                    // at 2 the chain moves on. Otherwise the same method is sent for the next
                    // unit.
                    if (!_gusMultisection || (_gusMiltidataIndex == _gusMultidata!!.size - 1)) {
                        _methodName = "Wyloguj"
                    } else {
                        finishProceed()

                        return
                    }
                } else {
                    // An error in any report skips to Wyloguj; _gusErr stays set, so _gusCallback
                    // unchecks the box.
                    _methodName = "Wyloguj"
                }
            }

            "DaneSzukajPodmioty" -> {
                _gusResponseSzukajPodmiotu = _actualResponse?.getPropertyAsString(
                    "DaneSzukajPodmiotyResult"
                )

                if (!GUSerror(
                        _actualResponse?.getPropertyAsString("DaneSzukajPodmiotyResult") ?: ""
                    )) {
                    // More than one unit keeps the chunks for per-unit reports; a single unit is
                    // parsed from the search result directly.
                    if (!isOnlyOneSection()) {
                        _gusMultisection = true

                        cropDataToSingleSections()
                    } else {
                        loadValues()
                    }
                }

                // The full report follows the search in both cases; an error in the search skips
                // to Wyloguj.
                _methodName = "DanePobierzPelnyRaport"

                if (_gusErr) _methodName = "Wyloguj"
            }

            "Wyloguj" -> {
                // Clears the session and envelope and marks the chain "Done".
                _sid = null
                _envelope = null

                _methodName = "Done"
            }
        }

        finishProceed()
    }

    /**
     * Either builds and sends the next request from the worker thread, or posts _gusCallback to
     * the UI thread once and clears it.
     */
    private fun finishProceed() {
        if (_methodName != "Done") {
            prepareSoap()
            doTask()
        } else {
            runOnUiThread(Runnable {
                if (_gusCallback != null) {
                    _gusCallback!!.run()
                    _gusCallback = null
                }
            })
        }
    }

    /**
     * Any response containing "ErrorCode" counts as an error and its ErrorMessagePl text is shown.
     * _gusErr is overwritten on every call, so it describes the latest response.
     */
    private fun GUSerror(resp: String): Boolean {
        val error = resp.contains("ErrorCode")

        if (error) {
            showToast(findValue("ErrorMessagePl", resp))

            _gusErr = true
        } else {
            _gusErr = false
        }

        return error
    }

    /**
     * One unit when splitting on "<dane>" gives at most two parts: the text before the first unit
     * and the unit itself.
     */
    fun isOnlyOneSection(): Boolean {
        var _matches: String =
            (_actualResponse?.getPropertyAsString("DaneSzukajPodmiotyResult") ?: "")

        val matches: List<String> = _matches.split("<dane>")

        return (matches.size <= 2)
    }

    /**
     * Drops the root tags and splits on "</dane>"; each element keeps its opening "<dane>", and
     * the last one is whatever follows the final unit.
     */
    private fun cropDataToSingleSections() {
        var _matches = (_actualResponse?.getPropertyAsString("DaneSzukajPodmiotyResult") ?: "")
        _matches = _matches.replace("<root>", "").replace("</root>", "")

        _gusMultidata = _matches.split("</dane>".toRegex()).toTypedArray()
    }

    private fun loadValues() {
        loadValues(_gusResponseSzukajPodmiotu ?: "")
    }

    /**
     * Every field is overwritten, so values from a previously selected unit do not carry over;
     * missing tags become "".
     */
    private fun loadValues(data: String) {
        _regon = findValue("Regon", data)
        _statusNip = findValue("StatusNip", data)
        _nazwa = findValue("Nazwa", data)
        _wojewodztwo = findValue("Wojewodztwo", data)
        _powiat = findValue("Powiat", data)
        _gmina = findValue("Gmina", data)
        _miejscowosc = findValue("Miejscowosc", data)
        _kodPocztowy = findValue("KodPocztowy", data)
        _ulica = findValue("Ulica", data)
        _nrNieruchomosci = findValue("NrNieruchomosci", data)
        _nrLokalu = findValue("NrLokalu", data)
        _typ = findValue("Typ", data)
        _silosID = findValue("SilosID", data)
        _dataZakonczeniaDzialalnosci = findValue("DataZakonczeniaDzialalnosci", data)
        _miejscowoscPoczty = findValue("MiejscowoscPoczty", data)

        // Only chunks carry the appended start date; with a single unit it comes from the full
        // report in proceed.
        if (_gusMultisection) {
            _dataRozpoczeciaDzialanosci = findValue("dataRozpoczeciaDzialalnosci", data)
        }
    }

    /**
     * Returns the text between the first "<tag>" and the next "</tag>", e.g. "<Nazwa>ABC</Nazwa>"
     * gives "ABC". Null data, an absent tag and an empty element written as "<tag />" or
     * "<tag></tag>" give "". Matching is case-sensitive.
     */
    private fun findValue(tag: String, data: String?): String {
        if (data != null && !data.contains("<$tag />") && !data.contains(((("<$tag></") + tag) + ">")) && data.contains(
                tag
            )
        ) {
            return data.split("<$tag>")[1].split("</$tag>")[0]
        }

        return ""
    }

    /**
     * Shows the unit chooser: entry i is named after the Nazwa of chunk i and has value i + 1,
     * leaving out the trailing chunk; picking an entry loads that unit.
     */
    private fun initGusCombo() {
        baseGUSChoosePanel?.setVisible(true)

        displayNameListGUSSection = arrayOfNulls<String>(_gusMultidata!!.size - 1)
        valueListGUSSection = arrayOfNulls<Int>(_gusMultidata!!.size - 1)

        var i = 0
        while (i < _gusMultidata!!.size - 1) {
            valueListGUSSection!![i] = i + 1
            displayNameListGUSSection!![i] =
                findValue("Nazwa", _gusMultidata!![i])
            i++
        }

        GUSSectionComboBox = WizardHelper.addComboBoxControl(
            _context,
            baseGUSChoosePanel,
            1,
            _customer,
            "FullName",
            resources.getString(R.string.name2),
            displayNameListGUSSection!!,
            valueListGUSSection!!,
            false,
            true
        )

        // The selected value is one-based; loadGUSMultidata subtracts 1.
        GUSSectionComboBox?.addOnSelectedChanged(object : OnSelectedChanged {
            override fun selectedChanged() {
                loadGUSMultidata(
                    GUSSectionComboBox?.getSelectedValue() as Int
                )
            }
        })
    }

    /**
     * currentIndex is one-based: 1 loads chunk 0.
     */
    private fun loadGUSMultidata(currentIndex: Int) {
        loadValues(_gusMultidata!![currentIndex - 1])
        loadGUSData()
    }

    /**
     * Copies parsed GUS data into the form only when _statusNip is empty; any other value shows a
     * Toast and changes nothing.
     */
    private fun loadGUSData() {
        if (_statusNip == "") {
            _regonTextBox?.setText(_regon)

            _textBoxName?.setText(_nazwa)

            _cityTextBox?.setText(_miejscowosc)

            _postalCodeTextBox?.setText(_kodPocztowy)

            _streetTextBox?.setText(_ulica)

            // The region is looked up by the lowercased _wojewodztwo name; no match leaves the
            // region combo as it was.
            val countryRegion: CountryRegion? = CountryRegionRepository(null).find(
                EntityIdentity("Name", _wojewodztwo.lowercase())
            
            ) as CountryRegion?
            if (countryRegion != null) {
                _regionComboBox?.setSelectedValue(countryRegion.regionId)
            }

            if (_nazwa != "") {
                // The short name takes whole words while the text so far plus the next word stays
                // under 40 characters, each followed by a space, so "AB CD" becomes "AB CD ". A
                // first word of 40 or more characters gives an empty short name.
                val str: Array<String?> = (_nazwa as CharSequence).split(" ").toTypedArray()

                var sb: StringBuilder = StringBuilder("")

                var i = 0
                while (i < str.size && ((sb.length + str[i]!!.length) < 40)) {
                    sb.append(str[i]).append(" ")
                    i++
                }

                _textBoxShortName?.setText(sb.toString())
            }

            // _nrNieruchomosci and _nrLokalu combine as "12/3" when both are present, otherwise
            // whichever is present, or "".
            var ulicaList: String? = null
            if (_nrLokalu != "" && _nrNieruchomosci != "") {
                ulicaList = _nrNieruchomosci + "/" + _nrLokalu
            } else if (_nrLokalu != "") {
                ulicaList = _nrLokalu
            } else if (_nrNieruchomosci != "") {
                ulicaList = _nrNieruchomosci
            } else {
                ulicaList = ""
            }
            _locumNumberTextBox?.setText(ulicaList)

            // GUS status 2 when an end date is present, 1 otherwise; action "U" and today's date
            // record the check.
            val status: Int = if (_dataZakonczeniaDzialalnosci != "") 2 else 1

            _customer?.setGusStatus(status)
            _customer?.setGusAction("U")
            _customer?.setGusCheckDate(SimpleDateFormat("yyyy-MM-dd").format(java.util.Date()))
            _customer?.setGusDateBegin(_dataRozpoczeciaDzialanosci)
            _customer?.setGusDateEnd(_dataZakonczeniaDzialalnosci)
        } else {
            showToast("Nieaktywny status NIP")
        }
    }

    /**
     * Hides the chooser, clears the filled fields and resets the multi-unit state, so the next
     * lookup starts fresh.
     */
    private fun clearGUSMultidata() {
        if (GUSSectionComboBox != null) {
            GUSSectionComboBox?.setVisible(false)
            GUSSectionComboBox?.clear()
        }

        baseGUSChoosePanel?.setVisible(false)

        clearGUSData()

        _gusMultidata = null
        _gusMultisection = false
        _gusMiltidataIndex = 0
    }

    private fun clearGUSData() {
        _regonTextBox?.setText("")
        _textBoxName?.setText("")
        _cityTextBox?.setText("")
        _postalCodeTextBox?.setText("")
        _streetTextBox?.setText("")
        _locumNumberTextBox?.setText("")
        _textBoxShortName?.setText("")

        // The region is set to the entry named "Niezdefiniowany", or to null when no entry has
        // that name; the GUS action becomes "A".
        val countryRegion: CountryRegion? = CountryRegionRepository(null).find(
            EntityIdentity("Name", "Niezdefiniowany")
        ) as CountryRegion?
        _regionComboBox?.setSelectedValue(countryRegion?.regionId)

        _customer?.setGusAction("A")
    }

    /**
     * SOAP 1.2 envelope for GUS; the chain always starts at "Zaloguj". Must run before start.
     */
    private fun setupEnvelope() {
        _envelope = SoapSerializationEnvelope(SoapEnvelope.VER12)

        _envelope!!.encodingStyle = "http://schemas.xmlsoap.org/soap/encoding/"
        _envelope?.enc="http://schemas.xmlsoap.org/soap/encoding/"

        _methodName = "Zaloguj"
    }

    /**
     * Starts a GUS lookup for the NIP. The callback set here runs on the UI thread after Wyloguj
     * and decides how the results reach the form.
     */
    private fun checkByNIP(nip: String?) {
        if (nip == null) return

        _nip = nip

        val cm: ConnectivityManager =
            this.getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager

        if (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo()!!.isConnected()) {
            _gusCallback = Runnable {
                try {
                    // With several units, ended units are dropped first; two or more remaining
                    // show the chooser, none remaining sets GUS status 2 with today's date and
                    // stops, and otherwise the first unit is loaded.
                    if (!_gusErr) {
                        if (!_gusMultisection) {
                            loadGUSData()
                        } else {
                            clearDeletedUnits()

                            // size - 1 counts the units, since the trailing chunk stays in the
                            // array.
                            if (_gusMultidata != null && _gusMultidata!!.size - 1 > 1) {
                                initGusCombo()
                            }

                            if (_gusMultidata != null && _gusMultidata!!.size - 1 == 0) {
                                showToast(
                                    resources.getString(R.string.msgAllRecordDeleted)
                                )

                                _customer?.setGusStatus(2)
                                _customer?.setGusCheckDate(
                                    SimpleDateFormat("yyyy-MM-dd").format(java.util.Date())
                                )

                                return@Runnable
                            }

                            loadGUSMultidata(1)
                        }
                    } else {
                        // After an error the box is unchecked and the flag reset for the next
                        // attempt.
                        _checkBoxDownloadGUSData?.setChecked(false)
                        _gusErr = false
                    }
                } catch (ex: Exception) {
                    ExceptionHandler.handleException(ex)
                }
            }

            setupEnvelope()

            start()
        } else {
            Toast.makeText(_context, this.getResources().getString(R.string.noConnection), 1).show()
        }
    }

    /**
     * Keeps only chunks without a DataZakonczeniaDzialalnosci value. The trailing chunk has no
     * such value, so it survives and size - 1 remains the unit count.
     */
    private fun clearDeletedUnits() {
        if (_gusMultidata == null) return

        val arr: MutableList<String> = ArrayList<String>()

        for (i in _gusMultidata!!.indices) {
            if (findValue("DataZakonczeniaDzialalnosci", _gusMultidata!![i]).isEmpty()) {
                arr.add(_gusMultidata!![i])
            }
        }
        _gusMultidata = arr.toTypedArray()
    }

    /**
     * Reads the whole response as text with the platform charset, since the "\A" delimiter matches
     * only at the start of input, then keeps the part from the first "<s:Envelope" to the next
     * "</s:Envelope" and restores the closing tag. Anything around the envelope is dropped and the
     * rest is re-encoded as UTF-8.
     */
    internal fun cropResponse(isTemp: InputStream): InputStream {
        val s = Scanner(isTemp).useDelimiter("\\A")
        val beforeSplit = if (s.hasNext()) s.next() else ""
        val out = ("<s:Envelope" +
                beforeSplit.split("<s:Envelope")[1]).split("</s:Envelope")[0] +
                "</s:Envelope>"

        return ByteArrayInputStream(out.toByteArray(StandardCharsets.UTF_8))
    }


    /**
     * Installs, as the process-wide default for HttpsURLConnection, a trust manager that accepts
     * server certificates trusted by the system or by four bundled certificates, and turns off
     * HTTP keep-alive for the process. Runs on every onCreate; any failure is logged and leaves
     * the previous default in place.
     */
    private fun applyGusSslFix() {
        try {
            val cf = CertificateFactory.getInstance("X.509")
            val ks = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
                load(null, null)
            }
            // A certificate that fails to load is logged and skipped, so the store may hold fewer
            // than four entries; aliases are "cert_" plus the array position.
            intArrayOf(
                R.raw.rootcagus,
                R.raw.statcagus,
                R.raw.stacagus_new,
                R.raw.certumasseco
            ).forEachIndexed { i, rid ->

                try { resources.openRawResource(rid).use { fis ->

                        cf.generateCertificate(fis).also { ks.setCertificateEntry("cert_$i", it) }

                    } } catch (e: Exception) {

                    Log.e("GUS_SSL", "nie udało się załadować danych w ${rid}", e)

                }

            }

            // akm trusts only the bundled certificates.
            val akm = TrustManagerFactory.getInstance(
                TrustManagerFactory.getDefaultAlgorithm()
            ).apply {
                init(ks)
            }.trustManagers[0] as X509TrustManager
            // A null KeyStore initialises the factory with the system trust store.
            val tm = TrustManagerFactory.getInstance(
                TrustManagerFactory.getDefaultAlgorithm()
            ).apply {
                init(null as KeyStore?)
            }.trustManagers[0] as X509TrustManager
            // system trust store first, the bundled GUS certificates as a fallback
            val combined: X509TrustManager = object : X509TrustManager {
                // Client certificates are checked against the system store only.
                override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {
                    tm.checkClientTrusted(chain, authType)
                }

                override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
                    try {
                        tm.checkServerTrusted(chain, authType)
                    } catch (e: CertificateException) {
                        // Its exception propagates, so a chain trusted by neither store is
                        // refused.
                        akm.checkServerTrusted(chain, authType)
                    }
                }

                // Issuers from both stores are offered.
                override fun getAcceptedIssuers(): Array<X509Certificate> {
                    return tm.acceptedIssuers + akm.acceptedIssuers
                }
            }
            SSLContext.getInstance("TLS").apply {
                init(null, arrayOf<TrustManager>(combined), null)
            }.also { sc ->
                HttpsURLConnection.setDefaultSSLSocketFactory(sc.socketFactory)
                // Disables connection reuse for every HTTP client in the process that reads this
                // property.
                System.setProperty("http.keepAlive", "false")
            }

        } catch (e: Exception) {

            Log.e("GUS_SSL", "error in applyGusSslFix", e)

        }

    }

    /**
     * Action of the duplicate-name dialog: passes the existing customer's id to the customers list
     * through container data and closes the editor without a result, so nothing is saved.
     */
    private class InvalidCustomerAskDialogListener(
        private val custId: Int,
        private val customerActivity: CustomerEditActivity
    ) :
        OnClickListener {
        override fun onClick(view: View): Boolean {
            try {
                val waproApp: WaproMobileApplication =
                    customerActivity.getApplication() as WaproMobileApplication

                val customerData: EntityData = EntityData()

                val customer: Entity = Entity(EntityType.Customer.value)

                customerData.setValue(
                    customer,
                    "CustomerId",
                    custId
                )

                waproApp.addContainerData(WindowType.CustomersList.value, customerData)

                customerActivity.finish(false)
            } catch (er: Exception) {
                ExceptionHandler.handleException(er)
            }

            return true
        }
    }

    companion object {
        private const val EmailLabel: String = "email"
        /**
         * Timeout in milliseconds passed to HttpTransportSE for GUS requests.
         */
        private const val ConnectionTimeout: Int = 60000
        /**
         * Bundle key written by onSaveInstanceState and read back in onCreate.
         */
        private const val KEY_CUSTOMER_ID: String = "customerId"
        private const val HomePageLabel: String = "www"
        private const val NipText: String = "NIP"
        private const val PeselText: String = "PESEL"
        private const val SocketTimeout = 60000
        private const val NipLabel: String = "NIP"
        private const val RegonLabel: String = "REGON"
        private const val PeselLabel: String = "PESEL"
    }
}
