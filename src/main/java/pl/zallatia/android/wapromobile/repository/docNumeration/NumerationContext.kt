package pl.zallatia.android.wapromobile.repository.docNumeration

/**
 * Mutable numbering state; every field is public and writable, starting at zero or empty.
 */
internal class NumerationContext {
    @JvmField var nextNumer: Int = 0  //next free number
    @JvmField var resourceId: Int = 0  //used resource
    @JvmField var period: String = ""  //period of numbering
    @JvmField var templateMask: String = ""  // numeration mask
}
