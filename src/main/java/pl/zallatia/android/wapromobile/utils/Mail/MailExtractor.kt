package pl.zallatia.android.wapromobile.utils.Mail

import kotlin.jvm.JvmStatic

object MailExtractor {
    private const val SPLIT_SEPARATOR_DEFAULT = ";"

    @JvmStatic
    fun extractMails(text: String?): List<String> {
        //return result zawsze nigdy nie nullem tylko pusta lista

        var result = ArrayList<String>()

        if (text == null) {
            return result
        }

        val entries = ReplaceSeparators(text).split(SPLIT_SEPARATOR_DEFAULT)

        //wyciagajac maile tworzymy liste maili
        for (entry in entries) {
            val trimmedEntry = entry.trim().toString()

            if (trimmedEntry.length > 0) {
                result.add(trimmedEntry)
            }
        }

        return result
    }

    private fun ReplaceSeparators(emailsText: String): String{
        return emailsText.trim()
            .replace(",", SPLIT_SEPARATOR_DEFAULT)
            .replace(" ", SPLIT_SEPARATOR_DEFAULT)
            .replace("\t", SPLIT_SEPARATOR_DEFAULT)
            .replace("\r", SPLIT_SEPARATOR_DEFAULT)
            .replace("\n", SPLIT_SEPARATOR_DEFAULT)
    }

    /**
     * Metoda służąca do wyciągania maili z ciągu tekstowego maili rozdzielonymi separatorami.
     */
    @JvmStatic
    fun extractMails2(emailsText: String?): Array<String?>? {
        if (emailsText == null) {
            return null
        }

        //normalizacja, zamiana separatorów (przecinek, spacja, itd) na jednolity jeden (separator z gory najczesciej ";")
        val text = ReplaceSeparators(emailsText)

        val text_split = text.split(SPLIT_SEPARATOR_DEFAULT)
        val emailsArraySize = text_split.size
        // The array is sized by the raw split count. Skipped empty entries leave null slots at the
        // end, e.g. "a, b" gives ["a", "b", null].
        val result = arrayOfNulls<String>(emailsArraySize)

        var index = 0
        for (emailTrimmed in text_split) {
            val emailTrimmedPrim = emailTrimmed.trim()

            if (emailTrimmedPrim.length > 0) {
                result[index++] = emailTrimmedPrim
            }
        }

        return result
    }
}
