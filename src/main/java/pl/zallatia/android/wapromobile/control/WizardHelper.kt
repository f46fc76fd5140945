/*
 * Builds the form controls for wizard pages: text, numeric, date and time fields, check boxes,
 * combo boxes filled from fixed arrays or from repositories, signature fields, labels, panels and
 * a document title row. Nearly every add method follows one path. It creates the control with the
 * given context, sets layout, label, required and enabled state, binds one control property to a
 * property of the entity element when an element is given, adds the control to the container under
 * ControlLayoutInfo(id, null) when a container is given, and returns it. Shorter overloads only
 * fill in defaults and forward to the fullest one. Repository combo boxes share one setup order:
 * data source, optional filter controls, binding, then refresh.
 */
package pl.zallatia.android.wapromobile.control

import ZallaTia.Common.ControlLayoutInfo
import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityData
import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Common.Exception.LibraryException
import ZallaTia.Common.IControl
import ZallaTia.Common.IControlContainer
import ZallaTia.Common.Layout.OffsetValue
import ZallaTia.Common.Repository.RepositoryIdentity
import ZallaTia.Common.SortSpecification
import ZallaTia.Common.Validation.Binding
import ZallaTia.Controls.BackgroundFactory
import ZallaTia.Controls.BackgroundStyle
import ZallaTia.Controls.CheckBox
import ZallaTia.Controls.ComboBox.ComboBox
import ZallaTia.Controls.ComboBox.ComboBoxContentFactory
import ZallaTia.Controls.ControlExtension
import ZallaTia.Controls.DatePicker.DatePickerView
import ZallaTia.Controls.DateTime.DateTimePicker
import ZallaTia.Controls.DateTime.DateTimeRange
import ZallaTia.Controls.DisplayMeasure
import ZallaTia.Controls.Label
import ZallaTia.Controls.Panel
import ZallaTia.Controls.Signature.SignatureEdit
import ZallaTia.Controls.TextBox.NumericTextBox
import ZallaTia.Controls.TextBox.TextBox
import ZallaTia.Controls.TimePicker.TimePickerView
import ZallaTia.Controls.Wizard.Step
import ZallaTia.Data.Data
import ZallaTia.Data.DataColumn
import ZallaTia.Data.DataColumnCollection
import ZallaTia.Data.DataTable
import ZallaTia.DataSource.DataSource

import android.app.AlertDialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.text.InputType
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.StyleSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout

import kotlin.jvm.JvmStatic

import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.WaproMobileApplication
import pl.zallatia.android.wapromobile.activity.WindowType
import pl.zallatia.android.wapromobile.entity.BasePersistanceEntityElement
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.entity.document.Document
import pl.zallatia.android.wapromobile.entity.document.DocumentType
import pl.zallatia.android.wapromobile.entity.document.FinancialDocument
import pl.zallatia.android.wapromobile.repository.ColumnsDataFactory
import pl.zallatia.android.wapromobile.repository.DataSourceProvider
import pl.zallatia.android.wapromobile.repository.RepositoryType
import pl.zallatia.android.wapromobile.repository.attributes.AttributeValueBinarySignatureRepository
import pl.zallatia.android.wapromobile.utils.BinaryService

class WizardHelper
{
    companion object
    {
        // Request code that the long-click handler in addRepositoryMultiRowComboBoxControlWithApp
        // passes when it starts the delivery address card. The activity that started the card
        // receives 99 back in its result callback and can match on it.
        const val DELETE_DELIVERY_ADDRESS = 99

        // Computed once, when the companion is initialised, by scaling 43 through DisplayMeasure.
        // DisplayMeasure.getInstance() must therefore already work before the first call into
        // WizardHelper. The signature builder uses this value as its base height unit when it
        // scales a stored thumbnail.
        private val MinimumNormalControlHeight = DisplayMeasure.getInstance().scalePixelLength(43)

        // Reuses addTextBoxControl with enabled and upperFirstLetter both true and no guide text,
        // so the box is bound through TextValue and added under id like any single-line box.
        // Afterwards the box is made multi-line and given at least minLines lines.
        @JvmStatic
        @Throws(Exception::class)
        fun addMultiLineTextBoxControl(associatedActivity:Context?, container: IControlContainer?, id:Int,
                                       dataSourceElement: BasePersistanceEntityElement?, bindingProperty:String?,
                                       labelText:String?, minLines:Int, required: Boolean): TextBox
        {
            val textBox = addTextBoxControl(associatedActivity, container, id, dataSourceElement, bindingProperty, labelText, required, true, true)

            // addTextBoxControl has just turned single-line mode on, so it is switched off here,
            // after that call. Moving this before the call, or dropping it, would leave the box at
            // one line and minLines would not take effect.
            textBox.setSingleLine(false)
            textBox.setMinLines(minLines)
            return textBox;
        }

        // Builds a SignatureEdit for a Document or FinancialDocument and preloads what is already
        // stored for it: the signature thumbnail and the recorded reason why a signature is
        // missing. Both lookups go through AttributeValueBinarySignatureRepository, keyed by the
        // document id and editingCustomer. The control is bound through its SignatureFile property
        // and added to signaturePanel under signaturePanelId. associatedActivity and
        // signaturePanel must be non-null, or requireNotNull throws IllegalArgumentException
        // before anything is built.
        @JvmStatic
        @Throws(Exception::class)
        fun addSignatureEditControl(associatedActivity:Context?, signaturePanel:Panel?, signaturePanelId:Int, signatureLabel:String?,
                                    dataSourceElement: BasePersistanceEntityElement?,
                                    bindingProperty:String?, editOptionsComboBox:ComboBox?, requestTextBox:TextBox?,
                                    signatureListener: View.OnClickListener?, enabledWhenMap:Map<Int, Boolean>?, requestCancelBlocksSaveProperty:Boolean, required:Boolean,
                                    editingCustomer: Boolean, enabledHasContactPerson: Boolean): SignatureEdit
        {
            requireNotNull(associatedActivity)
            requireNotNull(signaturePanel)

            // Both stay null when dataSourceElement is neither a Document nor a FinancialDocument.
            // The control then starts with no picture and no reason, and nothing is marked as
            // coming from the database.
            var signatureBinary:ByteArray? = null
            var requestCancelReason:String? = null

            // Created with a null argument and used only for the two lookups below, then
            // discarded.
            var binaryRepository = AttributeValueBinarySignatureRepository(null)

            if (dataSourceElement is Document)
            {
                val document: Document = dataSourceElement
                // A document whose documentId is still null is looked up as id 0.
                signatureBinary = binaryRepository.getThumbnail(document.documentId ?: 0, editingCustomer)
                requestCancelReason = binaryRepository.getLackReason(document.documentId ?: 0, editingCustomer)
            }
            else if (dataSourceElement is FinancialDocument)
            {
                val document: FinancialDocument = dataSourceElement
                // Same two lookups as for a Document, keyed by finDocId instead; a null finDocId
                // also falls back to 0.
                signatureBinary = binaryRepository.getThumbnail(document.finDocId ?: 0, editingCustomer)
                requestCancelReason = binaryRepository.getLackReason(document.finDocId ?: 0, editingCustomer)
            }


            // The options combo box, request text box, enable map, cancel flag, listener and
            // contact-person flag are passed through unchanged. How they work together is decided
            // inside SignatureEdit, not here.
            val signature = SignatureEdit(associatedActivity, editOptionsComboBox, requestTextBox, enabledWhenMap, requestCancelBlocksSaveProperty, signatureListener, enabledHasContactPerson)

            var bitmap: Bitmap? = null

            if (signatureBinary != null)
            {
                // The raw bytes are handed over first. When they also decode into a bitmap,
                // setSignaturePicture is called again below with the scaled drawable.
                signature.setSignaturePicture(signatureBinary)

                // decodeByteArray returns null for bytes it cannot decode. In that case no scaling
                // happens, the switch button and the database flag are left as they are, and a
                // stored lack reason can still be shown below.
                bitmap = BitmapFactory.decodeByteArray(signatureBinary, 0, signatureBinary.size)

                if (bitmap != null)
                {
                    // Only a stored signature that decodes into a bitmap disables the switch
                    // button and, further down, is marked with setSignatureInDatabase(true).
                    signature.setSwitchButtonEnabled(false)

                    var newWidth:Int
                    var newHeight:Int
                    if (bitmap.height > bitmap.width)
                    {
                        // A portrait bitmap gets a fixed height of twice
                        // MinimumNormalControlHeight, and its width is multiplied by 2 ×
                        // MinimumNormalControlHeight / height. For example, with MinimumNormalControlHeight
                        // = 43 px, a 100 × 200 bitmap gives a scale of 0.43, so it becomes
                        // 43 × 86.
                        val scale = 2.0f * MinimumNormalControlHeight / bitmap.height
                        newWidth = (scale * bitmap.width).toInt()
                        newHeight = 2 * MinimumNormalControlHeight
                    }
                    else
                    {
                        // Landscape and square bitmaps get twice their width. The height is one
                        // MinimumNormalControlHeight when the width is more than twice the height,
                        // otherwise two. With MinimumNormalControlHeight = 43 px, a 300 × 100
                        // bitmap becomes 600 × 43 because 300 > 200. A 150 × 100 bitmap becomes
                        // 300 × 86, and a 100 × 100 one becomes 200 × 86.
                        newWidth = 2 * bitmap.width
                        newHeight = if (bitmap.width > 2 * bitmap.height)
                        {
                            MinimumNormalControlHeight
                        }
                        else
                        {
                            2 * MinimumNormalControlHeight
                        }
                    }
                    // The last argument, true, asks Bitmap.createScaledBitmap to filter while
                    // resizing, which smooths the lines of the signature.
                    val scaledBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true)
                    signature.setSignaturePicture(BitmapDrawable(scaledBitmap), false)

                    signature.setSignatureInDatabase(true)
                }
            }

            // The lack reason is shown only when no picture could be used: either nothing was
            // stored, or the stored bytes did not decode. Since bitmap is null whenever
            // signatureBinary is null, this comes down to bitmap == null. A document with a reason
            // and no thumbnail shows the reason and is marked setLackReasonInDatabase(true). A
            // document with both a decodable thumbnail and a reason shows only the picture.
            if(requestCancelReason != null && (signatureBinary == null || bitmap == null))
            {
                signature.setText(requestCancelReason)
                signature.setLackReasonInDatabase(true)
            }

            // Full width with content height, as a child of the signature panel.
            signature.setLayoutParams(LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT))
            signature.setLabelText(signatureLabel)

