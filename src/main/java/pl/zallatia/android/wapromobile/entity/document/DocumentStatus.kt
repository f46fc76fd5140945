/*
 * Maps stored integer document status codes to enum values, localized labels and colors. getType
 * converts a raw code to an entry, and getStatusName resolves that entry to a string resource. The
 * two sql properties build SQL CASE fragments from the same code-to-label and code-to-color pairs,
 * so a query can compute the label and color in the database. Label lookups go through the
 * Application singleton's resources, so they need the application to be running.
 */
package pl.zallatia.android.wapromobile.entity.document

import android.graphics.Color

import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.R

/**
 * Codes are not contiguous: 8, 9 and 11 are unused, and 99 stands for "document does not exist".
 */
enum class DocumentStatus(private val _value: Int) {
    KNew(0),
    KWaiting(1),
    KApproved(2),
    KIncorrect(3),
    KPostponed(4),
    KConfirmedInKSeF(5),
    KSentToKSeF(6),
    KErrorInKSeF(7),
    KReceivedForEdit(10),
    KRVerified(12),
    KDocumentNotExists(99);

    /**
     * The JVM getter is renamed to value(); together with getValue() this gives Java callers two
     * names for the same code.
     */
    @get:JvmName("value")
    val value: Int
        get() = _value

    fun getValue(): Int = value

    companion object {
        @JvmStatic
        fun getType(value: Int): DocumentStatus {
            DocumentStatus.values().forEach {
                if (it.value == value)
                    return it
            }
            return KDocumentNotExists
        }

        @JvmStatic
        fun getStatusName(value: Int): String {
            val docType = DocumentStatus.getType(value)
            return DocumentStatus.getStatusName(docType)
        }

        @JvmStatic
        fun getStatusName(value: DocumentStatus): String {
            val resources = Application.getInstance().application.resources
            return when (value) {
                KNew -> resources.getString(R.string.StatusNowy)
                KWaiting -> resources.getString(R.string.StatusOczekujacy)
                KApproved -> resources.getString(R.string.StatusPotwierdzony)
                KIncorrect -> resources.getString(R.string.StatusBledny)
                KPostponed -> resources.getString(R.string.StatusOdlozony)
                KConfirmedInKSeF -> resources.getString(R.string.StatusPotwierdzonyWKsef)
                KSentToKSeF -> resources.getString(R.string.StatusWysłanyDoKSeF)
                KErrorInKSeF -> resources.getString(R.string.StatusBladKomunikacjiWKsef)
                KReceivedForEdit -> resources.getString(R.string.StatusOdebranyDoEdycji)
                KRVerified -> resources.getString(R.string.StatusZweryfikowany)
                else -> resources.getString(R.string.StatusNieznany)
            }
        }

        /**
         * Produces only the WHEN/ELSE/END part of an SQL CASE, so the caller must put "CASE
         * <status column> " in front. The fragment ends with "as StatusOpis, ", so another select
         * column must follow it. The localized labels are embedded as string literals.
         */
        val sqlCaseItems: String
            @JvmStatic get() {
            val resources = Application.getInstance().application.resources
            return "WHEN ${KNew.value} THEN '${resources.getString(R.string.StatusNowy)}' " +
                    "WHEN ${KWaiting.value} THEN '${resources.getString(R.string.StatusOczekujacy)}' " +
                    "WHEN ${KApproved.value} THEN '${resources.getString(R.string.StatusPotwierdzony)}' " +
                    "WHEN ${KIncorrect.value} THEN '${resources.getString(R.string.StatusBledny)}' " +
                    "WHEN ${KPostponed.value} THEN '${resources.getString(R.string.StatusOdlozony)}' " +
                    "WHEN ${KConfirmedInKSeF.value} THEN '${resources.getString(R.string.StatusPotwierdzonyWKsef)}' " +
                    "when ${KSentToKSeF.value} THEN '${resources.getString(R.string.StatusWysłanyDoKSeF)}' " +
                    "WHEN ${KErrorInKSeF.value} THEN '${resources.getString(R.string.StatusBladKomunikacjiWKsef)}' " +
                    "WHEN ${KReceivedForEdit.value} THEN '${resources.getString(R.string.StatusOdebranyDoEdycji)}' " +
                    "WHEN ${KRVerified.value} THEN '${resources.getString(R.string.StatusZweryfikowany)}' " +
                    "ELSE '${resources.getString(R.string.StatusNieznany)}' END as StatusOpis, "
        }

        /**
         * Colors are inserted as signed ARGB ints; alpha is 255, so they are negative (Color.RED
         * is -65536). Codes with no color entry get a NULL Color column.
         */
        val sqlCaseItemsForColors: String
            @JvmStatic get() {
            return "WHEN ${KNew.value} THEN ${Color.rgb(19, 75, 137)} " +
                    "WHEN ${KWaiting.value} THEN ${Color.GRAY} " +
                    "WHEN ${KApproved.value} THEN ${Color.rgb(0, 128, 0)} " +
                    "WHEN ${KIncorrect.value} THEN ${Color.RED} " +
                    "WHEN ${KPostponed.value} THEN ${Color.MAGENTA} " +
                    "WHEN ${KConfirmedInKSeF.value} THEN ${Color.rgb(0, 128, 0)} " +
                    "WHEN ${KSentToKSeF.value} THEN ${Color.rgb(255, 165, 0)} " +
                    "WHEN ${KErrorInKSeF.value} THEN ${Color.RED} " +
                    "WHEN ${KReceivedForEdit.value} THEN ${Color.rgb(37, 123, 152)} " +
                    "WHEN ${KRVerified.value} THEN ${Color.rgb(37, 152, 123)} " +
                    "ELSE null END as Color "
        }
    }
}
