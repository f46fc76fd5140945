/*
 * Edits one company dictionary record in a three-step wizard and saves it. onCreate builds the
 * wizard host, loads the first cached Company or makes a new one, and adds the company, agreement
 * and seller steps. Each step's controls bind to the shared _company object through property-name
 * strings. Saving persists _company, reloads the cached dictionary, writes an XML file from the
 * company and closes the screen. The end callback clears the wizard and closes without calling
 * save. initializeWizard has to run before any step is added, because every addControl goes
 * through _wizard.
 */
package pl.zallatia.android.wapromobile.activity.company

import ZallaTia.Common.ControlLayoutInfo
import ZallaTia.Common.Entity.EntityState
import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Controls.KeyboardType
import ZallaTia.Controls.Wizard.OnEndClicked
import ZallaTia.Controls.Wizard.OnSaveClicked
import ZallaTia.Controls.Wizard.Step
import ZallaTia.Controls.Wizard.StepType
import ZallaTia.Controls.Wizard.Wizard

import android.os.Bundle
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.core.content.ContextCompat

import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.activity.BaseEditActivity
import pl.zallatia.android.wapromobile.cacheddictionary.CachedDictionaryManager
import pl.zallatia.android.wapromobile.control.WizardHelper
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.entity.dictionary.Company
import pl.zallatia.android.wapromobile.repository.RepositoryType
import pl.zallatia.android.wapromobile.utils.XMLFileGeneratorForActualize

/**
 * Keeps the edited company and the wizard in nullable fields. Both are set during onCreate, and
 * the click callbacks read them after that.
 */