            // Links bindingProperty of dataSourceElement with the control's SignatureFile
            // property. Unlike most builders in this class, the binding is created without first
            // checking the element for null.
            signature.addBinding(Binding(dataSourceElement, signature, bindingProperty, "SignatureFile"))

            signature.setRequired(required)

            // The second ControlLayoutInfo argument is null here. Every container addition in this
            // class passes null there, except the filter rows placed inside the multi-row combo
            // boxes.
            signaturePanel.addControl(signature, ControlLayoutInfo(signaturePanelId, null))

            return signature
        }

        // Creates a single-line TextBox with a label, required and enabled state, optional
        // sentence capitalisation and an optional binding through the control's TextValue
        // property. Without a container, the box gets full-width layout params and is returned
        // unattached for the caller to place. With a container and no guideText, it goes through
        // addControl under id. With guideText, it is wrapped in a horizontal row together with an
        // info button, and the row is added as a plain child view. guideText defaults to null for
        // Kotlin callers; with no @JvmOverloads, Java callers must pass it explicitly.
        @JvmStatic
        @Throws(Exception::class)
        fun addTextBoxControl(
            associatedActivity: Context?, container: IControlContainer?, id: Int,
            dataSourceElement: BasePersistanceEntityElement?, bindingProperty: String?,
            labelText: String?, required: Boolean,
            enabled: Boolean, upperFirstLetter: Boolean,
            guideText: String? = null
        ): TextBox {
            requireNotNull(associatedActivity)

            val textBox = TextBox(associatedActivity)

            textBox.setLabelText(labelText)
            textBox.setRequired(required)
            textBox.setEnabled(enabled)
            textBox.setSingleLine(true)

            // Without this flag, the input type is left at TextBox's own default. TYPE_CLASS_TEXT
            // with CAP_SENTENCES asks the soft keyboard to capitalise the first letter of each
            // sentence.
            if (upperFirstLetter)
                textBox.setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES)

            // With no element, no binding is made, and the caller reads or writes the text
            // directly.
            if (dataSourceElement != null)
                textBox.addBinding(Binding(dataSourceElement, textBox, bindingProperty, "TextValue"))

            if (container != null) {
                if (guideText != null) {
                    // In the guide-text case, the container must also be a ViewGroup, because it
                    // is cast to one when the row is added. The row holds the extended text box on
                    // the left and the fixed-size info button on the right.
                    val rowPanel = LinearLayout(associatedActivity)
                    rowPanel!!.orientation = LinearLayout.HORIZONTAL
                    rowPanel!!.layoutParams =
                        ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        )
                    // The text box gets full-width params before
                    // ControlExtension.createExtendedView wraps it, and the wrapper then gets its
                    // own weighted params below.
                    textBox!!.layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                    val extendedTextBox = ControlExtension.createExtendedView(
                        associatedActivity,
                        textBox,
                        1
                    )
                    // A width of 0 with weight 1.0 makes the LinearLayout give the wrapped text
                    // box all the width left after the info button, so the button keeps its size
                    // however wide the row is.
                    extendedTextBox!!.layoutParams = LinearLayout.LayoutParams(
                        0,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        1.0f
                    )
                    rowPanel.addView(extendedTextBox)
                    val infoButton = ImageButton(associatedActivity)

                    // The button shows R.drawable.ic_ksef_info, scaled to fit inside its padding
                    // by FIT_CENTER.
                    infoButton!!.setImageResource(R.drawable.ic_ksef_info)
                    infoButton.scaleType = ImageView.ScaleType.FIT_CENTER
                    // Looks up the theme's borderless selectable background, so the button gives
                    // the platform's touch feedback without drawing a box. resolveAttribute with
                    // resolveRefs = true puts the referenced drawable id into value.resourceId,
                    // which is used below.
                    val value = TypedValue()
                    associatedActivity.theme.resolveAttribute(
                        android.R.attr.selectableItemBackgroundBorderless,
                        value,
                        true
                    )
                    infoButton!!.setBackgroundResource(value.resourceId)
                    // The button side is three quarters of one scaled control height, truncated to
                    // an int, and the bottom margin centres the button within that height. If
                    // scalePixelLength(43) returns 43, the side is 32 (from 32.25), and the bottom
                    // margin is (43 - 32) / 2 = 5.
                    val normalHeight = DisplayMeasure.getInstance().scalePixelLength(43)
                    val imageSideSize: Int = (normalHeight * 0.75f).toInt()
                    val padding = DisplayMeasure.getInstance().scalePixelLength(3)
                    infoButton.setPadding(padding, padding, padding, padding)
                    val imageButtonLayoutParams = LinearLayout.LayoutParams(
                        imageSideSize,
                        imageSideSize
                    )
                    // Bottom gravity, combined with the margin computed above, pins the button to
                    // the lowest control-height band of the row instead of its vertical centre,
                    // whatever height the text box reaches.
                    imageButtonLayoutParams.gravity = Gravity.BOTTOM
                    imageButtonLayoutParams.bottomMargin = (normalHeight - imageSideSize) / 2
                    imageButtonLayoutParams.leftMargin =
                        DisplayMeasure.getInstance().scalePixelLength(2)
                    infoButton.layoutParams = imageButtonLayoutParams
                    // A click shows guideText in a plain dialog built on the clicked view's
                    // context. Its single OK button has a null listener, so pressing it just
                    // closes the dialog.
                    infoButton.setOnClickListener { view ->
                        AlertDialog.Builder(view.context)
                            .setMessage(guideText)
                            .setPositiveButton(android.R.string.ok, null)
                            .show()
                    }
                    rowPanel.addView(infoButton)
                    // The text box keeps a reference to its wrapping row in its tag, so code that
                    // holds only the returned text box can reach the row.
                    textBox.tag = rowPanel

                    // Adding text box to the container.
                    (container as ViewGroup?)!!.addView(rowPanel)
                } else {
                    // Only in this branch does the box go through addControl, so the container
                    // places it under id. The guide-text row above bypasses addControl, and id is
                    // not used for it.
                    textBox.layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                    container.addControl(textBox, ControlLayoutInfo(id, null))
                }
            } else {
                // No container: only layout params are set, and the unattached box is returned.
                textBox.layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            }

            return textBox
        }

        // Integer-entry shortcut. It forwards with isDecimal false, precision 0 and enabled true,
        // so the value is bound through IntegerValue.
        @JvmStatic
        @Throws(Exception::class)
        fun addNumericTextBoxControl(associatedActivity:Context?, container: IControlContainer?, id:Int,
                                     dataSourceElement: BasePersistanceEntityElement?, bindingProperty:String?, labelText:String?, required: Boolean) : NumericTextBox
        {
            return addNumericTextBoxControl(associatedActivity, container, id, dataSourceElement, bindingProperty, labelText, false, 0, required, true)
        }

        // Builds a single-line NumericTextBox. isDecimal and precision are passed straight to the
        // control, and isDecimal also chooses the control property used by the binding. For
        // example, isDecimal = true with precision 2 binds bindingProperty to BigDecimalValue,
        // while isDecimal = false binds it to IntegerValue.
        @JvmStatic
        @Throws(Exception::class)
        fun addNumericTextBoxControl(associatedActivity:Context?, container: IControlContainer?, id:Int,
                                     dataSourceElement: BasePersistanceEntityElement?, bindingProperty:String?, labelText:String?, isDecimal: Boolean, precision: Int, required: Boolean, enabled: Boolean) : NumericTextBox
        {
            requireNotNull(associatedActivity)

            val numericTextBox = NumericTextBox(associatedActivity)

            numericTextBox.setIsDecimal(isDecimal)
            numericTextBox.setPrecision(precision)
            numericTextBox.setLabelText(labelText)
            numericTextBox.setEnabled(enabled)
            numericTextBox.setLayoutParams(ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            numericTextBox.setRequired(required)
            numericTextBox.setSingleLine(true)

            var propertyName:String? = if (isDecimal) "BigDecimalValue" else "IntegerValue"

            if (dataSourceElement != null)
                numericTextBox.addBinding(Binding(dataSourceElement, numericTextBox, bindingProperty, propertyName))

            // A null container leaves the control unattached, and the caller must add it.
            container?.addControl(numericTextBox, ControlLayoutInfo(id, null))

            return numericTextBox
        }

        // Date field that opens its picker in dialog mode, is bound through its Date property and
        // has setShouldZeroTime(true). That call appears only in this builder; the time, range and
        // date-time builders leave it unset.
        @JvmStatic
        @Throws(Exception::class)
        fun addDatePickerViewControl(associatedActivity:Context?, container: IControlContainer?, id:Int,
                                     dataSourceElement: BasePersistanceEntityElement?, bindingProperty:String?, labelText:String?, required: Boolean, enabled: Boolean) : DatePickerView
        {
            requireNotNull(associatedActivity)

            val datePicker = DatePickerView(associatedActivity)
            datePicker.setLayoutParams(ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            datePicker.setDialogMode(true)
            // Left and right padding both equal the view's horizontal fading edge length, with
            // zero top and bottom. The time, range and date-time builders use the same padding
            // rule.
            datePicker.setPadding(datePicker.getHorizontalFadingEdgeLength(), 0, datePicker.getHorizontalFadingEdgeLength(), 0)
            datePicker.setLabelText(labelText)
            datePicker.setEnabled(enabled)
            datePicker.setRequired(required)
            datePicker.setShouldZeroTime(true)

            if (dataSourceElement != null)
                datePicker.addBinding(Binding(dataSourceElement, datePicker, bindingProperty, "Date"))

            container?.addControl(datePicker, ControlLayoutInfo(id, null))

            return datePicker
        }

        // Time field built the same way as the date field, without setShouldZeroTime. It also
        // binds through the control property named Date; there is no separate time property here.
        @JvmStatic
        @Throws(Exception::class)
        fun addTimePickerViewControl(associatedActivity:Context?, container: IControlContainer?, id:Int,
                                     dataSourceElement: BasePersistanceEntityElement?, bindingProperty:String?, labelText:String?, required: Boolean, enabled: Boolean) : TimePickerView
        {
            requireNotNull(associatedActivity)

            val timePicker = TimePickerView(associatedActivity)
            timePicker.setLayoutParams(ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            timePicker.setDialogMode(true)
            timePicker.setPadding(timePicker.getHorizontalFadingEdgeLength(), 0, timePicker.getHorizontalFadingEdgeLength(), 0)
            timePicker.setLabelText(labelText)
            timePicker.setEnabled(enabled)
            timePicker.setRequired(required)

            if (dataSourceElement != null)
                timePicker.addBinding(Binding(dataSourceElement, timePicker, bindingProperty, "Date"))

            container?.addControl(timePicker, ControlLayoutInfo(id, null))

            return timePicker
        }

        // DateTimeRange built with the same layout, dialog mode, padding, label, enabled and
        // required steps as the date field. It binds a single bindingProperty through the
        // control's Date property.
        @JvmStatic
        @Throws(Exception::class)
        fun addDateTimeRangeViewControl(associatedActivity:Context?, container: IControlContainer?, id:Int,
                                     dataSourceElement: BasePersistanceEntityElement?, bindingProperty:String?, labelText:String?, required: Boolean, enabled: Boolean) : DateTimeRange
        {
            requireNotNull(associatedActivity)

            val dateTimeRange = DateTimeRange(associatedActivity)
            dateTimeRange.setLayoutParams(ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            dateTimeRange.setDialogMode(true)
            dateTimeRange.setPadding(dateTimeRange.getHorizontalFadingEdgeLength(), 0 , dateTimeRange.getHorizontalFadingEdgeLength(), 0)
            dateTimeRange.setLabelText(labelText)
            dateTimeRange.setEnabled(enabled)
            dateTimeRange.setRequired(required)

            if (dataSourceElement != null)
                dateTimeRange.addBinding(Binding(dataSourceElement, dateTimeRange, bindingProperty, "Date"))

            container?.addControl(dateTimeRange, ControlLayoutInfo(id, null))

            return dateTimeRange
        }

        // Combined date-and-time picker built in the same pattern as the date field, with the same
        // fading-edge padding and a binding through Date.
        @JvmStatic
        @Throws(Exception::class)
        fun addDateTimePickerViewControl(associatedActivity:Context?, container: IControlContainer?, id:Int,
                                         dataSourceElement: BasePersistanceEntityElement?, bindingProperty:String?, labelText:String?, required: Boolean, enabled: Boolean) : DateTimePicker
        {
            requireNotNull(associatedActivity)

            val datePicker = DateTimePicker(associatedActivity)
            datePicker!!.setLayoutParams(ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            datePicker!!.setDialogMode(true)
            datePicker.setPadding(datePicker.horizontalFadingEdgeLength, 0, datePicker.horizontalFadingEdgeLength, 0)
            datePicker!!.setLabelText(labelText)
            datePicker!!.setEnabled(enabled)
            datePicker!!.setRequired(required)

            if (dataSourceElement != null)
                datePicker.addBinding(Binding(dataSourceElement, datePicker, bindingProperty, "Date"))

            container?.addControl(datePicker, ControlLayoutInfo(id, null))

            return datePicker
        }

        // Check box with no element or binding. The caller must read and set its checked state
        // itself. Layout and container handling are the same as in addCheckBoxControl.
        @JvmStatic
        @Throws(Exception::class)
        fun addAdditionalCheckBoxControl(associatedActivity:Context?, container: IControlContainer?, id:Int, labelText:String?) : CheckBox
        {
            requireNotNull(associatedActivity)

            val checkBox = CheckBox(associatedActivity)
            checkBox.setLabelText(labelText)
            checkBox.setLayoutParams(ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

            container?.addControl(checkBox, ControlLayoutInfo(id, null))

            return checkBox
        }

        // Check box bound through its IsChecked property when an element is given.
        @JvmStatic
        @Throws(Exception::class)
        fun addCheckBoxControl(associatedActivity:Context?, container: IControlContainer?, id:Int,
                               dataSourceElement: BasePersistanceEntityElement?, bindingProperty:String?, labelText:String?) : CheckBox
        {
            requireNotNull(associatedActivity)

            val checkBox = CheckBox(associatedActivity)
            checkBox.setLabelText(labelText)
            checkBox.setLayoutParams(ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

            if (dataSourceElement != null)
                checkBox.addBinding(Binding(dataSourceElement, checkBox, bindingProperty, "IsChecked"))


            container?.addControl(checkBox, ControlLayoutInfo(id, null))

            return checkBox
        }

        // Single-row combo box whose items come from the repository given by repositoryType.
        // columnMappingName names the column that is shown, valueMappingName names the column used
        // as the value, and the binding goes through SelectedValue. ctxData becomes the data
        // source's context and is also passed to the first refresh, which loads the items during
        // construction. When only one item comes back, it is selected automatically.
        @JvmStatic
        @Throws(LibraryException::class, Exception::class)
        fun addRepositoryComboBoxControl(associatedActivity:Context?, container: IControlContainer?, id:Int,
                                         dataSourceElement: BasePersistanceEntityElement?, bindingProperty:String?, repositoryType:RepositoryType, labelText:String?,
                                         columnMappingName:String?, valueMappingName:String?, required:Boolean, ctxData: EntityData?, enabled: Boolean) : ComboBox
        {
            requireNotNull(associatedActivity)

            val comboBox = ComboBox(associatedActivity)
            comboBox.setLayoutParams(ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            comboBox.setLabelText(labelText)
            comboBox.setDialogMode(true)
            // setEnabled is called twice; the later call with enabled sets the final state.
            comboBox.setEnabled(true)
            comboBox.setRequired(required)
            // The clear action is offered only for optional fields, so a required combo cannot be
            // emptied through it.
            comboBox.setEnableClear(!required)
            comboBox.setEnabled(enabled)

            val comboBoxManager = comboBox.getManager()
            comboBoxManager!!.setListType(ComboBoxContentFactory.ListType.List)
            comboBoxManager.setColumnMapping(columnMappingName)
            comboBoxManager.setValueMapping(valueMappingName)
            comboBoxManager.setSelectFirstItemIfOnlyOne(true)

            // Each combo box gets its own DataSourceProvider and DataSource instance;
            // repositoryType.getValue() supplies the RepositoryIdentity that the provider loads
            // from.
            val dataSourceProvider = DataSourceProvider()
            val repositoryIdentity = RepositoryIdentity(repositoryType.getValue())
            val dataSource = DataSource(repositoryIdentity, 1
                    , dataSourceProvider,null,null)
            dataSource.setContextData(ctxData)
            comboBoxManager.setDataSource(dataSource)

            if(dataSourceElement!= null)
            comboBox!!.addBinding(Binding(dataSourceElement, comboBox, bindingProperty, "SelectedValue"))

            // The binding is attached before this first load, in the same order as in the other
            // repository builders. The load uses ctxData, the same context that was set on the
            // data source above.
            comboBoxManager.refresh(ctxData)

            container?.addControl(comboBox, ControlLayoutInfo(id, null))

            return comboBox
        }

        // Same repository combo box as addRepositoryComboBoxControl, placed in a vertical Panel
        // above a right-aligned Label that acts as a button. Here the combo is always enabled, and
        // setEnableClear is not called. The Panel, not the combo, is added to the container under
        // id, but the combo box is what is returned.
        @JvmStatic
        @Throws(LibraryException::class, Exception::class)
        fun addRepositoryComboBoxWithButtonControl(associatedActivity:Context?, container: IControlContainer?, id:Int,
                                         dataSourceElement: BasePersistanceEntityElement?, bindingProperty:String?, repositoryType:RepositoryType, labelText:String?,
                                         columnMappingName:String?, valueMappingName:String?, required:Boolean, labelButtonText:String?, ctxData: EntityData?, onClickListener: View.OnClickListener?) : ComboBox
        {
            requireNotNull(associatedActivity)

            val comboBox = ComboBox(associatedActivity)
            comboBox.setLayoutParams(ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            comboBox.setLabelText(labelText)
            comboBox.setDialogMode(true)
            comboBox.setEnabled(true)
            comboBox.setRequired(required)

            val comboBoxManager = comboBox.getManager()
            comboBoxManager!!.setListType(ComboBoxContentFactory.ListType.List)
            comboBoxManager.setColumnMapping(columnMappingName)
            comboBoxManager.setValueMapping(valueMappingName)
            comboBoxManager.setSelectFirstItemIfOnlyOne(true)

            val dataSourceProvider = DataSourceProvider()
            val repositoryIdentity = RepositoryIdentity(repositoryType.getValue())
            val dataSource = DataSource(repositoryIdentity, 1
                    , dataSourceProvider,null,null)
            dataSource.setContextData(ctxData)
            comboBoxManager.setDataSource(dataSource)

            if(dataSourceElement!= null)
                comboBox!!.addBinding(Binding(dataSourceElement, comboBox, bindingProperty, "SelectedValue"))

            comboBoxManager.refresh(ctxData)

            // Vertical row: the combo box at position 0 and the button label below it at position
            // 1.
            var rowPanel = Panel(associatedActivity)
            rowPanel!!.setOrientation(LinearLayout.VERTICAL)
            rowPanel.setLayoutParams(LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))

            val labelButton = Label(associatedActivity)
            labelButton.setLayoutParams(ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            labelButton.setText(labelButtonText)
            labelButton.setGravity(Gravity.END or Gravity.CENTER_VERTICAL)
            labelButton.setTextColor(Color.BLACK)
            labelButton.setTextSize(14f)
            // Left padding follows the combo's left padding and bottom padding its bottom padding,
            // so the label lines up with the combo's content. Top padding is 6 and right padding 8
            // scaled pixels.
            labelButton.setPadding(comboBox.getPaddingLeft(), DisplayMeasure.getInstance().scalePixelLength(6), DisplayMeasure.getInstance().scalePixelLength(8), comboBox.getPaddingBottom())

            // Drawable 11001 from BinaryService. When it is not available, the label shows text
            // only.
            var image = BinaryService.getInstance().getDrawable(11001)

            if(image != null)
            {
                // setCompoundDrawables draws only drawables whose bounds are already set, so the
                // bounds are set to the intrinsic size first. The image goes on the end side of
                // the text.
                image!!.setBounds(0, 0, image.getIntrinsicWidth(), image.getIntrinsicHeight())
                labelButton.setCompoundDrawables(null, null, image, null)
            }

            // The click action belongs to the caller; a null listener leaves the label with no
            // click action.
            labelButton.setOnClickListener(onClickListener)
            rowPanel.addControl(comboBox, ControlLayoutInfo(0, null))
            rowPanel.addControl(labelButton, ControlLayoutInfo(1, null))

            // With a null container, the row panel is built but not attached, and only the combo
            // box is returned.
            container?.addControl(rowPanel, ControlLayoutInfo(id, null))

            return comboBox
        }

        // Shortcut for fixed String labels with Int values. It sets displayTextAsValue to false,
        // so the binding uses SelectedValue, and it reaches the Int-valued overload with enabled
        // true.
        @JvmStatic
        @Throws(LibraryException::class, Exception::class)
        fun addComboBoxControl(associatedActivity:Context?, container: IControlContainer?, id:Int,
                               dataSourceElement: BasePersistanceEntityElement?, bindingProperty:String?, labelText:String?, displayTextList:Array<out String?>?, valueList:Array<out Int?>?,
                               required:Boolean) : ComboBox
        {
            return addComboBoxControl(associatedActivity, container, id, dataSourceElement, bindingProperty, labelText, displayTextList, valueList, required, false)
        }

        // Adds enabled = true. The arrays are typed Array<out String?> and Array<out Int?>, so
        // this call resolves to the Int-valued overload, not the String-valued one.
        @JvmStatic
        @Throws(LibraryException::class, Exception::class)
        fun addComboBoxControl(associatedActivity:Context?, container: IControlContainer?, id:Int,
                               dataSourceElement: BasePersistanceEntityElement?, bindingProperty:String?, labelText:String?, displayTextList:Array<out String?>?, valueList:Array<out Int?>?,
                               required:Boolean, displayTextAsValue:Boolean) : ComboBox
        {
            return addComboBoxControl(associatedActivity, container, id, dataSourceElement, bindingProperty, labelText, displayTextList, valueList, required, displayTextAsValue, true)
        }

        // Combo box filled from two parallel arrays instead of a repository. Row i holds
        // displayTextList[i] in the Name column, which is shown, and valueList[i] in the Value
        // column. If either array is null, the list is empty. The loop runs over displayTextList,
        // so a shorter valueList throws ArrayIndexOutOfBoundsException and extra values are
        // ignored. For example, ["Yes", "No"] with ["Y", "N"] gives the rows (Yes, Y) and (No, N).
        @JvmStatic
        @Throws(LibraryException::class, Exception::class)
        fun addComboBoxControl(associatedActivity:Context?, container: IControlContainer?, id:Int,
                               dataSourceElement: BasePersistanceEntityElement?, bindingProperty:String?, labelText:String?, displayTextList:Array<String>?, valueList:Array<String>?,
                               required:Boolean, displayTextAsValue:Boolean, enabled:Boolean) : ComboBox
        {
            requireNotNull(associatedActivity)

            val comboBox = ComboBox(associatedActivity)
            comboBox.setLayoutParams(ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            comboBox.setLabelText(labelText)
            comboBox.setDialogMode(true)
            comboBox.setEnabled(enabled)
            comboBox.setRequired(required)
            comboBox.setEnableClear(!required)

            val comboBoxManager = comboBox.getManager()
            comboBoxManager!!.setListType(ComboBoxContentFactory.ListType.List)
            // These names must match the DataColumn names added to the table below, or nothing is
            // shown or selected.
            comboBoxManager.setColumnMapping("Name")
            comboBoxManager.setValueMapping("Value")
            comboBoxManager.setSelectFirstItemIfOnlyOne(true)

            var dataTable = DataTable()
            var dataColumnCollection = DataColumnCollection()
            dataColumnCollection!!.add(DataColumn("Name"))
            dataColumnCollection!!.add(DataColumn("Value"))
            dataTable!!.loadColumns(dataColumnCollection)

            // Both arrays must be non-null for any row to be added.
            if(displayTextList != null && valueList != null)
                for(i in 0 until  displayTextList.size)
                {
                    dataTable!!.loadDataRow(arrayOf<Any>(displayTextList[i],valueList[i]))
                }
            var dataObject = Data(dataTable);

            // With identity 0 and no provider, the data source does not load from a repository.
            // Its items are the table set just below, and refreshing does not add more.
            val dataSource  = DataSource(RepositoryIdentity(0), 0, null, null, null)
            dataSource.setItems(dataObject)
            comboBoxManager.setDataSource(dataSource)

            // With displayTextAsValue = true, the shown text is bound (SelectedText) instead of
            // the value. With the rows (Yes, Y), choosing Yes then writes "Yes" rather than "Y".
            val propertyName: String? = if (displayTextAsValue) "SelectedText" else "SelectedValue"

            if (dataSourceElement != null)
                comboBox.addBinding(Binding(dataSourceElement, comboBox, bindingProperty, propertyName))

            container?.addControl(comboBox, ControlLayoutInfo(id, null))

            return comboBox
        }

        // Same fixed-list combo box as the String-valued overload, with Int values. Rows are built
        // as Array<Any?>, so a null label or value in either array is stored as a null cell.
        @JvmStatic
        @Throws(Exception::class)
        fun addComboBoxControl(associatedActivity:Context?, container: IControlContainer?, id:Int,
                               dataSourceElement: BasePersistanceEntityElement?, bindingProperty:String?, labelText:String?, displayTextList:Array<out String?>?, valueList:Array<out Int?>?,
                               required:Boolean, displayTextAsValue:Boolean, enabled:Boolean) : ComboBox
        {
            requireNotNull(associatedActivity)

            val comboBox = ComboBox(associatedActivity)
            comboBox.setLayoutParams(ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            comboBox.setLabelText(labelText)
            comboBox.setDialogMode(true)
            comboBox.setEnabled(enabled)
            comboBox.setRequired(required)
            comboBox.setEnableClear(!required)

            val comboBoxManager = comboBox.getManager()
            comboBoxManager!!.setListType(ComboBoxContentFactory.ListType.List)
            comboBoxManager.setColumnMapping("Name")
            comboBoxManager.setValueMapping("Value")
            comboBoxManager.setSelectFirstItemIfOnlyOne(true)

            var dataTable = DataTable()
            var dataColumnCollection = DataColumnCollection()
            dataColumnCollection!!.add(DataColumn("Name"))
            dataColumnCollection!!.add(DataColumn("Value"))
            dataTable!!.loadColumns(dataColumnCollection)

            if(displayTextList != null && valueList != null)
                for(i in 0 until  displayTextList.size)
                {
                    dataTable!!.loadDataRow(arrayOf<Any?>(displayTextList[i],valueList[i]))
                }
            var dataObject = Data(dataTable);

            val dataSource  = DataSource(RepositoryIdentity(0), 0, null, null, null)
            dataSource.setItems(dataObject)
            comboBoxManager.setDataSource(dataSource)

            val propertyName: String? = if (displayTextAsValue) "SelectedText" else "SelectedValue"

            if (dataSourceElement!= null)
                comboBox!!.addBinding(Binding(dataSourceElement, comboBox, bindingProperty, propertyName))

            container?.addControl(comboBox, ControlLayoutInfo(id, null))

            return comboBox
        }


        // Forwards with sortSpecification = null and refreshOnStart = true.
        @JvmStatic
        @Throws(Exception::class)
        fun addRepositoryMultiRowComboBoxControl(associatedActivity:Context?, container: IControlContainer?, id:Int,
                                                 dataSourceElement: BasePersistanceEntityElement?, bindingProperty:String?, repositoryType:RepositoryType, labelText:String?,
                                                 columnMappingName:String?, valueMappingName:String?, entityType: EntityType, required:Boolean,
                                                 filters:List<*>?, filterValueMappingList:List<String?>?, ctxData: EntityData?, enabled: Boolean) : ComboBox
        {
            return addRepositoryMultiRowComboBoxControl(associatedActivity, container, id, dataSourceElement, bindingProperty, repositoryType, labelText, columnMappingName,valueMappingName, entityType, required, filters, filterValueMappingList, ctxData, null, enabled, true)
        }

        // Forwards with sortSpecification = null and the caller's refreshOnStart.
        @JvmStatic
        @Throws(Exception::class)
        fun addRepositoryMultiRowComboBoxControl(associatedActivity:Context?, container: IControlContainer?, id:Int,
                                                 dataSourceElement: BasePersistanceEntityElement?, bindingProperty:String?, repositoryType:RepositoryType, labelText:String?,
                                                 columnMappingName:String?, valueMappingName:String?, entityType: EntityType, required:Boolean,
                                                 filters:List<*>?, filterValueMappingList:List<String?>?, ctxData: EntityData?, enabled: Boolean,
                                                 refreshOnStart: Boolean) : ComboBox
        {
            return addRepositoryMultiRowComboBoxControl(associatedActivity, container, id, dataSourceElement, bindingProperty, repositoryType, labelText, columnMappingName,valueMappingName, entityType, required, filters, filterValueMappingList, ctxData, null, enabled, refreshOnStart)
        }

        // Forwards with refreshOnStart = true.
        @JvmStatic
        @Throws(Exception::class)
        fun addRepositoryMultiRowComboBoxControl(associatedActivity:Context?, container: IControlContainer?, id:Int,
                                                 dataSourceElement: BasePersistanceEntityElement?, bindingProperty:String?, repositoryType:RepositoryType, labelText:String?,
                                                 columnMappingName:String?, valueMappingName:String?, entityType: EntityType, required:Boolean,
                                                 filters: List<*>?, filterValueMappingList: List<String?>?, ctxData: EntityData?,
                                                 sortSpecification: List<SortSpecification?>?, enabled: Boolean) : ComboBox
        {
            return addRepositoryMultiRowComboBoxControl(associatedActivity, container, id, dataSourceElement, bindingProperty, repositoryType, labelText, columnMappingName,valueMappingName, entityType, required, filters, filterValueMappingList, ctxData, sortSpecification, enabled, true)
        }

        // Multi-row combo box over the repository for repositoryType. Its columns come from
        // ColumnsDataFactory, images come through the BinaryService singleton, and choiceInDialog
        // is off. Optional filters are combo boxes shown inside this combo; applying them reloads
        // the list from their current selections. An exception during column, data source or
        // filter setup goes to ExceptionHandler and the method carries on, so the control is still
        // bound, optionally refreshed and returned. With refreshOnStart = false, the first load is
        // skipped and the list stays empty until something refreshes it.
        @JvmStatic
        @Throws(Exception::class)
        fun addRepositoryMultiRowComboBoxControl(associatedActivity:Context?, container: IControlContainer?, id:Int,
                                                     dataSourceElement: BasePersistanceEntityElement?, bindingProperty:String?, repositoryType:RepositoryType, labelText:String?,
                                                     columnMappingName:String?, valueMappingName:String?, entityType: EntityType, required:Boolean,
                                                     filters: List<*>?, filterValueMappingList: List<String?>?, ctxData: EntityData?,
                                                     sortSpecification: List<SortSpecification?>?, enabled: Boolean,
                                                     refreshOnStart: Boolean) : ComboBox
        {
            requireNotNull(associatedActivity)

            val comboBox = ComboBox(associatedActivity)
            comboBox.setLayoutParams(ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            comboBox.setLabelText(labelText)
            comboBox.setDialogMode(true)
            comboBox.setRequired(required)
            comboBox.setEnabled(enabled)

            val comboBoxManager = comboBox.getManager()
            comboBoxManager!!.setListType(ComboBoxContentFactory.ListType.MultiRowList)
            comboBoxManager.setColumnMapping(columnMappingName)
            comboBoxManager.setValueMapping(valueMappingName)
            comboBoxManager.setBinaryService(BinaryService.getInstance())
            comboBoxManager.setChoiceInDialog(false)
            comboBoxManager.setSelectFirstItemIfOnlyOne(true)

            val columnsDataFactory = ColumnsDataFactory()
            // createColumnsData must run before getColumnsData. A null result only means no column
            // collection is added.
            columnsDataFactory.createColumnsData(repositoryType)
            val columnsData = columnsDataFactory.getColumnsData()

            val dataSourceProvider = DataSourceProvider()
            val dataSource = DataSource(RepositoryIdentity(repositoryType.getValue()), 1, dataSourceProvider,null,null)

            try
            {
                if (columnsData != null)
                    comboBoxManager.addColumnCollection(columnsData)

                dataSource.setContextData(ctxData)
                dataSource.setSortSpecification(sortSpecification)
                comboBoxManager.setDataSource(dataSource)

                // Filters are optional. With a null or empty list, no filter rows appear and no
                // apply handler is set.
                if(filters != null && filters.isNotEmpty())
                {
                    // Each filter is placed inside the combo at position index + 1, with 1 as the
                    // second layout value. Every element must be an IControl; a failing cast ends
                    // setup and is passed to ExceptionHandler by the catch below.
                    filters.forEachIndexed { index: Int, control: Any? ->
                        comboBox.addControl(control as IControl, ControlLayoutInfo(index + 1, 1))
                    }

                    // Builds a fresh EntityData for one Entity of entityType. For each filter with
                    // a selection, it sets the property named at the same position in
                    // filterValueMappingList to the selected object. Every filter must be a
                    // ComboBox here. For example, filters [A, B] with mapping ["GroupId",
                    // "StoreId"], where A has 5 selected and B has nothing, give GroupId = 5 only.
                    // refresh then receives this context rather than ctxData.
                    comboBox.setOnApplyFilter {
                        val context = EntityData()
                        val filtrationEntity = Entity(entityType.value)
                        var index = 0
                        filters.forEach{
                            var propertyName = ""
                            val filterComboBoxManager = (it as ComboBox).getManager()

                            if(filterValueMappingList != null)
                                // index advances only while a mapping list exists, so entry i
                                // always pairs with filter i. Without a list, or with a null
                                // entry, the property name is the empty string.
                                propertyName = filterValueMappingList.get(index++) ?: ""

                            val value = filterComboBoxManager.getSelectedObject()
                            if(value != null)
                                context.setValue(filtrationEntity, propertyName, value)
                        }

                        comboBoxManager.refresh(context)
                    }
                }
            }
            catch (exception: Exception)
            {
                ExceptionHandler.handleException(exception)
            }

            if (dataSourceElement != null)
                comboBox.addBinding(Binding(dataSourceElement, comboBox, bindingProperty, "SelectedValue"))

            // The first load uses ctxData. When refreshOnStart is false, the list stays empty
            // here.
            if(refreshOnStart)
                comboBoxManager.refresh(ctxData)

            container?.addControl(comboBox, ControlLayoutInfo(id, null))

            return comboBox
        }



        // Variant of the multi-row combo box that always refreshes on start, does not call
        // setSelectFirstItemIfOnlyOne, and opens a delivery address card on long click. app stores
        // the data handed to the card and starts the card activity.
        @JvmStatic
        @Throws(Exception::class)
        fun addRepositoryMultiRowComboBoxControlWithApp(associatedActivity:Context?, container: IControlContainer?, id:Int,
                                                        dataSourceElement: BasePersistanceEntityElement?, bindingProperty:String?, repositoryType:RepositoryType, labelText:String?,
                                                        columnMappingName:String?, valueMappingName:String?, entityType: EntityType, required:Boolean,
                                                        filters:List<*>?, filterValueMappingList:List<String?>?, ctxData: EntityData?,
                                                        sortSpecification:List<SortSpecification?>?, enabled: Boolean, app: WaproMobileApplication)
                                                    : ComboBox {
            requireNotNull(associatedActivity)

            val comboBox = ComboBox(associatedActivity)
            comboBox.setLayoutParams(ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            comboBox.setLabelText(labelText)
            comboBox.setDialogMode(true)
            comboBox.setRequired(required)
            comboBox.setEnabled(enabled)

            val comboBoxManager = comboBox.getManager()
            comboBoxManager!!.setListType(ComboBoxContentFactory.ListType.MultiRowList)
            comboBoxManager.setColumnMapping(columnMappingName)
            comboBoxManager.setValueMapping(valueMappingName)
            comboBoxManager.setBinaryService(BinaryService.getInstance())
            comboBoxManager.setChoiceInDialog(false)
            // A long click on an address opens its card.
            comboBoxManager.setOnLongClickItemListener {
                // The long-click handler takes the first selected object as the delivery address
                // id. That object must be an Int, because it is cast directly, and only
                // LibraryException is handled in this handler.
                try {
                    var selectedObject = comboBoxManager.getSelectedObjectList().get(0);
                    var deliveryAddressId = selectedObject as Int;
                    // The id is stored in an EntityData under DeliveryAddressId of a
                    // DeliveryAddress entity. It is registered with app for the
                    // DeliveryAddressCard window type before that window is started, so the data
                    // is in place when the card opens.
                    val containerData = EntityData();
                    val entityObj: Entity = Entity(EntityType.DeliveryAddress.value);
                    containerData.setValue(entityObj, "DeliveryAddressId", deliveryAddressId);
                    app.addContainerData(WindowType.DeliveryAddressCard.getValue(), containerData);
                    // DELETE_DELIVERY_ADDRESS (99) is the request code the starting activity
                    // receives when the card returns.
                    app.startActivityForResult(associatedActivity, WindowType.DeliveryAddressCard, DELETE_DELIVERY_ADDRESS);
                }
                catch (exc: LibraryException)
                {
                    ExceptionHandler.handleException(exc)
                }
            };

            val columnsDataFactory = ColumnsDataFactory()
            columnsDataFactory.createColumnsData(repositoryType)
            val columnsData = columnsDataFactory.getColumnsData()

            val dataSourceProvider = DataSourceProvider()
            val dataSource = DataSource(RepositoryIdentity(repositoryType.getValue()), 1, dataSourceProvider,null,null)

            try
            {
                if (columnsData != null)
                    comboBoxManager.addColumnCollection(columnsData)

                dataSource.setContextData(ctxData)
                dataSource.setSortSpecification(sortSpecification)
                comboBoxManager.setDataSource(dataSource)

                // Same filter setup as in addRepositoryMultiRowComboBoxControl: filter rows at
                // index + 1, and an apply handler that reloads the list only from the mapped
                // selections.
                if(filters != null && filters.isNotEmpty())
                {
                    filters.forEachIndexed { index: Int, control: Any? ->
                        comboBox.addControl(control as IControl, ControlLayoutInfo(index + 1, 1))
                    }

                    comboBox.setOnApplyFilter {
                        val context = EntityData()
                        val filtrationEntity = Entity(entityType.value)
                        var index = 0
                        filters.forEach{
                            var propertyName = ""
                            val filterComboBoxManager = (it as ComboBox).getManager()

                            if(filterValueMappingList != null)
                                propertyName = filterValueMappingList.get(index++) ?: ""

                            val value = filterComboBoxManager.getSelectedObject()
                            if(value != null)
                                context.setValue(filtrationEntity, propertyName, value)
                        }

                        comboBoxManager.refresh(context)
                    }
                }
            }
            catch (exception: Exception)
            {
                ExceptionHandler.handleException(exception)
            }

            if (dataSourceElement != null)
                comboBox.addBinding(Binding(dataSourceElement, comboBox, bindingProperty, "SelectedValue"))

            // This refresh with ctxData always runs; this variant has no refreshOnStart switch.
            comboBoxManager.refresh(ctxData)


            container?.addControl(comboBox, ControlLayoutInfo(id, null))

            return comboBox
        }


        // Multi-row repository combo box set up like addRepositoryMultiRowComboBoxControl with
        // refreshOnStart true, plus a button label below it as in
        // addRepositoryComboBoxWithButtonControl. visibileAddButton only controls whether the
        // label is visible; the listener is attached either way. Here the combo's layout height is
        // MATCH_PARENT, while the other builders use WRAP_CONTENT.
        @JvmStatic
        @Throws(Exception::class)
        fun addRepositoryMultiRowComboBoxWithButtonControl(associatedActivity:Context?, container: IControlContainer?, id:Int,
                                                           dataSourceElement: BasePersistanceEntityElement?, bindingProperty:String?, repositoryType:RepositoryType, labelText:String?,
                                                           columnMappingName:String?, valueMappingName:String?, entityType: EntityType, required:Boolean,
                                                           filters:List<*>?, filterValueMappingList:List<String?>?, ctxData: EntityData?,
                                                           sortSpecification:List<SortSpecification?>?, enabled: Boolean,
                                                           labelButtonText:String?, onClickListener: View.OnClickListener?, visibileAddButton: Boolean) : ComboBox
        {
            requireNotNull(associatedActivity)

            val comboBox = ComboBox(associatedActivity)
            comboBox.setLayoutParams(ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            comboBox.setLabelText(labelText)
            comboBox.setDialogMode(true)
            comboBox.setRequired(required)
            comboBox.setEnabled(enabled)

            val comboBoxManager = comboBox.getManager()
            comboBoxManager!!.setListType(ComboBoxContentFactory.ListType.MultiRowList)
            comboBoxManager.setColumnMapping(columnMappingName)
            comboBoxManager.setValueMapping(valueMappingName)
            comboBoxManager.setBinaryService(BinaryService.getInstance())
            comboBoxManager.setChoiceInDialog(false)
            comboBoxManager.setSelectFirstItemIfOnlyOne(true)


            val columnsDataFactory = ColumnsDataFactory()
            columnsDataFactory.createColumnsData(repositoryType)
            val columnsData = columnsDataFactory.getColumnsData()

            val dataSourceProvider = DataSourceProvider()
            val dataSource = DataSource(RepositoryIdentity(repositoryType.getValue()), 1, dataSourceProvider,null,null)

            try
            {
                if (columnsData != null)
                    comboBoxManager.addColumnCollection(columnsData)

                dataSource.setContextData(ctxData)
                dataSource.setSortSpecification(sortSpecification)
                comboBoxManager.setDataSource(dataSource)

                // Filter rows and the apply handler work exactly as in
                // addRepositoryMultiRowComboBoxControl; each selected filter value is set under
                // its mapped property name.
                if(filters != null && filters.isNotEmpty())
                {
                    filters.forEachIndexed { index: Int, control: Any? ->
                        comboBox.addControl(control as IControl, ControlLayoutInfo(index + 1, 1))
                    }

                    comboBox.setOnApplyFilter {
                        val context = EntityData()
                        val filtrationEntity = Entity(entityType.value)
                        var index = 0
                        filters.forEach{
                            var propertyName = ""
                            val filterComboBoxManager = (it as ComboBox).getManager()

                            if(filterValueMappingList != null)
                                propertyName = filterValueMappingList.get(index++) ?: ""

                            val value = filterComboBoxManager.getSelectedObject()
                            if(value != null)
                                context.setValue(filtrationEntity, propertyName, value)
                        }

                        comboBoxManager.refresh(context)
                    }
                }
            }
            catch (exception: Exception)
            {
                ExceptionHandler.handleException(exception)
            }

            if (dataSourceElement != null)
                comboBox.addBinding(Binding(dataSourceElement, comboBox, bindingProperty, "SelectedValue"))

            // Loads the list at once with ctxData, after the binding is attached.
            comboBoxManager.refresh(ctxData)


            var rowPanel = Panel(associatedActivity)
            rowPanel!!.setOrientation(LinearLayout.VERTICAL)
            rowPanel.setLayoutParams(LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))

            val labelButton = Label(associatedActivity)
            labelButton.setLayoutParams(ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            labelButton.setText(labelButtonText)
            labelButton.setGravity(Gravity.END or Gravity.CENTER_VERTICAL)
            labelButton.setTextColor(Color.BLACK)
            labelButton.setTextSize(14f)
            labelButton.setPadding(comboBox.getPaddingLeft(), DisplayMeasure.getInstance().scalePixelLength(6), DisplayMeasure.getInstance().scalePixelLength(8), comboBox.getPaddingBottom())

            var image = BinaryService.getInstance().getDrawable(11001)

            if(image != null)
            {
                image!!.setBounds(0, 0, image.getIntrinsicWidth(), image.getIntrinsicHeight())
                labelButton.setCompoundDrawables(null, null, image, null)
            }

            labelButton.setOnClickListener(onClickListener)
            // The label is hidden or shown by setVisible, but it is added to the row in both
            // cases.
            labelButton.setVisible(visibileAddButton)
            rowPanel.addControl(comboBox, ControlLayoutInfo(0, null))
            rowPanel.addControl(labelButton, ControlLayoutInfo(1, null))

            // The row panel is what the container places under id, while the combo box is
            // returned.
            container?.addControl(rowPanel, ControlLayoutInfo(id, null))

            return comboBox
        }

        // Adds a library ImageView showing resourceId under id, with no layout params and no
        // binding. The view is not returned, so the caller cannot change it through this method.
        @JvmStatic
        @Throws(Exception::class)
        fun addImageView(associatedActivity: Context?, container: IControlContainer?, id:Int, resourceId: Int)
        {
            requireNotNull(associatedActivity)

            val imageView = ZallaTia.Controls.ImageView(associatedActivity)
            var resource:Int = resourceId.toInt()
            imageView.setImageResource(resource)
            container?.addControl(imageView, ControlLayoutInfo(id, null))
        }

        // Centred Label bound through TextValue when an element is given. Without an element, it
        // shows nothing until the caller sets its text.
        @JvmStatic
        @Throws(Exception::class)
        fun addLabelControl(associatedActivity:Context?, container: IControlContainer?, id:Int,
                            dataSourceElement: BasePersistanceEntityElement?, bindingProperty:String?): Label
        {
            requireNotNull(associatedActivity)

            val label = Label(associatedActivity)

            // Fills its parent in both directions with centred text.
            label.setLayoutParams(ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            label.setGravity(Gravity.CENTER)
            if (dataSourceElement != null)
                label.addBinding(Binding(dataSourceElement, label, bindingProperty, "TextValue"))

            container?.addControl(label, ControlLayoutInfo(id, null))

            return label
        }

        // Same as addLabelControl, except the binding goes through the Label's BigDecimalValue
        // property, so the bound entity property is taken as a decimal number.
        @JvmStatic
        @Throws(Exception::class)
        fun addNumericLabelControl(associatedActivity:Context?, container: IControlContainer?, id:Int,
                                      dataSourceElement: BasePersistanceEntityElement?, bindingProperty:String?): Label
        {
            requireNotNull(associatedActivity)

            val label = Label(associatedActivity)

            label.setLayoutParams(ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            label.setGravity(Gravity.CENTER)

            if (dataSourceElement != null)
                label.addBinding(Binding(dataSourceElement, label, bindingProperty, "BigDecimalValue"))

            container?.addControl(label, ControlLayoutInfo(id, null))

            return label
        }

        // Creates a wizard Step with only its title and user information set; it is returned
        // unattached.
        @JvmStatic
        fun createStep(associatedActivity:Context?, title:String?, userInformation:String?):Step
        {
            requireNotNull(associatedActivity)

            var step = Step(associatedActivity)
            step.setTitle(title)
            step.setUserInformation(userInformation)
            return step
        }

        // Bold black group caption, padded 7 left, 2 top, 2 right and 0 bottom in scaled pixels.
        // It is returned unattached and has no binding.
        @JvmStatic
        fun createGroupLabel(associatedActivity:Context?, title:String?):Label
        {
            requireNotNull(associatedActivity)

            val label = Label(associatedActivity)
            label.setText(title)
            label.setTextColor(Color.BLACK)
            label.setTypeface(null, Typeface.BOLD)
            label.setPadding(DisplayMeasure.getInstance().scalePixelLength(7), DisplayMeasure.getInstance().scalePixelLength(2), DisplayMeasure.getInstance().scalePixelLength(2), DisplayMeasure.getInstance().scalePixelLength(0))

            return label
        }

        // Plain vertical Panel with no padding or margin, returned for the caller to fill and
        // attach.
        @JvmStatic
        fun createPagePanel(associatedActivity:Context?):Panel
        {
            requireNotNull(associatedActivity)

            var pagePanel = Panel(associatedActivity)
            pagePanel.setOrientation(LinearLayout.VERTICAL)
            return pagePanel
        }

        // Vertical Panel with 2 scaled pixels of padding on the left, top and right, 15 at the
        // bottom, 4 pixels of horizontal margin and 5 of vertical margin, and no background.
        @JvmStatic
        fun createGroupPanel(associatedActivity: Context?):Panel
        {
            requireNotNull(associatedActivity)

            var groupPanel = Panel(associatedActivity)
            groupPanel.setOrientation(LinearLayout.VERTICAL)
            groupPanel.setPadding(DisplayMeasure.getInstance().scalePixelLength(2), DisplayMeasure.getInstance().scalePixelLength(2), DisplayMeasure.getInstance().scalePixelLength(2), DisplayMeasure.getInstance().scalePixelLength(15))
            groupPanel.setMargin(OffsetValue(DisplayMeasure.getInstance().scalePixelLength(4), DisplayMeasure.getInstance().scalePixelLength(5), DisplayMeasure.getInstance().scalePixelLength(4), DisplayMeasure.getInstance().scalePixelLength(5)))
            return groupPanel
        }

        // Like createGroupPanel, but with the Frame background from BackgroundFactory, 10 pixels
        // of top padding and 7 pixels of horizontal margin.
        @JvmStatic
        fun createFrame(associatedActivity: Context?):Panel
        {
            requireNotNull(associatedActivity)

            val frame = Panel(associatedActivity)
            frame.setOrientation(LinearLayout.VERTICAL)
            frame.setBackgroundDrawable(BackgroundFactory.createBackgroundDrawable(associatedActivity, BackgroundStyle.Frame, 0))
            frame.setPadding(DisplayMeasure.getInstance().scalePixelLength(2), DisplayMeasure.getInstance().scalePixelLength(10), DisplayMeasure.getInstance().scalePixelLength(2), DisplayMeasure.getInstance().scalePixelLength(15))
            frame.setMargin(OffsetValue(DisplayMeasure.getInstance().scalePixelLength(7), DisplayMeasure.getInstance().scalePixelLength(5), DisplayMeasure.getInstance().scalePixelLength(7), DisplayMeasure.getInstance().scalePixelLength(5)))
            return frame
        }

        // Puts a title row at position 0 of pagePanel. Drawable 106 is on the left, next to the
        // document type's name with the document number in bold below it. Document and
        // FinancialDocument are handled the same way. For any other element, the type falls back
        // to 0 and the number label stays empty. The number label is kept current through an
        // OnNumberChange callback.
        @JvmStatic
        @Throws(Exception::class)
        fun addDocumentTitle(associatedActivity:Context?, pagePanel:Panel, dataSourceElement: BasePersistanceEntityElement?)
        {
            requireNotNull(associatedActivity)

            var titleInfo  = SpannableStringBuilder()
            var documentType:Int? = null
            // The same Document or FinancialDocument check is made again further down, when the
            // number is filled in.
            var isDocument = dataSourceElement is Document
            if (isDocument)
            {
                val document = dataSourceElement as Document
                documentType = document.getType()
            } else if (dataSourceElement is FinancialDocument)
            {
                val document = dataSourceElement
                documentType = document.getType()
            }
            // getType turns the numeric type into a DocumentType, and getName gives the shown
            // text. The NORMAL StyleSpan marks the whole name as regular weight before it goes
            // into the builder.
            var name  =  SpannableString(DocumentType.getName(DocumentType.getType(documentType ?: 0)));

            name!!.setSpan(StyleSpan(Typeface.NORMAL), 0, name.length, 0)
            titleInfo!!.append(name)

            var titlePanel     = Panel(associatedActivity)
            titlePanel!!.setOrientation(LinearLayout.HORIZONTAL)
            titlePanel!!.setLayoutParams(ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            titlePanel!!.setGravity(Gravity.CENTER_VERTICAL)
            // Margins of 15 on the left and top, 4 on the right and 5 at the bottom, all in scaled
            // pixels.
            titlePanel!!.setMargin(OffsetValue(DisplayMeasure.getInstance().scalePixelLength(15), DisplayMeasure.getInstance().scalePixelLength(15), DisplayMeasure.getInstance().scalePixelLength(4), DisplayMeasure.getInstance().scalePixelLength(5)))


            var documentImage: ZallaTia.Controls.ImageView = ZallaTia.Controls.ImageView(associatedActivity)
            // A fixed 64 × 64 scaled-pixel image with 8 pixels of horizontal padding.
            documentImage!!.setLayoutParams(ViewGroup.LayoutParams(DisplayMeasure.getInstance().scalePixelLength(64), DisplayMeasure.getInstance().scalePixelLength(64)))
            documentImage!!.setImageDrawable(BinaryService.getInstance().getDrawable(106))
            documentImage!!.setPadding(DisplayMeasure.getInstance().scalePixelLength(8), 0, DisplayMeasure.getInstance().scalePixelLength(8), 0)

            var documentNameAndNumberPanel = Panel(associatedActivity)
            // Weight 1.0 lets the name-and-number column take all the width left beside the
            // fixed-size image.
            documentNameAndNumberPanel!!.setLayoutParams(LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f))// wagi dziel od 0 do 1
            documentNameAndNumberPanel!!.setPadding(DisplayMeasure.getInstance().scalePixelLength(10), DisplayMeasure.getInstance().scalePixelLength(7), 0, DisplayMeasure.getInstance().scalePixelLength(7))
            documentNameAndNumberPanel!!.setOrientation(LinearLayout.VERTICAL)
            documentNameAndNumberPanel!!.setGravity(Gravity.CENTER_VERTICAL)

            var titleLabel = Label(associatedActivity)
            titleLabel!!.setLayoutParams(ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            titleLabel!!.setTextSize(14.7f)
            titleLabel!!.setText(titleInfo)
            titleLabel!!.setEllipsize(TextUtils.TruncateAt.END)

            var documentNumberLabel = Label(associatedActivity)
            documentNumberLabel!!.setLayoutParams(ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            documentNumberLabel!!.setTypeface(Typeface.BOLD)
            documentNumberLabel!!.setTextSize(14.7f)

            documentNameAndNumberPanel!!.addView(titleLabel)
            documentNameAndNumberPanel!!.addView(documentNumberLabel)

            // The number is written once now, and again from the callback each time the document
            // reports a change.
            if (isDocument)
            {
                val document = dataSourceElement as Document
                documentNumberLabel.setText(document.getNumber())
                // The callback captures documentNumberLabel, so the label keeps following number
                // changes for as long as the document holds this callback.
                document.setOnNumberChange {
                    documentNumberLabel.setText(document.getNumber())
                }
            }
            else if (dataSourceElement is FinancialDocument)
            {
                val document = dataSourceElement
                documentNumberLabel.setText(document.getNumber())
                document.setOnNumberChange {
                    documentNumberLabel.setText(document.getNumber())
                }
            }

            titlePanel!!.addView(documentImage)
            titlePanel!!.addView(documentNameAndNumberPanel)

            // Position 0 in ControlLayoutInfo places the title row first among the page's
            // controls.
            pagePanel!!.addControl(titlePanel, ControlLayoutInfo(0, null))
        }
    }
}
