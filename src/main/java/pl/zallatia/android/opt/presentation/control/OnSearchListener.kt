/*
 * Callback that receives a search text through onSearch.
 */
package pl.zallatia.android.opt.presentation.control

interface OnSearchListener {
    fun onSearch(text : String)
}
