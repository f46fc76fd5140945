package pl.zallatia.android.wapromobile.printing.printbuilder

import java.text.SimpleDateFormat
import java.util.Date

/**
 * Pole szczegółowego druku umożliwiające wyświetlanie daty/czasu.
 */
class DateTimeField(init: Init<*>) : PrintElement(init) {
    val format = init.mFormat
    val dateSeparator = init.mDateSeparator
    val timeSeparator = init.mTimeSeparator

    companion object {
        /**
         * The placeholders must be replaced before building SimpleDateFormat, or their letters
         * would be read as pattern letters.
         */
        @JvmField val SHORT_DATE = "yy<date_sep>MM<date_sep>dd"
        @JvmField val LONG_DATE = "yyyy<date_sep>MM<date_sep>dd"
        @JvmField val DATETIME = "HH<time_sep>mm<time_sep>ss"
        @JvmField val LONG_DATETIME = "$LONG_DATE $DATETIME"

        /**
         * Formatuje datę z wykorzystaniem formatu [.LONG_DATE].
         *
         * @param date Data.
         * @return Date/czas w postaci zformatowanego ciągu znaków.
         */
        @JvmStatic
        fun formatDateTime(date: Date): String {
            // The date uses dashes, e.g. "yyyy-MM-dd". LONG_DATE has no time part, so ":" is never
            // used.
            return formatDateTime(date, "-", ":")
        }

        /**
         * Formatuje datę z wykorzystaniem formatu [.LONG_DATE].
         *
         * @param date Data.
         * @param dateSeparator Separator daty.
         * @param timeSeparator Separator czasu.
         * @return Date/czas w postaci zformatowanego ciągu znaków.
         */
        @JvmStatic
        fun formatDateTime(date: Date, dateSeparator: String, timeSeparator: String): String {
            // Separators are inserted as they are, so a separator containing letters would be read
            // as pattern letters.
            return SimpleDateFormat(LONG_DATE.replace("<date_sep>", dateSeparator).replace("<time_sep>", timeSeparator))
                .format(date)
        }
    }

    abstract class Init<T : Init<T>>(row: PrintRow) : PrintElement.Init<T>(row) {
        /**
         * A null format makes value(date) fall back to LONG_DATE.
         */
        internal var mFormat: String? = LONG_DATE
        internal var mDateSeparator: String? = "-"
        internal var mTimeSeparator: String? = ":"

        /**
         * Konfiguruje sposób formatowania daty/czasu zgodnie z
         * [SimpleDateFormat].
         *
         * @param format Format.
         * @return Ten sam obiekt inicjalizujący.
         */
        fun format(format: String?): T {
            mFormat = format
            return self()
        }

        /**
         * Konfiguruje separator daty.
         *
         * @param dateSeparator Separator daty.
         * @return Ten sam obiekt inicjalizujący.
         */
        fun dateSeparator(dateSeparator: String?): T {
            mDateSeparator = dateSeparator
            return self()
        }

        /**
         * Konfiguruje separator czasu.
         *
         * @param timeSeparator Separator czasu.
         * @return Ten sam obiekt inicjalizujący.
         */
        fun timeSeparator(timeSeparator: String?): T {
            mTimeSeparator = timeSeparator
            return self()
        }

        /**
         * Ustawia wartość pola i formatuje ją za pomocą [SimpleDateFormat]
         * wygenerowanego z podanego wzorca, z
         * podmienionymi separatorami daty i czasu.
         *
         * @param date Data.
         * @param format Format.
         * @return Ten sam obiekt inicjalizujący.
         */
        fun value(date: Date, format: String): T {
            // The text is formatted here, once. Calls to format() or the separator setters made
            // after value() do not change mValue. Null separators fall back to "-" and ":".
            val sdf = SimpleDateFormat(format.replace("<date_sep>", mDateSeparator ?: "-")
                .replace("<time_sep>", mTimeSeparator ?: ":"))
            mValue = sdf.format(date)
            return self()
        }

        /**
         * Ustawia wartość pola i formatuje ją za pomocą [SimpleDateFormat]
         * wygenerowanego ze wzorca skonfigurowanego za pomocą metody
         * [.format], z podmienionymi separatorami daty
         * i czasu.
         *
         * @param date Data.
         * @return Ten sam obiekt inicjalizujący.
         */
        fun value(date: Date): T {
            // Uses whatever format and separators are set at this point, so configure them before
            // calling this.
            return value(date, mFormat ?: LONG_DATE)
        }

        override fun build(): DateTimeField {
            return DateTimeField(this)
        }
    }

    open class Builder(row: PrintRow) : Init<Builder>(row) {
        override fun self(): Builder {
            return this
        }
    }
}
