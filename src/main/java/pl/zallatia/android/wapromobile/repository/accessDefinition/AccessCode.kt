/*
 * Enumerates access-right codes, each with the integer that CheckAccess binds as @AppRightId in
 * dbo_AccessDefinition, and maps such an integer back to its constant.
 */
package pl.zallatia.android.wapromobile.repository.accessDefinition

/**
 * The constants are not in numeric order (42 comes before 40), so lookups go by value, never by
 * position.
 */
enum class AccessCode(val value: Int) {
    KProdukty(1),
    KKontrahenci(3),
    KMagazyny(6),
    KTrasowki(11),
    KRozrachunki(22),
    KAccFaktury(24),
    KAccParagony(25),
    KAccMagWZ(26),
    KAccMagSU(27),
    KAccZamOdb(28),
    KAccZamDost(29),
    KAccFinKP(30),
    KAccFinKW(31),
    KAccZamZewnetrz(32),
    KSurvey(34),
    KAccMagMW(35),
    KAccOffer(36),
    KAccMagRW(38),
    KAccMagPW(39),
    KAccMagPZ(42),
    KAccMagREM(40),
    KAccMagRO(45),
    KKontrahenciDaneHandlowe(41),
    KKontrahenciOsobyKOntaktowe(43),
    KAdresyDostaw(44),
    KCusVatGroup(46),
    KKontrahenciPoleDodatkowe1(101),
    KKontrahenciPoleDodatkowe2(102),
    KKontrahenciPoleDodatkowe3(103),
    KKontrahenciPoleDodatkowe4(104),
    KKontrahenciPoleDodatkowe5(105),
    KKontrahenciPoleDodatkowe6(106),
    KKontrahenciPoleDodatkowe7(107),
    KKontrahenciPoleDodatkowe8(108),
    KKontrahenciPoleDodatkowe9(109),
    KKontrahenciPoleDodatkowe10(110),
    KLocations(1002),
    KProdBarcodes(2000),
    KProdOriginalName(2001),
    KProdCatalogIndex(2002),
    KProdProducerIndex(2003),
    KProdPKWiU(2004),
    KProdSWWKU(2005),
    KProdCNCode(2006),
    KProdLocation(2007),
    KProdPriceState(2008),
    KProdDiscount(2009),
    KProdCountry(2010),
    KProdProducer(2011),
    KProdDescription(2013),
    KProdTradeIndex(2014),
    KProdBaseUnit(2015),
    KProdPurchaseUnit(2016),
    KProdSaleUnit(2017),
    KProdTaxSale(2018),
    KProdTaxPurchase(2019),
    KLoyaltyProgram(47);

    companion object {
        @JvmStatic
        fun getType(value: Int): AccessCode {
            var type = AccessCode.KKontrahenci

            val length = values().size
            var ix = 0
            // The loop stops at the first match because type leaves the default. A lookup of 3
            // matches KKontrahenci itself, so the loop keeps scanning, finds no other 3 and still
            // returns KKontrahenci.
            while (ix < length && type == AccessCode.KKontrahenci) {
                val type1 = values()[ix]
                if (type1.value == value) {
                    type = type1
                }
                ++ix
            }
            return type
        }
    }
}
