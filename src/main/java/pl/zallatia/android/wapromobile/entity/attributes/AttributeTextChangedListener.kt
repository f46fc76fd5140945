/*
 * Links a text box to a date picker: clicking the attached view opens the picker, and each chosen
 * date is written into the text box as a zero-padded year-month-day string.
 */
package pl.zallatia.android.wapromobile.entity.attributes

import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Controls.DatePicker.DatePickerControl
import ZallaTia.Controls.DatePicker.DatePickerView
import ZallaTia.Controls.TextBox.TextBox
import android.view.View
import java.util.Formatter

class AttributeTextChangedListener(
    private val textBox: TextBox,
    private val datePicker: DatePickerView
) : View.OnClickListener {

    private val _dateChangedListener =
        DatePickerControl.OnDateChangedListener { _, year, month, day ->
            try {
                // The +1 treats month as zero-based, so year 2024, month 0, day 5 is written as
                // 2024-01-05; any exception goes to the shared handler instead of escaping the
                // picker callback.
                textBox.setText(Formatter().format(
                    "%d-%02d-%02d",
                    year, month + 1, day
                ).toString())
            } catch (e: Exception) {
                ExceptionHandler.handleException(e)
            }
        }

    init {
        datePicker.setCustomOnDateChangedListener(_dateChangedListener)
    }

    override fun onClick(v: View) {
        datePicker.show()
    }
}
