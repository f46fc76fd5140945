/*
 * Keeps a history of printer addresses as one ;-separated string under DeviceIpAddressArray.
 * isFiscal selects the file, so fiscal and other printers keep separate histories.
 * addAddressToList puts new entries first, and the adapter getter splits the stored string into
 * the entries of an autocomplete list.
 */
package pl.zallatia.android.wapromobile.utils.preferences

import android.content.Context
import android.widget.ArrayAdapter

import pl.zallatia.android.wapromobile.R

class PrinterConfigurationPref( context: Context, isFiscal: Boolean ) : BasePreferences( context, if (isFiscal) "WAPROMOBILE_PREFS_PRINTER_FISCAL" else "WAPROMOBILE_PREFS_PRINTER" ) {
	private val regularExpression = ";";

	fun getListOfPrinterIpAddressAdapter(): ArrayAdapter<*> {
		val sListofAddressess = getValue("DeviceIpAddressArray", "")

		val listOfSpecifiedAddressess = (sListofAddressess ?: "" ).split(regularExpression).toTypedArray()

		// An empty stored value splits into a single "" entry, so the adapter always has at least
		// one item.
		return ArrayAdapter<String?>(_context!!, R.layout.auto_complete_text_box_list, listOfSpecifiedAddressess)
	}

	fun addAddressToList(address: String) {
		val trimmedAddress = address.trim()
		val tmpSplitedAddresses = getValue("DeviceIpAddressArray", "") ?: ""
		val listOfSpecifiedAddressess = tmpSplitedAddresses.split(regularExpression).toTypedArray()
		for (existingAddress in listOfSpecifiedAddressess) {
			if (existingAddress == trimmedAddress) {
				if (trimmedAddress.length > 0) return
			}
		}
		// New addresses go first: with "b;c" stored, adding " a " stores "a;b;c".
		var result = trimmedAddress
		if (tmpSplitedAddresses.length > 0) {
			result += regularExpression
			result += tmpSplitedAddresses
		}
		setValue("DeviceIpAddressArray", result)
	}
}
