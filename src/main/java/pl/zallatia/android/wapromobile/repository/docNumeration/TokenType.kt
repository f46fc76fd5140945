/*
 * Maps integer codes 0 to 7 to the token kinds a numbering mask may contain, such as auto number,
 * year, month, resource, customer, device symbol and offer number.
 */
package pl.zallatia.android.wapromobile.repository.docNumeration

//Tokens which can be used in numerations mask
enum class TokenType(val value: Int) {
    TKNothing(0), TKAutoNumber(1), TKYear(2), TKMonth(3), TKResource(4),
    TKCustomer(5), TKDeviceSymbol(6),  TKOfferNumber(7);

    companion object {

        /**
         * Unmatched codes give TKNothing, e.g. getType(3) gives TKMonth.
         */
        @JvmStatic
        fun getType(value: Int): TokenType {
            var result: TokenType = TKNothing
            val tokenTypes = values()
            val n = tokenTypes.size
            for (i in 0 until n)
                if (result == TKNothing)
                    tokenTypes[i].apply {
                        if (this.value == value) result = tokenTypes[i]
                    } else break
            return result
        }
    }
}
