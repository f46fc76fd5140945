package pl.zallatia.android.opt.presentation.control

interface OnSearchListener {
    /**
     * The text may be null, so implementations must accept it.
     */
    fun onSearch(text : String?)
}
