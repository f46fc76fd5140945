/*
 * Serializes values into JSON text by hand, concatenating strings rather than using a JSON
 * library. writeField is the entry point for one named field: it picks an opening brace or a
 * comma, and writeProperty renders the value through writeValue and appends it to the shared json
 * builder, retrying once on a ConcurrentModificationException. writeValue dispatches on the
 * runtime type and recurses for nested values, and writeCollection handles lists and arrays. build
 * closes the object, so all fields must be written before it is called.
 */
package json

import android.content.ComponentName
import android.os.PersistableBundle
import text.JsonEscaper
import common.NamedValue
import common.ServerClock
import payment.ProviderInfo
import payment.TokenizedCard
import payment.TokenizedScheme
import io.renbeza.client.ClientUtil
import io.renbeza.client.Output
import io.renbeza.client.OutputType
import io.renbeza.client.OutputTypes
import io.renbeza.client.RenbezaTargetApp
import io.renbeza.client.domain.Aid
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.BatchType
import io.renbeza.client.domain.CardToken
import io.renbeza.client.domain.Country
import io.renbeza.client.domain.PaymentServiceProvider
import io.renbeza.client.domain.Scheme
import io.renbeza.client.domain.Tip
import config.values.KeyValue
import items.Item
import chunks.ChunkRange
import java.util.ConcurrentModificationException
import java.util.Currency
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Passes OutputTypes.JSON and the given type to AbstractOutput. A caller may pass its own builder
 * so the text lands in it; otherwise a fresh one is made.
 */
internal class JsonOutput(type: OutputType<String> = OutputTypes.JSON, builder: StringBuilder? = null) : AbstractOutput<String>(OutputTypes.JSON, type) {

    @JvmField
    val json = builder ?: StringBuilder()

    /**
     * Opens the object with '{' while depth is 0 and uses a comma separator otherwise; depth
     * itself is kept by AbstractOutput. A null value with ifNull false appends nothing, not even
     * the comma.
     */
    override fun writeField(name: String, value: Any?, ifNull: Boolean) {
        val prefix = if (depth == 0) "{" else ","
        val quote = value is CharSequence
        // Starting with retry false gives writeProperty exactly one retry.
        val retry = false
        writeProperty(name, value, prefix, quote, ifNull, retry)
    }

    /**
     * The copy keeps the type but starts with an empty builder, so none of the text written so far
     * carries over.
     */
    override fun copy(): JsonOutput {
        return JsonOutput(type, null)
    }

    /**
     * Prefixes the text with the output type, so this is not the JSON document itself; build
     * returns that.
     */
    override fun toString(): String {
        return outputType().toString() + "=" + json
    }

    /**
     * The first element gets no prefix and later ones a comma, so [1, 2] yields [1,2]. It returns
     * null only when nothing followed the bracket and ifNull is false, which lets writeValue drop
     * the whole field.
     */
    fun writeCollection(value: Iterable<Any?>, ifNull: Boolean): CharSequence? {
        val str = StringBuilder("[")
        value.forEachIndexed { i, o -> str.append(writeValue(null, o, i, if (i == 0) "" else ",")) }
        return if (str.length <= 1 && ifNull.not()) null else str.append(']')
    }

