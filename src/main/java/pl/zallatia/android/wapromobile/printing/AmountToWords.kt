/*
 * Spells a money amount out in Polish words, using złoty and grosz forms, for printouts. The
 * constructor fills the word tables through initPL. ToWords splits the amount into whole and
 * fractional parts and cuts the whole part into groups of thousands. Each group is rendered by
 * rzad and followed by the matching noun form, which odmiana picks from a three-entry table. The
 * grosz part is spelled out the same way or appended as a digits/100 fraction, and only initPL
 * writes the tables.
 */
package pl.zallatia.android.wapromobile.printing

import java.util.Vector

import pl.zallatia.android.wapromobile.SysUtils

class AmountToWords {
    private var zero: String = ""
    /**
     * Indexed directly by a value from 0 to 19, so the teens come from this table and not from the
     * tens table.
     */
    private var jednosci: Vector<String> = Vector()
    /**
     * Slots 0 and 1 are empty because rzad reads this table only when the two-digit remainder is
     * above 19.
     */
    private var dziesiatki: Vector<String> = Vector()
    private var setki: Vector<String> = Vector()
    private var tysiace: Vector<String> = Vector()
    private var miliony: Vector<String> = Vector()
    private var miliardy: Vector<String> = Vector()
    private var waluta: Vector<String> = Vector()
    private var walutaGrosze: Vector<String> = Vector()

    init {
        initPL()
    }

    internal fun initPL() {
        zero = "zero "
        jednosci = Vector()
        jednosci.add("")
        jednosci.add("jeden ")
        jednosci.add("dwa ")
        jednosci.add("trzy ")
        jednosci.add("cztery ")
        jednosci.add("pięć ")
        jednosci.add("sześć ")
        jednosci.add("siedem ")
        jednosci.add("osiem ")
        jednosci.add("dziewięć ")
        jednosci.add("dziesięć ")
        jednosci.add("jedenaście ")
        jednosci.add("dwanaście ")
        jednosci.add("trzynaście ")
        jednosci.add("czternaście ")
        jednosci.add("piętnaście ")
        jednosci.add("szesnaście ")
        jednosci.add("siedemnaście ")
        jednosci.add("osiemnaście ")
        jednosci.add("dziewiętnaście ")

        dziesiatki = Vector()
        dziesiatki.add("")
        dziesiatki.add("")
        dziesiatki.add("dwadzieścia ")
        dziesiatki.add("trzydzieści ")
        dziesiatki.add("czterdzieści ")
        dziesiatki.add("pięćdziesiąt ")
        dziesiatki.add("sześćdziesiąt ")
        dziesiatki.add("siedemdziesiąt ")
        dziesiatki.add("osiemdziesiąt ")
        dziesiatki.add("dziewięćdziesiąt ")

        setki = Vector()
        setki.add("")
        setki.add("sto ")
        setki.add("dwieście ")
        setki.add("trzysta ")
        setki.add("czterysta ")
        setki.add("pięćset ")
        setki.add("sześćset ")
        setki.add("siedemset ")
        setki.add("osiemset ")
        setki.add("dziewięćset ")

        // tysiace, miliony, miliardy, waluta and walutaGrosze each hold three forms in the order
        // of odmiana's 0, 1 and 2 results, so their order must match that method.
        tysiace = Vector()
        tysiace.add("tysiąc ")
        tysiace.add("tysiące ")
        tysiace.add("tysięcy ")

        miliony = Vector()
        miliony.add("milion ")
        miliony.add("miliony ")
        miliony.add("milionów ")

        miliardy = Vector()
        miliardy.add("miliard ")
        miliardy.add("miliardy ")
        miliardy.add("miliardów ")

        waluta = Vector()
        waluta.add("złoty ")
        waluta.add("złote ")
        waluta.add("złotych ")

        walutaGrosze = Vector()
        walutaGrosze.add("grosz ")
        walutaGrosze.add("grosze ")
        walutaGrosze.add("groszy ")
    }

