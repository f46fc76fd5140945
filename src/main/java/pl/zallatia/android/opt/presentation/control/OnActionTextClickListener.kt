package pl.zallatia.android.opt.presentation.control

/**
 * Interfejs umożliwiajacy notyfikowanie o wystąpieniu zdarzenia kliknięcia w akcję
 */
interface OnActionTextClickListener {
    /**
     * Implementations may throw any exception, so callers must handle it.
     */
    @Throws(Exception::class)
    fun onActionTextClick(sourcePosition: Int, surceProductId: Int)
}
