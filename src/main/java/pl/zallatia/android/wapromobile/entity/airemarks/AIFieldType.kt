/*
 * Maps stored integer codes to the field kinds of AI remarks, each with a Polish display label.
 */
package pl.zallatia.android.wapromobile.entity.airemarks

enum class AIFieldType private constructor(val value: Int) {

    IssueDate(0),
    CurrencySymbol(1),
    WorthGross(2),
    WorthNet(3),
    Discount(4),
    None(99);

    companion object {
        @JvmStatic
        fun getType(value: Int): AIFieldType {
            for (e in AIFieldType.values()) {
                if (e.value == value) {
                    return e
                }
            }
            return AIFieldType.None
        }

        @JvmStatic
        fun getAIFieldDesc(value: AIFieldType): String {
            when (value) {
                AIFieldType.IssueDate -> return "Data"
                AIFieldType.CurrencySymbol -> return "Waluta"
                AIFieldType.WorthGross -> return "Wartość Brutto"
                AIFieldType.WorthNet -> return "Wartość Netto"
                AIFieldType.Discount -> return "Rabat/Narzut %"
                else -> return "None";
            }
        }
    }
}