    /**
     * Renders one group of up to three digits after reducing n modulo 1000. suma is the total of
     * all groups, so "zero " appears only when the whole złoty amount is zero, while a zero group
     * inside a larger amount yields an empty string.
     */
    private fun rzad(n: Int, suma: Int): String {
        var orzad = ""
        if (suma == 0) return zero
        val no = n % 1000
        val nn = no % 100
        val u = nn % 10
        // For n = 234: no = 234, nn = 34, u = 4, s = 2 and d = 3, giving "dwieście trzydzieści
        // cztery ". For n = 215, nn = 15 is taken whole from jednosci as "piętnaście ".
        val s = (no - nn) / 100
        val d = (nn - u) / 10

        orzad = setki.elementAt(s)
        orzad = if (nn > 19) orzad + dziesiatki.elementAt(d) + jednosci.elementAt(u)
        else orzad + jednosci.elementAt(nn)

        return orzad
    }

    // Index of the grammatical form: 0 - singular, 1 - 2..4, 2 - genitive plural
    private fun odmiana(liczba: Int): Int {
        var tmp: Int
        if (liczba == 1) return 0
        // Remainders 5..21 of 100 take form 2, which covers the teens, so 12 gives "dwanaście
        // złotych". Otherwise the last digit decides: 22 gives form 1 ("złote"), and 0 or 25 give
        // form 2.
        if ((liczba % 100).also { tmp = it } > 4 && tmp < 22) return 2
        return if ((liczba % 10).also { tmp = it } in 2..4) 1 else 2
    }

    /**
     * Splits by truncation toward zero, so 12.75 becomes [12.0, 0.75].
     */
    private fun myModf(fullDouble: Double): DoubleArray {
        val mIntPart = fullDouble.toInt().toDouble()
        val mfractionPart = fullDouble - mIntPart
        return doubleArrayOf(mIntPart, mfractionPart)
    }

    fun ToWords(amount: Double, fullAmountInWords: Boolean): String {
        var parts = myModf(amount)
        var r = ""
        val a = parts[0]
        val d = parts[1]
        val ai = a.toInt()
        // di is the fractional part scaled to hundredths, passed through SysUtils.zaokr with 4 and
        // then truncated by toInt.
        val di = (SysUtils.zaokr(d * 100.0, 4)).toInt()
        val bm = ai % 1000
        // Thousand groups: for 1234567, bm = 567, bt = 234, bb = 1 and bu = 0. bu counts billions
        // and is at most 2 because ai is an Int.
        val bt = (ai % 1000000 - bm) / 1000
        val bb = (ai % 1000000000 - bm - bt) / 1000000
        val bu = ai / 1000000000
        if (bu > 0) r = r.plus(rzad(bu, bm + bt + bb + bu)).plus(miliardy.elementAt(odmiana(bu)))
        if (bb > 0) r = r.plus(rzad(bb, bm + bt + bb + bu)).plus(miliony.elementAt(odmiana(bb)))
        if (bt > 0) r = r.plus(rzad(bt, bm + bt + bb + bu)).plus(tysiace.elementAt(odmiana(bt)))
        // The złoty group is always emitted so that the currency word appears. For 1000, bm = 0
        // renders empty and selects form 2, giving "jeden tysiąc złotych ".
        r = r.plus(rzad(bm, bt + bm + bb + bu)).plus(waluta.elementAt(odmiana(bm)))

        // Passing di as its own suma makes a zero grosz part read "zero groszy ". A di of 5 gives
        // "pięć groszy ", or "5/100" in the short form.
        if (fullAmountInWords) {
            r = r.plus(rzad(di, di)).plus(walutaGrosze.elementAt(odmiana(di)))
        } else {
            r = r.plus((String.format("%d/100", di)))
        }
        return r
    }
}
