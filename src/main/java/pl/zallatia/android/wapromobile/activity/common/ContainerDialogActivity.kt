/*
 * Frames a window as a scrolling content area above a cancel/OK button bar and reports the outcome
 * through the activity result. Subclasses reuse that frame and fill the content themselves. Opened
 * as this class itself, it reads entity data the application holds for the ContainerDialog window
 * and turns each document type into a button. A tap checks whether that type may be created, packs
 * the customer, route and creation options into fresh data stored for the editor window, starts
 * the editor and closes the dialog.
 */
package pl.zallatia.android.wapromobile.activity.common

import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityData
import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Controls.Buttons.Bottom.AdditionalContentLocation
import ZallaTia.Controls.Buttons.Bottom.TextBottomButtons
import ZallaTia.Controls.Buttons.Button
import ZallaTia.Controls.Buttons.ButtonStyle
import ZallaTia.Controls.Panel

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView

import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.WaproMobileApplication
import pl.zallatia.android.wapromobile.activity.BaseActivity
import pl.zallatia.android.wapromobile.activity.WindowType
import pl.zallatia.android.wapromobile.activity.document.DocumentAccess
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.entity.document.DocumentType

/**
 * Dialog-like window: a scrolled content area above a cancel/action button bar. Subclasses fill
 * [content]; opened as itself it lets the user pick one of the document types handed over in the
 * container data and opens the editor for it.
 */
open class ContainerDialogActivity : BaseActivity() {
    /**
     * Stays null until onCreate runs, so the setters below do nothing if they are called before
     * then.
     */
    private var _content: ScrollView? = null
    private var _buttons: TextBottomButtons? = null
    /**
     * Optional hook that runs before the cancel result is set, so a subclass can react to cancel
     * without replacing the button handler.
     */
    private var _cancelListener: View.OnClickListener? = null

    val content: View?
        get() = _content

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        _content = ScrollView(this)
        // Height 0 with weight 1 lets the scroll area take all the space the button bar leaves,
        // keeping the bar visible at the bottom.
        layout.addView(_content, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        val buttons = TextBottomButtons(this)
        buttons.setCancelButtonText(resources.getString(R.string.CancelButtonText))
        buttons.setActionButtonText(resources.getString(R.string.OKButtonText))
        // The hook runs first, then RESULT_CANCELED is set and the window closes.
        buttons.setOnCancelButtonClickListener { view ->
            _cancelListener?.onClick(view)
            setResult(RESULT_CANCELED)
            finish()
        }
        // OK marks success for the base activity and returns RESULT_OK.
        buttons.setOnActionButtonClickListener {
            setSuccess(true)
            setResult(RESULT_OK)
            finish()
        }
        _buttons = buttons
        layout.addView(buttons, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        setContentView(layout)
        // The exact class check keeps subclasses from getting the document type list; they only
        // reuse the frame.
        if (javaClass == ContainerDialogActivity::class.java) showDocumentTypes()
    }

    fun setActionButtonText(text: String) {
        _buttons?.setActionButtonText(text)
    }

    fun setCancelButtonText(text: String) {
        _buttons?.setCancelButtonText(text)
    }

    fun setCancelButtonListener(listener: View.OnClickListener?) {
        _cancelListener = listener
    }

    fun reorgButts(location: AdditionalContentLocation) {
        _buttons?.reorganizeButtons(location)
    }

    /**
     * The list holds [type value as text, name] pairs, as the document lists build it.
     */
    @Suppress("UNCHECKED_CAST")
    private fun showDocumentTypes() {
        setWindowTitle(resources.getString(R.string.DocTypettxt))
        // The OK button is hidden because choosing a type is itself the action.
        _buttons?.setActionButtonVisible(false)
        try {
            val app = application as WaproMobileApplication
            // With no container data or no type list, the method returns and the content area
            // stays empty.
            val data = app.getContainerData(WindowType.ContainerDialog.value) as EntityData? ?: return
            val typeEntity = Entity(EntityType.DocumentType.value)
            val customer = Entity(EntityType.Customer.value)
            // Each entry holds the type value at index 0 and its display name at index 1.
            val types = data.getValue(typeEntity, "DocumentType") as List<Array<String>>? ?: return
            val panel = Panel(this)
            panel.orientation = LinearLayout.VERTICAL
            for (type in types) {
                val button = Button(this)
                button.setButtonStyle(ButtonStyle.Silver)
                button.setTextValue(type[1])
                button.setOnClickListener {
                    try {
                        // A route stored under the document type entity takes priority; the
                        // customer's route is the fallback. Errors are handled per tap, so one
                        // failed type leaves the list usable.
                        openEditor(app, type, data.getValue(customer, "CustomerId") as Int?,
                            (data.getValue(typeEntity, "RouteId") ?: data.getValue(customer, "RouteId")) as Int?, data, typeEntity)
                    } catch (e: Exception) {
                        ExceptionHandler.handleException(e)
                    }
                }
                panel.addView(button, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            }
            _content!!.addView(panel)
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }
    }

    private fun openEditor(app: WaproMobileApplication, type: Array<String>, customerId: Int?, routeId: Int?, data: EntityData, typeEntity: Entity) {
        // Parsing the value as Int throws on non-numeric text, and the click handler's catch
        // reports that failure.
        val typeValue = type[0].toInt()
        val message = StringBuffer()
        // When creation is refused, the reason written into the buffer is shown as a toast and the
        // dialog stays open.
        if (!DocumentAccess.canCreateNewDocument(typeValue, message)) {
            showToast(message.toString())
            return
        }
        // Kp and Kw open the finance editor and other known types open the general document
        // editor. An invalid type does nothing.
        val windowType = when (DocumentType.getType(typeValue)) {
            DocumentType.Kp, DocumentType.Kw -> WindowType.FinDocumentEdit
            DocumentType.InvalidDocType -> return
            else -> WindowType.DocumentEdit
        }
        val customer = Entity(EntityType.Customer.value)
        val create = Entity(EntityType.DocumentCreate.value)
        val editData = EntityData()
        editData.setValue(customer, "CustomerId", customerId)
        // The route is written under both the customer and the creation entity.
        editData.setValue(customer, "RouteId", routeId)
        editData.setValue(create, "RouteId", routeId)
        editData.setValue(create, "DocumentCreate", type)
        // OnlyHeader defaults to false when it is absent. RelatedDocumentsList and Picking are
        // copied only when present.
        editData.setValue(create, "OnlyHeader", data.getValue(typeEntity, "OnlyHeader") as Boolean? ?: false)
        data.getValue(typeEntity, "RelatedDocumentsList")?.let { editData.setValue(create, "RelatedDocumentsList", it) }
        data.getValue(typeEntity, "Picking")?.let { editData.setValue(create, "Picking", it) }
        // The data is stored under the target window's value before that window is started.
        app.addContainerData(windowType.value, editData)
        app.startActivity(windowType)
        setSuccess(true)
        finish()
    }
}
