/*
 * Shows a long Toast warning when a given date differs from a reference date. The reference is
 * either the application's currently open day or the system clock. The message names which
 * reference was used and shows it as dd-MM-yyyy; a null date shows nothing.
 */
package pl.zallatia.android.wapromobile.service

import ZallaTia.Common.DateCalculator

import android.content.Context
import android.widget.Toast

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import pl.zallatia.android.wapromobile.Application

/**
 * Serwis wyświetlania komunikatów.
 */
object MessageService {

  /**
   * Funkcja wyświetlająca komunikat sprawdzania daty.
   */

  @JvmStatic
  fun showWarningDateToast(date: Date?, context: Context, checkOpenDay: Boolean) {
    if (date != null) {
      val debugMessage = StringBuilder()
      // checkOpenDay chooses the reference date: true takes the application's current date, false
      // takes the present system time.
      val thisDate = if (checkOpenDay)
        Application.getInstance().getApplication().getCurrentDate()
      else
        Date(System.currentTimeMillis())
      // DateCalculator returns a nonzero result when the dates differ; only then is a Toast built.
      if (DateCalculator.compareDateWithoutSeconds(thisDate, date) != 0) {
        if (DateCalculator.compareDateWithoutSeconds(thisDate, date) != 0) {
          debugMessage.append("Wprowadzono datę inną niż ")
            .append(if (checkOpenDay) "data aktualnie otwartego dnia" else "data systemowa")
            .append(" (")
            .append(SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(thisDate)).append(")")
        }
        val duration = Toast.LENGTH_LONG
        val toast = Toast.makeText(context, debugMessage.toString(), duration)
        toast.show()
      }
    }


  }

}
