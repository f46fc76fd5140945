/*
 * Holds localized UI labels, read from resources when the object is first accessed. They stay
 * fixed from then on, so later resource or locale changes are not picked up. The Application
 * instance must exist before first use. @JvmField makes the labels plain static fields for Java
 * callers.
 */
package pl.zallatia.android.wapromobile

object WaproDictionary {
    /**
     * Every field below is set from this resources reference while the object initializes, so any
     * missing resource id fails at first access.
     */
    private val res = Application.getInstance().application.resources

    @JvmField val NoButtonText: String = res.getString(R.string.NIE)
    @JvmField val YesButtonText: String = res.getString(R.string.TAK)
    @JvmField val WarningDialogTitle: String = res.getString(R.string.WarningDialogTitle)
    @JvmField val AttensionDialogTitle: String = res.getString(R.string.AttensionDialogTitle)
    @JvmField val BackButtonText: String = res.getString(R.string.BackButtonText)
    @JvmField val YesDeleteButtonText: String = res.getString(R.string.YesDeleteButtonText)
    @JvmField val CloseText: String = res.getString(R.string.CloseText)
    // Typy Dokumentów
    @JvmField val DocTypeKWz: String = res.getString(R.string.DocTypeKWz)
    @JvmField val DocTypeKSu: String = res.getString(R.string.DocTypeKSu)
    @JvmField val DocTypeKWm: String = res.getString(R.string.DocTypeKWm)
    @JvmField val DocTypePW: String = res.getString(R.string.DocTypePW)
    @JvmField val DocTypeRW: String = res.getString(R.string.DocTypeRW)
    @JvmField val DocTypePZ: String = res.getString(R.string.DocTypePZ)
    @JvmField val DocTypeREM: String = res.getString(R.string.DocTypeREM)
    @JvmField val DocTypeRO: String = res.getString(R.string.DocTypeRO)
    @JvmField val DocTypeFaktura: String = res.getString(R.string.DocTypeFaktura)
    @JvmField val DocTypeParagon: String = res.getString(R.string.DocTypeParagon)
    @JvmField val DocTypeZamOdb: String = res.getString(R.string.DocTypeZamOdb)
    @JvmField val DocTypeZamDost: String = res.getString(R.string.DocTypeZamDost)
    @JvmField val DocTypeKp: String = res.getString(R.string.DocTypeKp)
    @JvmField val DocTypeKw: String = res.getString(R.string.DocTypeKw)

    /**
     * The currency label is read once here, like the document type names above.
     */
    @JvmField val Currency: String = res.getString(R.string.Currency)

    @JvmField val MenuDeleteLabel: String = res.getString(R.string.MenuDeleteLabel)

    @JvmField val Offer: String = res.getString(R.string.Offer)


}
