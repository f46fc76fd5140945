/*
 * Walks the user through each customer whose documents were checked for e-mail sending, one
 * customer per screen, and lets them choose which addresses get the documents. onCreate reads the
 * document list from the application's container data, builds the static layout, then loadData
 * collects each customer's company and contact addresses into customersMailList and fillData draws
 * the checkboxes for the customer at NextCustomerPosition. Ticking a box updates
 * checkedMailAddress, and saveMails copies that list onto every DocumentCube of the shown customer
 * before the Back or Next buttons move on. After the last customer, goNext drops cubes with no
 * addresses and hands the rest to the printer options window.
 */
package pl.zallatia.android.wapromobile.activity.email

import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityData
import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Common.Layout.OffsetValue
import ZallaTia.Controls.BackgroundStyle
import ZallaTia.Controls.Buttons.Bottom.BottomButtonStyle
import ZallaTia.Controls.Buttons.Bottom.BottomButtonsFactory
import ZallaTia.Controls.Buttons.Bottom.TextBottomButtons
import ZallaTia.Controls.Buttons.ButtonStyle
import ZallaTia.Controls.CheckBox
import ZallaTia.Controls.Dialog.OnClickListener
import ZallaTia.Controls.DisplayMeasure
import ZallaTia.Controls.Header
import ZallaTia.Controls.HorizontalSpacer
import ZallaTia.Controls.ImageView
import ZallaTia.Controls.Label
import ZallaTia.Controls.Panel
import ZallaTia.Controls.ScrollPanel
import ZallaTia.Controls.VerticalSpacer

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.LinearLayout

import java.util.ArrayList
import java.util.HashMap
import java.util.Locale

import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.WaproDictionary
import pl.zallatia.android.wapromobile.WaproMobileApplication
import pl.zallatia.android.wapromobile.activity.BaseActivity
import pl.zallatia.android.wapromobile.activity.WindowType
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.entity.EntityValidationHelper
import pl.zallatia.android.wapromobile.entity.customer.Customer
import pl.zallatia.android.wapromobile.entity.customer.CustomerContact
import pl.zallatia.android.wapromobile.entity.email.EmailContact
import pl.zallatia.android.wapromobile.repository.accessDefinition.AccessCode
import pl.zallatia.android.wapromobile.repository.accessDefinition.AccessDefinitionRepository
import pl.zallatia.android.wapromobile.repository.accessDefinition.AccessRange
import pl.zallatia.android.wapromobile.utils.BinaryService
import pl.zallatia.android.wapromobile.utils.Mail.DocumentCube
import pl.zallatia.android.wapromobile.utils.Mail.MailExtractor

class EmailChooserActivity : BaseActivity() {

    /**
     * Request codes EDIT_CONTACT, ADD_CONTACT and EDIT_CUSTOMER are distinct so onActivityResult
     * can tell the three child windows apart; the public JvmField style values are read by
     * initializeTitleTile.
     */
    companion object {

        private const val MAIL_EMPTY = "<brak>"
        private const val NEXT = "Dalej"
        private const val BACK = "Wstecz"
        private const val CUSTOMER_MAIL = "Adresy firmowe"
        private const val DESCRIPTION = "wysyłka mailowa dokumentów"
        private const val EDIT_CONTACT = 1
        private const val ADD_CONTACT = 0
        private const val EDIT_CUSTOMER = 3
        private const val EmailChooserTitleText = "Wybór adresatów e-maila"
        private const val messageCannotEditDocument = "Nie można edytować usuniętego kontrahenta."
        private const val MSG_CANNOT_EMAIL = "Nie wybrałeś żadnego adresu e-mail. Dokumenty tego kontrahenta nie zostaną wysłane. Czy kontunuować?"
        @JvmField
        val TitleColor: Int = Color.rgb(0, 0, 0)
        @JvmField
        val TitleSize = 14.7f
        private val BackgroundYellowColor = Color.rgb(255, 247, 222)
        @JvmField
        val DescriptionColor: Int = Color.rgb(102, 102, 102)
        @JvmField
        val DescriptionSize = 12f
        const val DescriptionLines = 2

    }

