/*
 * Maps stored integer codes to continuous, yearly or monthly numbering.
 */
package pl.zallatia.android.wapromobile.repository.docNumeration

//Period of document numbers
enum class NumPeriod(val value: Int) {
    Continuous(0), Year(1), Month(2);

    companion object {

        /**
         * Unknown codes fall back to Continuous; the scan stops once a non-Continuous entry
         * matches, so getType(2) gives Month and getType(5) gives Continuous.
         */
        @JvmStatic
        fun getType(value: Int): NumPeriod {
            var result: NumPeriod = Continuous
            val periodTypes = values()
            val n = periodTypes.size
            for (i in 0 until n)
                if (result == Continuous)
                    periodTypes[i].apply {
                        if (this.value == value) result = periodTypes[i]
                    } else break
            return result
        }
    }
}
