/*
 * Wraps one SharedPreferences file, either "AppData" or a named one, with typed getters and
 * setters. Both constructors open the file and create the one editor shared by every write. Each
 * put commits at once, so the value is stored when the call returns. Getters without a default
 * fall back to -1, false or an empty string, and the sort helpers build keys by putting an
 * activity prefix before a fixed suffix.
 */
package pl.zallatia.android.wapromobile.utils.manager

import android.content.Context
import android.content.SharedPreferences

class SharedPreferencesManager{

    companion object {
        private const val _prefsName = "AppData"
        private const val _selectedSortMapping = "SelectedSortMapping"
        private const val _SortDocumentListVector = "SortDocumentListVector"
    }

    private var _preferences : SharedPreferences ? = null
    /**
     * A single editor is reused for every write, so each commit also saves anything staged earlier
     * through it.
     */
    private var _editor: SharedPreferences.Editor ? = null

    constructor(ctx: Context){
        _preferences = ctx.getSharedPreferences(_prefsName, Context.MODE_PRIVATE)
        _editor = _preferences!!.edit()
    }

    constructor(ctx: Context, name: String){
        _preferences = ctx.getSharedPreferences(name, Context.MODE_PRIVATE)
        _editor = _preferences!!.edit()
    }

    fun clearAllData(){
        // Removes every key in this preferences file, not only the keys that the sort helpers use.
        _editor!!.clear().commit()
    }

    fun putInt(name: String, value: Int){
        _editor!!.putInt(name, value)
        _editor!!.commit()
    }

    fun putLong(name: String, value: Long){
        _editor!!.putLong(name, value)
        _editor!!.commit()
    }

    fun putString(name: String, value: String){
        _editor!!.putString(name, value)
        _editor!!.commit()
    }

    fun putBoolean(name: String, value: Boolean){
        _editor!!.putBoolean(name, value)
        _editor!!.commit()
    }

    fun getString(name: String) : String{
        // A sentinel default lets a missing key map to ""; a stored value equal to the sentinel is
        // returned as "" too.
        val result = _preferences!!.getString(name, "404 - no value found") ?: "404 - no value found"
        if(result != "404 - no value found"){
            return result
        }
        return ""
    }

    fun getString(name: String, defValue: String?) : String ?  {
        return _preferences!!.getString(name, defValue)
    }

    fun getInt(name: String) : Int {
        // A missing key returns -1, which is indistinguishable from a stored -1.
        return _preferences!!.getInt(name, -1)
    }

    fun getInt(name: String, defValue: Int) : Int {
        return _preferences!!.getInt(name, defValue)
    }

    fun getLong(name: String) : Long {
        return _preferences!!.getLong(name, -1)
    }

    /**
     * The Int default is widened to Long before the lookup.
     */
    fun getLong(name: String, defValue: Int) : Long {
        return _preferences!!.getLong(name, defValue.toLong())
    }

    fun getBoolean(name: String) : Boolean {
        return _preferences!!.getBoolean(name, false)
    }

    fun setSelectedSortMapping(activityPrefix : String, value : String)
    {
        // Example: prefix "Orders" stores under the key "OrdersSelectedSortMapping".
        putString(activityPrefix + _selectedSortMapping, value)
    }

    fun getSelectedSortMapping(activityPrefix : String) : String
    {
        return getString(activityPrefix + _selectedSortMapping)
    }

    fun setSortDocumentListVector(activityPrefix : String, value : Int)
    {
        putInt(activityPrefix + _SortDocumentListVector, value)
    }

    fun getSortDocumentListVector(activityPrefix : String) : Int
    {
        // Returns -1 when no vector was ever stored for this prefix.
        return getInt(activityPrefix + _SortDocumentListVector)
    }

}