    /**
     * Documents handed in by the caller; each cube carries a customerId and, once chosen, its
     * mails array. The same list object is passed on to the printer options window.
     */
    private var documentCubeList: MutableList<DocumentCube>? = null
    /**
     * Customer ids in the order their first document appears in documentCubeList;
     * NextCustomerPosition indexes into it.
     */
    private val customers: MutableList<Int> = ArrayList()
    private var mailListPanel: Panel? = null
    private var NextCustomerPosition: Int = 0
    private var actualCustomerId: Int? = null
    /**
     * Customer id to that customer's sorted address rows, rebuilt from scratch on every loadData
     * call.
     */
    private var customersMailList: HashMap<Int, List<EmailContact>>? = null
    /**
     * Addresses currently ticked for the shown customer only; reset by fillData and filled again
     * as checkboxes are created.
     */
    private var checkedMailAddress: MutableList<String>? = null
    private var buttons: TextBottomButtons? = null
    private var nameLabel: Label? = null
    private var descriptionLabel: Label? = null

    /**
     * The checkbox text is the address itself, so it is used as the list entry.
     */
    private val checkControl: CompoundButton.OnCheckedChangeListener =
        CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
            addMailAddressToList(isChecked, buttonView.text as String)
        }

    /**
     * The tag is the first EmailContact of the group the icon belongs to. Section 2 rows come from
     * contact persons and open that contact's editor; any other section opens the customer editor.
     */
    private val clickImage = View.OnClickListener {
        val item: EmailContact = it.tag as EmailContact

        if (item.section == 2) {
            editCustomerContact((it.tag as EmailContact).id)
        } else {
            try {
                editCustomer()
            } catch (ex: Exception) {
                ExceptionHandler.handleException(ex)
            }


        }
    }

    private val onButtonClickListener = View.OnClickListener { addCustomerContact() }


    /**
     * Runs when the user confirms the no-address warning from askGoNext, so the customer is passed
     * with an empty selection.
     */
    private val actionButtonListener = OnClickListener { obj: Any ->
        try {
            goNext()
        } catch (ex: Exception) {
            ExceptionHandler.handleException(ex)
        }
        true
    }

    /**
     * The view must exist before fillData, which writes into mailListPanel and the labels. Without
     * container data nothing is built; without a ListCheckedDoc value documentCubeList stays null,
     * no customers are loaded and the list stays empty.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setDisplayHomeAsUpEnabled(true)
        try {
            val componentData =
                (application as WaproMobileApplication).getContainerData(WindowType.EmailChooser.value) as EntityData?
            if (componentData != null) {
                val documentListEntity = Entity(EntityType.DocumentList.value)
                if (componentData.isEntityValueFromDataCollection("ListCheckedDoc", documentListEntity))
                    documentCubeList =
                        componentData.getValue(
                            documentListEntity,
                            "ListCheckedDoc"
                        ) as MutableList<DocumentCube>
                createView()

                loadData(false)

                NextCustomerPosition = 0

                fillData()
            }
        } catch (ex: Exception) {
            ExceptionHandler.handleException(ex)
        }
    }

    /**
     * Draws the customer at NextCustomerPosition; callers must keep that position below
     * customers.size. checkedMailAddress is replaced before the checkboxes are built because
     * addCheckBox adds every pre-ticked address to it, so it ends up holding only this customer's
     * ticks.
     */
    private fun fillData() {
        var panel: Panel? = null
        setWindowTitleName()

        mailListPanel?.removeAllViews()

        checkedMailAddress = ArrayList()

        actualCustomerId = null

        if (customersMailList != null && customersMailList!!.size > 0) {
            actualCustomerId = customers[NextCustomerPosition]
            val customer: Customer? = Customer.find(actualCustomerId ?: 0)

            nameLabel?.text = customer?.name ?: ""
            descriptionLabel?.text = DESCRIPTION

            var actualSection = ""
            val emailContacts = customersMailList!![actualCustomerId]?: ArrayList()

            // contacts with the same name share one header and one group panel
            for (emailContact in emailContacts) {

                val emailContactSection = emailContact.contactName?:""

                // Only the previous row is compared, so rows with the same contact name end up in
                // one group only when they are adjacent after the sort in loadData.
                if (actualSection.compareTo(emailContactSection) == 0) {
                    if (panel != null) {
                        addVerticalSpacer(panel)

                        panel.addView(addCheckBoxPanel(emailContact))
                    }
                } else {


                    addTitle(emailContact.contactName)

                    // createGroupMail returns the inner column, so later rows of the same section
                    // are stacked under this first checkbox and share its single edit icon.
                    panel = createGroupMail(emailContact, addCheckBoxPanel(emailContact))
                }
                actualSection = emailContact.contactName?:""
            }
        }
    }

    /**
     * Decides the initial tick of one address. For the customer on screen the live
     * checkedMailAddress wins; for others the mails saved on its DocumentCube. Failing that, on a
     * first load (isRefresh false) company addresses (section 1) are ticked, and contact addresses
     * (section 2) only when canDefaultCheckContactMail is set; on a refresh only saved or live
     * ticks count.
     */
    private fun ifChecked(
        mail: String,
        mails: Array<String>?,
        section: Int,
        isRefresh: Boolean,
        custonerId: Int?,
        canDefaultCheckContactMail: Boolean
    ): Boolean {
        // During the first load actualCustomerId is still null, so every customer takes the else
        // branch and uses its cube's mails.
        if (custonerId == actualCustomerId) {
            if (checkedMailAddress != null && containElement(mail))
                return true

            if (section == 1 && !isRefresh)
                return true

            return section == 2 && !isRefresh && canDefaultCheckContactMail
        } else {
            if (mails != null && containElement(mails, mail))
                return true

            if (section == 1 && !isRefresh)
                return true

            return section == 2 && !isRefresh && canDefaultCheckContactMail
        }
    }

    private fun containElement(mail: String): Boolean {
        if (checkedMailAddress == null)
            return false



        for (emailElement in checkedMailAddress!!) {
            if (emailElement.compareTo(mail) == 0)
                return true
        }

        return false
    }

    private fun containElement(mails: Array<String>, mail: String): Boolean {

        for (emailElement in mails) {
            if (emailElement.compareTo(mail) == 0)
                return true
        }

        return false
    }

    /**
     * Rebuilds every customer's address rows. Only the first cube of each customer is read
     * (containsKey skips the rest), so its mails array drives the saved ticks; saveMails keeps all
     * cubes of one customer on the same array. With isRefresh true the customers order list is
     * left untouched.
     */
    private fun loadData(isRefresh: Boolean) {

        customersMailList = HashMap()

        if (documentCubeList != null) {

            var defaultId = 0

            for (documentCube in documentCubeList!!) {

                val customerId: Int? = documentCube.customerId
                if (customerId != null) {


                    if (!customersMailList!!.containsKey(customerId)) {
                        val emailContact: MutableList<EmailContact> = ArrayList()
                        val customer: Customer? = Customer.find(customerId)
                        var isDefaultEmail = false

                        if (customer != null) {

                            // A null or blank company address is replaced on the Customer object
                            // itself before extraction, so a row is still produced for it.
                            if (customer.email == null) {
                                customer.email = MAIL_EMPTY
                            } else if (customer.email?.trim() == "") {
                                customer.email = MAIL_EMPTY
                            }

                            val emailCelems = MailExtractor.extractMails(customer.email)
                            for (email in emailCelems) {
                                // Invalid addresses get a row but are never ticked, and
                                // addCheckBox disables them and shows a warning icon.
                                val validEmail = EntityValidationHelper.validateEmailAddress(email)
                                val isChecked = validEmail && ifChecked(
                                    email,
                                    documentCube.mails,
                                    1,
                                    isRefresh,
                                    customerId,
                                    false
                                )
                                emailContact.add(
                                    EmailContact(
                                        email,
                                        1,
                                        CUSTOMER_MAIL,
                                        customerId,
                                        isChecked
                                    )
                                )
                                // Once any company address is ticked, contact persons are no
                                // longer pre-ticked even when marked default.
                                if (isChecked)
                                    isDefaultEmail = true
                            }
                        }

                        for (customerContact in CustomerContact.getCustomerContactList(customerId)) {
                            val emails = MailExtractor.extractMails(customerContact.email)

                            // Elvis binds tighter than &&, so a null isDefault counts as false.
                            // Example: no valid company address and a contact with isDefault true
                            // gives true, so that contact's valid addresses start ticked on a
                            // first load.
                            val canDefaultCheckContactMail =
                                !isDefaultEmail && customerContact.isDefault ?: false

                            for (email in emails) {
                                val isChecked = EntityValidationHelper.validateEmailAddress(email) && ifChecked(
                                    email,
                                    documentCube.mails,
                                    2,
                                    isRefresh,
                                    customerId,
                                    canDefaultCheckContactMail
                                )
                                emailContact.add(
                                    EmailContact(
                                        email,
                                        2,
                                        customerContact.firstName,
                                        customerContact.lastName,
                                        customerContact.contactId,
                                        isChecked
                                    )
                                )
                            }
                        }

                        // Sorted case-insensitively by last name, a missing last name sorting as
                        // empty. The sort is stable, so rows with equal last names keep their
                        // insertion order: company addresses first, then contacts as listed.
                        emailContact.sortWith(Comparator { emailContact1, emailContact2 ->
                            val lastName1 = emailContact1.lastName?.toLowerCase(Locale.ROOT) ?: ""
                            val lastName2 = emailContact2.lastName?.toLowerCase(Locale.ROOT) ?: ""
                            return@Comparator lastName1.compareTo(lastName2)
                        })

                        customersMailList!![customerId] = emailContact

                        if (!isRefresh) {
                            // defaultId counts customers added so far, so each new id is appended
                            // and order follows the first appearance in documentCubeList.
                            customers.add(defaultId, customerId)
                            defaultId++
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the fixed frame top to bottom: header with name and description, scrollable address
     * list, add-contact link and the Back/Next bar. fillData later only refills the list and
     * labels.
     */
    private fun createView() {
        val parent = createContentLayout()
        createMainPanel(parent)
        addScrollList(parent)
        addContactPerson(parent)
        initializeButtons(parent)
        setContentView(parent)
    }

    private fun createContentLayout(): LinearLayout {
        val contentLayout = LinearLayout(this)
        contentLayout.orientation = LinearLayout.VERTICAL
        contentLayout.setBackgroundColor(Color.WHITE)
        contentLayout.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        return contentLayout
    }

    private fun setWindowTitleName() {
        // Example: NextCustomerPosition 0 with three customers gives a tab followed by "(1/3)".
        val text = "\t" + "(" + (NextCustomerPosition + 1) + "/" + customers.size + ")"
        setWindowTitle(EmailChooserTitleText + text)
    }

    private fun addScrollList(conteiner: LinearLayout) {

        val scrollPanel = ScrollPanel(this)
        // Weight 1 lets the scroll area take the height left over by the header, the link and the
        // buttons.
        scrollPanel.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1f)

        mailListPanel = Panel(this)
        mailListPanel?.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        mailListPanel?.setOrientation(LinearLayout.VERTICAL)
        scrollPanel.addView(mailListPanel)
        conteiner.addView(scrollPanel)

    }

    private fun addTitle(value: String?) {
        val head = Header(this, false)
        head.setStyle(BackgroundStyle.WaproGray)
        head.setEllipsize(TextUtils.TruncateAt.END)
        head.setTextValue(value)
        mailListPanel?.addView(head)
    }

    /**
     * Lays out one group as a horizontal row: a weighted left column holding the checkbox panels
     * and a right column with an icon showing a customer or a person, chosen by the section. The
     * left column is returned so fillData can append further rows of the same group.
     */
    private fun createGroupMail(emailContact: EmailContact, checkBox: Panel): Panel {
        val mainPanel = Panel(this)
        mainPanel.setOrientation(LinearLayout.HORIZONTAL)
        mainPanel.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val paddingSize = DisplayMeasure.getInstance().scalePixelLength(5)
        mainPanel.setPadding(paddingSize, 0, 0, paddingSize)

        val leftPanel = Panel(this)
        leftPanel.setOrientation(LinearLayout.VERTICAL)
        leftPanel.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        leftPanel.setMargin(
            OffsetValue(
                0,
                0,
                DisplayMeasure.getInstance().scalePixelLength(5),
                0
            )
        )
        mainPanel.addView(leftPanel)
        leftPanel.addView(checkBox)

        val image = ImageView(this)
        image.setOnClickListener(clickImage)
        image.tag = emailContact
        image.scaleType = android.widget.ImageView.ScaleType.CENTER
        val drawableId: Int =
            if (emailContact.section == 1) R.drawable.ico_header_customer else R.drawable.ico_call_person
        image.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        image.setImageResource(drawableId)
        val scalePixel = DisplayMeasure.getInstance().scalePixelLength(8)

        image.setPadding(scalePixel, 0, scalePixel, 0)

        val rightPanel = Panel(this)
        rightPanel.setOrientation(LinearLayout.VERTICAL)
        rightPanel.gravity = Gravity.CENTER
        rightPanel.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)
        rightPanel.addView(image)
        addHorizontalSpacer(mainPanel)
        mainPanel.addView(rightPanel)
        mailListPanel?.addView(mainPanel)

        return leftPanel
    }

    /**
     * Adding does not check for duplicates, so an address shown twice and ticked twice is stored
     * twice; unticking one removes a single copy.
     */
    private fun addMailAddressToList(isChecked: Boolean, mialAddress: String) {

        if (checkedMailAddress != null) {
            if (isChecked) {
                checkedMailAddress!!.add(mialAddress)
            } else {
                if (checkedMailAddress!!.contains(mialAddress)) {
                    checkedMailAddress!!.remove(mialAddress)
                }
            }
        }

    }

    /**
     * Passes the contact and the shown customer to the contact editor through container data; a
     * RESULT_OK reply triggers a refresh in onActivityResult.
     */
    private fun editCustomerContact(contactId: Int?) {
        val app = application as WaproMobileApplication
        val entityData = EntityData()
        val entity = Entity(EntityType.CustomerContact.value)
        entityData.setValue(entity, "ContactId", contactId)
        entityData.setValue(entity, "CustomerId", actualCustomerId)
        app.addContainerData(WindowType.CustomerContactEdit.value, entityData)
        app.startActivityForResult(this, WindowType.CustomerContactEdit, EDIT_CONTACT)
    }

    /**
     * Deleted customers only get a message. Otherwise customer modification rights are checked
     * first, and when they are refused the text the check wrote into outMessage is shown.
     */
    private fun editCustomer() {
        val customer: Customer? = Customer.find(actualCustomerId ?: 0)

        if (customer != null) {

            if (customer.IsDeleted()) {
                showToast(messageCannotEditDocument)
            } else {

                val accessrepository = AccessDefinitionRepository(null)
                val outMessage = StringBuffer()

                val access: Boolean = accessrepository.CheckAccessDefinition(
                    AccessCode.KKontrahenci,
                    AccessRange.KModyfikacja,
                    null,
                    outMessage
                )

                if (access) {
                    val app = application as WaproMobileApplication
                    val data = EntityData()
                    val customer = Entity(EntityType.Customer.value)

                    data.setValue(customer, "CustomerId", actualCustomerId)

                    app.addContainerData(WindowType.CustomerEdit.value, data)

                    app.startActivityForResult(this, WindowType.CustomerEdit, EDIT_CUSTOMER)

                } else {
                    showToast(outMessage.toString())
                }
            }

        }
    }

    private fun addCheckBoxPanel(emailContact: EmailContact): Panel {
        val checkBoxPanel = Panel(this)
        checkBoxPanel.layoutParams =
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        checkBoxPanel.setOrientation(LinearLayout.VERTICAL)
        checkBoxPanel.setPadding(
            0,
            0,
            DisplayMeasure.getInstance().scalePixelLength(1),
            0
        )
        checkBoxPanel.addView(
            addCheckBox(
                emailContact.mail ?: "",
                emailContact.isValidMail,
                emailContact.isChecked
            )
        )
        return checkBoxPanel
    }

    /**
     * setChecked runs before the listener is attached, so the initial tick does not fire
     * checkControl; the address is then added once by hand below. Attaching the listener first
     * would add pre-ticked addresses twice.
     */
    private fun addCheckBox(text: CharSequence, isValid: Boolean, check: Boolean): CheckBox {
        val checkBox = CheckBox(this)
        checkBox.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        checkBox.setTextSize(12f)
        checkBox.ellipsize = TextUtils.TruncateAt.END
        checkBox.text = text
        checkBox.setChecked(check)
        checkBox.isEnabled = isValid
        checkBox.setOnCheckedChangeListener(checkControl)
        if (!isValid) {
            checkBox.setCompoundDrawablesWithIntrinsicBounds(
                0,
                0,
                R.drawable.ico_warning_box,
                0
            )
        }

        if (check) {
            addMailAddressToList(check, text as String)
        }

        return checkBox
    }

    private fun addHorizontalSpacer(container: Panel) {
        container.addView(HorizontalSpacer(this))
    }

    private fun addVerticalSpacer(container: Panel) {
        container.addView(VerticalSpacer(this))
    }

    /**
     * Opens an empty contact editor bound to the shown customer; its result refreshes the list
     * like an edit does.
     */
    private fun addCustomerContact() {
        val app = pl.zallatia.android.wapromobile.Application.instance.application
        val entityData = EntityData()

        entityData.setValue(Entity(EntityType.CustomerContact.value), "CustomerId", actualCustomerId)
        app.addContainerData(WindowType.CustomerContactEdit.value, entityData)
        app.startActivityForResult(this, WindowType.CustomerContactEdit, ADD_CONTACT)
    }

    /**
     * A refresh reload keeps the user's ticks: loadData reads checkedMailAddress for the shown
     * customer before fillData resets it, and default ticks are not reapplied.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if ((requestCode == ADD_CONTACT || requestCode == EDIT_CONTACT || requestCode == EDIT_CUSTOMER)
            && resultCode == Activity.RESULT_OK
        ) {
            try {
                loadData(true)
                fillData()
            } catch (ex: Exception) {
                ExceptionHandler.handleException(ex)
            }
        }
    }

    private fun addContactPerson(container: LinearLayout) {

        val panelLabel = Panel(this)
        panelLabel.setOrientation(LinearLayout.VERTICAL)
        panelLabel.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        val spanLabel = Label(this)
        spanLabel.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        spanLabel.text = "Dodaj osobę kontaktową  "
        spanLabel.gravity = Gravity.RIGHT or Gravity.CENTER_VERTICAL
        spanLabel.setTextColor(Color.BLACK)
        spanLabel.textSize = 14f
        spanLabel.setPadding(
            0,
            DisplayMeasure.getInstance().scalePixelLength(6),
            DisplayMeasure.getInstance().scalePixelLength(8),
            DisplayMeasure.getInstance().scalePixelLength(6)
        )

        // A missing drawable leaves the label without an icon, since setBounds is skipped and null
        // is passed on.
        val addContact: Drawable? =
            BinaryService.getInstance().getDrawable(11001)
        addContact?.setBounds(0, 0, addContact.intrinsicWidth, addContact.intrinsicHeight)

        spanLabel.setCompoundDrawables(null, null, addContact, null)
        spanLabel.setOnClickListener(onButtonClickListener)
        addVerticalSpacer(panelLabel)
        panelLabel.addView(spanLabel)
        container.addView(panelLabel)
    }

    /**
     * Shown when Next is pressed with nothing ticked; only the Yes button has a listener, which
     * continues through goNext.
     */
    private fun askGoNext() {
        try {
            showMessageDialog(
                WaproDictionary.WarningDialogTitle, MSG_CANNOT_EMAIL,
                actionButtonListener, WaproDictionary.YesButtonText, null,
                resources.getString(R.string.NIE), R.drawable.toast_warning_ico
            )
        } catch (ex: Exception) {
            ExceptionHandler.handleException(ex)
        }


    }

    /**
     * Copies the ticks into a fresh array and puts that same array on every cube of the shown
     * customer. An empty selection stores an empty array, which updateCubeList later treats as no
     * sending.
     */
    private fun saveMails() {
        if (documentCubeList != null) {

            val mails: Array<String> =
                Array(checkedMailAddress?.size ?: 0) { "" }
            var index = 0
            for (emailElement in (checkedMailAddress ?: ArrayList())) {
                mails[index] = emailElement
                index++
            }

            var index2 = documentCubeList!!.size
            while (index2 > 0) {
                index2--
                val documentCube = documentCubeList!![index2]
                if (documentCube.customerId == actualCustomerId) {
                    documentCube.mails = mails
                }
            }
        }
    }

    /**
     * Position never goes below 0 and Back is disabled on the first customer. The shown customer's
     * ticks are saved before moving, and the refresh reload then restores the previous customer's
     * ticks from its cube.
     */
    protected fun goBack() {
        if (NextCustomerPosition > 0)
            NextCustomerPosition--

        if (NextCustomerPosition == 0 && buttons != null) {
            buttons!!.setCancelButtonEnabled(false)
        }

        saveMails()
        loadData(true)
        fillData()
    }

    /**
     * Ticks are saved before the position moves. Past the last customer, cubes without addresses
     * are removed and, if any remain, they go to the printer options window with PrintToTextFile
     * set; this window closes either way, even when every cube was dropped.
     */
    protected fun goNext() {
        if (buttons != null) {
            buttons!!.setCancelButtonEnabled(true)
        }

        saveMails()
        if (++NextCustomerPosition >= customers.size) {
            updateCubeList()
            if (documentCubeList != null && documentCubeList!!.size > 0) {
                val app = application as WaproMobileApplication
                val entityData = EntityData()
                val docEntity = Entity(EntityType.Document.value)
                entityData.setValue(docEntity, "PrintToTextFile", true)
                entityData.setValue(docEntity, "ListCheckedDoc", documentCubeList)
                app.addContainerData(WindowType.PrinterOptions.value, entityData)
                app.startActivity(WindowType.PrinterOptions)
            }
            finish()
        } else
            fillData()
    }

    private fun updateCubeList() {
        if (documentCubeList == null)
            return

        // Walking backwards keeps removals from shifting entries not yet visited.
        var index = documentCubeList!!.size
        while (index > 0) {
            index--
            val documentCube = documentCubeList!![index]
            val mails = documentCube.mails
            if (mails == null || mails.size == 0) {
                documentCubeList!!.remove(documentCube)
            }
        }
    }

    /**
     * Header row: mail icon on the left and a weighted column with the customer name and the
     * description label, which fillData fills in.
     */
    private fun createMainPanel(container: LinearLayout) {
        val mainPanel = Panel(this)
        mainPanel.setOrientation(LinearLayout.VERTICAL)
        mainPanel.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val titleMainPanel = Panel(this)
        initializeTitleMainPanel(titleMainPanel)

        val titleImage = ImageView(this)
        initializeTitleImage(titleImage, R.drawable.ico_mail)

        val titlePanel = Panel(this)
        initializeTitleTile(titlePanel)
        titleMainPanel.addView(titleImage)
        titleMainPanel.addView(titlePanel)
        mainPanel.addView(titleMainPanel)
        container.addView(mainPanel)
    }

    private fun initializeTitleMainPanel(panel: Panel) {
        panel.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        panel.setOrientation(LinearLayout.HORIZONTAL)
        panel.setPadding(
            0,
            DisplayMeasure.getInstance().scalePixelLength(7),
            0,
            DisplayMeasure.getInstance().scalePixelLength(7)
        )
        panel.gravity = Gravity.CENTER_VERTICAL
    }

    private fun initializeTitleImage(image: ImageView, resId: Int) {
        image.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        image.setImageResource(resId)
        val scalePixel = DisplayMeasure.getInstance().scalePixelLength(8)
        image.setPadding(scalePixel, 0, scalePixel, 0)
    }

    private fun initializeTitleTile(panel: Panel) {

        panel.layoutParams =
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        panel.setOrientation(LinearLayout.VERTICAL)
        panel.gravity = Gravity.CENTER_VERTICAL

        nameLabel = Label(this).apply {
            this.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }

        nameLabel?.setTextColor(TitleColor)
        nameLabel?.setTypeface(Typeface.BOLD)
        nameLabel?.textSize = TitleSize
        nameLabel?.setSingleLine()
        nameLabel?.ellipsize = TextUtils.TruncateAt.END

        descriptionLabel = Label(this).apply {
            this.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }

        descriptionLabel?.setTextColor(DescriptionColor)
        descriptionLabel?.setTextSize(DescriptionSize)
        descriptionLabel?.setLines(DescriptionLines)

        panel.addView(nameLabel)
        panel.addView(descriptionLabel)
    }

    /**
     * Back starts disabled because the first screen shows the first customer; goNext enables it
     * and goBack disables it again at position 0.
     */
    private fun initializeButtons(container: LinearLayout) {
        buttons = BottomButtonsFactory.createBottomButtons(
            BottomButtonStyle.Normal,
            this
        ) as TextBottomButtons
        if (buttons != null)
            buttons!!.layoutParams =
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        if (buttons != null)
            buttons!!.setCancelButtonEnabled(false)
        if (buttons != null)
            buttons!!.setCancelButtonStyle(ButtonStyle.Grey)
        if (buttons != null)
            buttons!!.setCancelButtonText(BACK)
        if (buttons != null)
            buttons!!.setOnCancelButtonClickListener(_CLBack)
        if (buttons != null)
            buttons!!.setActionButtonText(NEXT)
        if (buttons != null)
            buttons!!.setActionButtonStyle(ButtonStyle.BlueSand)
        if (buttons != null)
            buttons!!.setOnActionButtonClickListener(_CLNext)
        container.addView(buttons)

    }

    /**
     * Any tick moves straight on; an empty selection first asks for confirmation through
     * askGoNext.
     */
    private val _CLNext = View.OnClickListener {

        if (checkedMailAddress?.size ?: 0 > 0) {
            try {
                goNext()
            } catch (ex: Exception) {
                ExceptionHandler.handleException(ex)
            }
        } else {
            askGoNext()
        }
    }

    private val _CLBack = View.OnClickListener {
        try {
            goBack()
        } catch (ex: Exception) {
            ExceptionHandler.handleException(ex)
        }
    }
}
