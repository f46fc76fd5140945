/*
 * Maps each document kind to its integer code, looks a kind up by code, and gives the dictionary
 * display name for a kind.
 */
package pl.zallatia.android.wapromobile.entity.document

import pl.zallatia.android.wapromobile.WaproDictionary

enum class DocumentType(@get:JvmName("value") val value: Int) {
    ProformaInvoice(-2),
    Faktura(1),
    Paragon(2),
    ZamowienieOdb(3),
    ZamowienieDost(4),
    ZamowienieZewnZrealizowane(5),
    ZamowienieZewnNieZrealizowane(6),
    Offer(7),
    Wz(11),
    Su(12),
    RW(13),
    PW(14),
    Mw(15),
    MP(16),
    REM(17),
    PZ(18),
    RO(19),
    Kp(21),
    Kw(22),
    InvalidDocType(99);
    /**
     * The getter is renamed to value() for Java so that this explicit getValue() does not clash
     * with the property's generated JVM getter.
     */
    fun getValue(): Int = value

    companion object {
        @JvmStatic
        fun getType(value: Int): DocumentType {

            // Starting from InvalidDocType means an unknown code, such as 0 or 8, returns
            // InvalidDocType rather than null.
            var result = InvalidDocType

            // first matching type wins
            for(i in 0 until values().size)
            {
                // Once a match is stored, the result check stops later entries from replacing it;
                // 99 matches InvalidDocType itself.
                if(result == InvalidDocType && values()[i].value == value)
                    result = values()[i]
            }

            return result
        }

        @JvmStatic
        fun getName(value : DocumentType) : String
        {
            // Five constants have no branch here (ProformaInvoice, both ZamowienieZewn kinds, MP
            // and InvalidDocType), so they get an empty string.
            return when(value)
            {
                Faktura -> WaproDictionary.DocTypeFaktura
                Paragon -> WaproDictionary.DocTypeParagon
                Kp      -> WaproDictionary.DocTypeKp
                Kw      -> WaproDictionary.DocTypeKw
                Su      -> WaproDictionary.DocTypeKSu
                Wz      -> WaproDictionary.DocTypeKWz
                Mw      -> WaproDictionary.DocTypeKWm
                REM     -> WaproDictionary.DocTypeREM
                PW      -> WaproDictionary.DocTypePW
                RW      -> WaproDictionary.DocTypeRW
                PZ      -> WaproDictionary.DocTypePZ
                RO      -> WaproDictionary.DocTypeRO
                ZamowienieDost      -> WaproDictionary.DocTypeZamDost
                ZamowienieOdb      -> WaproDictionary.DocTypeZamOdb
                Offer      -> WaproDictionary.Offer

                else    -> ""
            }
        }
    }
}