class CompanyEditActivity : BaseEditActivity()
{
    /**
     * Shared by every step builder and by save. The builders read it while they bind controls, so
     * it must be assigned before createCompanyView runs.
     */
    private var _company: Company? = null;
    /**
     * Null until initializeWizard runs. All later uses go through ?., so a call made before then
     * does nothing instead of failing.
     */
    private var _wizard: Wizard? = null;

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState);

        setWindowTitle(CompanyTitle);

        // Runs before the steps are built so that _wizard exists. If it were moved after the try
        // block, the addControl calls would quietly do nothing through the safe calls.
        initializeWizard();

        // The cast to Company? gives null when the cache has no element. A non-null element of
        // another type would make the cast throw, and this line sits outside the try block.
        _company = CachedDictionaryManager.getInstance().getFirstDictionaryElement(EntityType.Company) as Company?

        if (_company == null)
            // A new instance is used when nothing is cached, so the step builders always have an
            // object to bind to.
            _company = Company();

        // Errors from building any step are passed to ExceptionHandler. Steps after the failing
        // one are not added, and afterInitialize is not called.
        try
        {
            // The ControlLayoutInfo indexes 0, 1 and 2 set the step order: company data, then
            // agreements, then seller data.
            _wizard?.addControl(createCompanyView(), ControlLayoutInfo(0, null));
            _wizard?.addControl(createCompanyDetailView(), ControlLayoutInfo(1, null));
            var step = createSalesDateView();
            // Of the three steps, only this one is marked StepType.End here.
            step.setStepType(StepType.End);
            step.setTitle(SalesDateTitle);
            _wizard?.addControl(step, ControlLayoutInfo(2, null));

            // Called once, after all three steps have been added.
            _wizard?.afterInitialize();
            _wizard?.requestFocus();
        }
        catch (e: Exception)
        {
            ExceptionHandler.handleException(e);
        }
    }

    private fun initializeWizard()
    {
        // A vertical layout that fills the window, with the wizard as its only child.
        val _layout = LinearLayout(this);
        _layout.orientation=LinearLayout.VERTICAL;
        _layout.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        );
        _wizard = Wizard(this);
        _wizard?.setMenuCancelIcon(ContextCompat.getDrawable(this, R.drawable.ico_cancel));
        // _saveClicked and _endClicked are property initializers declared further down. They run
        // when the object is constructed, which is before onCreate, so they are not null when
        // passed here.
        _wizard?.setOnSaveClicked(_saveClicked);
        _wizard?.setOnEndClicked(_endClicked);
        _layout.addView(_wizard);
        setContentView(_layout);
    }

    /**
     * The order matters. persist runs first, so the reloaded cache and the XML file both reflect
     * the saved data. If persist throws, nothing after it runs, because this method catches
     * nothing.
     */
    private fun save()
    {
        _company?.persist();
        // Reloads the cached dictionary, so the next getFirstDictionaryElement call sees the
        // company as it was just persisted.
        CachedDictionaryManager.getInstance().initialize();
        _company?.let {
            XMLFileGeneratorForActualize.createFile(getApplicationContext(),
                it);
        }
        // Unlike the end callback, this path does not clear the wizard before finishing.
        finish();
    }

    /**
     * Kept as a field so the same listener instance is handed to the wizard in initializeWizard.
     */
    private val _saveClicked: OnSaveClicked =
        object : OnSaveClicked
        {
            override fun saveClicked()
            {
                save();
            }
        };

    private val _endClicked: OnEndClicked =
        object : OnEndClicked
        {
            // Closes the screen for any value of successful. It clears the wizard first and never
            // calls save.
            override fun endClicked(successful: Boolean)
            {
                _wizard?.clear();
                finish();
            }
        };

    /**
     * Builds the final seller step. Every control binds to _company?.selerDetails, so when that is
     * null the controls get null as their data object.
     */
    private fun createSalesDateView(): Step
    {
        var step = WizardHelper.createStep(this,
            SalesDateTitle,
            SalesDateTitle);

        var panel = WizardHelper.createGroupPanel(this);

        // Falls back to false when _company or selerDetails is null. For example, if the flag is
        // true, isVisible becomes false.
        val isSellerDetails = _company?.selerDetails?.isSaleInAsseco ?: false;

        val isVisible = !isSellerDetails;

        // Only the seller name and Nip controls get isVisible as their fifth argument. Every other
        // seller text box passes false there.
        WizardHelper.addTextBoxControl(
            this, panel, 1, _company?.selerDetails,
            "SelerName", CompanyNameLabel, isVisible, true, false
        )
        WizardHelper.addTextBoxControl(
            this, panel, 2, _company?.selerDetails,
            "Nip", NipLabel, isVisible, true, false
        )?.setKeyboardType(KeyboardType.Numeric);
        // addTextBoxControl can return null, so the keyboard type is set through ?. and skipped in
        // that case.
        WizardHelper.addTextBoxControl(
            this, panel, 3, _company?.selerDetails,
            "PostalCode", PostalCodeLabel, false, true, false
        )?.setKeyboardType(KeyboardType.Numeric);
        WizardHelper.addTextBoxControl(
            this, panel, 4, _company?.selerDetails,
            "City", CityLabel, false, true, false
        );
        WizardHelper.addTextBoxControl(
            this, panel, 5, _company?.selerDetails,
            "Street", StreetLabel, false, true, false
        );
        WizardHelper.addTextBoxControl(
            this, panel, 6, _company?.selerDetails,
            "LocumNumber",
                LocumNumberLabel, false, true, false
        );
        // Surname and Name are the only seller fields that pass true as the last argument,
        // matching the same fields on the company step.
        WizardHelper.addTextBoxControl(
            this, panel, 7, _company?.selerDetails,
            "Surname", SurnameLabel, false, true, true
        );
        WizardHelper.addTextBoxControl(
            this, panel, 8, _company?.selerDetails,
            "Name",
            NameLabel, false, true, true
        );
        WizardHelper.addTextBoxControl(
            this, panel, 9, _company?.selerDetails,
            "Phone",
            PhoneLabel, false, true, false
        )?.setKeyboardType(KeyboardType.Phone);
        WizardHelper.addTextBoxControl(
            this, panel, 10, _company?.selerDetails,
            "Fax", FaxLabel, false, true, false
        );
        WizardHelper.addTextBoxControl(
            this, panel, 11, _company?.selerDetails,
            "Email", EmailLabel, false, true, false
        )?.setKeyboardType(KeyboardType.Email);
        WizardHelper.addCheckBoxControl(
            this, panel, 12, _company?.selerDetails,
            "isSaleInAsseco",
                SalesInAssecoLabel
        );
        // All twelve seller controls sit in one group panel, which is placed at position 1 of the
        // step.
        step.addControl(panel, ControlLayoutInfo(1, null));

        return step;
    }

    /**
     * Builds the agreement step from two group panels inside one page panel. Control positions 1
     * to 3 continue across both panels.
     */
    private fun createCompanyDetailView(): Step
    {
        var step = WizardHelper.createStep(this,
            CompanyDetailTitle,
            CompanyDetailTitle)
        // Only this step sets MATCH_PARENT layout params in this class.
        step.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )

        var panel = WizardHelper.createPagePanel(this);

        var agreementPanel = WizardHelper.createGroupPanel(this);
        WizardHelper.addCheckBoxControl(
            this, agreementPanel, 1,
            _company, "isAgreement",
            AgreementLabel
        );
        var emailAgreementPanel = WizardHelper.createGroupPanel(this);
        WizardHelper.addCheckBoxControl(
            this, emailAgreementPanel, 2,
            _company, "isAgreementEmail",
            AgreementEmailLabel
        );

        // The email address box is placed in the same panel as the email agreement checkbox, not
        // with the general agreement.
        WizardHelper.addTextBoxControl(
            this, emailAgreementPanel, 3,
            _company, "EmailForAgreement",
            AgreementEmailLabelText, false, true, false
        );
        // Panel order on the page is fixed by these indexes: general agreement first, email
        // agreement second.
        panel.addControl(agreementPanel, ControlLayoutInfo(1, null));
        panel.addControl(emailAgreementPanel, ControlLayoutInfo(2, null));
        step.addControl(panel, ControlLayoutInfo(1, null));

        return step;
    }

    /**
     * Builds the first step: address, contact and bank panels inside one page panel. Control
     * positions run from 1 to 19 across all three panels.
     */
    private fun createCompanyView(): Step
    {
        var step = WizardHelper.createStep(this, CompanyTitle,
            CompanyTitle)

        var mainPanel = WizardHelper.createPagePanel(this);
        var addressPanel = WizardHelper.createGroupPanel(this);
        WizardHelper.addTextBoxControl(
            this, addressPanel, 1,
            _company, "CompanyName",
            CompanyNameLabel, true, true, false
        )?.let {
            // For a new company, copy the name into the full name when the full name is still empty.
            it.setOnFocusChangeListener { _, hasFocus ->
                if (!hasFocus) {
                    // Only a company in EntityState.New gets the copy. An existing record keeps
                    // its full name even when that is empty.
                    if (_company?.state == EntityState.New) {
                        // Both null and zero length count as empty. For example, a name "Abc" with
                        // an empty full name becomes "Abc" on leaving the field, but a full name
                        // "X" is left alone.
                        if (_company?.companyFullName == null
                            || _company?.companyFullName?.length == 0
                        ) {
                            try {
                                // The setter is wrapped in a try, so a failing assignment is
                                // passed to ExceptionHandler instead of crashing the focus
                                // callback.
                                _company?.companyFullName = _company?.companyName;
                            } catch (e: Exception) {
                                ExceptionHandler.handleException(e);
                            }
                        }
                    }
                }
            }
        }
        // Bound to the same companyFullName property that the focus listener above may fill in.
        WizardHelper.addTextBoxControl(
            this, addressPanel, 2,
            _company, "CompanyFullName",
            FullNameLabel, true, true, false
        )
        WizardHelper.addTextBoxControl(
            this, addressPanel, 3,
            _company, "Nip",
            NipLabel, true, true, false
        )?.setKeyboardType(KeyboardType.Numeric);
        WizardHelper.addTextBoxControl(
            this, addressPanel, 4,
            _company, "Regon",
            RegonLabel, false, true, false
        );
        WizardHelper.addTextBoxControl(
            this, addressPanel, 5,
            _company, "PostalCode",
            PostalCodeLabel, true, true, false
        )?.setKeyboardType(KeyboardType.Numeric);
        WizardHelper.addTextBoxControl(
            this, addressPanel, 6,
            _company, "City",
            CityLabel, true, true, false
        );
        WizardHelper.addTextBoxControl(
            this, addressPanel, 7,
            _company, "Street",
            StreetLabel, true, true, false
        );
        WizardHelper.addTextBoxControl(
            this, addressPanel, 8,
            _company, "LocumNumber",
            LocumNumberLabel, true, true, false
        );

        var contactDetailsPanel = WizardHelper.createGroupPanel(this);
        // Surname and Name are the only company fields that pass true as the last argument.
        WizardHelper.addTextBoxControl(
            this, contactDetailsPanel, 9,
            _company, "Surname",
            SurnameLabel, true, true, true
        );
        WizardHelper.addTextBoxControl(
            this, contactDetailsPanel, 10,
            _company, "Name",
                NameLabel, true, true, true
        );
        WizardHelper.addTextBoxControl(
            this, contactDetailsPanel, 11,
            _company, "Phone",
            PhoneLabel, true, true, false
        )?.setKeyboardType(KeyboardType.Phone);
        WizardHelper.addTextBoxControl(
            this, contactDetailsPanel, 12,
            _company, "MobilePhone",
            MobilePhoneLabel, false, true, false
        )?.setKeyboardType(KeyboardType.Phone);
        WizardHelper.addTextBoxControl(
            this, contactDetailsPanel, 13,
            _company, "Fax",
                FaxLabel, false, true, false
        );
        WizardHelper.addTextBoxControl(
            this, contactDetailsPanel, 14,
            _company, "Email",
            EmailLabel, true, true, false
        )?.setKeyboardType(KeyboardType.Email);

        var banksDetailsPanel = WizardHelper.createGroupPanel(this);
        WizardHelper.addTextBoxControl(
            this, banksDetailsPanel, 15,
            _company, "BankName",
            BankNameLabel, false, true, false
        );
        WizardHelper.addTextBoxControl(
            this, banksDetailsPanel, 16,
            _company, "AccountNumber",
            AccountNumberLabel, false, true, false
        )?.setKeyboardType(KeyboardType.Numeric);
        // Binds DefaultTillId to a choice built from the TillList repository. The two strings
        // after the label name properties of that list's entries.
        WizardHelper.addRepositoryComboBoxControl(
            this, banksDetailsPanel, 17, _company,
            "DefaultTillId", RepositoryType.TillList,
            TillNameLabel,
            "Name",
            "TillId", true, null, false
        );

        // Header and footer both pass 3 to the multi-line control builder.
        WizardHelper.addMultiLineTextBoxControl(
            this, banksDetailsPanel, 18, _company,
            "PrintHeader", PrintHeaderLabel, 3, false
        );
        WizardHelper.addMultiLineTextBoxControl(
            this, banksDetailsPanel, 19, _company,
            "PrintFooter",
                PrintFooterLabel, 3, false
        );

        // The indexes set the panel order on the page: address first, then contact details, then
        // bank details.
        mainPanel.addControl(addressPanel, ControlLayoutInfo(1, null));
        mainPanel.addControl(contactDetailsPanel, ControlLayoutInfo(2, null));
        mainPanel.addControl(banksDetailsPanel, ControlLayoutInfo(3, null));

        // The whole page panel is the step's single control, at position 1.
        step.addControl(mainPanel, ControlLayoutInfo(1, null));

        return step;
    }

    /**
     * Polish UI texts used as window title, step titles and control labels. SalesDateTitle serves
     * as both the title and the second createStep argument for the seller step, and is set again
     * as its title in onCreate.
     */
    companion object {
        private const val WizardTitle = "Dane firmy";
        private const val CompanyTitle = "Dane firmy";
        private const val CompanyNameLabel = "Nazwa";
        private const val FullNameLabel = "Pe\u0142na nazwa";
        private const val NipLabel = "Nip";
        private const val RegonLabel = "Regon";
        private const val PostalCodeLabel = "Kod pocztowy";
        private const val CityLabel = "Miasto";
        private const val StreetLabel = "Ulica";
        private const val LocumNumberLabel = "Numer lokalu";

        private const val SurnameLabel = "Nazwisko";
        private const val NameLabel = "Imie";
        private const val PhoneLabel = "Numer telefonu";
        private const val MobilePhoneLabel = "Numer tel. kom.";
        private const val FaxLabel = "Fax";
        private const val EmailLabel = "E-mail";

        private const val BankNameLabel = "Nazwa banku";
        private const val AccountNumberLabel = "Numer rachunku";
        private const val TillNameLabel = "Kasa";
        private const val PrintHeaderLabel = "Nag\u0142owek na wydruku";
        private const val PrintFooterLabel = "Stopka na wydruku";

        private const val CompanyDetailTitle = "Dane firmy c.d.";
        private const val AgreementLabel = "Zgodnie z Ustawa o ochronie danych osobowych z dnia 27 sierpnia 1997 roku zezwalama firmie Northwind Traders na przetwarzanie moich danych osobowych w celach marketingowych i promocyjnych.";
        private const val AgreementEmailLabel = "Niniejszym wyra\u017cam zgode na przesy\u0142anie na podany adres elektroniczy wszelkiej informacji handlowej (w rozumieniu przepis\u00f3w Ustawy z dnia 18 lipca 2002r. o \u015bwiadczeniu us\u0142ug drog\u0105 elektroniczn\u0105, Dz. U. z r. 2002, Nr 144, poz. 1204 z pozn. zm.) przez Northwind Traders";
        private const val AgreementEmailLabelText = "Informacje prosze przekazac na adres e-mail";

        private const val SalesDateTitle = "Dane sprzedawcy";
        private const val SalesInAssecoLabel = "Zakup w Northwind Traders";
    }
}