    /**
     * Returns the prefix, then the quoted name when one is given, then the rendered value. A null
     * with ifNull false returns an empty string with no prefix, so the caller writes nothing.
     * Branches are tried in order, so a value matching several types takes the earliest; for
     * example, an enum that is also a NamedValue uses the NamedValue branch. The quote flag only
     * affects the final fallback branch.
     */
    fun writeValue(name: String?, value: Any?, index: Int? = null, prefix: String = ",", quote: Boolean = value is CharSequence, ifNull: Boolean = true): String {
        val str = when (value) {
            null -> {
                if (ifNull) "null" else return ""
            }
            is OutputValue -> {
                // The index is handed on so that a value rendered inside a collection gets its
                // position.
                render(value, index).value()
            }
            is AbstractOutput<*> -> {
                // A nested output is rendered from its content with an empty prefix, since the
                // outer call adds its own.
                writeValue(null, value.content(), index, "")
            }
            is Output -> {
                value.toOutput(outputType(), index)
            }
            is Country -> {
                // The alpha codes are quoted as they are and numeric is left bare. language goes
                // through writeValue, so its own type picks its form. The display entry appears
                // only when display returns non-null.
                var str = "{\"alpha2\":\"" + value.alpha2 + "\",\"alpha3\":\"" + value.alpha3 + "\",\"numeric\":" + value.numeric + ",\"language\":" + writeValue(null, value.language, null, "")
                display(value)?.let { str += ",\"display\":" + JsonEscaper.escape(it) }
                str + '}'
            }
            is Currency -> {
                var str = "{\"code\":\"" + value.currencyCode + '"' + ",\"numeric\":" + value.numericCode
                display(value)?.let { str += ",\"display\":" + JsonEscaper.escape(it) }
                str + '}'
            }
            is Date -> {
                // time is epoch milliseconds, timeUtc comes from ServerClock.format, and timeLocal
                // is the Date's default toString, escaped.
                var str = "{\"time\":" + value.time + ",\"timeUtc\":\"" + ServerClock.format(value) + "\",\"timeLocal\":" + JsonEscaper.escape(value.toString())
                display(value)?.let { str += ",\"display\":" + JsonEscaper.escape(it) }
                str + '}'
            }
            is TimeZone -> {
                var str = "{\"id\":\"" + value.id + '"' + ",\"observesDaylightTime\":" + value.observesDaylightTime()
                display(value)?.let { str += ",\"display\":" + JsonEscaper.escape(it) }
                str + '}'
            }
            is Amount -> {
                var str = "{\"value\":" + value.minor + ",\"currency\":" + writeValue(null, value.currency, null, "")
                // Unlike the other display entries, this one is wrapped in quotes here instead of
                // being passed through JsonEscaper.
                display(value)?.let { str += ",\"display\":\"" + it + '"' }
                str + '}'
            }
            is Tip -> {
                var str = "{\"amount\":" + writeValue(null, value.amount, null, "")
                value.employeeReference?.let { str += ",\"employeeReference\":" + JsonEscaper.escape(it) }
                str + '}'
            }
            is ProviderInfo -> {
                var str = "{\"id\":\"" + value.id + "\",\"processor\":\"" + value.processor + '"'
                // name is written only when it is available and differs from the processor's name,
                // so a provider named after its processor shows only the processor.
                if (!ClientUtil.notAvailable(value.name) && value.name != value.processor.name) str += ",\"name\":\"" + value.name + '"'
                str + "}"
            }
            is Aid -> {
                // The closing quote of the last value is left off and added by the final "\"}", so
                // both branches must end inside an open string.
                var str = "{\"aid\":\"" + value.aid
                if (ClientUtil.notAvailable(value.scheme)) str += "\",\"name\":\"" + value.name
                else str += "\",\"name\":\"" + value.name + "\",\"scheme\":\"" + value.scheme
                str + "\"}"
            }
            is BatchType -> {
                var str = "\"" + value + "\""
                str
            }
            is ChunkRange -> {
                var str = "{\"chunk\":" + value.chunk
                str += ",\"start\":" + value.start
                str += ",\"end\":" + value.end
                str += ",\"last\":" + value.last
                str += ",\"capped\":" + value.capped
                str + "}"
            }
            is Item -> {
                var str = "{\"id\":" + value.id + ",\"name\":" + writeValue(null, value.name, null, "")
                // These flags are written only when true; a false flag is left out rather than
                // written as false.
                if (value.unexpected) str += ",\"unexpected\":true"
                if (value.main) str += ",\"main\":true"
                str + '}'
            }
            is Scheme -> {
                var str = "{\"id\":" + value.id
                if (ClientUtil.notAvailable(value.name)) str + "}"
                else str + ",\"name\":\"" + value.name + "\"}"
            }
            is ServerClock -> {
                // Each instant is wrapped in a Date so that it goes through the Date branch and
                // gets time, timeUtc and timeLocal.
                val serverTime = writeValue(null, Date(value.serverTime()), null, "")
                val deviceTime = writeValue(null, Date(value.deviceTime()), null, "")
                val estimated = writeValue(null, Date(value.estimated()), null, "")
                val timeZone = writeValue(null, value.timeZone(), null, "")
                val skew = value.skew()
                var str = "{\"server\":" + serverTime
                str += ",\"device\":" + deviceTime
                str += ",\"estimated\":" + estimated
                str += ",\"timeZone\":" + timeZone
                str += ",\"skew\":" + skew
                str + "}"
            }
            is RenbezaTargetApp -> {
                var str = "{\"packageName\":\"" + value.packageName + "\",\"target\":\"" + value.target + '"'
                // name and variant are written together only when variant is available; the
                // availability of name itself is not checked.
                if (ClientUtil.notAvailable(value.variant)) str + "}"
                else str + ",\"name\":\"" + value.name + "\",\"variant\":\"" + value.variant + "\"}"
            }
            is Locale -> {
                "{\"country\":\"" + value.country + "\",\"language\":\"" + value.language + "\"}"
            }
            is KeyValue<*> -> {
                val name0 = value.key()
                val value0 = value.value()
                // There are four cases: key and value give name and value, key alone gives name,
                // value alone gives value, and neither gives null. Both parts are quoted through
                // string templates, so a value of 5 is written as "5".
                name0?.let { if (value0 == null) "{\"name\":\"" + it + "\"}" else "{\"name\":\"" + it + "\",\"value\":\"" + value0 + "\"}" } ?: (value0?.let { "{\"value\":\"" + it + "\"}" } ?: "null")
            }
            is TokenizedCard -> {
                "{\"token\":\"" + value.token + "\"" +
                    ",\"scheme\":" + writeValue(null, value.scheme, null, "") +
                    ",\"partialPan\":" + value.partialPan?.let { JsonEscaper.escape(it) } +
                    ",\"aid\":" + writeValue(null, value.aid, null, "") +
                    "}"
            }
            is PaymentServiceProvider -> {
                var str = "{\"id\":\"" + value.id + "\""
                if (ClientUtil.notAvailable(value.name)) str + "}"
                else str + ",\"name\":\"" + value.name + "\"}"
            }
            is CardToken -> {
                "{\"token\":\"" + value.token + "\"" +
                    ",\"provider\":" + writeValue(null, value.provider, null, "") +
                    "}"
            }
            is TokenizedScheme -> {
                "{\"token\":\"" + value.token + "\"" +
                    ",\"scheme\":" + writeValue(null, value.scheme, null, "") +
                    "}"
            }
            is Failure2 -> {
                ("{\"code\":\"" + value.code() + "\"" +
                        ",\"message\":" + writeValue(null, value.message(), null, "") +
                        ",\"locale\":" + writeValue(null, value.locale(), null, "") +
                        "}")
            }
            is Pair<*, *> -> {
                val name0 = value.first
                val value0 = value.second
                val withName = if (name0 == null) null else "\"name\":" + writeValue(null, name0, null, "")
                val withValue = if (value0 == null) null else "\"value\":" + writeValue(null, value0, null, "")
                // Covers the same four cases as KeyValue, but each part goes through writeValue,
                // so Pair("a", 5) renders 5 as a bare number rather than a quoted string.
                if (name0 == null) if (value0 == null) "null" else "{" + withValue + "}"
                else "{" +
                        (if (value0 == null) withName else "$withName,$withValue") + "}"
            }
            is ComponentName -> {
                val packageName = value.packageName
                val className = value.className
                "{\"packageName\":\"$packageName\",\"className\":\"$className\"}"
            }
            is NamedValue -> {
                val name = value.name
                "\"$name\""
            }
            is Enum<*> -> {
                // Enums and classes are written as their quoted name.
                val name = (value as Enum<*>).name
                "\"$name\""
            }
            is Class<*> -> {
                val name = (value as Class<*>).name
                "\"$name\""
            }
            is Collection<*> -> writeCollection(value, ifNull)?.toString() ?: return ""
            is Array<*> -> writeCollection(value.asList(), ifNull)?.toString() ?: return ""
            is IntArray -> writeCollection(value.asList(), ifNull)?.toString() ?: return ""
            is LongArray -> writeCollection(value.asList(), ifNull)?.toString() ?: return ""
            is ByteArray -> writeCollection(value.asList(), ifNull)?.toString() ?: return ""
            is ShortArray -> writeCollection(value.asList(), ifNull)?.toString() ?: return ""
            is DoubleArray -> writeCollection(value.asList(), ifNull)?.toString() ?: return ""
            is CharArray -> writeCollection(value.asList(), ifNull)?.toString() ?: return ""
            is BooleanArray -> writeCollection(value.asList(), ifNull)?.toString() ?: return ""
            is Map<*, *> -> {
                // Each entry's key text becomes the field name. The first entry carries the '{'
                // prefix, so the builder stays empty until something is written; for example,
                // {a=1, b=2} gives {"a":1,"b":2}.
                value.entries.foldIndexed(StringBuilder()) { i, map, (key, v) -> map.append(writeValue(key.toString(), v, i, if (i == 0) "{" else ",")) }
                        .let { if (it.isEmpty()) {
                            // An empty map becomes {} when ifNull is set; otherwise the whole call
                            // returns an empty string and the field is dropped.
                            if (ifNull) it.append("{}") else return ""
                        } else it.append('}')
                        }
            }
            is PersistableBundle -> {
                // Reads each key back with value[key] and builds the object the same way as the
                // Map branch, including the empty case.
                value.keySet().foldIndexed(StringBuilder()) { i, map, key -> map.append(writeValue(key, value[key], i, if (i == 0) "{" else ",")) }
                        .let { if (it.isEmpty()) {
                            if (ifNull) it.append("{}") else return ""
                        } else it.append('}')
                        }
            }
            is CharSequence -> {
                // Text values are passed through JsonEscaper, and no quotes are added around the
                // result here.
                JsonEscaper.escape(value)
            }
            else -> {
                // Fallback for numbers, booleans and other unlisted types: toString, quoted only
                // when quote is true, so 5 gives 5 or "5".
                if (quote) "\"" + value + "\"" else value.toString()
            }
        }
        // The name is inserted as it is, without escaping.
        return (if (name == null) prefix else "$prefix\"$name\":") + str
    }

    /**
     * writeValue builds the whole string before the single append, so a failed attempt leaves json
     * unchanged and the retry does not duplicate text.
     */
    fun writeProperty(name: String, value: Any?, prefix: String, quote: Boolean, ifNull: Boolean, retry: Boolean) {
        try {
            json.append(writeValue(name, value, null, prefix, quote, ifNull))
        } catch (e: ConcurrentModificationException) {
            // A value changed while being written: try once more, then give up
            if (retry) {
                // On the second failure the exception propagates to the caller.
                throw e
            }
            writeProperty(name, value, prefix, quote, ifNull, true)
        }
    }

    /**
     * Appends the closing brace to json itself and returns the text, matching the '{' that
     * writeField emits at depth 0.
     */
    override fun build() = json.append('}').toString()

}
