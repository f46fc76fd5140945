/*
 * Wraps one named SharedPreferences file. The constructor opens the file and a single editor, the
 * typed getValue and setValue overloads read and write through them, and Save commits what the
 * editor holds. Values passed to setValue or clear stay pending until Save is called. If _prefs or
 * _editor is null, the getters return "", 0 or false instead of the default they were given, and
 * the setters do nothing.
 */
package pl.zallatia.android.wapromobile.utils.preferences

import android.content.Context
import android.content.SharedPreferences

import pl.zallatia.android.wapromobile.utils.crypto.CipherAsseco

open class BasePreferences( context: Context, preferencesFileName: String) {
	protected var _prefs: SharedPreferences? = null
	protected var _editor: SharedPreferences.Editor? = null
	protected var _context: Context? = context
	private var _preferancesFileName: String = preferencesFileName

	/**
	 * Calling this again replaces the editor, so any values staged but not yet saved are dropped.
	 */
	fun loadPreferences() {

		_prefs = _context?.getSharedPreferences(
			_preferancesFileName,
			Context.MODE_MULTI_PROCESS
		)

		_editor = _prefs?.edit()
	}


	/**
	 * This block comes after the property initializers, so _context and the file name are already
	 * set when it runs.
	 */
	init {
		loadPreferences()
	}

	fun getValue(key: String, defaultValue: String?): String? {

		val prefs =  _prefs ?: return ""

		return prefs.getString(key, defaultValue)
	}

	fun setValue(key: String, value: String?) {

		val editor =  _editor ?: return

		editor.putString(key, value)
	}

	fun getValue(key: String, defaultValue: Int): Int {

		val prefs =  _prefs ?: return 0

		return prefs.getInt( key, defaultValue)
	}

	fun setValue(key: String, value: Int ) {

		val editor =  _editor ?: return

		editor.putInt(key, value)
	}

	fun getValue( key: String, defaultValue: Boolean): Boolean {

		val prefs =  _prefs ?: return false

		return prefs.getBoolean( key, defaultValue)
	}

	fun setValue( key: String, value: Boolean ) {

		val editor =  _editor ?: return

		editor.putBoolean( key, value)
	}

	open fun Save() {

		val editor =  _editor ?: return

		editor.commit()
	}

	/**
	 * On commit the Android editor applies clear before any puts, whatever order they were called
	 * in.
	 */
	fun clear() {

		val editor =  _editor ?: return

		editor.clear()
	}

	/**
	 * Returns null for empty input and for any cipher exception, so callers get null in both
	 * cases.
	 */
	fun encryptValue(value: String?): String? {
		try {
			if (value == null || value.length == 0) {
				return null
			}
			return CipherAsseco().Encrypt(value)
		} catch (e: Exception) {
			e.printStackTrace()
		}
		return null
	}

	fun decryptValue(value: String?): String? {
		try {
			if (value == null || value.length == 0) {
				return null
			}
			return CipherAsseco().decrypt(value)
		} catch (e: Exception) {
			e.printStackTrace()
		}
		return null
	}
}
